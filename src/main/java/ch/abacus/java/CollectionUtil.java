/*
 * Static helpers for java.util collections, grouped around a few roles: in-place edits
 * (deduplicating, dropping nulls, padding and trimming lists), factories that build sets, lists
 * and iterables from arrays or enumerations, and adapters between Enumeration, Iterator, Iterable
 * and Stream. Several methods return lazy views (filter, append, as, limit, reverseOrder) that
 * read their source only as they are iterated, so the source must stay usable for as long as the
 * view is used. The only shared state is the private static empty instances and the NOP_SET
 * instance, handed out cast to the caller's type by emptyIterator, emptySet, emptyList, emptyMap,
 * nopSet and their siblings. Iterables built from an Iterator or Enumeration wrap that same
 * single-pass source, so a second traversal finds nothing left. The string helpers render
 * iterables with optional prefix, delimiter and postfix, and render nested maps with a per-call
 * identity table that stops cycles.
 */
package ch.abacus.java;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;
import java.util.SortedMap;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.Contract;

/**
 * Holds static members only; the unchecked suppression covers the casts of the raw shared empty
 * instances to the caller's type parameters.
 */
@SuppressWarnings({"unchecked", "ConstantConditions"})
public final class CollectionUtil
	{
	// Keeps the first of each group of equal elements and removes the later ones through the
	// iterator, so the collection's iterator must support remove; e.g. [a, b, a, c, b] becomes [a,
	// b, c]. Equality follows equals and hashCode.
	public static <T> void removeDuplicates(Collection<T> list)
		{
		HashSet<T> set = new HashSet<T>();
		for(Iterator<T> i = list.iterator(); i.hasNext();)
			{
			T t = i.next();
			if(set.contains(t)) i.remove(); else set.add(t);
			}
		}
	public static <T> void removeNullValues(Collection<T> list)
		{
		list.removeIf(Objects::isNull);
		}
	// Appends nulls until index is a valid position; e.g. size 2 and index 4 adds three nulls,
	// giving size 5. An index already below size adds nothing.
	public static void fillForIndex(final Collection<?> collection, int index)
		{
		while(collection.size() <= index) collection.add(null);
		}
	// Growing first is what lets set succeed; List.set alone throws IndexOutOfBoundsException for
	// an index at or past size.
	public static <T> void set(final List<T> collection, int index, T value)
		{
		fillForIndex(collection, index);
		collection.set(index, value);
		}
	// Returns a new, modifiable HashSet; a null array gives an empty set and duplicate values
	// collapse.
	@SafeVarargs
	@SuppressWarnings("WeakerAccess")
	@Nonnull
	public final static <T> Set<T> asSet(@Nullable final T... values)
		{
		HashSet<T> result = new HashSet<>();
		if(values != null) result.addAll(Arrays.asList(values));
		return result;
		}
	// The X extends T bound lets an array of a subtype produce a Set of the supertype. A null
	// array yields this class's shared empty set; otherwise the result is an unmodifiable wrapper
	// around a fresh copy.
	@SafeVarargs
	@SuppressWarnings("WeakerAccess")
	@Nonnull
	public final static <T, X extends T> Set<T> asFinalSet(@Nullable final X... values)
		{
		if(values == null) return emptySet();
		HashSet<T> result = new HashSet<>(values.length);
		result.addAll(Arrays.asList(values));
		return Collections.unmodifiableSet(result);
		}
	// Null entries are skipped and the rest are lowercased with the default locale before
	// insertion, so "A" and "a" end up as one element.
	@SuppressWarnings("WeakerAccess")
	@Nonnull

	public final static Set<String> asFinalLowercaseSet(@Nullable final String... values)
		{
		if(values == null) return emptySet();
		HashSet<String> result = new HashSet<>(values.length);
		for(String value : values) if(value != null) result.add(value.toLowerCase());
		return Collections.unmodifiableSet(result);
		}
	// Arrays.asList gives a fixed-size list backed by the array, so set writes through to it and
	// add or remove throw; a null array maps to an immutable empty list.
	@SafeVarargs
	@Nonnull
	public final static <T> List<T> asList(@Nullable final T... a)
		{
		if(a == null) return Collections.emptyList();
		return Arrays.asList(a);
		}
	@SafeVarargs
	@Nonnull
	public final static <T> Iterable<T> asIterable(@Nullable final T... a)
		{
		if(a == null) return Collections.emptyList();
		return Arrays.asList(a);
		}
	// The lambda returns the same iterator on every call, so the resulting Iterable can be
	// traversed once; a second for-each starts where the first stopped.
	@Nonnull
	public final static <T> Iterable<T> asIterable(Iterator<T> i)
		{
		return i != null ? (() -> i) : CollectionUtil::emptyIterator;
		}
	// Returns the shared stateless EMPTY_ITERATOR; one instance serves every caller and type.
	@Nonnull
	public final static <T> Iterator<T> emptyIterator()
		{
		return EMPTY_ITERATOR;
		}
	@Nonnull
	public final static <T> Iterable<T> emptyIterable()
		{
		return EMPTY_ITERABLE;
		}
	@Nonnull
	public final static <T> Enumeration<T> emptyEnumeration()
		{
		return EMPTY_ENUMERATION;
		}
	// Adapts an Enumeration; remove has no effect on the source. A null enumeration gives the
	// shared empty iterator.
	@Nonnull
	public final static <T> Iterator<T> asIterator(@Nullable final Enumeration<T> e)
		{
		return e != null ? new Iterator<T>()
			{
			@Override
			public boolean hasNext()
				{
				return e.hasMoreElements();
				}
			@Override
			public T next()
				{
				return e.nextElement();
				}
			@Override
			public void remove()
				{
				}
			} : emptyIterator();
		}
	// A null enumeration counts as empty, because asIterable maps it to the empty iterator.
	public static <T> void forEach(@Nullable final Enumeration<T> e, @Nonnull final Consumer<T> consumer)
		{
		for(T t : asIterable(e)) consumer.accept(t);
		}
	// Each iterator call wraps the same enumeration, so elements consumed by one pass are gone for
	// the next.
	@Nonnull
	public final static <T> Iterable<T> asIterable(@Nullable final Enumeration<T> e)
		{
		return e != null ? (() -> asIterator(e)) : CollectionUtil::emptyIterator;
		}
	// Drains the enumeration into a new list in enumeration order.
	@Nonnull
	public final static <T> ArrayList<T> asArrayList(@Nullable final Enumeration<T> e)
		{
		ArrayList<T> result = new ArrayList<>();
		if(e != null) for(T item : asIterable(e)) result.add(item);
		return result;
		}
	@Nonnull
	public final static <T> HashSet<T> asHashSet(@Nullable final Enumeration<T> e)
		{
		HashSet<T> result = new HashSet<>();
		if(e != null) for(T item : asIterable(e)) result.add(item);
		return result;
		}
	// Does nothing when either argument is null; otherwise drains the enumeration into the
	// collection.
	public final static <T> void addAll(@Nullable final Enumeration<T> e, @Nullable final Collection<T> collection)
		{
		if(e != null && collection != null) for(T item : asIterable(e)) collection.add(item);
		}
	public static <T> void removeLast(@Nullable final List<T> list)
		{
		if(list != null && !list.isEmpty()) list.remove(list.size() - 1);
		}
	// A size of zero or below leaves the list unchanged, so trimToSize(list, 0) does not clear it;
	// larger sizes remove from the end until size elements remain.
	public static <T> void trimToSize(@Nullable final List<T> list, int size)
		{
		if(list != null && size > 0) while(list.size() > size) list.remove(list.size() - 1);
		}
	// Matches by identity (==), not equals, so two distinct but equal String objects do not match.
	// Reads by get(i), which walks a linked list from its start on each call.
	public final static <T> int indexOfReference(@Nullable final List<T> list, @Nullable final T item)
		{
		if(list == null) return -1;
		for(int i = 0; i < list.size(); i++) if(list.get(i) == item) return i;
		return -1;
		}
	// The list must be non-empty; on an empty list remove is called with index -1 and List.remove
	// throws IndexOutOfBoundsException.
	public static <T> T pop(final List<T> list)
		{
		return list.remove(list.size() - 1);
		}
	// Holds no state, which is why a single raw instance can be shared as every empty iterator;
	// next throws as the Iterator contract requires, and remove does nothing.
	private final static Iterator EMPTY_ITERATOR = new Iterator()
		{
		@Override
		public boolean hasNext()
			{
			return false;
			}
		@Override
		public Object next()
			{
			throw new NoSuchElementException();
			}
		@Override
		public void remove()
			{
			}
		};
	private final static Iterable EMPTY_ITERABLE = () -> EMPTY_ITERATOR;
	// Shared empty enumeration; nextElement throws NoSuchElementException.
	private final static Enumeration EMPTY_ENUMERATION = new Enumeration()
		{
		@Override
		public boolean hasMoreElements()
			{
			return false;
			}
		public Object nextElement()
			{
			throw new NoSuchElementException();
			}
		};
	// Delegates reading to the given iterator and rejects remove, so callers cannot change the
	// backing collection through it.
	public static <T> Iterator<T> immutableIterator(final Iterator<T> i)
		{
		return new Iterator<T>()
			{
			@Override
			public boolean hasNext()
				{
				return i.hasNext();
				}
			@Override
			public T next()
				{
				return i.next();
				}
			@Override
			public void remove()
				{
				throw new UnsupportedOperationException("remove not allowed on immutable iterator");
				}
			};
		}
	@Contract("null -> true")
	public static boolean isEmpty(@Nullable final Collection<?> collection)
		{
		return collection == null || collection.isEmpty();
		}

	@Contract("null -> true")
	public static boolean isEmpty(@Nullable final Map<?, ?> map)
		{
		return map == null || map.isEmpty();
		}

	// Only asks hasNext on a fresh iterator, so no element is consumed, which matters for
	// iterables wrapping a single-pass source.
	@Contract("null -> true")
	public static boolean isEmpty(@Nullable final Iterable<?> iterable)
		{
		return iterable == null || isEmpty(iterable.iterator());
		}

	@Contract("null -> true")
	public static boolean isEmpty(@Nullable final Iterator<?> iterator)
		{
		return iterator == null || !iterator.hasNext();
		}
	// Removes through the iterable's own iterator each element for which acceptable.accept returns
	// true; that iterator must support remove. A null iterable is a no-op.
	public static <T> void remove(@Nullable final Iterable<T> iterable, @Nullable final Acceptable<T> acceptable)
		{
		if(iterable == null) return;
		Iterator<T> i = iterable.iterator();
		if(acceptable != null)
			{
			while(i.hasNext()) if(acceptable.accept(i.next())) i.remove();
			}
		else while(i.hasNext()) i.remove();
		}
	// Removes every entry whose value ObjectUtil.equals pairs with the given value; a null map is
	// a no-op.
	public static <X, T> void removeValues(@Nullable final Map<X, T> map, @Nullable final T value)
		{
		if(map == null) return;
		map.entrySet().removeIf(xtEntry -> ObjectUtil.equals(xtEntry.getValue(), value));
		}
	// The snapshot lets a caller loop over the copy while adding to or removing from the source
	// without a ConcurrentModificationException.
	public static <T> Collection<T> tempCopy(final Collection<T> source)
		{
		ArrayList<T> result = new ArrayList<>(source.size());
		result.addAll(source);
		return result;
		}
	// Skips up to count elements and stops early once the iterator is exhausted; a count of zero
	// or below skips nothing. Returns the same iterator so the call can be chained.
	@Nonnull
	public final static <T> Iterator<T> consume(@Nonnull final Iterator<T> iterator, int count)
		{
		for(int i = 0; i < count; i++) if(iterator.hasNext()) iterator.next(); else return iterator;
		return iterator;
		}
	public static <T> void fill(final Collection<T> collection, final Iterable<T> iterable)
		{
		for(T t : iterable) collection.add(t);
		}
	// Returns null both for an empty collection and for one whose first element is null, so the
	// result does not tell these cases apart.
	@Nullable
	public static <T> T first(final Collection<T> collection)
		{
		Iterator<T> i = collection.iterator();
		return i.hasNext() ? i.next() : null;
		}
	// Walks the whole collection to reach its final element, so cost grows with size.
	@Nullable
	public static <T> T last(final Collection<T> collection)
		{
		Iterator<T> i = collection.iterator();
		T result = null;
		while(i.hasNext()) result = i.next();
		return result;
		}
	@Nullable
	public static <T> T first(final List<T> list)
		{
		// RandomAccess lists answer by index; others fall back to iteration. The cast picks the
		// Collection overload instead of calling this method again.
		return list instanceof RandomAccess ? !list.isEmpty() ? list.get(0) : null : first((Collection<T>)list);
		}
	@Nullable
	public static <T> T last(final List<T> list)
		{
		// A LinkedList, for example, is not RandomAccess and takes the iterating path through the
		// Collection overload.
		return list instanceof RandomAccess ? !list.isEmpty() ? list.get(list.size() - 1) : null : last((Collection<T>)list);
		}
	// Counts positions alongside the for-each loop, so it works for any List; -1 means no element
	// starts with prefix.
	public static int firstIndexOfStartsWith(@Nonnull final List<String> list, @Nonnull String prefix)
		{
		int i = 0;
		for(String s : list)
			{
			if(s.startsWith(prefix)) return i;
			i++;
			}
		return -1;
		}
	public static int firstIndexOfStartsWithIgnoreCase(@Nonnull final List<String> list, @Nonnull String prefix)
		{
		int i = 0;
		// Both prefix and each element are lowercased with the default locale before the
		// comparison.
		prefix = prefix.toLowerCase();
		for(String s : list)
			{
			if(s.toLowerCase().startsWith(prefix)) return i;
			i++;
			}
		return -1;
		}
	@Nonnull
	public final static <T> Collection<T> addCreate(@Nullable Collection<T> collection, @Nullable final T item)
		{
		// A null item is never added, but the caller still gets a non-null collection; e.g.
		// addCreate(null, null) returns a new empty ArrayList.
		if(item == null) return collection != null ? collection : new ArrayList<>();
		if(collection == null) collection = new ArrayList<>();
		collection.add(item);
		return collection;
		}
	public static <T> void add(@Nullable Collection<T> collection, @Nullable final T item)
		{
		if(item == null || collection == null) return;
		collection.add(item);
		}
	// Copies the keys so the caller can remove or put map entries while iterating the result.
	@SuppressWarnings("WeakerAccess")
	@Nonnull
	public final static <T> Iterable<T> modMapKeys(@Nullable final Map<T, ?> map)
		{
		if(map == null) return emptyIterable();
		ArrayList<T> result = new ArrayList<>(map.size());
		result.addAll(map.keySet());
		return result;
		}
	@SafeVarargs
	@Nonnull
	public final static <T> Collection<T> asCollection(@Nullable final T... values)
		{
		// Delegates to asList, so the result is fixed-size and backed by the array.
		return asList(values);
		}
	// Returns a lazy view that leaves out elements equal to any of values; each iterator call
	// builds a fresh iterator over all.
	@SafeVarargs
	@Nonnull
	public final static <T> Iterable<T> filter(final Iterable<T> all, @Nullable final T... values)
		{
		final HashSet<T> filterSet = new HashSet<>();
		if(values != null) Collections.addAll(filterSet, values);
		// hasNext looks ahead and buffers the next kept element in next, with found marking that
		// it is present; next therefore must be preceded by hasNext and throws
		// IllegalStateException otherwise.
		return () -> new Iterator<T>()
			{
			Iterator<T> i = all.iterator();
			T next;
			boolean found;
			@Override
			public boolean hasNext()
				{
				if(found) return true;
				if(i == null) return false;
				while(i.hasNext())
					{
					T n = i.next();
					if(!filterSet.contains(n))
						{
						next = n;
						found = true;
						return true;
						}
					}
				// Dropping the source iterator marks exhaustion, so later hasNext calls return
				// false without touching the source again.
				i = null;
				return false;
				}
			@Override
			public T next()
				{
				if(!found) throw new IllegalStateException();
				// The finally block clears the buffer after the return value is taken, so the
				// following hasNext fetches a new element.
				try
					{
					return next;
					}
				finally
					{
					next = null;
					found = false;
					}
				}
			@Override
			public void remove()
				{
				if(!found) throw new IllegalStateException();
				try
					{
					i.remove();
					}
				finally
					{
					next = null;
					found = false;
					}
				}
			};
		}

	// Copies into a new list from New.arrayList; a null original adds nothing.
	@SuppressWarnings("WeakerAccess")
	public static <T> List<T> modifiableList(final List<? extends T> original)
		{
		final List<T> list = New.arrayList();
		if(original != null) list.addAll(original);
		return list;
		}
	@SuppressWarnings("WeakerAccess")
	@Nonnull
	public final static <T> List<T> unmodifiableList(@Nullable final List<? extends T> original)
		{
		// A non-empty original is wrapped as a read-only view, so later changes to it stay
		// visible; an empty one yields Collections.emptyList, which does not follow later
		// additions.
		if(original == null || original.isEmpty()) return Collections.emptyList();
		return (List<T>)Collections.unmodifiableList(original);
		}
	@SuppressWarnings("WeakerAccess")
	public static <K, V> Map<K, V> modifiableMap(final Map<? extends K, ? extends V> original)
		{
		final Map<K, V> map = New.hashMap();
		if(original != null) map.putAll(original);
		return map;
		}
	@SuppressWarnings("WeakerAccess")
	@Nonnull
	public final static <K, V> Map<K, V> unmodifiableMap(@Nullable final Map<? extends K, ? extends V> original)
		{
		// Same view rule as unmodifiableList: non-empty maps are wrapped, while empty or null ones
		// give Collections.emptyMap.
		if(original == null || original.isEmpty()) return Collections.emptyMap();
		return (Map<K, V>)Collections.unmodifiableMap(original);
		}
	// Compares element by element with equals; every element of first must be non-null because
	// equals is invoked on it.
	public static boolean equals(final List<?> first, final List<?> second)
		{
		if(first.size() != second.size()) return false;
		for(int i = 0; i < first.size(); i++) if(!first.get(i).equals(second.get(i))) return false;
		return true;
		}
	public static boolean equals(final Map<?, ?> map1, final Map<?, ?> map2)
		{
		if(map1.size() != map2.size()) return false;
		for(Object key : map1.keySet())
			{
			// The containsKey check separates a missing key from a key mapped to null, which get
			// alone cannot do.
			if(!map2.containsKey(key)) return false;
			if(!ObjectUtil.equals(map1.get(key), map2.get(key))) return false;
			}
		return true;
		}
	// Equal sizes plus containment of each element of set1 in set2 gives equality under set2's
	// contains.
	public static boolean equals(final Set<?> set1, final Set<?> set2)
		{
		if(set1.size() != set2.size()) return false;
		for(Object o : set1) if(!set2.contains(o)) return false;
		return true;
		}
	// Removes through the iterator every string starting with startTag; null arguments are a
	// no-op.
	public static void removeStartsWith(@Nullable final Iterable<String> iterable, @Nullable final String startTag)
		{
		if(iterable == null) return;
		if(startTag == null) return;
		Iterator<String> i = iterable.iterator();
		while(i.hasNext())
			{
			String tag = i.next();
			if(tag.startsWith(startTag)) i.remove();
			}
		}
	// AbstractCollection's add throws UnsupportedOperationException, so this instance stays empty.
	private static class EmptyCollection<T> extends AbstractCollection<T> implements Serializable
		{
		@Nonnull
		@Override
		public Iterator<T> iterator()
			{
			return emptyIterator();
			}
		@Override
		public int size()
			{
			return 0;
			}
		}
	// AbstractSet supplies equals and hashCode, so this instance equals any other empty set.
	private static class EmptySet<T> extends AbstractSet<T> implements Serializable
		{
		@Nonnull
		@Override
		public Iterator<T> iterator()
			{
			return emptyIterator();
			}
		@Override
		public int size()
			{
			return 0;
			}
		}
	// Accepts add calls and returns false without storing anything, so code that adds into it runs
	// without failing and every element is dropped.
	private static class NopSet<T> extends EmptySet<T> implements Serializable
		{
		@Override
		public boolean add(T t)
			{
			return false;
			}
		}
	// AbstractList derives its list iterators from size 0, so they are empty; add throws through
	// AbstractList, while addAll returns false.
	private static class EmptyList<T> extends AbstractList<T> implements Serializable
		{
		@Override
		public T get(int index)
			{
			return null;
			}
		@Nonnull
		@Override
		public Iterator<T> iterator()
			{
			return emptyIterator();
			}
		@Override
		public int size()
			{
			return 0;
			}
		@Override
		public boolean addAll(@Nonnull Collection<? extends T> c)
			{
			return false;
			}
		}
	// AbstractMap builds get, containsKey and the rest on entrySet, which here is the shared empty
	// set; put throws through AbstractMap.
	private static class EmptyMap<K, V> extends AbstractMap<K, V> implements Serializable
		{
		@Nonnull
		@Override
		public Set<Entry<K, V>> entrySet()
			{
			return emptySet();
			}
		@Override
		public int size()
			{
			return 0;
			}
		}
	// Shared singletons handed out by the accessors below with an unchecked cast.
	private final static EmptyCollection<?> EMPTY_COLLECTION = new EmptyCollection<>();
	private final static EmptySet<?> EMPTY_SET = new EmptySet<>();
	private final static EmptyList<?> EMPTY_LIST = new EmptyList<>();
	private final static EmptyMap<?, ?> EMPTY_MAP = new EmptyMap<>();
	private final static NopSet<?> NOP_SET = new NopSet<>();
	public static <T> Collection<T> emptyCollection()
		{
		return (Collection<T>)EMPTY_COLLECTION;
		}
	public static <T> Set<T> emptySet()
		{
		return (Set<T>)EMPTY_SET;
		}
	public static <T> List<T> emptyList()
		{
		return (List<T>)EMPTY_LIST;
		}
	// Creates a new ListIterator over zero elements on each call.
	public static <T> ListIterator<T> emptyListIterator()
		{
		return (ListIterator<T>)EMPTY_LIST.listIterator();
		}
	public static <K, V> Map<K, V> emptyMap()
		{
		return (Map<K, V>)EMPTY_MAP;
		}
	// Returns the target for chaining; a null target stays null and a null source adds nothing.
	public final static <X, Y extends X, T extends Collection<X>, Z extends Collection<Y>> T addAll(@Nullable final T targetCollection, @Nullable final Z sourceCollection)
		{
		if(sourceCollection != null && targetCollection != null) targetCollection.addAll(sourceCollection);
		return targetCollection;
		}
	// Drains the enumeration into the target; source is left exhausted.
	public final static <X, Y extends X, T extends Collection<X>, Z extends Collection<Y>> T addAll(@Nullable final T targetCollection, @Nullable final Enumeration<Y> source)
		{
		if(source != null && targetCollection != null) while(source.hasMoreElements()) targetCollection.add(source.nextElement());
		return targetCollection;
		}
	public final static <X, Y extends X, T extends Collection<X>, Z extends Collection<Y>> T addAll(@Nullable final T targetCollection, @Nullable final Z sourceCollection1, @Nullable final Z sourceCollection2)
		{
		// The nested calls carry a null target through unchanged, so both sources are skipped in
		// that case.
		return addAll(addAll(targetCollection, sourceCollection1), sourceCollection2);
		}
	// Yields the iterable's elements followed by item; a null item returns the source iterator
	// itself. remove is not supported.
	@Nonnull
	public static <T> Iterator<T> append(@Nonnull final Iterable<T> iterable, @Nullable final T item)
		{
		final Iterator<T> sourceIterator = iterable.iterator();
		if(item == null) return sourceIterator;
		return new Iterator<T>()
			{
			boolean hasItem = true;
			@Override
			public boolean hasNext()
				{
				final boolean hasNext = sourceIterator.hasNext();
				return hasNext || hasItem;
				}
			@Override
			public T next()
				{
				final boolean hasNext = sourceIterator.hasNext();
				if(hasNext) return sourceIterator.next();
				if(hasItem)
					{
					hasItem = false;
					return item;
					}
				return null;
				}
			@Override
			public void remove()
				{
				throw new UnsupportedOperationException();
				}
			};
		}
	// Each iterator call starts a new index over the same array, so later writes to the array show
	// up in later passes.
	@SafeVarargs
	@Nonnull
	public final static <T> Iterable<T> iterable(@Nullable final T... items)
		{
		if(items == null) return emptyIterable();
		return () -> new Iterator<T>()
			{
			int index = 0;
			@Override
			public boolean hasNext()
				{
				return index < items.length;
				}
			@Override
			public T next()
				{
				if(index >= items.length) throw new NoSuchElementException();
				return items[index++];
				}
			@Override
			public void remove()
				{
				throw new UnsupportedOperationException();
				}
			};
		}
	// A single-pass counterpart to the varargs iterable; next throws NoSuchElementException past
	// the end.
	@SafeVarargs
	@Nonnull
	public final static <T> Iterator<T> iterator(@Nullable final T... items)
		{
		if(items == null) return emptyIterator();
		return new Iterator<T>()
			{
			int index = 0;
			@Override
			public boolean hasNext()
				{
				return index < items.length;
				}
			@Override
			public T next()
				{
				if(index >= items.length) throw new NoSuchElementException();
				return items[index++];
				}
			@Override
			public void remove()
				{
				throw new UnsupportedOperationException();
				}
			};
		}
	// A null item gives an empty iterable; otherwise each pass yields the item once.
	@SuppressWarnings("CatchMayIgnoreException")
	@Nonnull
	public final static <T> Iterable<T> iterable(@Nullable final T item)
		{
		if(item == null) return emptyIterable();
		return () -> new Iterator<T>()
			{
			boolean isRead = false;
			@Override
			public boolean hasNext()
				{
				return !isRead;
				}
			@Override
			public T next()
				{
				if(isRead) throw new NoSuchElementException();
				isRead = true;
				return item;
				}
			@Override
			public void remove()
				{
				throw new UnsupportedOperationException();
				}
			};
		}
	// Always returns a new list in natural order; Collections.sort is stable, so equal elements
	// keep their source order. Collections are copied in bulk, other iterables one by one.
	@Nonnull
	public final static <T extends Comparable<? super T>> List<T> sorted(@Nullable final Iterable<T> items)
		{
		final ArrayList<T> newList = new ArrayList<>();
		if(items != null)
			{
			if(items instanceof Collection<?>) newList.addAll((Collection<T>)items);
			else for(T item : items) newList.add(item);
			Collections.sort(newList);
			}
		return newList;		
		}
	// List.sort treats a null comparator as natural ordering.
	@Nonnull
	public final static <T> List<T> sorted(@Nullable final Iterable<T> items, final Comparator<? super T> c)
		{
		final ArrayList<T> newList = new ArrayList<>();
		if(items != null)
			{
			if(items instanceof Collection<?>) newList.addAll((Collection<T>)items);
			else for(T item : items) newList.add(item);
			newList.sort(c);
			}
		return newList;		
		}
	// Unlike the Iterable overloads, null elements are dropped before sorting.
	@Nonnull
	@SafeVarargs
	public final static <T extends Comparable<? super T>> List<T> sorted(@Nullable final T... items)
		{
		final ArrayList<T> newList = new ArrayList<>();
		if(items != null)
			{
			for(T item : items) if(item != null) newList.add(item);
			Collections.sort(newList);
			}
		return newList;		
		}
	@Nonnull
	public final static <T> List<T> sorted(@Nullable final T[] items, final Comparator<? super T> c)
		{
		final ArrayList<T> newList = new ArrayList<>();
		if(items != null)
			{
			for(T item : items) if(item != null) newList.add(item);
			newList.sort(c);
			}
		return newList;		
		}
	// Returns whichever value is in the map after the call: the given value when it was inserted,
	// otherwise the one already present; e.g. with key k mapped to a, putIfAbsent(map, k, b)
	// returns a.
	@Nonnull
	public final static <K, V> V putIfAbsent(@Nonnull final ConcurrentMap<K, V> map, @Nonnull K key, @Nonnull V value)
		{
		V oldValue = map.putIfAbsent(key, value);
		return oldValue == null ? value : oldValue;
		}
	// Reads first so creator runs only when the key looks absent; if two threads race, both may
	// create, and the loser's value is discarded in favour of the one stored.
	@Deprecated
	@Nonnull
	public final static <K, V> V createIfAbsent(@Nonnull final ConcurrentMap<K, V> map, @Nonnull K key, @Nonnull MapItemCreator<K, V> creator)
		{
		V oldValue = map.get(key);
		return oldValue != null ? oldValue : putIfAbsent(map, key, creator.create(key));
		}
	// Converter results that are null are left out, so the output may be shorter than the source.
	public final static @Nonnull <S, D> Collection<D> convert(@Nullable final Collection<S> sourceCollection, @Nonnull final Converter<S, D> converter)
		{
		ArrayList<D> result = new ArrayList<>();
		if(sourceCollection != null)
			{
			for(S sourceValue : sourceCollection)
				{
				D destinationValue = converter.convert(sourceValue);
				if(destinationValue != null) result.add(destinationValue);
				}
			}
		return result;
		}
	public final static @Nonnull Collection<String> convertToString(@Nullable final Collection<?> sourceCollection)
		{
		return convert(sourceCollection, String::valueOf);
		}
	// Adapts an iterator as an Enumeration; the iterator is consumed as elements are read.
	public final static <T> Enumeration<T> asEnumeration(final Iterator<T> i)
		{
		return new Enumeration<T>()
			{
			@Override
			public boolean hasMoreElements()
				{
				return i.hasNext();
				}
			@Override
			public T nextElement()
				{
				return i.next();
				}
			};
		}
	// The value counts as one element even when it is null; once read, nextElement returns null
	// instead of throwing.
	public final static <T> Enumeration<T> singletonEnumeration(final T value)
		{
		return new Enumeration<T>()
			{
			boolean consumed;
			@Override
			public boolean hasMoreElements()
				{
				return !consumed;
				}
			@Override
			public T nextElement()
				{
				if(consumed) return null;
				consumed = true;
				return value;
				}
			};
		}
	// Brackets and ", " by default, e.g. elements a and b render as "[a, b]".
	public final static @Nonnull <T> String toString(@Nullable final Iterable<T> set)
		{
		return toString(set, "[", ", ", "]");
		}
	public final static @Nonnull <T> String toString(@Nullable final Iterable<T> set, @Nullable final String prefix, @Nullable final String delimiter, @Nullable final String postfix)
		{
		return toString(set, prefix, delimiter, postfix, Object::toString);
		}
	// A null iterable gives an empty string with no prefix or postfix. Null elements are skipped
	// and add no delimiter, so [a, null, b] with ", " renders as "a, b" inside the prefix and
	// postfix. Prefix, delimiter and postfix are appended only when StringUtil.isEmptyLen rejects
	// them.
	@SuppressWarnings("SpellCheckingInspection")
	public final static @Nonnull <T> String toString(@Nullable final Iterable<T> set, @Nullable final String prefix, @Nullable final String delimiter, @Nullable final String postfix, @Nonnull final Converter<T, String> converter)
		{
		if(set == null) return "";
		StringBuilder result = new StringBuilder();
		if(!StringUtil.isEmptyLen(prefix)) result.append(prefix);
		boolean first = true;
		for(T t : set)
			{
			if(t == null) continue;
			if(!first)
				{
				if(!StringUtil.isEmptyLen(delimiter)) result.append(delimiter);
				}
			first = false;
			result.append(converter.convert(t));
			}
		if(!StringUtil.isEmptyLen(postfix)) result.append(postfix);
		return result.toString();
		}
	// Concatenates two iterators; nextIterator switches to the second once the first reports no
	// more elements, and remove goes to whichever is current. A null side yields the other, or the
	// empty iterator.
	@Nonnull
	public final static <T> Iterator<T> append(@Nullable final Iterator<T> iterator, @Nullable final Iterator<T> secondIterator)
		{
		if(secondIterator == null) return iterator != null ? iterator : emptyIterator();
		if(iterator == null) return secondIterator;
		return new Iterator<T>()
			{
			Iterator<T> nextIterator = iterator;
			@Override
			public boolean hasNext()
				{
				if(nextIterator == iterator)
					{
					boolean result = iterator.hasNext();
					if(!result)
						{
						nextIterator = secondIterator;
						return secondIterator.hasNext();
						}
					return true;
					}
				return secondIterator.hasNext();
				}
			@Override
			public T next()
				{
				return nextIterator.next();
				}
			@Override
			public void remove()
				{
				nextIterator.remove();
				}
			};
		}
	// Each iterator call concatenates fresh iterators of both iterables, so the result can be
	// traversed repeatedly.
	@Nonnull
	public final static <T> Iterable<T> append(@Nullable final Iterable<T> i1, @Nullable final Iterable<T> i2)
		{
		if(i2 == null) return i1 != null ? i1 : emptyIterable();
		if(i1 == null) return i2;
		return () -> append(i1.iterator(), i2.iterator());
		}
	// Orders true before false; e.g. compareBoolean(true, false) is -1.
	@SuppressWarnings("WeakerAccess")
	public final static int compareBoolean(final boolean b1, final boolean b2)
		{
		return b1 == b2 ? 0 : b1 ? -1 : 1;
		}
	// Locks on the list itself, the same monitor addSynchronized and removeSynchronized use and
	// the one Collections.synchronizedList guards, so the copy is a consistent snapshot for such
	// lists.
	@Nonnull
	public final static <T> List<T> getSynchronizedCopy(@Nonnull final List<T> list)
		{
		synchronized(list) { return new ArrayList<>(list); }
		}
	@Nonnull
	public final static <T> List<T> addSynchronized(@Nonnull final List<T> list, @Nullable final T item)
		{
		if(item != null) synchronized(list) { list.add(item); }
		return list;
		}
	// item has type T, so remove(Object) is chosen; for a List of Integer this removes by value,
	// not by index.
	@Nonnull
	public final static <T> List<T> removeSynchronized(@Nonnull final List<T> list, @Nullable final T item)
		{
		if(item != null) synchronized(list) { list.remove(item); }
		return list;
		}
	@Nullable
	public final static <T> T get(@Nullable final List<T> list, final int index)
		{
		return get(list, index, null);
		}
	// Returns t for a null list or an index outside 0..size-1; e.g. index 5 on a list of three
	// gives t.
	public final static <T> T get(@Nullable final List<T> list, final int index, final T t)
		{
		if(list == null) return t;
		if(index >= 0 && index < list.size()) return list.get(index);
		return t;
		}
	// Reads e1, then e2; mCurrent becomes null after both are exhausted, so hasMoreElements
	// recurses at most twice and nextElement then throws.
	public final static <T> Enumeration<T> join(@Nullable final Enumeration<T> e1, @Nullable final Enumeration<T> e2)
		{
		if(e1 == null) return e2 != null ? e2 : emptyEnumeration();
		if(e2 == null) return e1;
		return new Enumeration<T>()
			{
			Enumeration<T> mCurrent = e1;
			@Override
			public boolean hasMoreElements()
				{
				if(mCurrent == null) return false;
				boolean result = mCurrent.hasMoreElements();
				if(!result)
					{
					mCurrent = mCurrent == e1 ? e2 : null;
					return hasMoreElements();
					}
				return true;
				}
			@Override
			public T nextElement()
				{
				if(mCurrent == null) throw new NoSuchElementException();
				return mCurrent.nextElement();
				}
			};
		}
	public final static <T> int sortedInsert(final @Nonnull List<T> collection, final @Nonnull T item, final @Nonnull Comparator<? super T> comparator)
		{
		return sortedInsert(collection, item, comparator, true);
		}
	// The list must already be sorted by comparator. binarySearch returns -(insertion point) - 1
	// when the item is absent; e.g. inserting 4 into [1, 3, 5] gives -3, so it is added at 2. The
	// raw search result is returned, so a value of 0 or more means an equal element was found;
	// without acceptDuplicates nothing is inserted then.
	public final static <T> int sortedInsert(final @Nonnull List<T> collection, final @Nonnull T item, final @Nonnull Comparator<? super T> comparator, boolean acceptDuplicates)
		{
		int index = Collections.binarySearch(collection, item, comparator);
		if(acceptDuplicates)
			{
			if(index >= 0) collection.add(index, item);
			else collection.add(-index - 1, item);
			}
		else if(index >= 0) return index;
		else collection.add(-index - 1, item);
		return index;
		}
	// Class names joined by commas with no brackets; a null array gives an empty string.
	public final static @Nonnull String toString(@Nullable final Class<?>... classes)
		{
		if(classes == null) return "";
		return toString(Arrays.asList(classes), null, ",", null, Class::getName);
		}
	// Values become keys; when two entries share a value, the one iterated later wins.
	@Nonnull
	public final static <K, V> Map<? extends V, ? extends K> revertedMap(final Map<? extends K, ? extends V> wrapperTypeMap)
		{
		HashMap<V, K> result = new HashMap<>();
		for(Map.Entry<? extends K, ? extends V> me : wrapperTypeMap.entrySet())
			{
			result.put(me.getValue(), me.getKey());
			}
		return result;
		}
	@SafeVarargs
	@Nonnull
	public final static <T> Set<T> merge(@Nullable final Set<T>... set)
		{
		HashSet<T> result = new HashSet<>();
		if(set != null) for(Set<T> s : set) if(s != null) result.addAll(s);
		return result;
		}
	@Nonnull
	public final static <T> Set<T> merge(@Nullable final Set<T> set1, @Nullable final Set<T> set2)
		{
		HashSet<T> result = new HashSet<>();
		if(set1 != null) result.addAll(set1);
		if(set2 != null) result.addAll(set2);
		return result;
		}
	@SafeVarargs
	@Nonnull
	public final static <T extends Enum<?>> Set<String> asNameSet(@Nullable final T... values)
		{
		HashSet<String> result = new HashSet<>();
		if(values != null) for(T value : values) if(value != null) result.add(value.name());
		return result;
		}
	// A lazy mapping view; converter runs on each next call and remove passes through to the
	// source iterator.
	@Nonnull
	public final static <S, D> Iterable<D> as(@Nullable final Iterable<S> source, @Nonnull final Converter<S, D> converter)
		{
		if(source == null) return emptyIterable();
		return () ->
			{
			Iterator<S> i = source.iterator();
			return new Iterator<D>()
				{
				@Override
				public boolean hasNext()
					{
					return i.hasNext();
					}
				@Override
				public D next()
					{
					return converter.convert(i.next());
					}
				@Override
				public void remove()
					{
					i.remove();
					}
				};
			};
		}
	// Reads values as key, value pairs; a trailing odd element is ignored, e.g. five values give
	// two puts.
	@SafeVarargs
	@Nonnull
	public final static <V, M extends Map<V, V>> M addAll(@Nonnull final M map, @Nullable final V... values)
		{
		if(values != null)
			{
			int len = values.length;
			len -= len % 2;
			for(int i = 0; i < len; i += 2)
				{
				map.put(values[i], values[i + 1]);
				}
			}
		return map;
		}
	@Nullable
	public final static <T> T getIf(@Nullable final Iterable<T> iterable, @Nonnull final Predicate<T> predicate)
		{
		if(iterable != null) for(T t : iterable) if(predicate.test(t)) return t;
		return null;
		}
	// Each trimmed source line is compared with the current first check line; on a match that line
	// is removed through the iterator, so the next source line is checked against the following
	// one. A check line containing '*' is matched with StringUtil.strLike instead of equals. Stops
	// once checkLines is empty, and checkLines' iterator must support remove.
	public final static void consumeLines(@Nullable final Iterable<String> sourceLines, @Nullable final Iterable<String> checkLines)
		{
		if(sourceLines == null || checkLines == null) return;
		for(String sourceLine : sourceLines)
			{
			sourceLine = sourceLine.trim();
			Iterator<String> ic = checkLines.iterator();
			if(!ic.hasNext()) break;
			String checkLine = ic.next();
			if(checkLine.indexOf('*') != -1)
				{
				if(StringUtil.strLike(sourceLine, checkLine, false)) ic.remove();
				}
			else if(sourceLine.equals(checkLine)) ic.remove();
			}
		}
	// Sizes parts by rounding up the remaining share each time: 10 elements in 3 parts start at
	// ceil(10/3)=4, then ceil(6/2)=3 and ceil(3/1)=3, giving 4, 3, 3. With fewer elements than
	// parts the result has fewer parts, e.g. 2 elements in 3 parts gives two; the parts are
	// subList views of list.
	@SuppressWarnings("WeakerAccess")
	public final static <T> List<List<T>> split(List<T> list, int numberOfParts)
		{
		List<List<T>> numberOfPartsList = new ArrayList<List<T>>(numberOfParts);
		int size = list.size();
		int sizePerNumberOfParts = (int) Math.ceil((double) size / numberOfParts);
		int leftElements = size;
		for (int i = 0; i < size && numberOfParts != 0;)
			{
            numberOfPartsList.add(list.subList(i, i + sizePerNumberOfParts));
            i = i + sizePerNumberOfParts;
            leftElements -= sizePerNumberOfParts;
            numberOfParts--;
            sizePerNumberOfParts = (int) Math.ceil((double) leftElements / numberOfParts);
			}
		return numberOfPartsList;
		}

	public final static Comparator<Class<?>> getClassInheritanceComparator()
		{
		return getClassInheritanceComparator(Object.class);
		}
	// Classes with a greater ReflectionUtil.getInheritanceLevel relative to baseClass sort first;
	// ties fall back to class name so distinct classes do not compare as 0.
	public final static Comparator<Class<?>> getClassInheritanceComparator(Class<?> baseClass)
		{
		return (o1, o2) ->
			{
			if(o1 == o2) return 0;
			int result = ReflectionUtil.getInheritanceLevel(baseClass, o2) - ReflectionUtil.getInheritanceLevel(baseClass, o1);
			if(result == 0) result = o1.getName().compareTo(o2.getName());
			return result;
			};
		}
	// Each iterator call gets its own counter and source iterator and yields at most max elements;
	// next itself does not check the limit, so callers rely on hasNext.
	public final static <E> Iterable<E> limit(Iterable<E> iterable, final long max)
		{
		return () -> new Iterator<E>()
			{
			long counter = 0;
			final Iterator<E> sourceIterator = iterable.iterator();
			@Override
			public boolean hasNext()
				{
				return counter < max && sourceIterator.hasNext();
				}
			@Override
			public E next()
				{
				counter++;
				return sourceIterator.next();
				}
			};
		}	
	// Walks the list from its last index down to 0; the start index is fixed when the iterator is
	// made. A null list gives no elements.
	public final static <E> Iterable<E> reverseOrder(@Nullable final List<E> list)
		{
		return new Iterable<E>()
			{
			@Nonnull
			@Override
			public Iterator<E> iterator()
				{
				return new Iterator<E>()
					{
					int index = list != null ? list.size() - 1 : -1;
					@Override
					public boolean hasNext()
						{
						return index >= 0;
						}
					@Override
					public E next()
						{
						if(list == null) return null;
						if(index < 0) return null;
						if(index >= list.size()) return null;
						return list.get(index--);
						}
					};
				}
			};
		}
	// Recognises read-only sets by JDK class name: the Collections.unmodifiableSet wrapper, or a
	// subclass of the immutable set base used by Set.of. Any other type reports false; null
	// reports true.
	public final static boolean isUnmodifiableSet(@Nullable final Set<?> set)
		{
		if(set == null) return true;
		Class<?> cls = set.getClass();
		if("java.util.Collections$UnmodifiableSet".equals(cls.getName())) return true;
		Class<?> sc = cls.getSuperclass();
		return sc != null && "java.util.ImmutableCollections$AbstractImmutableSet".equals(sc.getName());
		}
	public final static boolean isUnmodifiableList(@Nullable final List<?> set)
		{
		if(set == null) return true;
		Class<?> cls = set.getClass();
		if("java.util.Collections$UnmodifiableList".equals(cls.getName())) return true;
		Class<?> sc = cls.getSuperclass();
		return sc != null && "java.util.ImmutableCollections$AbstractImmutableList".equals(sc.getName());
		}
	public final static boolean isUnmodifiableMap(@Nullable final Map<?, ?> map)
		{
		if(map == null) return true;
		Class<?> cls = map.getClass();
		if("java.util.Collections$UnmodifiableMap".equals(cls.getName())) return true;
		Class<?> sc = cls.getSuperclass();
		return sc != null && "java.util.ImmutableCollections$AbstractImmutableMap".equals(sc.getName());
		}
	// Skips wrapping when the set is already recognised as read-only, so repeated calls do not
	// stack wrappers.
	public final static @Nonnull <T> Set<T> unmodifiableSet(final @Nullable Set<T> s)
		{
		if(s == null) return emptySet();
		return isUnmodifiableSet(s) ? s : Collections.unmodifiableSet(s);
		}
	// Hands text and separator to StringUtil.split, collecting into a HashSet so duplicate pieces
	// collapse; the result is read-only.
	public final static @Nonnull Set<String> setOf(final String text, final char separator)
		{
		final HashSet<String> values = new HashSet<>();
		StringUtil.split(text, separator, values);
		return Collections.unmodifiableSet(values);
		}
	public final static @Nonnull Set<String> setOf(final String text, final char separator, final @Nullable Converter<String, String> converter)
		{
		final HashSet<String> values = new HashSet<>();
		StringUtil.split(text, separator, values, converter);
		return Collections.unmodifiableSet(values);
		}
	// An exact key with a non-null value returns path itself. Otherwise the path is split on '/'
	// and trailing segments are dropped one at a time while more than two remain; after each drop,
	// the first map key in sorted order at or after the joined prefix is returned if it starts
	// with that prefix. With four segments the prefixes of three and then two segments are tried.
	@Nullable
	public final static String findNearestPathKey(@Nonnull final SortedMap<String, ?> map, @Nonnull final String path)
		{
		Object result = map.get(path);
		if(result != null) return path;
		ArrayList<String> segments = new ArrayList<>();
		StringUtil.split(path, '/', segments);
		while(segments.size() > 2)
			{
			segments.remove(segments.size() - 1);
			String p = toString(segments, null, "/", null);
			SortedMap<String, ?> tail = map.tailMap(p);
			if(!tail.isEmpty())
				{
				String firstKey = tail.firstKey();
				if(firstKey.startsWith(p)) return firstKey;
				}
			}
		return null;
		}
	public final static <T> Set<T> nopSet()
		{
		return (Set<T>)NOP_SET;
		}
	// Map.ofEntries rejects duplicate keys and nulls, so two entries with the same value throw
	// IllegalArgumentException and a null key or value throws NullPointerException; the result is
	// immutable.
	@Nonnull
	public final static <K, V> Map<V, K> swap(@Nullable Map<K, V> map)
		{
		if(map == null) return Map.of();
		return Map.ofEntries(map.entrySet().stream().map(e -> new FinalMapEntry<>(e.getValue(), e.getKey())).toArray(FinalMapEntry[]::new));
		}
	@Nonnull
	public final static String mapToString(@Nullable Map map)
		{
		return mapToString(map, null, 0).toString();
		}
	// Starts a fresh identity table and uses newline separators with no length limit (-1).
	@Nonnull
	public final static StringBuilder mapToString(@Nullable Map map, @Nullable StringBuilder stringBuilder, int indent)
		{
		return mapToString(map, stringBuilder, indent, new IdentityHashMap<>(), "\n", -1);
		}
	// Map keys are rendered on one line and capped at 20 characters; a key whose toString throws
	// is shown by simple class name and identity hash.
	@Nonnull
	private final static String mapKeyToString(Object key, @Nonnull IdentityHashMap<Map, String> recursionChecker)
		{
		if(key == null) return "(null)";
		if(key instanceof Map)
			{
			String name = recursionChecker.get(key);
			if(name != null) return ("(Map->" + name + ")");
			return "(Map->" + mapToString((Map)key, null, 0, recursionChecker, "", 20) + ")";
			}
		String result;
		try
			{
			result = String.valueOf(key);
			}
		catch(Throwable t)
			{
			return ("(" + key.getClass().getSimpleName() + "@" + System.identityHashCode(key) + ")");
			}
		return StringUtil.truncate(result, 20);
		}
	// recursionChecker maps each map already seen, by identity, to the key under which it was
	// first met; meeting it again prints "(Map->name)" instead of recursing, so cyclic maps
	// terminate. A positive max stops output once the builder passes that length.
	@Nonnull
	private final static StringBuilder mapToString(@Nullable Map<?, ?> map, @Nullable StringBuilder stringBuilder, int indent, @Nonnull IdentityHashMap<Map, String> recursionChecker, String newLine, int max)
		{
		if(stringBuilder == null) stringBuilder = new StringBuilder();
		if(map == null) stringBuilder.append("null");
		else
			{
			if(indent < 0) indent = 0;
			Iterator<? extends Map.Entry<?, ?>> i = map.entrySet().iterator();
			if(i.hasNext())
				{
				// The root is registered only if absent, so a nested call keeps the name its
				// parent gave it.
				if(!recursionChecker.containsKey(map)) recursionChecker.put(map, "rootMap");
				stringBuilder.append('{').append(newLine);
				for(;;)
					{
					Map.Entry e = i.next();
					Object key = e.getKey();
					Object value = e.getValue();
					if(indent > 0) stringBuilder.append(StringUtil.pad(indent * 4));
					String sKey = key == map ? "(Map->this)" : mapKeyToString(key, recursionChecker);
					stringBuilder.append(sKey);
					stringBuilder.append('=');
					if(value == map)
						{
						recursionChecker.put(map, sKey);
						stringBuilder.append("(Map->this)");
						}
					else if(value instanceof Map<?, ?>)
						{
						Map<?, ?> childMap = (Map<?, ?>)value;
						String name = recursionChecker.get(childMap);
						if(name != null) stringBuilder.append("(Map->").append(name).append(')');
						else
							{
							// The child is recorded before recursing so a reference back to it
							// from deeper levels is caught.
							recursionChecker.put(childMap, sKey);
							mapToString(childMap, stringBuilder, indent + 1, recursionChecker, newLine, max);
							}
						}
					else
						{
						stringBuilder.append(value);
						}
					if(!i.hasNext())
						{
						stringBuilder.append(newLine);
						if(indent > 1) stringBuilder.append(StringUtil.pad((indent - 1) * 4));
						stringBuilder.append('}');
						break;
						}
					stringBuilder.append(newLine);
					// Stops adding entries as soon as the length limit is passed; the tail is
					// trimmed below.
					if(max > 0 && stringBuilder.length() > max) break;
					}
				}
			else stringBuilder.append("{}");
			}
		// Keeps max - 3 characters and appends "...", e.g. max 20 keeps 17 characters plus the
		// dots; a builder shorter than 4 is replaced by a new one holding just "...".
		if(max > 0 && stringBuilder.length() > max)
			{
			if(stringBuilder.length() < 4) return new StringBuilder("...");
			stringBuilder.delete(max - 3, stringBuilder.length());
			stringBuilder.append("...");
			}
		return stringBuilder;
		}
	@Nonnull
	public final static String toStringSpaced(@Nullable final Iterable<?> set)
		{
		// Elements joined by single spaces with empty prefix and postfix.
		return toString(set, "", " ", "");
		}
	public final static int count(@Nullable final Iterable<?> i)
		{
		if(i == null) return 0;
		return remainingCount(i.iterator());
		}
	// Counts by calling next on each element, so the iterator is exhausted afterwards.
	public final static int remainingCount(@Nullable final Iterator<?> i)
		{
		if(i == null) return 0;
		int count = 0;
		while(i.hasNext())
			{
			i.next();
			count++;
			}
		return count; 		
		}
	// Visits keys in ascending order; when a key's list equals the one before it, the earlier key
	// is removed, so in a run of equal lists only the highest key stays. E.g. k1=[x], k2=[x],
	// k3=[y] removes k1. Looping over a TreeSet copy lets the map change during the loop.
	public final static void removeOlderDuplicates(NavigableMap<String, List<String>> fieldsMap)
		{
		String lastKey = null;
		List<String> lastList = null;
		for(String key : new TreeSet<>(fieldsMap.keySet()))
			{
			if(lastKey == null)
				{
				lastKey = key;
				lastList = fieldsMap.get(key);
				}
			else if(lastList != null)
				{
				List<String> newList = fieldsMap.get(key);
				if(newList.equals(lastList)) fieldsMap.remove(lastKey);
				lastKey = key;
				lastList = newList;
				}
			}
		}
	// Drops trailing items that StringUtil.isEmpty accepts and keeps inner ones; the result is a
	// new list, or an immutable empty list for empty input.
	@Nonnull
	public final static List<String> trimEmptyItemsAtEnd(@Nonnull final List<String> list)
		{
		int listSize = list.size();
		if(listSize == 0) return Collections.emptyList();
		for(; listSize > 0 && StringUtil.isEmpty(list.get(listSize - 1)); listSize--);
		ArrayList<String> result = new ArrayList<>();
		for(int i = 0; i < listSize; i++) result.add(list.get(i));
		return result;
		}
	// Receives each key, the element's position within that key's list, and the element.
	public interface ListMapConsumer<K, V>
		{
		public void accept(K key, int index, V value);
		}
	// Stops at the first element for which acceptable returns false; a null enumeration counts as
	// empty.
	public static <T> void forEach(@Nullable final Enumeration<T> e, @Nonnull final Acceptable<T> acceptable)
		{
		for(T t : asIterable(e))
			{
			if(!acceptable.accept(t)) break;
			}
		}
	public static <T> void forEach(@Nullable final Iterable<T> iterable, @Nonnull final Acceptable<T> acceptable)
		{
		if(iterable != null)
			for(T t : iterable) if(!acceptable.accept(t)) return;
		}
	// A sequential ordered stream of unknown size (estimate Long.MAX_VALUE); consuming the stream
	// drains the enumeration.
	public static <T> Stream<T> toStream(Enumeration<T> enumeration)
		{
		EnumerationSpliterator<T> spliterator = new EnumerationSpliterator<T>(Long.MAX_VALUE, Spliterator.ORDERED, enumeration);
    return StreamSupport.stream(spliterator, false);
		}
	// hasMoreElements looks ahead and buffers the next accepted element; a null predicate accepts
	// everything. When nothing is left, nextElement returns null instead of throwing.
	public final static <T> Enumeration<T> filter(final Enumeration<T> enumeration, final Predicate<? super T> predicate)
		{
		if(enumeration == null) return emptyEnumeration();
		return new Enumeration<T>()
			{
			private boolean found;
			private T next;
			private void reset()
				{
				found = false;
				next = null;
				}
			private void getNextElement()
				{
				reset();
				while(enumeration.hasMoreElements())
					{
					next = enumeration.nextElement();
					if(predicate == null || predicate.test(next))
						{
						found = true;
						return;
						}
					}
				next = null;
				}
			@Override
			public boolean hasMoreElements()
				{
				if(!found) getNextElement();
				return found;
				}
			@Override
			public T nextElement()
				{
				if(!found) getNextElement();
				T result = next;
				reset();
				return result;
				}
			};
		}
	// Iterates a copy of the key set, so the consumer may change the map; each list is read by
	// index.
	public final static <K, V> void forEach(Map<K, List<V>> map, ListMapConsumer<K, V> consumer)
		{
		for(K k : new ArrayList<>(map.keySet()))
			{
			List<V> items = map.get(k);
			if(items != null) for(int i = 0; i < items.size(); i++) consumer.accept(k, i, items.get(i));
			}
		}
	// AbstractSpliterator supplies trySplit by batching through tryAdvance, so only element
	// stepping is given here.
	private static class EnumerationSpliterator<T> extends Spliterators.AbstractSpliterator<T>
		{
		private final Enumeration<T> mEnumeration;
		public EnumerationSpliterator(long est, int additionalCharacteristics, Enumeration<T> enumeration)
			{
			super(est, additionalCharacteristics);
			mEnumeration = enumeration;
			}
		@Override
		public boolean tryAdvance(Consumer<? super T> action)
			{
			if(mEnumeration.hasMoreElements())
				{
				action.accept(mEnumeration.nextElement());
				return true;
				}
			return false;
			}
		@Override
		public void forEachRemaining(Consumer<? super T> action)
			{
			while(mEnumeration.hasMoreElements()) action.accept(mEnumeration.nextElement());
			}
		}
	}
