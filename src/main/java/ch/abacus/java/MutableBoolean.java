/*
 * Mutable boolean cell, usable as a BooleanSupplier, a sort key or a flag passed by reference.
 * Besides plain reads and writes it offers conditional updates (compareAndSet, setIfNot), in-place
 * logical or/and that return the new value, and a callback run only while the flag is true.
 */
package ch.abacus.java;

import java.io.Serializable;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MutableBoolean implements Comparable<MutableBoolean>, BooleanSupplier, Serializable
{
   private boolean mValue;


   public MutableBoolean()
   {
   }


   public MutableBoolean(boolean value)
   {
      mValue = value;
   }


   /**
    * Does the same as {@link #getAsBoolean()}.
    */
   public boolean get()
   {
      return mValue;
   }


   /**
    * Does the same as {@link #get()}.
    */
   @Override
   public boolean getAsBoolean()
   {
      return mValue;
   }


   /**
    * Works similar to {@link #get}.
    */
   public boolean is()
   {
      return mValue;
   }


   public void set(boolean value)
   {
      mValue = value;
   }


   public void set()
   {
      set(true);
   }


   public void reset()
   {
      set(false);
   }


   /**
    * Swap between true and false.
    */
   public void toggle()
   {
      mValue = !mValue;
   }


   @Override
   public String toString()
   {
      return String.valueOf(mValue);
   }


   @Override
   public int hashCode()
   {
      // Same constants as Boolean.hashCode, so a cell hashes like the Boolean it holds.
      return mValue ? 1231 : 1237;
   }


   @Override
   public int compareTo(@Nonnull MutableBoolean other)
   {
      // Orders false before true: this true and other false gives 1, the reverse gives -1, equal
      // values give 0.
      return (other.mValue == mValue) ? 0 : (mValue ? 1 : -1);
   }


   @Override
   public boolean equals(Object obj)
   {
      // Delegates to the typed overload only after the instanceof check, so null and other types
      // give false.
      return (obj == this) || (obj instanceof MutableBoolean && equals((MutableBoolean)obj));
   }


   public boolean equals(MutableBoolean obj)
   {
      return mValue == obj.mValue;
   }


   public boolean compareAndSet(boolean expectedValue, boolean newValue)
   {
      if (mValue == expectedValue)
      {
         mValue = newValue;
         return true;
      }
      return false;
   }


   /**
    * Acts only while the flag is false and then reports true even when newValue is false: a false
    * cell given setIfNot(false) returns true and stays false. A true cell is never changed and
    * returns false.
    */
   public boolean setIfNot(boolean newValue)
   {
      if (!mValue)
      {
         mValue = newValue;
         return true;
      }
      return false;
   }


   public boolean or(boolean value)
   {
      // Non-short-circuit or: stores mValue | value and returns it, so once true the cell stays
      // true.
      return mValue |= value;
   }


   public boolean and(boolean value)
   {
      // Stores mValue & value and returns it; once false the cell stays false.
      return mValue &= value;
   }


   public void ifSet(@Nullable Runnable runnable)
   {
      // A null runnable is ignored; otherwise it runs only when the flag is true.
      if (runnable != null && is()) runnable.run();
   }
}
