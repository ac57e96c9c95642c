package ch.abacus.java;

import ch.abacus.java.annotation.TestOnly;

/**
 * Provides a set of integers.
 *
 * <p/>If remove is called and capacity is at least 2/3 unused, the array is shrunk.
 */
public class IntArray implements Cloneable, PublicCloneable
{
  /**
   * Null until the first add and after clear. The capacity may exceed mCount, and only the first
   * mCount slots are meaningful.
   */
  private int[] mSet;

  private int mCount;

  /**
   * Creates an empty IntArraySet.
   */
  public IntArray()
  {
  }

  /**
   * Creates an IntArraySet containing one element.
   * @param value the element
   */
  public IntArray(int value)
  {
    // new IntArray(5) picks this overload and holds the single value 5; it does not set a
    // capacity.
    add(value);
  }

  /**
   * Creates an IntArraySet containing a given number of elements.
   * @param values the values to contain, maybe null
   */
  public IntArray(int... values)
  {
    if (values != null)
    {
      clear();
      for (int value : values)
        add(value);
    }
    else
    {
      clear();
    }
  }

  /**
   * Returns the set in a newly allocated array.
   *
   * @return newly allocated array with same size as the set containing all values
   */
  public int[] getSet()
  {
    int[] newSet = new int[mCount];
    if (mCount > 0)
      System.arraycopy(mSet,0,newSet,0,mCount);
    return newSet;
  }

  /**
   * Copies values to the given set.
   *
   * <p>The target set must be large enough ({@link #size()}) to hold all values.</p>
   *
   * @param destination Destination array
   * @param destinationPosition start position in the destination array
   */
  public void getValues(int[] destination,int destinationPosition)
  {
    // destination needs room for destinationPosition + size() values.
    if (mCount > 0)
      System.arraycopy(mSet,0,destination,destinationPosition,mCount);
  }

  /**
   * Returns the number of elements in the set.
   *
   * @return the size
   */
  public int size()
  {
    return mCount;
  }

  /**
   * Returns the integer object at the specified position.
   *
   * @param index position of the integer to return
   * @return the integer at the specified position
   */
  public int get(int index)
  {
    if (index < 0 || index >= mCount)
      throw new ArrayIndexOutOfBoundsException(index);
    return mSet[index];
  }

  /**
   * Checks if the set contains at least one element equal to the given value.
   *
   * @param value the value to search for
   * @return true if the set contains the value, false otherwise
   */
  public boolean contains(int value)
  {
    if (mSet == null)
      return false;
    // Scans only the first mCount slots, because later slots may still hold values left over from
    // removals.
    for (int i = 0; i < mCount; i++)
    {
      if (mSet[i] == value)
        return true;
    }
    return false;
  }

  /**
   * Adds a new element to the set.
   *
   * @param value the value to add
   */
  public void add(int value)
  {
    _insert(mCount,value);
  }

  /**
   * Adds new elements to the set.
   *
   * @param values the values to add, maybe null
   */
  public void add(int[] values)
  {
    if (values != null)
    {
      for (int value : values)
      {
        add(value);
      }
    }
  }

  /**
   * Clears all elements of the set.
   */
  public void clear()
  {
    mCount = 0;
    mSet = null;
  }

  /**
   * Removes the element at the specified position in the list.
   *
   * @param index position of the element to remove
   */
  public void remove(int index)
  {
    if (index < 0 || index >= mCount)
      throw new ArrayIndexOutOfBoundsException(index);
    _remove(index);
  }

  /**
   * Inserts a new element to the set before the element at the
   * specified position.
   *
   * @param index position where to store the specified value
   * @param value the values to insert
   * @throws ArrayIndexOutOfBoundsException if index is less 0 or greater than count of elements
   */
  protected void insert(int index, int value)
  {
    if (index < 0 || index > mCount)
      throw new ArrayIndexOutOfBoundsException(index);
    _insert(index, value);
  }

  private void _insert(int index,int value)
  {
    int[] result = mSet;
    // Grows into a new array only when none exists or it is full. Otherwise values are shifted
    // within mSet.
    if (mSet == null || mCount >= mSet.length)
      result = ArrayUtil.grow(mSet);
    if (mSet != null)
    {
      // When result is mSet the regions overlap. System.arraycopy still copies correctly, because
      // it behaves as if through a temporary array.
      if (index == 0)
        System.arraycopy(mSet,0,result,1,mCount);
      else if (index == mCount)
      {
        if (mSet != result)
          System.arraycopy(mSet,0,result,0,mCount);
      }
      else
      {
        if (mSet != result)
          System.arraycopy(mSet,0,result,0,index);
        System.arraycopy(mSet,index,result,index + 1,mCount - index);
      }
    }
    result[index] = value;
    mCount++;
    mSet = result;
  }

  private void _remove(int index)
  {
    if (mSet == null)
      return;
    int[] result = mSet;
    // Shrinks once at most a third of the capacity is used. For example, length 12 shrinks when
    // mCount is 4 or less before the removal.
    if (mCount <= (mSet.length / 3))
      result = ArrayUtil.shrink(mSet);
    if (result != null)
    {
      if (index == 0)
        System.arraycopy(mSet,1,result,0,mCount - 1);
      else if (index == mCount)
      {
        if (mSet != result)
          System.arraycopy(mSet,0,result,0,mCount - 1);
      }
      else
      {
        if (mSet != result)
          System.arraycopy(mSet,0,result,0,index);
        System.arraycopy(mSet,index + 1,result,index,mCount - index - 1);
      }
    }
    mCount--;
    mSet = result;
  }

  /**
   * Returns a string representation of the set.
   *
   * @return the string, e.g. [1,2,3]
   */
  @Override
  public String toString()
  {
    if (mCount == 0)
      return "[]";
    StringBuilder sb = new StringBuilder("[");
    for (int i=0;i<mCount;i++)
    {
      if (i > 0)
        sb.append(",");
      sb.append(mSet[i]);
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Clones an int array set.
   *
   * @return cloned ints
   */
  @Override
  public final IntArray clone()
  {
    try
    {
      // super.clone copies only the array reference. Without replacing it, both instances would
      // write to one array.
      IntArray res = (IntArray)super.clone();
      res.mSet = ArrayUtil.clone(res.mSet);
      return res;
    }
    catch (CloneNotSupportedException cnse)
    {
      throw ExceptionUtil.toUnchecked(cnse);
    }
  }

  /**
   * Sets the value at the specified position.
   *
   * @param index position where to store the specified value
   * @param value the value to store for the specified position
   */
  public void set(int index, int value)
  {
    if (index < 0 || index >= mCount)
      throw new ArrayIndexOutOfBoundsException(index);
    // Indices at or beyond mCount are rejected even when the capacity would fit them.
    mSet[index] = value;
  }

  /**
   * Shrinks the capacity of the set.
   *
   * @see #setCapacity(int)
   */
  public void trimToSize()
  {
    setCapacity(mCount);
  }

  /**
   * Sets the capacity to a given size.
   * <p>If the size is smaller than the current count, the array is not trimmed.</p>
   * @param capacity capacity
   */
  public void setCapacity(int capacity)
  {
    // Once an array exists, a capacity below mCount is ignored. With no array, any capacity is
    // allocated.
    if (mSet == null || (capacity != mSet.length && capacity >= mCount))
    {
      int[] oldSet = mSet;
      mSet = new int[capacity];
      if (oldSet != null && oldSet.length > 0)
        System.arraycopy(oldSet,0,mSet,0,mCount);
    }
  }

  @TestOnly
  int[] getInternalArray()
  {
    return mSet;
  }
}
