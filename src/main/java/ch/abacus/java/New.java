/*
 * Gathers static factory methods that create fresh ArrayList, HashMap, HashSet, LinkedHashMap and
 * ConcurrentHashMap instances and holders, letting the compiler infer type arguments from the
 * assignment. The variants that take values copy the varargs array into a new collection. So later
 * changes to the array do not reach the collection, and changes to the collection do not reach the
 * array.
 */
package ch.abacus.java;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Generic factories for collections and holders, so the type arguments are inferred at the
 * call site. Every returned instance is new and mutable.
 */
public final class New {

    private New() {
    }

    /**
     * @return a new empty ArrayList
     */
    @Nonnull
    public static <T> ArrayList<T> arrayList() {
        return new ArrayList<>();
    }

    /**
     * @return a new empty ArrayList with the given initial capacity
     */
    @Nonnull
    public static <T> ArrayList<T> arrayList(int initialCapacity) {
        return new ArrayList<>(initialCapacity);
    }

    /**
     * @return a new ArrayList holding the given values in their order
     */
    @SafeVarargs
    @Nonnull
    public static <T> ArrayList<T> asArrayList(@Nonnull T... values) {
        // The copy makes the list resizable, unlike the fixed-size list of Arrays.asList, and
        // detaches it from the varargs array.
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * @return a new mutable list holding the given values in their order
     */
    @SafeVarargs
    @Nonnull
    public static <T> List<T> asList(@Nonnull T... values) {
        // Delegates to asArrayList, so the List is an ArrayList that can grow and shrink.
        return asArrayList(values);
    }

    /**
     * @return a new HashSet holding the given values; duplicates are kept once
     */
    @SafeVarargs
    @Nonnull
    public static <T> HashSet<T> asHashSet(@Nonnull T... values) {
        // The capacity keeps the size below HashSet's default load factor of 0.75 while the values
        // are added, e.g. 30 values give 30 * 4 / 3 + 1 = 41, and small inputs get at least 16.
        HashSet<T> result = new HashSet<>(Math.max(16, values.length * 4 / 3 + 1));
        Collections.addAll(result, values);
        return result;
    }

    /**
     * @return a new mutable collection holding the given values in their order
     */
    @SafeVarargs
    @Nonnull
    public static <T> Collection<T> asCollection(@Nonnull T... values) {
        return asArrayList(values);
    }

    /**
     * @return a new empty mutable collection (an ArrayList)
     */
    @Nonnull
    public static <T> Collection<T> collection() {
        return new ArrayList<>();
    }

    /**
     * @return a new empty HashMap
     */
    @Nonnull
    public static <K, V> HashMap<K, V> hashMap() {
        return new HashMap<>();
    }

    /**
     * @return a new empty HashMap with the given initial capacity
     */
    @Nonnull
    public static <K, V> HashMap<K, V> hashMap(int initialCapacity) {
        return new HashMap<>(initialCapacity);
    }

    /**
     * Builds a HashMap from alternating keys and values: {@code hashMap(k1, v1, k2, v2)}. The
     * caller answers for the key and value types.
     *
     * @throws IllegalArgumentException if the number of arguments is odd
     */
    @SuppressWarnings("unchecked")
    @Nonnull
    public static <K, V> HashMap<K, V> hashMap(@Nonnull Object... keysAndValues) {
        // A single int argument selects hashMap(int) instead of this method, and no arguments
        // select hashMap().
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of keys and values: " + keysAndValues.length);
        }
        // The argument count is twice the number of entries, so the initial capacity leaves room
        // for all of them without a resize.
        HashMap<K, V> result = new HashMap<>(keysAndValues.length);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // The casts are unchecked, so a wrong type shows up only where a key or value is later
            // used. For a repeated key the later value replaces the earlier one, and null keys and
            // values are accepted.
            result.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return result;
    }

    /**
     * @return a new empty LinkedHashMap, which keeps the insertion order
     */
    @Nonnull
    public static <K, V> LinkedHashMap<K, V> linkedHashMap() {
        return new LinkedHashMap<>();
    }

    /**
     * @return a new empty map that may be read and changed from several threads (a
     * ConcurrentHashMap, so null keys and values are not allowed)
     */
    @Nonnull
    public static <K, V> Map<K, V> map() {
        return new ConcurrentHashMap<>();
    }

    /**
     * @return a new empty HashSet
     */
    @Nonnull
    public static <T> HashSet<T> hashSet() {
        return new HashSet<>();
    }

    /**
     * @return a new empty HashSet with the given initial capacity
     */
    @Nonnull
    public static <T> HashSet<T> hashSet(int initialCapacity) {
        return new HashSet<>(initialCapacity);
    }

    /**
     * @return a new empty mutable set (a HashSet)
     */
    @Nonnull
    public static <T> Set<T> set() {
        return new HashSet<>();
    }

    /**
     * @return a new holder whose value is null
     */
    @Nonnull
    public static <T> Mutable<T> mutable() {
        return new Mutable<>();
    }

    /**
     * @return a new AtomicReference whose value is null
     */
    @Nonnull
    public static <T> AtomicReference<T> atomicReference() {
        return new AtomicReference<>();
    }

    /**
     * @return a new pair of the two values
     */
    @Nonnull
    public static <A, B> Pair<A, B> pair(@Nullable A a, @Nullable B b) {
        return new Pair<>(a, b);
    }
}
