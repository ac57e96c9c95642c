/*
 * Single-slot holder for a nullable reference, usable as an out-parameter or a lazily filled
 * cache. The value is read and written through plain field access, with variants that clear it
 * after reading, require it to be non-null, or fall back to a default. Equality and hashing follow
 * the held value, so two holders with equal contents are equal.
 */
package ch.abacus.java;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Mutable<E>
{
   private E mValue;

   public Mutable()
   {
   }

   public Mutable(@Nullable E value)
   {
      mValue = value;
   }

   @Nullable
   public E get()
   {
      return mValue;
   }


   @Nullable
   public E getAndSetNull()
   {
      E ret = mValue;
      mValue = null;
      return ret;
   }


   @Nonnull
   public E getNonNull()
   {
      // Throws NullPointerException when the slot is empty instead of returning null.
      return Objects.requireNonNull(mValue);
   }


   @Nonnull
   public E getNonNullAndSetNull()
   {
      E ret = getNonNull();
      mValue = null;
      return ret;
   }


   public void set(@Nullable E value)
   {
      mValue = value;
   }


   @Nonnull
   @Override
   public String toString()
   {
      // A holder that contains itself prints as "" rather than describing itself; a null value
      // prints as "null".
      return mValue != this ? String.valueOf(mValue) : "";
   }


   @Override
   public int hashCode()
   {
      // An empty holder hashes to 31; equals treats two empty holders as equal, so this stays
      // consistent with it.
      return mValue != null ? mValue.hashCode() : 31;
   }


   public boolean isNull()
   {
      return mValue == null;
   }


   @Override
   public boolean equals(@Nullable Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      Mutable<?> mutable = (Mutable) o;

      return Objects.equals(mValue, mutable.mValue);
   }


   public boolean compareAndSet(E expectedValue, E newValue)
   {
      // Matches by identity, not equals, so an equal but distinct expected object leaves the value
      // unchanged and returns false.
      if (mValue == expectedValue)
      {
         mValue = newValue;
         return true;
      }
      return false;
   }

   /**
    * Same result as getOrElse; the stored value is not changed.
    */
   @Nonnull
   public E onNull(@Nonnull E defaultValue)
   {
      return mValue != null ? mValue : defaultValue;
   }

   @Nonnull
   public E getOrElse(@Nonnull E defaultValue)
   {
      return mValue != null ? mValue : defaultValue;
   }


   @Nonnull
   public E createIfAbsent(@Nonnull Creator<E> creator)
   {
      // The creator runs only while the slot is null; once filled, later calls return the stored
      // value without calling it.
      if (mValue == null)
      {
         mValue = creator.create();
      }
      return mValue;
   }
}
