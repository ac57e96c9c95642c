package ch.abacus.java;

import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nullable;

/**
 * An ordered list that allows repeated keys; keys match by equals, not compareTo.
 */
public class KeyValueStore <K extends Comparable<K>, V> extends ArrayList<KeyValuePair<K, V>> {

    /** returns the parameter or a new instances of KeyValueStore*/
    public static <K extends Comparable<K>, V>  KeyValueStore<K, V>  create(@Nullable KeyValueStore<K, V>  source) {
        // Returns the argument itself, not a copy.
        return source == null ?  new KeyValueStore<K, V>() : source;
    }

    /**
     * list consumes all values and keys
     * @param putter receives every key and value
     */
    public void list(@Nullable Putter<K,V> putter) {
        if (putter != null) {
            for (KeyValuePair<K, V> kvp : this) {
                putter.put(kvp.getKey(), kvp.getValue());
            }
        }
    }

    /**
     * lists all values whose key "equals" {@code key} to the {@code handler} <br>
     * @param key the filter key also returned by {@link KeyValueInterface#getKey()}
     * @param handler if a key/value pair with the {@code key} is found then the value will be written
     *                to {@code handler}
     * @see #list(Putter)
     */
    public void listKey(K key, @Nullable Handler<V> handler) {
        if (handler != null) {
            for (KeyValuePair<K, V> kvp : this) {
                if (kvp.getKey().equals(key)) {
                    handler.handle(kvp.getValue());
                }
            }
        }
    }

	/**
     * add key and value
     * @param key the key
     * @param v the value
     * @return true - result from {@link ArrayList#add(Object)}
     */
    public boolean add(K key, V v) {
        return add(new KeyValuePair<>(key, v));
    }

    public boolean contains(K k) {
        for (KeyValuePair<K, V> kvp : this) {
            if (kvp.getKey().equals(k)) {
                return true;
            }
        }
        return false;
    }

    public int count(K k) {
	    int count = 0;
        for (KeyValuePair<K, V> kvp : this) {
            if (kvp.getKey().equals(k)) {
                count++;
            }
        }
        return count;
    }

    /**
     * set or add a key / value <br>
     * if there are multiple values with the key then the first one gets the value <br>
     * and the later ones are removed, i.e. (A,B,A,C) -> (A,B,C) for the key A<br>
     * @param key the key
     * @param value the value
     * @return true if the result of the operation modified this list
     */
    public boolean set(K key, V value) {
        int index = firstIndex(key);
        if (index != -1) {
            KeyValuePair<K, V> oldKVP = get(index);
            KeyValuePair<K, V> newKVP = oldKVP.updateValue(value);
            // Identity check: updateValue returns the old pair when the value is equal.
            if (oldKVP != newKVP) {
                set(index, newKVP);
                // Duplicates are removed even when the value did not change, and that removal
                // alone counts as a modification.
                removeKeysAfter(key, index); // (A,B,A) -> (A,B)
                return true;
            } else { // value unchanged
                return removeKeysAfter(key, index); // (A,B,A) -> (A,B)
            }
        } else {
            return add(new KeyValuePair<>(key, value));
        }
    }

    private boolean removeKeysAfter(K key, int index) {
        boolean any = false;
        // Walks backwards so that removing by index does not skip the next entry.
        for (int i = size() - 1; i > index; i--) {
            if (key.equals(get(i).getKey())) {
                remove(i);
                any = true;
            }
        }
        return any;
    }

    /**
     * Null means either that the key is absent or that its stored value is null.
     */
    @Nullable public V getFirst(K key) {
	    for (KeyValuePair<K,V> kvp:this) {
            if (kvp.getKey().equals(key)) {
                return kvp.getValue();
            }
        }
	    return null;
    }

    private int firstIndex(K key) {
	    for (int i = 0; i < size(); i++) {
		    if (get(i).getKey().equals(key)) {
	    	    return i;
		    }
        }
	    return  -1;
    }

    /** removes all elements with the key {@code key}
     * @param key the key for removing
     * @return true if any element was removed
     */
    public boolean remove(K key) {
        boolean any = false;
        // Removes through the iterator so the list can change during the walk without a
        // ConcurrentModificationException.
        Iterator<KeyValuePair<K,V>> iterator = iterator();
        while (iterator.hasNext()) {
            KeyValuePair<K,V> kvp = iterator.next();
            if (kvp.getKey().equals(key)) {
                iterator.remove();
                any = true;
            }
        }
        return any;
    }
}
