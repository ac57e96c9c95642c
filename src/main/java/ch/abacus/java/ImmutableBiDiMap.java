/*
 * Offers lookups in both directions: getA reads by key from an unmodifiable view, and getB reads
 * by value from the map built by CollectionUtil.swap.
 */
package ch.abacus.java;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ImmutableBiDiMap<K, V> {

    private final Map<K, V> mMapA;
    private final Map<V, K> mMapB;

    public ImmutableBiDiMap(@Nullable Map<K, V> map) {
        // A null map gives two empty maps.
        if (map == null) {
            mMapA = Collections.emptyMap();
            mMapB = Collections.emptyMap();

        } else {
            // Wraps the map only when CollectionUtil does not already report it as unmodifiable.
            mMapA = CollectionUtil.isUnmodifiableMap(map) ? map : Collections.unmodifiableMap(map);
            mMapB = CollectionUtil.swap(map);
        }
    }

    @Nonnull
    public Map<K, V> getMapA() {
        return mMapA;
    }

    @Nonnull
    public Map<V, K> getMapB() {
        return mMapB;
    }

    public V getA(K k) {
        return mMapA.get(k);
    }

    public K getB(V k) {
        return mMapB.get(k);
    }
}
