/*
 * Map that returns its entries in insertion order by linking every entry into a doubly linked list
 * alongside a HashMap from key to entry. Lookups go through mIndex, while put appends new entries
 * after mLastEntry and remove unlinks them, keeping both structures in step; replacing a value
 * leaves the entry where it was. Iterators walk the list from mFirstEntry, and the key, value and
 * entry views are lazily made wrappers that delegate back to the map.
 */
package ch.abacus.java;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An implementation of a map that keeps the list of entries in sequence.
 * New entries are added at the end of the list.
 *
 * @param <K> the key
 * @param <V> the value
 */
public class SequenceHashMap<K, V> extends AbstractMap<K, V> {
    /**
     * List node and map entry in one: entry iteration hands these objects out, so setValue on them
     * changes the map directly.
     */
    private static class Entry<K, V> implements Map.Entry<K, V> {
        private final K mKey;
        private V mValue;
        /**
         * Neighbours in insertion order; null at the ends of the list.
         */
        private SequenceHashMap.Entry<K, V> mPreviousEntry;
        private SequenceHashMap.Entry<K, V> mNextEntry;

        private Entry(K key, V value) {
            mKey = key;
            mValue = value;
        }

        /**
         * @return the key.
         */
        @Override
        public K getKey() {
            return mKey;
        }

        /**
         * @return the value.
         */
        @Override
        public V getValue() {
            return mValue;
        }

        @Override
        public V setValue(V value) {
            V result = mValue;
            mValue = value;
            return result;
        }

        /**
         * As Map.Entry defines it, so entrySet().contains and the map's hashCode match other maps.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Map.Entry<?, ?> e && Objects.equals(mKey, e.getKey()) && Objects.equals(mValue, e.getValue());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mKey) ^ Objects.hashCode(mValue);
        }
    }

    /**
     * Key to node index for hash lookup; its size is the map's size, and each node in it is also
     * linked in the list.
     */
    private final HashMap<K, Entry<K, V>> mIndex;
    /**
     * Ends of the list; both are null exactly when the map is empty.
     */
    private SequenceHashMap.Entry<K, V> mLastEntry;
    private SequenceHashMap.Entry<K, V> mFirstEntry;

    public SequenceHashMap() {
        mIndex = new HashMap<>();
    }

    @Override
    public int size() {
        return mIndex.size();
    }

    @Override
    public void clear() {
        // Dropping the index and both list ends empties the map; the nodes' own links are left as
        // they are.
        mIndex.clear();
        mLastEntry = null;
        mFirstEntry = null;
    }

    @Override
    public boolean isEmpty() {
        return mIndex.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return mIndex.containsKey(key);
    }

    /**
     * Linear scan over all nodes; null is handled separately because value.equals can't be called
     * on it.
     */
    @Override
    public boolean containsValue(Object value) {
        if (value == null) {
            return containsNullValue();
        }
        for (Entry<K, V> entry : mIndex.values()) {
            if (value.equals(entry.mValue)) {
                return true;
            }
        }
        return false;
    }

    private boolean containsNullValue() {
        for (Entry<K, V> entry : mIndex.values()) {
            if (entry.mValue == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts entries in the other map's iteration order, so new keys are appended in that order and
     * existing keys keep their place.
     */
    @Override
    public void putAll(Map t) {
        for (Object o : t.entrySet()) {
            Map.Entry<K, V> me = (Map.Entry<K, V>) ObjectUtil.capture(o);
            put(me.getKey(), me.getValue());
        }
    }

    /**
     * Shared cursor over the list: mCurrent is the next node to return and mLastReturned the node
     * remove() will delete.
     */
    private abstract class SHMIterator<E> implements Iterator<E> {
        private SequenceHashMap.Entry<K, V> mCurrent;
        private SequenceHashMap.Entry<K, V> mLastReturned;

        public SHMIterator() {
            mCurrent = mFirstEntry;
        }

        @Override
        public void remove() {
            // Removing through the map unlinks the node; before next() has run, or on a second
            // call, mLastReturned is null and nothing happens.
            if (mLastReturned != null) {
                SequenceHashMap.this.remove(mLastReturned.mKey);
                mLastReturned = null;
            }
        }

        @Override
        public boolean hasNext() {
            return mCurrent != null;
        }

        public final SequenceHashMap.Entry<K, V> nextEntry() {
            SequenceHashMap.Entry<K, V> result = mCurrent;
            // mCurrent moves past the node before it's returned, so removing that node through
            // remove() leaves the cursor on a node still in the list.
            mCurrent = mCurrent.mNextEntry;
            mLastReturned = result;
            return result;
        }
    }

    private class ValueIterator extends SequenceHashMap<K, V>.SHMIterator<V> {
        @Override
        public V next() {
            return nextEntry().mValue;
        }
    }

    private class KeyIterator extends SequenceHashMap<K, V>.SHMIterator<K> {
        @Override
        public K next() {
            return nextEntry().mKey;
        }
    }

    private class EntryIterator extends SequenceHashMap<K, V>.SHMIterator<Map.Entry<K, V>> {
        @Override
        public Map.Entry<K, V> next() {
            return nextEntry();
        }
    }

    Iterator<K> newKeyIterator() {
        return new SequenceHashMap<K, V>.KeyIterator();
    }

    Iterator<V> newValueIterator() {
        return new SequenceHashMap<K, V>.ValueIterator();
    }

    Iterator<Map.Entry<K, V>> newEntryIterator() {
        return new SequenceHashMap<K, V>.EntryIterator();
    }

    // Views

    private transient Set<Map.Entry<K, V>> mEntrySet = null;
    /**
     * Views are made on first use and kept; they hold no data, so one instance reflects all later
     * changes to the map.
     */
    transient volatile Set<K> mKeySet = null;
    transient volatile Collection<V> mValues = null;

    @Override
    public Set<K> keySet() {
        Set<K> ks = mKeySet;
        return (ks != null ? ks : (mKeySet = this.new KeySet()));
    }

    private final class KeySet extends AbstractSet<K> {
        @Override
        public Iterator<K> iterator() {
            return SequenceHashMap.this.newKeyIterator();
        }

        @Override
        public int size() {
            return SequenceHashMap.this.mIndex.size();
        }

        @Override
        public boolean contains(Object o) {
            return SequenceHashMap.this.containsKey(o);
        }

        @Override
        public boolean remove(Object o) {
            return SequenceHashMap.this.remove(o) != null;
        }

        @Override
        public void clear() {
            SequenceHashMap.this.clear();
        }
    }

    @Override
    public Collection<V> values() {
        Collection<V> vs = mValues;
        return (vs != null ? vs : (mValues = this.new Values()));
    }

    private final class Values extends AbstractCollection<V> {
        @Override
        public Iterator<V> iterator() {
            return SequenceHashMap.this.newValueIterator();
        }

        @Override
        public int size() {
            return SequenceHashMap.this.mIndex.size();
        }

        @Override
        public boolean contains(Object o) {
            return SequenceHashMap.this.containsValue(o);
        }

        @Override
        public void clear() {
            SequenceHashMap.this.clear();
        }
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return entrySet0();
    }

    private Set<Map.Entry<K, V>> entrySet0() {
        Set<Map.Entry<K, V>> es = mEntrySet;
        return es != null ? es : (mEntrySet = new EntrySet());
    }

    private final class EntrySet extends AbstractSet<Map.Entry<K, V>> {
        @Override
        public Iterator<Map.Entry<K, V>> iterator() {
            return SequenceHashMap.this.newEntryIterator();
        }

        /**
         * Looks the key up and compares key and value with Entry.equals, so with a=1 in the map,
         * an entry a=2 is not contained.
         */
        @Override
        public boolean contains(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry<K, V> e = (Map.Entry<K, V>) ObjectUtil.capture(o);
            SequenceHashMap.Entry<K, V> candidate = getEntry(e.getKey());
            return candidate != null && candidate.equals(e);
        }

        @Override
        public boolean remove(Object o) {
            // Removes only when key and value both match, as checked by contains.
            if (!contains(o)) {
                return false;
            }
            SequenceHashMap.this.remove(((Map.Entry<K, V>) o).getKey());
            return true;
        }

        @Override
        public int size() {
            return SequenceHashMap.this.mIndex.size();
        }

        @Override
        public void clear() {
            SequenceHashMap.this.clear();
        }
    }

    private Entry<K, V> getEntry(Object key) {
        return mIndex.get(key);
    }

    @Override
    public V remove(Object key) {
        // With a, b, c in order, removing b sets a.mNextEntry to c and c.mPreviousEntry to a;
        // removing a instead moves mFirstEntry to b. The removed node's own links stay unchanged.
        Entry<K, V> e = mIndex.remove(key);
        if (e != null) {
            if (e == mFirstEntry) {
                mFirstEntry = e.mNextEntry;
            }
            if (e == mLastEntry) {
                mLastEntry = e.mPreviousEntry;
            }
            if (e.mPreviousEntry != null) {
                e.mPreviousEntry.mNextEntry = e.mNextEntry;
            }
            if (e.mNextEntry != null) {
                e.mNextEntry.mPreviousEntry = e.mPreviousEntry;
            }
            return e.mValue;
        }
        return null;
    }

    @Override
    public V put(K key, V value) {
        // An existing key only gets its value replaced and returns the old one, keeping its place:
        // after putting a, b, c and then b again, the order stays a, b, c.
        Entry<K, V> e = getEntry(key);
        if (e != null) {
            return e.setValue(value);
        }
        e = new Entry<>(key, value);
        mIndex.put(e.mKey, e);
        // A new node is appended after mLastEntry and, on an empty map, also becomes mFirstEntry;
        // removing b and putting it again gives a, c, b.
        e.mPreviousEntry = mLastEntry;
        if (mLastEntry != null) {
            mLastEntry.mNextEntry = e;
        }
        mLastEntry = e;
        if (mFirstEntry == null) {
            mFirstEntry = e;
        }
        return null;
    }

    @Override
    public V get(Object key) {
        // null comes back both for a missing key and for a key mapped to null; containsKey tells
        // them apart.
        Entry<K, V> e = getEntry(key);
        return e != null ? e.getValue() : null;
    }

}
