/*
 * Maps non-negative int keys to values by keeping an IntSet of keys and an ArrayList of values
 * side by side, where the value at list index i belongs to the key at key-set index i. Every
 * mutation locates the slot with mKeys.find and then changes both structures at that same index,
 * so the two must never be modified separately. Lookups, index access, iteration, toString, equals
 * and the subMap filters all walk these parallel positions. keySet, entrySet and asImmutable wrap
 * the map and either send writes back to it or reject them. The static factories build small maps
 * through put.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.annotation.TestOnly;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class IntMap<V> implements Cloneable, Iterable<V> {
    /**
     * Key set whose positions index mObjects; find returns the slot of a present key or
     * -(insertionPoint+1) for an absent one, which put decodes.
     */
    private IntSet mKeys;
    /**
     * Values aligned by position with mKeys; after every completed mutation its size equals the
     * key count.
     */
    private ArrayList<V> mObjects;

    public IntMap() {
        // Starts with a plain IntSet, so keys held by a map built here do not go through
        // startFindValue.
        clear();
    }

    public IntMap(int initialCapacity) {
        // Anonymous key set that forwards startFindValue to this map, so a subclass overriding the
        // hook changes how keys are searched. Only key sets made here forward it; clear() and the
        // no-argument constructor install a plain IntSet.
        mKeys = new IntSet() {
            @Override
            protected int startFindValue(int value) {
                return IntMap.this.startFindValue(value);
            }
        };
        mKeys.setCapacity(initialCapacity);
        mObjects = new ArrayList<V>(initialCapacity);
    }

    /**
     * Stores the given structures without copying, so the new map shares them with their owner;
     * asImmutable relies on this so that later changes to the source map show through.
     */
    private IntMap(IntSet keys, ArrayList<V> objects) {
        mKeys = keys;
        mObjects = objects;
    }

    /**
     * Hook reached from the key set built by the capacity constructor; returning the value
     * unchanged keeps the default search.
     */
    protected int startFindValue(int value) {
        return value;
    }

    public V[] toValuesArray(V[] array) {
        return mObjects.toArray(array);
    }

    @Nullable
    public V getLast() {
        return !mObjects.isEmpty() ? mObjects.get(mObjects.size() - 1) : null;
    }

    @Nullable
    public V last() {
        return !mObjects.isEmpty() ? mObjects.get(mObjects.size() - 1) : null;
    }

    public int lastKey(int defaultValue) {
        return mKeys.last(defaultValue);
    }

    @Nullable
    public V first() {
        return !mObjects.isEmpty() ? mObjects.get(0) : null;
    }

    /**
     * Finds the first value equal by equals in list order and removes it together with the key at
     * the same index; any later duplicates stay in the map.
     */
    public boolean removeValue(V value) {
        int index = mObjects.indexOf(value);
        if (index >= 0) {
            mObjects.remove(index);
            mKeys.removeByIndex(index);
            return true;
        } else {
            return false;
        }
    }


    public static class NegativeKeyException extends RuntimeException {
        private static final long serialVersionUID = 7163895737862278102L;

        public NegativeKeyException(int key) {
            super("Negative keys (" + key + ") are not allowed in an IntMap.");
        }
    }

    /**
     * Rejecting negative keys keeps -1 free as the "no key" value that removeFirst, removeLast and
     * getKeyByValue use.
     */
    public V put(int key, @Nullable V value) {
        if (key < 0) {
            throw new NegativeKeyException(key);
        }
        int index = mKeys.find(key);
        if (index >= 0) {
            // Existing key: only the value changes and the previous one is returned, which may
            // itself be null.
            return mObjects.set(index, value);
        }
        // Decodes the insertion point: with keys [2,7], put(5, v) gets find = -2, so index is 1
        // and both key and value are inserted between 2 and 7, keeping the lists aligned.
        index = -(index + 1);
        mKeys.insertByIndex(index, key);
        mObjects.add(index, value);
        return null;
    }

    public boolean contains(int key) {
        return mKeys.find(key) >= 0;
    }

    @Nullable
    public V get(int key) {
        // A stored null and a missing key both give null here; use contains to tell them apart.
        int index = mKeys.find(key);
        return index >= 0 ? mObjects.get(index) : null;
    }

    /**
     * get value but throws exception if it does not exist
     * usefull to remove implicit null checks
     *
     * @return the value
     */
    @Nonnull
    public V getSafe(int key) {
        int index = mKeys.find(key);
        if (index < 0) {
            throw new IllegalArgumentException("Key " + key + " is not available.");
        }
        return mObjects.get(index);
    }

    @Deprecated
    public IntSet getKeys() {
        // Returns the live key set; changing it directly would break its alignment with mObjects.
        return mKeys;
    }

    public void clear() {
        // Replaces both structures instead of emptying them, so anything still holding the old
        // value list, such as an earlier values() view, keeps the old contents.
        mKeys = new IntSet();
        mObjects = new ArrayList<>();
    }

    @Nullable
    public V remove(int value) {
        // The parameter is a key: both structures lose the entry at its index and the removed
        // value is returned, so a stored null looks the same as an absent key.
        int index = mKeys.find(value);
        if (index >= 0) {
            V o = mObjects.remove(index);
            mKeys.removeByIndex(index);
            return o;
        } else {
            return null;
        }
    }

    @Nullable
    public V removeFirst() {
        // -1 can only mean "empty" because put refuses negative keys; otherwise the first key is
        // removed through remove.
        int key = mKeys.first(-1);
        return key != -1 ? remove(key) : null;
    }

    @Nullable
    public V removeLast() {
        int key = mKeys.last(-1);
        return key != -1 ? remove(key) : null;
    }

    public int size() {
        return mKeys.size();
    }

    @Nullable
    public V getByIndex(int index) {
        // The index is a position in key order, from 0 to size()-1; out of range throws from
        // ArrayList.get.
        return mObjects.get(index);
    }

    public int getKeyByIndex(int index) {
        return mKeys.getByIndex(index);
    }

    /**
     * Returns the raw find result, so a negative number encodes the insertion point of an absent
     * key.
     */
    public int getKeyIndex(int key) {
        return mKeys.find(key);
    }

    /**
     * Returns an iterator over the values of this map.
     * The iterator does not support the method {@link Iterator#remove()}.
     */
    @Nonnull
    public Iterator<V> immutableValuesIterator() {
        return CollectionUtil.immutableIterator(mObjects.iterator());
    }

    @Override
    @Nonnull
    public String toString() {
        // Prints entries in index order; keys 1 and 4 with values a and b give [1=a, 4=b].
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < mKeys.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(mKeys.getByIndex(i)).append("=").append(mObjects.get(i));
        }
        sb.append("]");
        return sb.toString();
    }

	/**
	 * Two maps are equal when their key sets are equal and their values match position by position
	 * via ObjectUtil.equals; since positions are tied to keys, this compares the maps key by key.
	 */
	public boolean equals(@Nullable IntMap<? extends V> o) {
        if (o == null) {
            return false;
        }
        if (!mKeys.equals(o.mKeys)) {
            return false;
        }
        if (mObjects.size() != o.mObjects.size()) {
            return false;
        }
        for (int i = 0; i < mObjects.size(); i++) {
            if (!ObjectUtil.equals(mObjects.get(i), o.mObjects.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Routes to the typed overload; the raw cast is needed because generic type arguments are
        // erased at run time.
        return obj instanceof IntMap && equals((IntMap) obj);
    }

    @Override
    public int hashCode() {
        int result = mKeys != null ? mKeys.hashCode() : 0;
        result = 31 * result + (mObjects != null ? mObjects.hashCode() : 0);
        return result;
    }

    /**
     * Referenz IntMap die zurückgegebene Collection wird mit darunterliegenden mutationen geändert.
     * Es wird empfohlen den rückgabewertert ein private wert zuzuweisen, welcher nur für die iteration verwendet wird.
     */
    @Nonnull
    public Collection<V> values() {
        return Collections.unmodifiableCollection(mObjects);
    }

    /**
     * erlaubt zugriff auf einige Listenfunktionen, wie get(). get(intMap.size()-1) ist ein anderer Weg zu sagen: intMap.last()
     */
    @Nonnull
    public List<V> valuesAsList() {
        return Collections.unmodifiableList(mObjects);
    }

    @Override
    @Nonnull
    public IntMap<V> clone() throws CloneNotSupportedException {
        // super.clone copies field references only, so both structures are replaced: the keys via
        // IntSet.clone, and the values into a new list that holds the same value objects.
        IntMap<V> result = (IntMap<V>) super.clone();
        result.mKeys = mKeys.clone();
        result.mObjects = new ArrayList<>();
        result.mObjects.addAll(mObjects);
        return result;
    }

    /**
     * Immutable key-value pair handed out by entrySet; it is a snapshot of one position, not a
     * live link into the map.
     */
    public static class Entry<V> {
        private final int mKey;
        private final V mValue;

        private Entry(int key, V value) {
            this.mKey = key;
            this.mValue = value;
        }

        public int getKey() {
            return mKey;
        }

        @Nullable
        public V getValue() {
            return mValue;
        }

        @Override
        public int hashCode() {
            // The key alone is enough: equal entries have equal keys, so equal objects get equal
            // hashes.
            return mKey;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Entry && equals((Entry) obj);
        }

        public boolean equals(@Nullable Entry<? extends V> obj) {
            return obj != null && this.mKey == obj.mKey && ObjectUtil.equals(this.mValue, obj.mValue);
        }

        @Override
        @Nonnull
        public String toString() {
            return mKey + "=" + mValue;
        }
    }

    public interface Consumer<V> {
        void accept(int key, V value);
    }

    public interface Acceptable<V> {
        /**
         * @return if value got accepted
         */
        boolean accept(int key, V value);
    }

    @Nonnull
    public Set<Entry<V>> entrySet() {
        // Builds a new set object on each call that reads the map's structures directly, so it
        // reflects later changes; only iterator, size and add are defined here, and the rest comes
        // from AbstractSet.
        return new AbstractSet<Entry<V>>() {
            // TODO optimieren
            @Override
            @Nonnull
            public Iterator<Entry<V>> iterator() {
                return new Iterator<Entry<V>>() {
                    // index is the next position to return; lastIndex is the position last
                    // returned, or -1 when remove is not allowed.
                    int index = 0;
                    int lastIndex = -1;

                    public boolean hasNext() {
                        return index < mKeys.size();
                    }

                    public Entry<V> next() {
                        Entry<V> result;
                        if (index < mKeys.size()) {
                            // Creates a fresh Entry on each step, copying the key and value found
                            // at this position.
                            result = new Entry<V>(mKeys.getByIndex(index), mObjects.get(index));
                            lastIndex = index;
                            index++;
                            return result;
                        } else {
                            throw new NoSuchElementException();
                        }
                    }

                    public void remove() {
                        int removeIndex = lastIndex;
                        if (removeIndex >= 0 && removeIndex < mKeys.size()) {
                            IntMap.this.remove(mKeys.getByIndex(removeIndex));
                            // Entries after the removed one shift left by one, so the next
                            // position becomes the removed position; clearing lastIndex makes a
                            // second remove without a next() call throw.
                            index = removeIndex;
                            lastIndex = -1;
                        } else {
                            throw new NoSuchElementException();
                        }
                    }
                };
            }

            @Override
            public int size() {
                return IntMap.this.size();
            }

            @Override
            public boolean add(Entry<V> e) {
                // An existing key is left untouched and add reports false, as a Set does for a
                // duplicate; otherwise the entry is put.
                if (IntMap.this.contains(e.mKey)) {
                    return false;
                } else {
                    IntMap.this.put(e.mKey, e.mValue);
                    return true;
                }
            }
        };
    }

    public boolean isEmpty() {
        return mKeys.isEmpty();
    }

    @Nonnull
    public IntSet keySet() {
        // Returns a new IntSet filled from the map's keys. Direct additions and capacity changes
        // throw, while removals and clear are sent to the map, after which the view reloads
        // itself.
        return new IntSet(mKeys) {
            @Override
            public void add(int value) {
                throw new UnsupportedOperationException("not allowed on map");
            }

            @Override
            public void add(int... values) {
                throw new UnsupportedOperationException("not allowed on map");
            }

            @Override
            public void clear() {
                IntMap.this.clear();
                resync();
            }

            @Override
            public void setCapacity(int capacity) {
                throw new UnsupportedOperationException("not allowed on map");
            }

            @Override
            public boolean remove(int value) {
                boolean removed = IntMap.this.remove(value) != null;
                resync();
                return removed;
            }

            @Override
            public void removeByIndex(int index) {
                // The index is taken as a position in the map's key set, which matches this view
                // after the last resync.
                IntMap.this.remove(IntMap.this.mKeys.getByIndex(index));
                resync();
            }

            /**
             * Reloads this view from the map's keys after a mutation routed to the map.
             */
            private void resync() {
                // Calls through super, because this class's own clear and add are overridden to
                // reach the map or to throw.
                super.clear();
                mKeys.forEach(super::add);
            }

            @Override
            protected void insertByIndex(int index, int value) {
                throw new UnsupportedOperationException("not allowed on map");
            }
        };
    }

    public void trimToSize() {
        // Shrinks both structures to their current size; contents and alignment are unchanged.
        mKeys.trimToSize();
        mObjects.trimToSize();
    }

    @Nonnull
    public IntMap<V> asImmutable() {
        // Shares the same key set and value list, so later changes made through this map are
        // visible in the result. put, remove and removeValue throw, and clear does nothing.
        // Methods that reach put or remove, such as add, removeFirst or putIfAbsent on an absent
        // key, throw as well.
        return new IntMap<V>(mKeys, mObjects) {
            @Override
            public V put(int key, V value) {
                throw new UnsupportedOperationException("not allowed on immutable map");
            }

            @Override
            public void clear() {
                // do nothing on immutable map
            }

            @Override
            public V remove(int value) {
                throw new UnsupportedOperationException("not allowed on immutable map");
            }

            @Override
            public boolean removeValue(V value) {
                throw new UnsupportedOperationException("not allowed on immutable map");
            }
        };
    }

    @Override
    @Nonnull
    public Iterator<V>
    iterator() {
        // Goes through the unmodifiable values view, so Iterator.remove throws.
        return values().iterator();
    }

    /**
     * If the specified key is not already associated with a value, attempts to compute its value using the given mapping function and enters it into this map
     * unless null
     * This is equivalent to:
     * if (map.get(key) == null) {
     *     V newValue = mappingFunction.apply(key);
     *     if (newValue != null)
     *         map.put(key, newValue);
     * }
     *
     * @param key             with which the value should be associated
     * @param mappingFunction the function to compute a value
     * @return the current (existing or computed) value associated with the specified key, or null if the computed value is null
     * @throws NullPointerException if the mappingFunction is null
     */
    public V computeIfAbsent(int key, @Nonnull IntFunction<V> mappingFunction) {
        Objects.requireNonNull(mappingFunction);
        V v, newValue;
        // A key mapped to null counts as absent, so the function runs and a non-null result
        // replaces the stored null; a null result leaves the map unchanged and null is returned.
        if ((v = get(key)) == null && (newValue = mappingFunction.apply(key)) != null) {
            this.put(key, newValue);
            return newValue;
        }
        return v;
    }

    /**
     * If the specified key is not already associated with a non-null value, associates it with the given value.
     *
     * @param key   key with which the specified value is to be associated
     * @param value the value to be associated with the specified key
     * @return the value currently associated with the specified key, or null if there was none
     * @throws UnsupportedOperationException if the put operation is not supported by this map
     */
    public V putIfAbsent(int key, @Nonnull V value) {
        // A stored null is treated as absent and overwritten; put then returns the old null, so
        // the result is null both for a new key and for a replaced null.
        V v = get(key);
        if (v == null) {
            v = put(key, value);
        }

        return v;
    }

    @TestOnly
    ArrayList<V> getObjectsTest() {
        return mObjects;
    }

    @TestOnly
    IntSet getKeysTest() {
        return mKeys;
    }

    public void forEach(@Nullable Consumer<V> consumer) {
        // A null consumer makes this a no-op; pairs are delivered in index order.
        if (consumer != null && mKeys != null) {
            for (int i = 0; i < mKeys.size(); i++) {
                consumer.accept(mKeys.getByIndex(i), this.mObjects.get(i));
            }
        }
    }

    /**
     * Built from an empty map through asImmutable, so put and remove throw and clear does nothing;
     * emptyIntMap hands out this one instance for every type argument.
     */
    @Reviewed("EMPTY is immutable")
    public final static IntMap<?> EMPTY = new IntMap<>().asImmutable();

    public static IntMap<String> createCharMap(char c, String value) {
        // A char widens to a non-negative int, so these factories never throw
        // NegativeKeyException; if a char is repeated, the last value given is kept.
        IntMap<String> result = new IntMap<>(1);
        result.put(c, value);
        return result;
    }

    public static IntMap<String> createCharMap(char c1, String v1, char c2, String v2) {
        IntMap<String> result = new IntMap<>(1);
        result.put(c1, v1);
        result.put(c2, v2);
        return result;
    }

    public static IntMap<String> createCharMap(char c1, String v1, char c2, String v2, char c3, String v3) {
        IntMap<String> result = new IntMap<>(1);
        result.put(c1, v1);
        result.put(c2, v2);
        result.put(c3, v3);
        return result;
    }

    public static IntMap<String> createCharMap(char c1, String v1, char c2, String v2, char c3, String v3, char c4, String v4) {
        IntMap<String> result = new IntMap<>(1);
        result.put(c1, v1);
        result.put(c2, v2);
        result.put(c3, v3);
        result.put(c4, v4);
        return result;
    }

    public static <V> IntMap<V> of(int i1, V v1) {
        // Keys are put in argument order, so a repeated key keeps its last value and a negative
        // key throws NegativeKeyException.
        IntMap<V> result = new IntMap<V>();
        result.put(i1, v1);
        return result;
    }

    public static <V> IntMap<V> of(int i1, V v1, int i2, V v2) {
        IntMap<V> result = new IntMap<V>();
        result.put(i1, v1);
        result.put(i2, v2);
        return result;
    }

    public static <V> IntMap<V> of(int i1, V v1, int i2, V v2, int i3, V v3) {
        IntMap<V> result = new IntMap<V>();
        result.put(i1, v1);
        result.put(i2, v2);
        result.put(i3, v3);
        return result;
    }

    public static <V> IntMap<V> of(int i1, V v1, int i2, V v2, int i3, V v3, int i4, V v4) {
        IntMap<V> result = new IntMap<V>();
        result.put(i1, v1);
        result.put(i2, v2);
        result.put(i3, v3);
        result.put(i4, v4);
        return result;
    }

    public static <V> IntMap<V> of(int i1, V v1, int i2, V v2, int i3, V v3, int i4, V v4, int i5, V v5) {
        IntMap<V> result = new IntMap<V>();
        result.put(i1, v1);
        result.put(i2, v2);
        result.put(i3, v3);
        result.put(i4, v4);
        result.put(i5, v5);
        return result;
    }

    public static <V> IntMap<V> of(int i1, V v1, int i2, V v2, int i3, V v3, int i4, V v4, int i5, V v5, int i6, V v6) {
        IntMap<V> result = new IntMap<V>();
        result.put(i1, v1);
        result.put(i2, v2);
        result.put(i3, v3);
        result.put(i4, v4);
        result.put(i5, v5);
        result.put(i6, v6);
        return result;
    }

    @Nonnull
    public IntMap<V> add(int i, V v) {
        // Fluent form of put that returns this map for chaining; the previous value is discarded.
        this.put(i, v);
        return this;
    }

    @Nonnull
    public IntMap<V> subMap(@Nonnull IntRange range) {
        IntMap<V> result = new IntMap<>(this.size());
        // Worked case with keys [2,5,9] and range 3-8: find(3) = -2 gives i1 = 1, and find(8) = -3
        // gives i2 = 1 through -(i2+2), the index of the last key below 8; so only key 5 is
        // copied.
        int i1 = mKeys.find(range.getFrom());
        if (i1 < 0) {
            i1 = -(i1 + 1);
        }
        // A start past the last key, for example range 10-12 on those keys, means nothing falls
        // inside.
        if (i1 >= mObjects.size()) {
            return result;
        }
        int i2 = mKeys.find(range.getTo());
        if (i2 < 0) {
            i2 = -(i2 + 2);
        }
        if (i2 >= mObjects.size()) {
            i2 = mObjects.size() - 1;
        }
        // Both ends are inclusive; a range below every key leaves i2 at -1, so the loop copies
        // nothing.
        for (int i = i1; i <= i2; i++) {
            result.put(mKeys.getByIndex(i), mObjects.get(i));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T> IntMap<T> emptyIntMap() {
        // EMPTY holds no values and rejects put, so no value of the wrong type can reach the
        // caller through this cast.
        return (IntMap<T>) EMPTY;
    }

    public int add(V v) {
        // Picks one past the largest key: keys [3,8] give 9, and an empty map gives 0. keySet()
        // builds a new key set on each call. A largest key of Integer.MAX_VALUE wraps to a
        // negative key, which put rejects.
        int index = keySet().last(-1) + 1;
        put(index, v);
        return index;
    }

    public int getKeyByValue(@Nonnull V value) {
        // Linear scan in index order; returns the key of the first equal value, or -1, never a
        // valid key, when none matches.
        for (int i = 0; i < mKeys.size(); i++) {
            if (ObjectUtil.equals(mObjects.get(i), value)) {
                return mKeys.getByIndex(i);
            }
        }
        return -1;
    }

    @Nonnull
    public IntMap<V> subMap(@Nonnull Acceptable<V> filter) {
        // size()/2 is only a starting capacity; the result is a new, independent map holding the
        // entries the filter accepts, in key order.
        IntMap<V> result = new IntMap<>(size() / 2);
        forEach((k, v) -> {
            if (filter.accept(k, v)) {
                result.put(k, v);
            }
        });
        return result;
    }


    @Nonnull
    public IntMap<V> subMap(@Nullable IntMap<V> same) {
        if (same == null) {
            return IntMap.emptyIntMap();
        } else {
            // Keeps entries whose value equals same's value for that key. A key missing from same
            // reads as null there, so a null value here also matches. A null argument yields the
            // shared immutable EMPTY.
            return subMap((k, v) -> ObjectUtil.equals(same.get(k), v));
        }
    }

    @Nonnull
    public IntMap<V> subMap(@Nullable IntSet keys) {
        if (keys == null) {
            return IntMap.emptyIntMap();
        } else {
            // Keeps entries whose key is in keys; a null set yields the shared immutable EMPTY
            // rather than a new map.
            return subMap((k, v) -> keys.contains(k));
        }
    }
}
