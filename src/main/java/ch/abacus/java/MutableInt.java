/*
 * Mutable int cell used as a counter or an int passed by reference. Plain increments follow Java
 * int arithmetic, while incrementFence caps at a limit and incrementExceptOverflow throws at
 * Integer.MAX_VALUE. Comparison, equality and hashing use the held value alone, and set with a
 * callback notifies only on a real change.
 */
package ch.abacus.java;

import java.io.Serializable;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public final class MutableInt implements Comparable<MutableInt>, Serializable
{
   private int mValue;


   public MutableInt()
   {
   }


   public MutableInt(int value)
   {
      mValue = value;
   }


   public int get()
   {
      return mValue;
   }


   public void set(int value)
   {
      mValue = value;
   }


   @Override
   public String toString()
   {
      return String.valueOf(mValue);
   }


   /**
    * Convert to string in another base
    */
   public String toString(int radix)
   {
      return Integer.toString(mValue, radix);
   }


   /**
    * Convert to string in other base 32.
    */
   public String toStringBase32()
   {
      // Base 32 uses digits 0-9 and a-v: 100 becomes "34" since 3*32+4 = 100.
      return Integer.toString(mValue, 32);
   }


   @Override
   public int hashCode()
   {
      // The value itself is the hash, matching Integer.hashCode.
      return mValue;
   }


   @Override
   public int compareTo(MutableInt other)
   {
      return Integer.compare(mValue, other.mValue);
   }


   @Override
   public boolean equals(Object obj)
   {
      return (obj == this) || (obj instanceof MutableInt && equals((MutableInt)obj));
   }


   public boolean equals(MutableInt obj)
   {
      return mValue == obj.mValue;
   }


   /**
    * Wraps from Integer.MAX_VALUE to Integer.MIN_VALUE as Java int arithmetic does.
    */
   public void increment()
   {
      mValue++;
   }


   public int incrementAndGet()
   {
      return ++mValue;
   }


   public void decrement()
   {
      mValue--;
   }


   public void increment(int value)
   {
      mValue += value;
   }


   public void decrement(int value)
   {
      mValue -= value;
   }


   public void reset()
   {
      mValue = 0;
   }


   /**
    * Sets the value to {@code value} only if {@code value} is greater than the current value.
    */
   public void setIfGreater(int value)
   {
      if (value > mValue) mValue = value;
   }


   /**
    * Increments <i>after</i> returning the current value.
    */
   public int incrementAfter()
   {
      // Post-increment: a cell holding 5 returns 5 and then holds 6.
      return mValue++;
   }


   /**
    * Increments only while below fence, so the value never climbs past it by this call: with fence
    * 3, a value of 2 becomes 3 and returns true, and the next call returns false.
    */
   public boolean incrementFence(int fence)
   {
      if (mValue < fence)
      {
         increment();
         return true;
      }
      return false;
   }


   /**
    * At Integer.MAX_VALUE nothing changes and IllegalStateException is thrown; otherwise returns
    * the incremented value.
    */
   public int incrementExceptOverflow()
   {
      if (mValue < Integer.MAX_VALUE)
      {
         increment();
         return mValue;
      }
      throw new IllegalStateException();
   }


   /**
    * The callback fires only when the value actually differs, after it is stored, and receives
    * this cell so it can read the new value.
    */
   public void set(int value, @Nullable Consumer<MutableInt> onChanged)
   {
      if (mValue != value)
      {
         mValue = value;
         if (onChanged != null) onChanged.accept(this);
      }
   }
}
