/*
 * Maps non-negative long keys to values by keeping the keys in ascending order in a LongSet and
 * each value at the same index in an ArrayList. put, remove and removeValue change both lists at
 * the same index, so entry i of mKeys is the key of entry i of mObjects. getByIndex,
 * getKeyByIndex, toString, equals and the entry view rely on this pairing. put locates a key with
 * LongSet.find and turns a negative result into an insertion index, which keeps the keys sorted.
 * keySet, entrySet and asImmutable return views over the same two lists, and the immutable view
 * shares them with the map it came from.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Random;
import java.util.function.Consumer;
import java.util.function.LongFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>A map from non-negative long keys to objects.
 * The keys of this map are sorted and stored in a {@link LongSet} and the objects are stored at the same index in an {@link ArrayList}</p>
 */

@Reviewed("dp")
public class LongMap<V> implements Cloneable, Iterable<V>
	{
	/**
	 * Shared instance whose put, remove and removeValue throw and whose clear does nothing.
	 */
	public static final LongMap EMPTY = new LongMap().asImmutable();

	private LongSet mKeys;
	private ArrayList<V> mObjects;

	public LongMap()
		{
		clear();
		}

	public LongMap(int initialCapacity)
		{
		// Routes the LongSet's startFindValue hook to this map's startFindValue, so a subclass can
		// override it. Maps built by the no-arg constructor or by clear use a plain LongSet and
		// skip this hook.
		mKeys = new LongSet()
			{
			@Override
			protected int startFindValue(long pn)
				{
				return LongMap.this.startFindValue(pn);
				}
			};

		mKeys.setCapacity(initialCapacity);
		mObjects = new ArrayList<>(initialCapacity);
		}

	private LongMap(LongSet keys, ArrayList<V> objects)
		{
		mKeys = keys;
		mObjects = objects;
		}

	protected int startFindValue(long pn)
		{
		return (int)pn;
		}

	public V[] toValuesArray(V[] a)
		{
		return mObjects.toArray(a);
		}

	@Nullable
	public V getLast()
		{
		return !mObjects.isEmpty() ? mObjects.get(mObjects.size() - 1) : null;
		}

	@Nullable
	public V last()
		{
		return !mObjects.isEmpty() ? mObjects.get(mObjects.size() - 1) : null;
		}

	@Nullable
	public V first()
		{
		return !mObjects.isEmpty() ? mObjects.get(0) : null;
		}

	/**
	 * Finds the first value equal to pObject with ArrayList.indexOf and removes it together with
	 * the key at the same index.
	 */
	public boolean removeValue(V pObject)
		{
		int i = mObjects.indexOf(pObject);

		if(i >= 0)
			{
			mObjects.remove(i);
			mKeys.removeByIndex(i);
			return true;
			}

		return false;
		}

	public static class NegativeKeyException extends RuntimeException
		{
		private static final long serialVersionUID = 7163895737862278102L;

		public NegativeKeyException(long pNegativeKey)
			{
			super("Negative keys (" + pNegativeKey + ") are not allowed in an IntMap.");
			}
		}

	public V put(long pn, @Nullable V pObject)
		{
		if(pn < 0)
			throw new NegativeKeyException(pn);

		// A negative result encodes the insertion point as -(index + 1). For example, find
		// returning -3 means the key belongs at index 2, and both lists are inserted there so they
		// stay aligned.
		int i = mKeys.find(pn);

		// Replacing keeps the key and returns the previous value, which may itself be null.
		if(i >= 0)
			return mObjects.set(i, pObject);

		i = -(i + 1);
		mKeys.insertByIndex(i, pn);
		mObjects.add(i, pObject);

		return null;
		}

	public boolean contains(long pn)
		{
		return mKeys.find(pn) >= 0;
		}

	@Nullable
	public V get(long pn)
		{
		int i = mKeys.find(pn);

		// Returns null both for an absent key and for a key mapped to null; contains tells the two
		// apart.
		return i >= 0 ? mObjects.get(i) : null;
		}

	@Nonnull
	public V getSafe(long pn)
		{
		int i = mKeys.find(pn);
		if(i < 0)
			throw new IllegalArgumentException("Key " + pn + " is not available.");

		return mObjects.get(i);
		}

	public void clear()
		{
		mKeys = new LongSet();
		mObjects = new ArrayList<>();
		}

	@Nullable
	public V remove(long pn)
		{
		int i = mKeys.find(pn);

		if(i >= 0)
			{
			V pObject = mObjects.remove(i);
			mKeys.removeByIndex(i);
			return pObject;
			}

		return null;
		}

	@Nullable
	public V removeFirst()
		{
		// -1 can never be a key because put rejects negatives, so here it marks an empty map.
		long first = mKeys.first(-1);

		return first != -1 ? remove(first) : null;
		}

	@Nullable
	public V removeLast()
		{
		long last = mKeys.last(-1);

		return last != -1 ? remove(last) : null;
		}

	public int size()
		{
		return mKeys.size();
		}

	@Nullable
	public V getByIndex(int pIndex)
		{
		return mObjects.get(pIndex);
		}

	public long getKeyByIndex(int pIndex)
		{
		return mKeys.getByIndex(pIndex);
		}

	public int getKeyIndex(long pn)
		{
		return mKeys.find(pn);
		}

	@Nonnull
	public Iterator<V> immutableValuesIterator()
		{
		return CollectionUtil.immutableIterator(mObjects.iterator());
		}

	@Override
	@Nonnull
	public String toString()
		{
		StringBuilder ret = new StringBuilder("[");

		for(int a = 0; a < mKeys.size(); a++)
			{
			if(a > 0)
				ret.append(", ");

			ret.append(mKeys.getByIndex(a)).append("=").append(mObjects.get(a));
			}

		ret.append("]");

		return ret.toString();
		}

	public boolean equals(@Nullable LongMap<?> o)
		{
		if(o == null)
			return false;

		// Key sets are compared first, so maps with different keys fail before any value is looked
		// at; values are then matched by position.
		if(!mKeys.equals(o.mKeys))
			return false;

		if(mObjects.size() != o.mObjects.size())
			return false;

		for(int i = 0; i < mObjects.size(); i++)
			if(!ObjectUtil.equals(mObjects.get(i), o.mObjects.get(i)))
				return false;

		return true;
		}

	@Override
	public boolean equals(@Nullable Object obj)
		{
		return obj instanceof LongMap && equals((LongMap)obj);
		}

	@Override
	public int hashCode()
		{
		int result = mKeys != null ? mKeys.hashCode() : 0;
		result = 31 * result + (mObjects != null ? mObjects.hashCode() : 0);
		return result;
		}

	@Nonnull
	public Collection<V> values()
		{
		return Collections.unmodifiableCollection(mObjects);
		}

	@Override
	@Nonnull
	public LongMap<V> clone() throws CloneNotSupportedException
		{
		// super.clone copies the field references. The keys are then cloned and the values added
		// to a new ArrayList, so the clone gets its own lists while the value objects themselves
		// stay shared.
		LongMap<V> result = (LongMap<V>)super.clone();

		result.mKeys = mKeys.clone();
		result.mObjects = new ArrayList<>();
		result.mObjects.addAll(mObjects);

		return result;
		}

	public static class Entry<V>
		{
		private final long mKey;
		private final V mValue;

		private Entry(long pKey, V pValue)
			{
			mKey = pKey;
			mValue = pValue;
			}

		public long getKey()
			{
			return mKey;
			}

		@Nullable
		public V getValue()
			{
			return mValue;
			}


		@Override
		public int hashCode()
			{
			// Equal entries have equal keys, so truncating the key to int keeps hashCode
			// consistent with equals.
			return (int)mKey;
			}

		@Override
		public boolean equals(Object obj)
			{
			return obj instanceof Entry && equals((Entry<?>)obj);
			}

		public boolean equals(@Nullable Entry<?> obj)
			{
			return obj != null && mKey == obj.mKey && ObjectUtil.equals(mValue, obj.mValue);
			}

		@Override
		@Nonnull
		public String toString()
			{
			return mKey + "=" + mValue;
			}
		}

	@Nonnull
	public PrimitiveLongSet entrySet()
		{
		return new PrimitiveLongSet();
		}

	public boolean isEmpty()
		{
		return mKeys.isEmpty();
		}

	@Nonnull
	public LongSet keySet()
		{
		// Key view whose add, setCapacity and insertByIndex throw. Its clear, remove and
		// removeByIndex act on the map and then refill this view from it.
		return new LongSet(mKeys)
			{
			@Override
			public void add(long pPrimitive)
				{
				throw new UnsupportedOperationException("not allowed on map");
				}

			@Override
			public void add(long... pPrimitives)
				{
				throw new UnsupportedOperationException("not allowed on map");
				}

			@Override
			public void clear()
				{
				LongMap.this.clear();
				resync();
				}

			@Override
			public void setCapacity(int pNewSize)
				{
				throw new UnsupportedOperationException("not allowed on map");
				}

			@Override
			public boolean remove(long pPrimitive)
				{
				boolean removed = LongMap.this.remove(pPrimitive) != null;
				resync();
				return removed;
				}

			@Override
			public void removeByIndex(int pIndex)
				{
				LongMap.this.remove(LongMap.this.mKeys.getByIndex(pIndex));
				resync();
				}

			/**
			 * Reloads this view from the map's keys after a mutation routed to the map.
			 */
			private void resync()
				{
				// super.add is used because this view's own add overrides throw.
				super.clear();
				mKeys.forEach(super::add);
				}

			@Override
			protected void insertByIndex(int pIndex, long pPrimitive)
				{
				throw new UnsupportedOperationException("not allowed on map");
				}
			};
		}

	public void trimToSize()
		{
		mKeys.trimToSize();
		mObjects.trimToSize();
		}

	@Nonnull
	public LongMap<V> asImmutable()
		{
		// The new map shares mKeys and mObjects with this one, so later changes to this map show
		// through the immutable view.
		return new LongMap<V>(mKeys, mObjects)
			{
			@Override
			public V put(long key, V value)
				{
				throw new UnsupportedOperationException("not allowed on immutable map");
				}

			@Override
			public void clear()
				{
				// do nothing
				}

			@Override
			public V remove(long pn)
				{
				throw new UnsupportedOperationException("not allowed on immutable map");
				}

			@Override
			public boolean removeValue(V pObject)
				{
				throw new UnsupportedOperationException("not allowed on immutable map");
				}
			};
		}

	public static void main(String[] args)
		{
		// Stress test for about five minutes. It puts or removes random keys in batches of 100,
		// then checks that the keys are strictly ascending and that each value is the string form
		// of its key. It prints progress every 1000 rounds.
		Random r = new Random();
		LongMap<String> s = new LongMap<>();
		long lc = 0;
		long startTime = System.currentTimeMillis();
		long time = startTime;

		while(time - startTime < 5 * 60 * 1000)
			{
			for(int i = 0; i < 100; i++)
				{
				int v = r.nextInt();

				if(v < 0)
					v = -v;

				if(Math.random() < 0.5)
					s.put(v, String.valueOf(v));
				else
					s.remove(v);
				}

			for(int i = 1; i < s.mKeys.size(); i++)
				{
				if(s.mKeys.getByIndex(i) <= s.mKeys.getByIndex(i - 1))
					{
					System.out.println("!!! ERROR at " + i + " !!!");
					System.out.println(lc + " checks made: " + s);
					}
				}

			for(int i = 0; i < s.size(); i++)
				{
				long ix = s.mKeys.getByIndex(i);

				if(!s.mObjects.get(i).equals(String.valueOf(ix)))
					{
					System.out.println("!!! ERROR at " + i + " !!!");
					System.out.println(lc + " checks made: " + s);
					}
				}

			lc++;

			if(lc % 1000 == 0)
				{
				System.out.println(lc + " checks made (" + (System.currentTimeMillis() - time) + "ms)");

				time = System.currentTimeMillis();
				}
			}
		}

	@Override
	@Nonnull
	public Iterator<V> iterator()
		{
		// Goes through the unmodifiable values view, so Iterator.remove on the result throws
		// UnsupportedOperationException.
		return values().iterator();
		}

	/**
	 * Entry view backed by the live map: it reads mKeys and mObjects at each call, so it sees
	 * changes made through the map. Each step creates a new Entry holding the key and value of
	 * that moment.
	 */
	public class PrimitiveLongSet extends AbstractSet<Entry<V>>
		{
		@Override
		@Nonnull
		public Iterator<Entry<V>> iterator()
			{
			return new Iterator<Entry<V>>()
				{
				int index = 0;
				int lastIndex = -1;

				@Override
				public boolean hasNext()
					{
					return index < mKeys.size();
					}

				@Override
				public Entry<V> next()
					{
					if(index < mKeys.size())
						{
						Entry<V> result = new Entry<>(mKeys.getByIndex(index), mObjects.get(index));

						lastIndex = index;
						index++;

						return result;
						}
					else
						throw new NoSuchElementException();
					}

				@Override
				public void remove()
					{
					// Index of the entry last returned by next(), -1 once it is removed.
					int removeIndex = lastIndex;

					// Needs a preceding next. A second call, or a call before any next, finds
					// lastIndex -1 and throws NoSuchElementException.
					if(removeIndex >= 0 && removeIndex < mKeys.size())
						{
						LongMap.this.remove(mKeys.getByIndex(removeIndex));

						// the following entries moved down by one
						index--;
						lastIndex = -1;
						}
					else
						throw new NoSuchElementException();
					}
				};
			}

		@Override
		public int size()
			{
			return LongMap.this.size();
			}

		@Override
		public boolean add(Entry<V> pEntry)
			{
			// An existing key keeps its value and false is returned, as Set.add does for
			// duplicates.
			if(LongMap.this.contains(pEntry.mKey))
				return false;

			put(pEntry.mKey, pEntry.mValue);

			return true;
			}

		/**
		 * Visits the entries from the highest key to the lowest.
		 */
		public void forEachReverted(@Nonnull Consumer<Entry<V>> pAcceptable)
			{
			for(int i = mKeys.size() - 1; i >= 0; i--)
				pAcceptable.accept(new Entry<>(mKeys.getByIndex(i), mObjects.get(i)));
			}

		/**
		 * Walks from the highest key down and stops at the first entry for which accept returns
		 * false.
		 */
		public void forEachRevertedAccept(@Nonnull Acceptable<Entry<V>> pAcceptable)
			{
			for(int i = mKeys.size() - 1; i >= 0; i--)
				if(!pAcceptable.accept(new Entry<>(mKeys.getByIndex(i), mObjects.get(i))))
					return;
			}

		public void forEachAccept(@Nonnull Acceptable<Entry<V>> pAcceptable)
			{
			for(int i = 0; i < mKeys.size(); i++)
				if(!pAcceptable.accept(new Entry<>(mKeys.getByIndex(i), mObjects.get(i))))
					return;
			}
		}

	@Nonnull
	public V computeIfAbsent(long pn, @Nonnull LongFunction<V> mappingFunction)
		{
		V result = get(pn);

		// A key mapped to null counts as absent, so its value is replaced. A null result from
		// mappingFunction throws NullPointerException.
		if(result == null)
			{
			result = Objects.requireNonNull(mappingFunction.apply(pn));

			put(pn, result);
			}

		return result;
		}

	public long add(V v)
		{
		// The new key is one above the highest key, or 0 on an empty map, since last(-1) gives -1.
		// For example, keys 3 and 7 give 8. If the highest key is Long.MAX_VALUE, the sum wraps to
		// a negative value and put throws NegativeKeyException.
		long index = keySet().last(-1) + 1;

		put(index, v);

		return index;
		}
	}
