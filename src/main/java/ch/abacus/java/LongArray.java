/*
 * Stores long values in a growable primitive array, in insertion order, without boxing them. mSet
 * holds the values in its first mCount slots and may be longer than mCount; it is null before the
 * first add and after clear. Every insert goes through _insert and every removal through _remove,
 * which grow or shrink the array via ArrayUtil and shift the tail with System.arraycopy. sort must
 * run before binarySearch or binaryContains give meaningful answers, and sum, avg and their long
 * forms add the values up as BigInteger.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.TestOnly;

import java.math.BigInteger;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Helper class to collect long values without boxing them. Works like a List.
 */
public class LongArray implements Cloneable, PublicCloneable
	{
	/**
	 * Only the first mCount slots are live; slots beyond it are spare capacity and no read looks
	 * at them.
	 */
	private long[] mSet;
	private int mCount;
	
	public LongArray()
		{
		}

	public LongArray(long value)
		{
		add(value);
		}

	/**
	 * A null varargs array yields an empty list; otherwise the values are appended in the given
	 * order.
	 */
	public LongArray(long... values)
		{
		if(values != null)
			for(long value : values)
				add(value);
		}

	public long[] getSet()
		{
		long[] ret = new long[mCount];

		if(mCount > 0)
			System.arraycopy(mSet, 0, ret, 0, mCount);

		return ret;
		}

	/**
	 * Copies the mCount live values into values starting at fromIndex; the caller must leave room,
	 * otherwise System.arraycopy throws IndexOutOfBoundsException.
	 */
	public void getValues(long[] values, int fromIndex)
		{
		if(mCount > 0)
			System.arraycopy(mSet, 0, values, fromIndex, mCount);
		}

	public int size()
		{
		return mCount;
		}

	public long get(int pos)
		{
		if(pos < 0 || pos >= mCount)
			throw new ArrayIndexOutOfBoundsException(pos);

		return mSet[pos];
		}

	public boolean contains(long pn)
		{
		if(mSet == null)
			return false;

		for(int i = 0; i < mCount; i++)
			{
			if(mSet[i] == pn)
				return true;
			}

		return false;
		}

	public void add(long pn)
		{
		_insert(mCount, pn);
		}

	public void add(long[] values)
		{
		if(values != null)
			for(long value : values)
				add(value);
		}

	public void clear()
		{
		// Dropping the array releases its capacity; the next add allocates again through grow.
		mCount = 0;
		mSet = null;
		}

	public void remove(int pos)
		{
		if(pos < 0 || pos >= mCount)
			throw new ArrayIndexOutOfBoundsException(pos);

		_remove(pos);
		}

	/**
	 * Removes only the first occurrence of pn, scanning from index 0, and reports whether one was
	 * found.
	 */
	public boolean delete(long pn)
		{
		if(mSet == null)
			return false;

		for(int i = 0; i < mCount; i++)
			{
			if(mSet[i] == pn)
				{
				this.remove(i);

				return true;
				}
			}

		return false;
		}

	/*
	 * insert pn into set at pos
	 */
	protected void insert(int pos, long pn)
		{
		if(pos < 0 || pos > mCount)
			throw new ArrayIndexOutOfBoundsException(pos);

		_insert(pos, pn);
		}

	/**
	 * When the array is missing or full, grow supplies the target array. The part before pos is
	 * copied only if a new array came back, and the part from pos is shifted one slot right. For
	 * pos 0 the whole content is copied with offset 1 into either array, because System.arraycopy
	 * handles overlapping ranges.
	 */
	private void _insert(int pos, long pn)
		{
		long[] set = mSet;

		if(mSet == null || mCount >= mSet.length)
			set = ArrayUtil.grow(mSet);

		if(mSet != null)
			{
			if(pos == 0)
				System.arraycopy(mSet, 0, set, 1, mCount);
			else if(pos == mCount)
				{
				if(mSet != set)
					System.arraycopy(mSet, 0, set, 0, mCount);
				}
			else
				{
				if(mSet != set)
					System.arraycopy(mSet, 0, set, 0, pos);

				System.arraycopy(mSet, pos, set, pos + 1, mCount - pos);
				}
			}

		set[pos] = pn;
		mCount++;
		mSet = set;
		}

	private void _remove(int pos)
		{
		if(mSet == null)
			return;

		long[] set = mSet;

		// Shrinks once at most a third of the slots are in use, for example with length 12 and
		// mCount 4 before the removal.
		if(mCount <= mSet.length / 3)
			set = ArrayUtil.shrink(mSet);

		if(set != null)
			{
			if(pos == 0)
				System.arraycopy(mSet, 1, set, 0, mCount - 1);
			else if(pos == mCount)
				{
				if(mSet != set)
					System.arraycopy(mSet, 0, set, 0, mCount - 1);
				}
			else
				{
				if(mSet != set)
					System.arraycopy(mSet, 0, set, 0, pos);

				System.arraycopy(mSet, pos + 1, set, pos, mCount - pos - 1);
				}
			}

		mCount--;
		mSet = set;
		}

	@Override
	public String toString()
		{
		if(mCount == 0)
			return "[]";

		StringBuilder ret = new StringBuilder();

		ret.append("[");

		for(int i = 0; i < mCount; i++)
			{
			if(i > 0)
				ret.append(",");

			ret.append(mSet[i]);
			}

		ret.append("]");

		return ret.toString();
		}

	@Override
	public final LongArray clone()
		{
		try
			{
			LongArray res = (LongArray) super.clone();

			// super.clone copies the mSet reference along with mCount, so the array is passed
			// through ArrayUtil.clone before the copy is returned.
			res.mSet = ArrayUtil.clone(res.mSet);

			return res;
			}
		catch(CloneNotSupportedException cnse)
			{
			throw ExceptionUtil.toUnchecked(cnse);
			}
		}

	public void set(int pos, long pn)
		{
		if(pos < 0 || pos >= mCount)
			throw new ArrayIndexOutOfBoundsException(pos);

		mSet[pos] = pn;
		}

	public void trimToSize()
		{
		setCapacity(mCount);
		}

	/*
	 * Sets the capacity of the internal array to the given size. Once the array exists,
	 * a capacity below the current size of the set is ignored.
	 */
	public void setCapacity(int capacity)
		{
		// With no array yet, any capacity creates one. Otherwise reallocation happens only for a
		// different length not below mCount: with length 10 and mCount 4, setCapacity(2) is
		// ignored and setCapacity(8) copies the four values into a new long[8].
		if(mSet == null || capacity != mSet.length && capacity >= mCount)
			{
			long[] tempArray = mSet;

			mSet = new long[capacity];

			if(tempArray != null && tempArray.length > 0)
				System.arraycopy(tempArray, 0, mSet, 0, mCount);
			}
		}

	@TestOnly
	long[] getInternalArray()
		{
		return mSet;
		}

	/**
	 * Sort array from lowest to highest. Depending on the data, you can use binary search after sorting it.
	 */
	public void sort()
		{
		if(mSet == null || mCount <= 1)
			return;

		Arrays.sort(mSet, 0, mCount);
		}

	/**
	 * Do a binarySearch on a sorted data. Returns the position if found, or the negative insertion point.
	 */
	public int binarySearch(long pn)
		{
		// Returning -1 on an empty list matches the insertion-point encoding of
		// Arrays.binarySearch for position 0.
		if(mSet == null || mCount == 0)
			return -1;

		return Arrays.binarySearch(mSet, 0, mCount, pn);
		}

	public boolean binaryContains(long pn)
		{
		return binarySearch(pn) >= 0;
		}

	public long avgLong()
		{
		// longValueExact throws ArithmeticException if the average does not fit a long.
		return avg().longValueExact();
		}

	public long sumLong()
		{
		return sum().longValueExact();
		}

	@Nonnull
	public BigInteger avg()
		{
		// Integer division truncates toward zero, so 1,2 give 1 and -1,-2 give -1. With no values
		// the divisor is zero and BigInteger.divide throws ArithmeticException.
		return sum().divide(BigInteger.valueOf(mCount));
		}

	@Nonnull
	public BigInteger sum()
		{
		// BigInteger keeps the total exact where long addition would overflow, for example with
		// two Long.MAX_VALUE values.
		BigInteger sum = BigInteger.ZERO;

		if(mSet != null && mCount > 0)
			for(int i = 0; i < mCount; i++)
				sum = sum.add(BigInteger.valueOf(mSet[i]));

		return sum;
		}
	}
