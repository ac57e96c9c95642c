/*
 * Names an immutable key-value pair type that adds nothing to AbstractMap.SimpleImmutableEntry,
 * which stores both values in its constructor and rejects setValue.
 */
package ch.abacus.java;

import java.util.AbstractMap;

/**
 * An immutable {@link java.util.Map.Entry}: key and value are fixed at construction, and
 * setValue throws UnsupportedOperationException. equals and hashCode follow the Map.Entry
 * contract.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public final class FinalMapEntry<K, V> extends AbstractMap.SimpleImmutableEntry<K, V> {

    private static final long serialVersionUID = 1L;

    /**
     * @param key   the key, may be null
     * @param value the value, may be null
     */
    public FinalMapEntry(K key, V value) {
        super(key, value);
    }
}
