package ch.abacus.java;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

/**
 * The {@code BiDiTreeMap} is a {@link java.util.Map} implementation which
 * combines two inverse {@link java.util.TreeMap}s into one bidirectional map.
 * <p>To access the values by its key the methods of the inherited
 * {@link java.util.Map} interface can be used.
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
public class BiDiTreeMap<A extends Comparable<A>, B extends Comparable<B>> extends BiDiHashMap<A, B>
    {
    /**
     * Creates a tree map for mapping {@code A} objects to {@code B} objects.
     *
     * @return The tree map for mapping from {@code A} to {@code B}.
     */
    @Override
    @Nonnull
    protected Map<A, B> createABMap()
        {
        // Natural ordering of A. keySet and entrySet iterate sorted, and TreeMap rejects null
        // keys, so keys cannot be null.
        return new TreeMap<>();
        }

    /**
     * Creates a tree map for mapping {@code B} objects to {@code A} objects.
     *
     * @return The tree map for mapping from {@code B} to {@code A}.
     */
    @Override
    @Nonnull
    protected Map<B, A> createBAMap()
        {
        // Natural ordering of B. getMapOther iterates sorted, and values cannot be null because
        // they are keys here.
        return new TreeMap<>();
        }
    }
