/*
 * Mutable long cell used as a counter or accumulator. Increment and decrement return this for
 * chaining, and there are two overflow-aware variants: incrementNoOverflow clamps to the long
 * range, incrementExceptOverflow throws at Long.MAX_VALUE. Equality, ordering and hashing use the
 * held value alone.
 */
package ch.abacus.java;

import java.io.Serializable;

import javax.annotation.Nonnull;

public final class MutableLong implements Comparable<MutableLong>, Serializable
{
   private long mValue;


   public MutableLong()
   {
   }


   public MutableLong(long value)
   {
      mValue = value;
   }


   public long get()
   {
      return mValue;
   }


   public void set(long value)
   {
      mValue = value;
   }


   @Override
   public String toString()
   {
      return String.valueOf(mValue);
   }


   @Override
   public int hashCode()
   {
      // Folds the high 32 bits into the low ones, the same formula as Long.hashCode.
      return (int)(mValue ^ (mValue >>> 32));
   }


   @Override
   public int compareTo(MutableLong other)
   {
      return Long.compare(mValue, other.mValue);
   }


   @Override
   public boolean equals(Object obj)
   {
      return (obj == this) || (obj instanceof MutableLong && equals((MutableLong)obj));
   }


   public boolean equals(MutableLong obj)
   {
      return mValue == obj.mValue;
   }


   /**
    * Returns this so calls can be chained, e.g. counter.increment().increment(5).
    */
   @Nonnull
   public MutableLong increment()
   {
      mValue++;
      return this;
   }


   @Nonnull
   public MutableLong increment(long value)
   {
      mValue += value;
      return this;
   }


   @Nonnull
   public MutableLong decrement()
   {
      mValue--;
      return this;
   }


   public void reset()
   {
      mValue = 0;
   }


   /**
    * Sets the value to {@code value} only if {@code value} is greater than the current value.
    *
    * @return {@code true} if the value was changed.
    */
   public boolean setIfGreater(long value)
   {
      if (value > mValue)
      {
         mValue = value;
         return true;
      }
      return false;
   }


   /**
    * Increments, but the result will never exceed [Long.MIN_VALUE, Long.MAX_VALUE].
    */
   @Nonnull
   public MutableLong incrementNoOverflow(long value)
   {
      // Overflow shows as the sum moving the wrong way: Long.MAX_VALUE - 1 plus 5 wraps negative,
      // newValue is not above mValue, so the value clamps to Long.MAX_VALUE. A zero value leaves
      // the cell unchanged.
      if (value < 0)
      {
         long newValue = mValue + value;
         // For a negative step, a correct sum must be smaller; a wrap to a large positive number
         // clamps to Long.MIN_VALUE.
         if (newValue < mValue)
         {
            mValue = newValue;
         }
         else
         {
            mValue = Long.MIN_VALUE;
         }
      }
      else if (value > 0)
      {
         long newValue = mValue + value;
         if (newValue > mValue)
         {
            mValue = newValue;
         }
         else
         {
            mValue = Long.MAX_VALUE;
         }
      }
      return this;
   }


   /**
    * At Long.MAX_VALUE nothing changes and IllegalStateException is thrown; otherwise returns the
    * incremented value.
    */
   public long incrementExceptOverflow()
   {
      if (mValue < Long.MAX_VALUE)
      {
         increment();
         return mValue;
      }
      throw new IllegalStateException();
   }
}
