package ch.abacus.java;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@code BiDiHashMap} is a {@link java.util.Map} implementation which
 * combines two inverse maps into one bidirectional map.
 * <p>Each key can reference exactly one other value and each value can be referenced by one key.</p>
 * <p>To access the values by its key the methods of the inherited {@link java.util.Map} interface can be used.
 * <p>To access the keys by its values use one of the following methods:</p>
 * <ul>
 * <li>{@link #getOther(Object)}</li>
 * <li>{@link #removeOther(Object)}</li>
 * <li>{@link #containsOther(Object)}</li>
 * <li>{@link #putAllOther(Map)}</li>
 * <li>{@link #getMapOther()}</li>
 * </ul>
 *
 * @param <A>
 *     The type of the key objects.
 * @param <B>
 *     Tha type of the values objects.
 *
 * @see Map
 */
public class BiDiHashMap<A, B> implements Map<A, B>
    {
    /**
     * Invariant: mMapB holds the inverse of mMapA. Every mutating method updates both maps.
     */
    private final Map<A, B> mMapA;
    private final Map<B, A> mMapB;

    /**
     * Creates an empty bidirectional map.
     * Calls {@link #createABMap()} and {@link #createBAMap()} to create the hash maps.
     */
    public BiDiHashMap()
        {
        // The factory methods run during construction, before subclass fields are initialised, so
        // overrides must not read subclass instance state.
        mMapA = createABMap();
        mMapB = createBAMap();
        }

    /**
     * Creates the hash map for {@code A} to {@code B} mapping.
     * Can be overwritten by sub classes for custom implementations.
     *
     * @return New map for the mapping.
     */
    @Nonnull
    protected Map<A, B> createABMap()
        {
        return new HashMap<>();
        }

    /**
     * Creates the hash map for {@code B} to {@code A} mapping.
     * Can be overwritten by sub classes for custom implementations.
     *
     * @return New map for the mapping.
     */
    @Nonnull
    protected Map<B, A> createBAMap()
        {
        return new HashMap<>();
        }

    /**
     * Returns the key object of the given value object or {@code null} if value object is unknown.
     *
     * @param value
     *     Value of this key
     *
     * @return The key object of the given value object.
     */
    @Nullable
    public A getOther(B value)
        {
        return mMapB.get(value);
        }

    /**
     * Removes the key object of the given value object from this map if it is present.
     *
     * @param key
     *     Key of the mapping which should be removed from this map
     *
     * @return The key object or {@code null} if the key object was unknown.
     */
    @Nullable
    public A removeOther(B key)
        {
        if (!mMapB.containsKey(key))
            {
            return null;
            }
        A value = mMapB.remove(key);
        mMapA.remove(value);
        return value;
        }

    /**
     * Checks whether this map contains a mapping with the given value object.
     *
     * @param value
     *     Value of the mapping
     *
     * @return {@code true} if this map contains given value object; otherwise {@code false}.
     */
    public boolean containsOther(B value)
        {
        return mMapB.containsKey(value);
        }

    /**
     * Copy all entries of the given map to this bidirectional map.
     * Each value object will be the new key object and each key will be the new value object.
     *
     * @param m
     *     Map to copy to this map.
     */
    public void putAllOther(@Nonnull Map<? extends B, ? extends A> m)
        {
        for (Entry<? extends B, ? extends A> e : m.entrySet())
            {
            // Goes through put so both directions get the entry. An entry b→a is stored as a→b.
            put(e.getValue(), e.getKey());
            }
        }

    /**
     * Returns an unmodifiable inverse map to make the objects accessible by its keys.
     *
     * @return Inverse map.
     */
    public Map<B, A> getMapOther()
        {
        // Unmodifiable so callers cannot change one direction without the other.
        return Collections.unmodifiableMap(mMapB);
        }

    @Override
    public int size()
        {
        return mMapA.size();
        }

    @Override
    public boolean isEmpty()
        {
        return mMapA.isEmpty();
        }

    @Override
    public boolean containsKey(Object key)
        {
        return mMapA.containsKey(key);
        }

    @Override
    public boolean containsValue(Object value)
        {
        // Answered from the inverse map, so this is a key lookup instead of a scan over the
        // values.
        return mMapB.containsKey(value);
        }

    @Override
    public B get(Object key)
        {
        return mMapA.get(key);
        }

    //Same as get(), but a little bit more explicit / readable for the reader.
    public B getTyped(A key)
        {
        return mMapA.get(key);
        }

    @Override
    public B put(A key, B value)
        {
        // Drops the reverse entry of the replaced value and the forward entry of a key that held
        // this value before, so each value keeps exactly one key.
        B result = mMapA.put(key, value);
        if (result != null && !result.equals(value))
            {
            mMapB.remove(result);
            }
        A oldKey = mMapB.put(value, key);
        if (oldKey != null && !oldKey.equals(key))
            {
            mMapA.remove(oldKey);
            }
        return result;
        }

    @Override
    public B remove(Object key)
        {
        // The reverse entry is found through the value just removed from the forward map.
        if (!mMapA.containsKey(key))
            {
            return null;
            }
        B value = mMapA.remove(key);
        mMapB.remove(value);
        return value;
        }

    @Override
    public void putAll(@Nonnull Map<? extends A, ? extends B> m)
        {
        for (Entry<? extends A, ? extends B> e : m.entrySet())
            {
            // Each entry goes through put so the inverse map is kept in step.
            put(e.getKey(), e.getValue());
            }
        }

    @Override
    public void clear()
        {
        mMapA.clear();
        mMapB.clear();
        }

    @Override
    @Nonnull
    public Set<A> keySet()
        {
        // Read-only view. Removing through it would bypass the inverse map.
        return Collections.unmodifiableSet(mMapA.keySet());
        }

    @Override
    @Nonnull
    public Collection<B> values()
        {
        // Read-only for the same reason as keySet.
        return Collections.unmodifiableCollection(mMapA.values());
        }

    @Override
    @Nonnull
    public Set<Entry<A, B>> entrySet()
        {
        // Read-only so entries cannot be changed by setValue behind the inverse map.
        return Collections.unmodifiableSet(mMapA.entrySet());
        }
    }
