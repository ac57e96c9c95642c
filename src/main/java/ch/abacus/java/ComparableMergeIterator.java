/*
 * Merges several iterators into one sequence, emitting the smallest pending value each time, so
 * sorted inputs give a sorted result. Each Item pairs an iterator with one look-ahead value. next
 * refills consumed items, drops exhausted ones and hands out the minimum; for example, [1,4] and
 * [2,3] give 1,2,3,4. The object is its own Iterable, so it supports a single pass.
 */
package ch.abacus.java;

import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public class ComparableMergeIterator<T extends Comparable<T>> implements Iterable<T>, Iterator<T>
{

  private class Item
  {

    Iterator<T> iterator;
    /**
     * Null marks the look-ahead as consumed; next fetches the following element lazily.
     */
    T value;

    private Item(Iterator<T> iterator, T value)
    {
      this.iterator = iterator;
      this.value = value;
    }
  }

  private final ArrayList<ComparableMergeIterator<T>.Item> mItems = new ArrayList<>();
  private Iterator<T> mCurrentIterator;

  public ComparableMergeIterator(Iterable<? extends Iterator<T>> iteratorCollection)
  {
    for (Iterator<T> i : iteratorCollection)
    {
      if (i.hasNext())
      {
        this.mItems.add(new Item(i, i.next()));
      }
    }
  }

  @Override
  public Iterator<T> iterator()
  {
    return this;
  }

  @Override
  public boolean hasNext()
  {
    if (this.mItems.size() == 0)
    {
      return false;
    }
    for (ComparableMergeIterator<T>.Item i : this.mItems)
    {
      if (i.iterator.hasNext() || i.value != null)
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public T next()
  {
    // Refilling here rather than at the end of the previous next keeps each source iterator
    // positioned on the value last returned, which remove depends on.
    CollectionUtil.remove(this.mItems, new Acceptable<ComparableMergeIterator<T>.Item>()
    {
      @Override
      public boolean accept(Item item)
      {
        if (item.value == null)
        {
          if (!item.iterator.hasNext())
          {
            return true;
          }
          item.value = item.iterator.next();
        }
        return false;
      }
    });
    ComparableMergeIterator<T>.Item next = null;
    for (Item i : this.mItems)
    {
      if (next == null)
      {
        next = i;
        continue;
      }
      // The comparison is strictly greater, so on ties the earlier item in the list wins.
      if (next.value.compareTo(i.value) > 0)
      {
        next = i;
      }
    }
    if (next == null)
    {
      throw new IllegalStateException("next on empty iterator");
    }
    this.mCurrentIterator = next.iterator;
    T result = next.value;
    next.value = null;
    return result;
  }

  @Override
  public void remove()
  {
    // This removes through the iterator that produced the last value, and is valid once per next
    // call because mCurrentIterator is cleared afterwards.
    this.mCurrentIterator.remove();
    this.mCurrentIterator = null;
  }
}
