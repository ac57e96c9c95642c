package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.io.ByteArrayOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.function.LongConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents a unique SORTED list of longs. This class can be sub classed to introduce further value adjustment and ordering
 * according to given values.
 * <p>
 * Sub classes may override {@link LongSet#startFindValue} to provide the starting point of the search!
 *
 */
@Reviewed("CR-ATK-186")
public class LongSet implements Cloneable, Emptyable {

	/**
	 * Built from no values, so it holds no array, and every modifying call throws.
	 */
	public static final LongSet	EMPTY	= new LongSet().asImmutable();

	/** the array holding the values */
	private long[]				mSet;

	/** the fill count */
	private int					mCount;

	/**
	 *
	 * @param values
	 *            the initial values of this set, duplicate values are filtered
	 */
	public LongSet(long... values) {
		if (values != null) {
			for (long value : values) {
				add(value);
			}
		}
	}

	/**
	 * Intended to be overriden to create an immutable set.
	 *
	 * @param set
	 *            the set to share the values with
	 */
	LongSet(LongSet set) {
		// Shares the array instead of copying it, and fixes the count. In-place inserts and
		// removals on the source write into that same array, so they show through within the
		// copied count.
		mSet = set.mSet;
		mCount = set.mCount;
	}

	/**
	 *
	 * @return a copy of the inner array
	 */
	public long[] getSet() {
		long[] newSet = new long[mCount];
		// A null array with count 0 still yields an empty array.
		if (mCount > 0) {
			System.arraycopy(mSet, 0, newSet, 0, mCount);
		}
		return newSet;
	}

	/**
	 *
	 * @param destination
	 *            the target array
	 * @param destinationPosition
	 *            the destination position
	 * @throws ArrayIndexOutOfBoundsException
	 *             if target array length<size is
	 */
	public void getValues(long[] destination, int destinationPosition) {
		if (mCount > 0) {
			System.arraycopy(mSet, 0, destination, destinationPosition, mCount);
		}
	}

	/**
	 * @return the number of contained unique values
	 */
	public int size() {
		return mCount;
	}

	/**
	 *
	 * @param index
	 *            the index
	 * @return the value
	 */
	public long getByIndex(int index) {
		// Bounds follow the count, not the array length, so spare slots are never exposed.
		if (index < 0 || index >= mCount) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return mSet[index];
	}

	/**
	 *
	 * @param value
	 *            the value to test for
	 * @return true or false
	 */
	public boolean contains(long value) {
		return find(value) >= 0;
	}

	/**
	 * Sub classes may adjust this for getting the fitting int value for the given arbitrary value!
	 *
	 * @param value
	 *            the value to get the int key for
	 * @return the int key as a starting point for the binary search
	 */
	protected int startFindValue(long value) {
		return (int) value;
	}

	/**
	 * This is a cloned version of {@link java.util.Arrays#binarySearch(long[], long)} using specific introduced starting value and the
	 * inner set.
	 *
	 * @param value
	 *            the value to find
	 * @return the index of the searched value, if the value is not found, the negative of (the insertion index+1)!
	 */
	protected int find(long value) {
		if (mSet == null) {
			// With no array yet, -1 encodes insertion index 0, in the same form as
			// Arrays.binarySearch.
			return -1;
		} else {
			int low = 0;
			int high = (mCount - 1);

			if (low <= high) { // otherwise wrong/invalid index to skip in while
				// The first probe uses the subclass's index guess. A guess outside 0..high falls
				// back to the plain midpoint, and the loop below then continues as an ordinary
				// binary search.
				int mid = startFindValue(value);
				// Shortcut for sets filled like a sequence. When the guess is one past both the
				// count and the last value, and the value is one past the last value, the value
				// belongs at the end. E.g. {1,2,3} and value
				// 4: mid 4 equals mCount+1 and mSet[2]+1, so -4 is returned, which is insertion
				// index 3.
				if (mid == mCount + 1 && mid == mSet[high] + 1 && value == mSet[high] + 1) {
					return -(mid);
				} else if (mid > high || mid < low) {
					mid = (low + high) >>> 1;
				}

				long midVal = mSet[mid];

				if (midVal < value) {
					low = mid + 1;// if both are equal, low could be=high
				} else if (midVal > value) {
					high = mid - 1;// if both are equal, high could be=low
				} else {
					return mid; // value found
				}

				while (low <= high) {
					mid = (low + high) >>> 1;
					midVal = mSet[mid];

					if (midVal < value) {
						low = mid + 1;// if both are equal, low could be=high
					} else if (midVal > value) {
						high = mid - 1;// if both are equal, high could be=low
					} else {
						return mid; // value found
					}
				}
			}

			// Also reached for an allocated but empty array (mCount 0): low stays 0, giving -1,
			// which is insertion index 0.
			return -(low + 1); // value not found.
		}
	}

	/**
	 *
	 * @param value
	 *            the value to insert into
	 * @see #startFindValue(long)
	 */
	public void add(long value) {
		int index = find(value);
		if (index < 0) {
			_insert(-(index + 1), value);
		}
	}

	/**
	 * Uses the {@link #add(long)} method for each given value.
	 *
	 * @param values
	 *            the value to insert into
	 * @see #startFindValue(long)
	 */
	public void add(long... values) {
		if (values != null) {
			for (long value : values) {
				add(value);
			}
		}
	}

	/**
	 * Clears this set. Not allowed in immutable instances.
	 */
	public void clear() {
		// Dropping the array means the next add allocates a fresh length-4 array.
		mCount = 0;
		mSet = null;
	}

	/**
	 * Set the size of the target array.
	 *
	 * @param capacity
	 *            the new capacity, ignored if less than the number of contained values
	 */
	public void setCapacity(int capacity) {
		// && binds tighter than ||. With no array, any capacity is allocated, and a negative one
		// throws NegativeArraySizeException. Otherwise a capacity below the count, or equal to the
		// current length, is ignored.
		if (mSet == null || capacity != mSet.length && capacity >= mCount) {
			long[] oldSet = mSet;
			mSet = new long[capacity];
			if (oldSet != null && oldSet.length > 0) {
				System.arraycopy(oldSet, 0, mSet, 0, mCount);
			}
		}
	}

	/**
	 * The array is shrinked to the number of contained values!
	 */
	public void trimToSize() {
		setCapacity(mCount);
	}

	/**
	 * Reduce this instance by the given elements. Not allowed in immutable instances.
	 *
	 * @param value
	 *            the value to look for and remove
	 * @return true if the list was modified
	 */
	public boolean remove(long value) {
		int i = find(value);
		if (i >= 0) {
			_remove(i);
			return true;
		}
		return false;
	}

	/**
	 * @param index
	 *            the index to remove
	 * @throws ArrayIndexOutOfBoundsException
	 *             if the given index is outside of the holded elements range: 0 &le; index &lt; {@link #size()}
	 */
	public void removeByIndex(int index) {
		if (index < 0 || index >= mCount) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		_remove(index);
	}

	/**
	 * Inserts the value at the given index.
	 *
	 * @param index
	 *            the index
	 * @param value
	 *            the value to insert. The value is NOT filtered out if already contained!
	 * @throws ArrayIndexOutOfBoundsException
	 *             if the argument index is negative or greater than {@link #size()}
	 */
	protected void insertByIndex(int index, long value) {
		if (index < 0 || index > mCount) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		_insert(index, value);
	}

	/**
	 *
	 * @param intArray
	 * @return a new bigger array, length 4 if the array is null or empty, intArray.length*2 else!
	 */
	private static long[] grow(long[] intArray) {
		// Capacities run 4, 8, 16 and so on. A zero-length array from setCapacity(0) also restarts
		// at 4.
		if (intArray == null || intArray.length == 0) {
			return new long[4];
		} else {
			return new long[intArray.length * 2];
		}
	}

	/**
	 *
	 * @param intArray
	 * @return a new smaller array, null if original length is 4, length/2 else.
	 */
	private static long[] shrink(long[] intArray) {
		if (intArray.length == 4) {
			return null;
		} else {
			return new long[intArray.length / 2];
		}
	}

	/**
	 * Handling actual insertion.
	 */
	private void _insert(int index, long value) {
		long[] result = mSet;
		// Grows only when full or unallocated; otherwise values are shifted within the same array.
		if (mSet == null || mCount >= mSet.length) {
			result = grow(mSet);
		}
		if (mSet != null) {
			if (index == 0) {
				// Works even when result is mSet, since System.arraycopy handles overlapping
				// ranges.
				System.arraycopy(mSet, 0, result, 1, mCount);
			} else if (index == mCount) {
				if (mSet != result) {
					System.arraycopy(mSet, 0, result, 0, mCount);
				}
			} else {
				// The prefix only needs copying when a new array was allocated.
				if (mSet != result) {
					System.arraycopy(mSet, 0, result, 0, index);
				}
				System.arraycopy(mSet, index, result, index + 1, mCount - index);
			}
		}
		result[index] = value;
		mCount++;
		mSet = result;
	}

	/**
	 * Handling actual removal.
	 *
	 * @param index
	 *            the index to remove from, assuming the set is not empty!
	 */
	private void _remove(int index) {
		if (mSet == null) {
			return;
		}
		long[] result = mSet;
		// Shrinks by halving once at most a third of the slots is used, so the mCount-1 remaining
		// values always fit. E.g. length 12 with 4 values becomes length 6 holding 3.
		if (mCount <= mSet.length / 3) {
			result = shrink(mSet);
		}
		// A null result comes from shrinking a length-4 array, which here holds at most one value.
		// Removing it leaves the set without an array, as after clear.
		if (result != null) {
			if (index == 0) {
				System.arraycopy(mSet, 1, result, 0, mCount - 1);
			} else if (index == mCount) {
				if (mSet != result) {
					System.arraycopy(mSet, 0, result, 0, mCount - 1);
				}
			} else {
				if (mSet != result) {
					System.arraycopy(mSet, 0, result, 0, index);
				}
				System.arraycopy(mSet, index + 1, result, index, mCount - index - 1);
			}
		}
		mCount--;
		mSet = result;
	}

	@Override
	public String toString() {
		if (mCount == 0) {
			return "[]";
		} else {
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < mCount; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(mSet[i]);
			}
			sb.append("]");
			return sb.toString();
		}
	}

	public static void main(String[] args) {
		Random r = new Random();
		LongSet s = new LongSet();
		long lc = 0;
		long startTime = System.currentTimeMillis();
		long time = startTime;
		// Stress test for five minutes (5*60*1000 ms). Each round makes 100 random add-or-remove
		// calls, then checks that the stored values strictly ascend.
		while (time - startTime < 5 * 60 * 1000) {
			for (int i = 0; i < 100; i++) {
				int v = r.nextInt();
				if (Math.random() < 0.5) {
					s.add(v);
				} else {
					s.remove(v);
				}
			}
			for (int i = 1; i < s.mCount; i++) {
				if (s.mSet[i] <= s.mSet[i - 1]) {
					System.out.println("!!! ERROR at " + i + " !!!");
					System.out.println(lc + " checks made: " + s);
				}
			}
			lc++;
			if (lc % 1000 == 0) {
				System.out.println(lc + " checks made (" + (System.currentTimeMillis() - time) + "ms)");
				time = System.currentTimeMillis();
			}
		}
	}

	@Override
	public LongSet clone() {
		try {
			LongSet result = (LongSet) super.clone();
			result.mSet = ArrayUtil.clone(result.mSet);
			return result;
		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.toUnchecked(e);
		}
	}

	/**
	 *
	 * @param o
	 *            other ref
	 * @return true if both are containing the same values
	 */
	private boolean equals(LongSet o) {
		if (mCount != o.mCount) {
			return false;
		}
		for (int i = 0; i < mCount; i++) {
			if (mSet[i] != o.mSet[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		// only the filled part counts, as in equals
		int result = (mCount > 0 ? Arrays.hashCode(Arrays.copyOf(mSet, mCount)) : 0);
		result = 31 * result + mCount;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Any subclass, including immutable views, is equal to a mutable set holding the same
		// values.
		return obj instanceof LongSet && equals((LongSet) obj);
	}

	/**
	 *
	 * @return an array holding the (ordered) elements
	 */
	public long[] toArray() {
		if (mSet == null) {
			return new long[0];
		}
		long[] result = new long[mCount];
		System.arraycopy(mSet, 0, result, 0, mCount);
		return result;
	}

	/**
	 *
	 * @param defaultValue
	 *            if no value is present
	 * @return the last value when the set is filled, default value else. Shortcut to the value at pos{@link #size()}-1.
	 */
	public long last(long defaultValue) {
		if (mCount == 0) {
			return defaultValue;
		}
		return mSet[mCount - 1];
	}

	/**
	 *
	 * @param defaultValue
	 *            if no value is present
	 * @return the first value when set is filled, default value else. Shortcut to the value at pos 0.
	 */
	public long first(long defaultValue) {
		if (mCount == 0) {
			return defaultValue;
		}
		return mSet[0];
	}

	/**
	 * Usage case: this set is a sequence set, you search for a new free sequence value right from a given start value.
	 *
	 * @param startValue
	 *            the value to start the search from
	 * @return the first value above and including {@code startValue} which is NOT contained in this set.
	 */
	public long findGap(long startValue) {
		// Walks over consecutive stored values. E.g. {3,4,5,8} with start 4: 4 is found at index
		// 1, 5 matches at index 2, and 6 differs from 8, so 6 is returned.
		int pos = find(startValue);
		if (pos < 0) {
			return startValue;
		}
		do {
			startValue++;
			pos++;
		} while (pos < mCount && startValue == mSet[pos]);
		return startValue;
	}

	/**
	 * Creates an immutable set sharing the values of this set. All modifying methods throw an {@link UnsupportedOperationException}.
	 *
	 * @return the immutable set
	 */
	public LongSet asImmutable() {
		// trimToSize is not overridden but reaches setCapacity, which throws. Since this class is
		// anonymous, a clone of such a set keeps the throwing overrides.
		return new LongSet(this) {
			@Override
			public void add(long value) {
				throw new UnsupportedOperationException("not allowed on immutable set");
			}

			@Override
			public void add(long... values) {
				throw new UnsupportedOperationException("not allowed on immutable set");
			}

			@Override
			public void clear() {
				throw new UnsupportedOperationException("not allowed on immutable set");
			}

			@Override
			public void setCapacity(int capacity) {
				throw new UnsupportedOperationException("not allowed on immutable set");
			}

			@Override
			public boolean remove(long value) {
				throw new UnsupportedOperationException("not allowed on immutable set");
			}

			@Override
			public void removeByIndex(int index) {
				throw new UnsupportedOperationException("not allowed on immutable set");
			}

			@Override
			protected void insertByIndex(int index, long value) {
				throw new UnsupportedOperationException("not allowed on immutable set");
			}
		};
	}

	/**
	 * Copy the holded values in destinationArray to the array. The values are copied in the natural order of this.
	 *
	 * @param destinationArray
	 *            the array to copy this' values over
	 * @param off
	 *            the offset into the array
	 * @param len
	 *            the max length of values to copy over
	 * @return the number of values copied over
	 * @throws IllegalArgumentException
	 *             if len or off < 0
	 */
	public int copyTo(@Nonnull long[] destinationArray, final int off, int len) {
		if (off < 0 || len < 0) {
			throw new IllegalArgumentException();
		}
		// An empty set, len 0 or an offset past the end returns 0 without touching the
		// destination. mCount > 0 also guarantees that mSet exists below.
		if (off >= destinationArray.length || len == 0 || mCount <= 0) {
			return 0;
		}
		len = IntUtil.min(len, mCount, destinationArray.length - off);
		if (len <= 0) {
			return 0;
		}
		System.arraycopy(mSet, 0, destinationArray, off, len);
		return len;
	}

	@Override
	public boolean isEmpty() {
		return mCount == 0;
	}

	public void write(DataOutputStream dataOutputStream) throws IOException {
		// Layout: the count as an int, then the values in ascending order as longs.
		dataOutputStream.writeInt(mCount);
		for (int i = 0; i < mCount; i++) {
			dataOutputStream.writeLong(mSet[i]);
		}
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream((mCount + 1) * 4);
		// Same field sequence as write: the count, then each value in ascending order.
		bout.writeInt(mCount);
		for (int i = 0; i < mCount; i++) {
			bout.writeLong(mSet[i]);
		}
		return bout.toByteArray();
	}

	/**
	 * Applies a consumer to every element of this set. It does not do anything, if the given consumer is null.
	 * <p>
	 *
	 * @param consumer
	 *            consumes every element of this set
	 */
	public void forEach(@Nullable LongConsumer consumer) {
		if (null != consumer) {
			for (int i = 0; i < this.size(); i++) {
				consumer.accept(this.getByIndex(i));
			}
		}
	}

	/**
	 * Applies a consumer to every element of this set. Accesses and passes the elements from the last to the first. It does not do anything
	 * if the given consumer is null.
	 *
	 * @param consumer
	 *            consumes every element of this set in reverse order
	 */
	public void forEachReverse(@Nullable LongConsumer consumer) {
		if (null != consumer) {
			for (int i = this.size() - 1; i >= 0; i--) {
				consumer.accept(this.getByIndex(i));
			}
		}
	}
}
