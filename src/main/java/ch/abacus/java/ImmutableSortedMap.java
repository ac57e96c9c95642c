/*
 * Stores a map as one array of key-value entries sorted by the keys' natural order, built once in
 * the constructor and not changed afterwards. Lookups and the navigation methods go through find,
 * which binary-searches that array with a probe entry. It returns either the hit index or the
 * negative encoding of the insertion point, and each caller turns that value into an index of its
 * own. Range views such as subMap, headMap and tailMap copy a slice of the array into a new
 * instance through the private constructor. Mutating calls and the descending and navigable key
 * views throw UnsupportedOperationException, and keySet and values return newly built collections.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable sorted Map implementation.
 * <p>
 * This map is optimized for
 * <ul>
 *     <li>Efficient space usage</li>
 *     <li>Very fast look ups</li>
 * </ul>
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class ImmutableSortedMap<K extends Comparable<K>, V>
    implements NavigableMap<K, V>
{
    /**
     * One shared empty instance, created through create with null, is handed out by empty() for
     * every key and value type.
     */
    @Reviewed( "dp" )
    private static final ImmutableSortedMap EMPTY = create( null );

    /**
     * Sorted ascending by key and never null; an empty map holds a zero-length array, which is why
     * size and isEmpty read only its length.
     */
    private final ImmutableSortedMap<K, V>.Entry[] entries;

    /**
     * Pairs a key with its value; ordering uses the key alone, so a probe holding a null value
     * finds the entry of an equal key, while equality needs both key and value to match.
     */
    private final class Entry
        implements Map.Entry<K, V>, Comparable<ImmutableSortedMap<K, V>.Entry>
    {
        private final K key;

        private final V value;

        public Entry( @Nonnull K key, V value )
        {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey()
        {
            return key;
        }

        @Override
        public V getValue()
        {
            return value;
        }

        @Override
        public V setValue( V value )
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Delegates to the key's natural order, the same order that comparator() reports and that
         * Arrays.sort and binarySearch rely on.
         */
        @Override
        public int compareTo( @Nonnull ImmutableSortedMap<K, V>.Entry o )
        {
            return key.compareTo( o.key );
        }

        @Override
        public boolean equals( Object o )
        {
            if ( this == o )
            {
                return true;
            }
            // Matching the exact class limits equality to entries of this map type, so a Map.Entry
            // of another implementation is never equal here.
            if ( o == null || getClass() != o.getClass() )
            {
                return false;
            }

            ImmutableSortedMap<?, ?>.Entry entry = (ImmutableSortedMap<?, ?>.Entry)o;
            if ( !key.equals( entry.key ) )
            {
                return false;
            }
            return Objects.equals( value, entry.value );
        }

        @Override
        public int hashCode()
        {
            int result = key.hashCode();
            result = 31 * result + (value != null ? value.hashCode() : 0);
            return result;
        }
    }

    /**
     * Copies the pairs in the source map's iteration order and then sorts them, so the source's
     * ordering does not matter; a null or empty source gives a zero-length array.
     */
    public ImmutableSortedMap( @Nullable Map<K, V> map )
    {
        if ( map != null && !map.isEmpty() )
        {
            //noinspection unchecked
            entries = (Entry[])Array.newInstance( Entry.class, map.size() );
            // A lambda cannot assign a local variable, so the running slot number lives in a
            // mutable holder that each callback reads and then increments.
            final MutableInt index = new MutableInt();
            map.forEach( ( key, value ) ->
                         {
                             entries[index.get()] = new Entry( key, value );
                             index.increment();
                         } );
            Arrays.sort( entries );
        }
        else
        {
            entries = ArrayUtil.emptyArray( Entry.class );
        }
    }

    /**
     * Builds a range view from the inclusive index pair from and to, so to equal to from - 1 gives
     * an empty map; copyOfRange needs from to be at most the array length and at most to + 1.
     */
    private ImmutableSortedMap( @Nonnull ImmutableSortedMap<K, V>.Entry[] entries, int from, int to )
    {
        this.entries = Arrays.copyOfRange( entries, from, to + 1 );
    }

    @Override
    public int size()
    {
        return entries.length;
    }

    @Override
    public boolean isEmpty()
    {
        return entries.length == 0;
    }

    /**
     * Returns the hit index, or minus the insertion point minus one when the key is absent, as
     * Arrays.binarySearch does; the empty case returns -1, which encodes insertion point 0 the
     * same way.
     */
    private int find( Object key )
    {
        if ( isEmpty() )
        {
            return -1;
        }
        return Arrays.binarySearch( entries, new Entry( (K)key, null ) );
    }

    @Override
    public boolean containsKey( Object key )
    {
        return find( key ) >= 0;
    }

    /**
     * Values are unsorted, so this is a linear scan; null is matched by identity because equals
     * cannot be called on it.
     */
    @Override
    public boolean containsValue( Object value )
    {
        if ( value != null )
        {
            for ( final ImmutableSortedMap<K, V>.Entry e : entries )
            {
                if ( value.equals( e.value ) )
                {
                    return true;
                }
            }
        }
        else
        {
            for ( final ImmutableSortedMap<K, V>.Entry e : entries )
            {
                if ( e.value == null )
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public V get( Object key )
    {
        int index = find( key );
        return index < 0 ? null : entries[index].value;
    }

    @Override
    public V put( K key, V value )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public V remove( Object key )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll( @Nonnull Map<? extends K, ? extends V> m )
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds a new TreeSet of all keys on each call, so changes to the returned set do not reach
     * this map.
     */
    @Override
    @Nonnull
    public Set<K> keySet()
    {
        final TreeSet<K> result = new TreeSet<>();
        for ( final ImmutableSortedMap<K, V>.Entry e : entries )
        {
            result.add( e.key );
        }
        return result;
    }

    /**
     * Returns a new list in key order, sized exactly to the entry count.
     */
    @Override
    @Nonnull
    public Collection<V> values()
    {
        final ArrayList<V> result = new ArrayList<>( size() );
        for ( final ImmutableSortedMap<K, V>.Entry e : entries )
        {
            result.add( e.value );
        }
        result.trimToSize();
        return result;
    }

    /**
     * The entries array itself is passed to ImmutableSortedSet; the empty case uses the shared
     * empty set from CollectionUtil.
     */
    @Override
    @Nonnull
    public Set<Map.Entry<K, V>> entrySet()
    {
        if ( isEmpty() )
        {
            return CollectionUtil.emptySet();
        }
        return new ImmutableSortedSet<>( entries );
    }

    /**
     * Produces the {k=v, k=v} format, writing "(this Map)" where a key or value is this map
     * itself, which avoids endless recursion.
     */
    @Override
    public String toString()
    {
        if ( isEmpty() )
        {
            return "{}";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append( '{' );
        for ( final ImmutableSortedMap<K, V>.Entry e : entries )
        {
            // Only the opening brace has been written before the first entry, so a length above
            // one means a separator is due.
            if ( sb.length() > 1 )
            {
                sb.append( ',' ).append( ' ' );
            }
            final K key = e.getKey();
            final V value = e.getValue();
            sb.append( key == this ? "(this Map)" : key );
            sb.append( '=' );
            sb.append( value == this ? "(this Map)" : value );
        }
        return sb.append( '}' ).toString();
    }

    @Nonnull
    public static <K extends Comparable<K>, V> ImmutableSortedMap<K, V> create( @Nullable Map<K, V> map )
    {
        return new ImmutableSortedMap<>( map );
    }

    @Nonnull
    public static <K extends Comparable<K>, V> ImmutableSortedMap<K, V> empty()
    {
        return EMPTY;
    }

    /**
     * Other Map implementations are compared by size and then by looking up each of this map's
     * keys in them; a null value counts as matched only if the other map also contains that key,
     * which tells a null mapping from a missing one.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !(o instanceof ImmutableSortedMap) )
        {
            if ( !(o instanceof Map) )
            {
                return false;
            }
            final Map<?, ?> other = (Map<?, ?>)o;
            if ( other.size() != size() )
            {
                return false;
            }
            try
            {
                for ( final ImmutableSortedMap<K, V>.Entry e : entries )
                {
                    if ( e.value == null ? !(other.get( e.key ) == null && other.containsKey( e.key ))
                                         : !e.value.equals( other.get( e.key ) ) )
                    {
                        return false;
                    }
                }
            }
            catch ( ClassCastException | NullPointerException ex )
            {
                // A foreign map may throw on get or containsKey for a key type or null it does not
                // accept; that is taken as inequality instead of being passed on.
                return false;
            }
            return true;
        }

        final ImmutableSortedMap<?, ?> that = (ImmutableSortedMap<?, ?>)o;
        // Compares entry by entry in key order. Other Map implementations are compared by their
        // mappings above.
        return Arrays.equals( entries, that.entries );
    }

    /**
     * Sums key hash XOR value hash over all entries, with a null value counting as 0, the form the
     * Map contract defines, so an equal HashMap gives the same number.
     */
    @Override
    public int hashCode()
    {
        int h = 0;
        for ( final ImmutableSortedMap<K, V>.Entry e : entries )
        {
            h += e.key.hashCode() ^ Objects.hashCode( e.value );
        }
        return h;
    }

    /**
     * Example with keys 10, 20, 30: key 25 misses with find = -3, insertion point 2, and -index -
     * 2 = 1 picks 20; key 20 hits index 1 and picks 10; index 0 or -1 means nothing lies below the
     * key.
     */
    @Override
    @Nullable
    public Map.Entry<K, V> lowerEntry( K key )
    {
        int index = find( key );
        if ( index == 0 || index == -1 )
        {
            return null;
        }
        if ( index > 0 )
        {
            return entries[index - 1];
        }
        return entries[-index - 2];
    }

    @Override
    @Nullable
    public K lowerKey( K key )
    {
        int index = find( key );
        if ( index == 0 || index == -1 )
        {
            return null;
        }
        if ( index > 0 )
        {
            return entries[index - 1].key;
        }
        return entries[-index - 2].key;
    }

    /**
     * Unlike lowerEntry, an exact hit returns that entry itself; -1 means every key is greater, so
     * there is no floor.
     */
    @Override
    public Map.Entry<K, V> floorEntry( K key )
    {
        int index = find( key );
        if ( index == -1 )
        {
            return null;
        }
        if ( index >= 0 )
        {
            return entries[index];
        }
        return entries[-index - 2];
    }

    @Override
    public K floorKey( K key )
    {
        int index = find( key );
        if ( index == -1 )
        {
            return null;
        }
        if ( index >= 0 )
        {
            return entries[index].key;
        }
        return entries[-index - 2].key;
    }

    /**
     * A miss yields the insertion point, the first key greater than the argument; with keys 10,
     * 20, 30 and key 35 it is 3, past the end, so the result is null.
     */
    @Override
    public Map.Entry<K, V> ceilingEntry( K key )
    {
        int index = find( key );
        if ( index >= 0 )
        {
            return entries[index];
        }
        index = -index - 1;
        if ( index >= entries.length )
        {
            return null;
        }
        return entries[index];
    }

    @Override
    public K ceilingKey( K key )
    {
        int index = find( key );
        if ( index >= 0 )
        {
            return entries[index].key;
        }
        index = -index - 1;
        if ( index >= entries.length )
        {
            return null;
        }
        return entries[index].key;
    }

    /**
     * A hit steps one past the equal key and a miss uses the insertion point, so both land on the
     * first strictly greater key, or past the end, which gives null.
     */
    @Override
    @Nullable
    public Map.Entry<K, V> higherEntry( K key )
    {
        int index = find( key );
        if ( index >= 0 )
        {
            index++;
        }
        else
        {
            index = -index - 1;
        }
        if ( index >= entries.length )
        {
            return null;
        }
        return entries[index];
    }

    @Override
    @Nullable
    public K higherKey( K key )
    {
        int index = find( key );
        if ( index >= 0 )
        {
            index++;
        }
        else
        {
            index = -index - 1;
        }
        if ( index >= entries.length )
        {
            return null;
        }
        return entries[index].key;
    }

    /**
     * firstEntry and lastEntry return null on an empty map, whereas firstKey and lastKey throw
     * NoSuchElementException.
     */
    @Override
    @Nullable
    public Map.Entry<K, V> firstEntry()
    {
        if ( isEmpty() )
        {
            return null;
        }
        return entries[0];
    }

    @Override
    @Nullable
    public Map.Entry<K, V> lastEntry()
    {
        if ( isEmpty() )
        {
            return null;
        }
        return entries[entries.length - 1];
    }

    @Override
    public Map.Entry<K, V> pollFirstEntry()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map.Entry<K, V> pollLastEntry()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public NavigableMap<K, V> descendingMap()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public NavigableSet<K> navigableKeySet()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public NavigableSet<K> descendingKeySet()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Example with keys 10, 20, 30, 40 and bounds 15 inclusive, 35 exclusive: find(15) = -2 gives
     * from = 1 and find(35) = -4 gives to = 2, so the view holds 20 and 30; a missed bound lands
     * between keys and so ignores its inclusive flag.
     */
    @Override
    @Nonnull
    public NavigableMap<K, V> subMap( K fromKey, boolean fromInclusive, K toKey, boolean toInclusive )
    {
        Objects.requireNonNull( fromKey );
        Objects.requireNonNull( toKey );
        int from = find( fromKey );
        if ( from < 0 )
        {
            from = -from - 1;
        }
        else if ( !fromInclusive )
        {
            // Past the last index this gives from == length, which yields an empty map.
            from++;
        }
        int to = find( toKey );
        if ( to < 0 )
        {
            to = -to - 2;
        }
        else if ( !toInclusive && ( fromInclusive || find( fromKey ) != to ) )
        {
            // A hit at index 0 becomes -1 here, which yields an empty map. Equal exclusive bounds
            // skip this, as from is already one past the hit: to == from - 1 yields an empty map.
            to--;
        }
        return new ImmutableSortedMap<>( entries, from, to );
    }

    /**
     * With keys 10, 20, 30, headMap(25, false) gets find = -3 and to = 1, so the view holds 10 and
     * 20; an exclusive hit at index 0 turns to into -1, an empty view.
     */
    @Override
    public NavigableMap<K, V> headMap( K toKey, boolean inclusive )
    {
        Objects.requireNonNull( toKey );
        int to = find( toKey );
        // -1 means toKey sorts below every key or the map is empty, so the head range is empty.
        if ( to == -1 )
        {
            return new ImmutableSortedMap<>( entries, 0, -1 );
        }
        if ( to < 0 )
        {
            to = -to - 2;
        }
        else if ( !inclusive )
        {
            to--;
        }
        return new ImmutableSortedMap<>( entries, 0, to );
    }

    /**
     * A miss past the last key is handled before slicing and gives an empty view at the end; an
     * exclusive hit on the last key moves from to the array length, which also yields an empty
     * view.
     */
    @Override
    public NavigableMap<K, V> tailMap( K fromKey, boolean inclusive )
    {
        Objects.requireNonNull( fromKey );
        int from = find( fromKey );
        if ( from < 0 )
        {
            from = -from - 1;
            if ( from >= entries.length )
            {
                return new ImmutableSortedMap<>( entries, from, from - 1 );
            }
        }
        else if ( !inclusive )
        {
            from++;
        }
        return new ImmutableSortedMap<>( entries, from, entries.length - 1 );
    }

    /**
     * The two-argument forms use the SortedMap defaults: lower bound inclusive, upper bound
     * exclusive, and tailMap inclusive.
     */
    @Override
    @Nonnull
    public SortedMap<K, V> subMap( K fromKey, K toKey )
    {
        return subMap( fromKey, true, toKey, false );
    }

    @Override
    @Nonnull
    public SortedMap<K, V> headMap( K toKey )
    {
        return headMap( toKey, false );
    }

    @Override
    @Nonnull
    public SortedMap<K, V> tailMap( K fromKey )
    {
        return tailMap( fromKey, true );
    }

    /**
     * Reports natural ordering instead of null, matching the key compareTo used for sorting.
     */
    @Override
    public Comparator<? super K> comparator()
    {
        return Comparator.naturalOrder();
    }

    @Override
    public K firstKey()
    {
        if ( isEmpty() )
        {
            throw new NoSuchElementException();
        }
        return entries[0].key;
    }

    @Override
    public K lastKey()
    {
        if ( isEmpty() )
        {
            throw new NoSuchElementException();
        }
        return entries[entries.length - 1].key;
    }
}
