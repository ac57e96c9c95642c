/*
 * Mutable string cell that can serve as a Handler target, an out-parameter or a simple
 * accumulator. The value may be null; isNull and isEmpty distinguish the states before get is
 * used. Equality and hashing follow the held string, and set with a callback notifies only on a
 * real change.
 */
package ch.abacus.java;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * <pre>
 * {@link #isEmpty()} and / or {@link #isNull()} should / must be called before
 * {@link #get()} is used.
 * </pre>
 *
 */
public final class MutableString implements Handler<String>, Serializable
{
   private String mValue;


   public MutableString()
   {
   }


   public MutableString(String value)
   {
      mValue = value;
   }


   public String get()
   {
      return mValue;
   }


   public void set(String value)
   {
      mValue = value;
   }


   @Override
   public String toString()
   {
      // Returns the raw value, so an unset cell gives null rather than "null".
      return mValue;
   }


   public boolean isNull()
   {
      return mValue == null;
   }


   public boolean isEmpty()
   {
      return StringUtil.isEmpty(mValue);
   }


   public void reset()
   {
      mValue = null;
   }


   /**
    * As a Handler, each handled string replaces the stored value; it does not accumulate.
    */
   @Override
   public void handle(String s)
   {
      set(s);
   }


   @Override
   public boolean equals(@Nullable Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      MutableString that = (MutableString)o;
      return Objects.equals(mValue, that.mValue);
   }


   public boolean equals(@Nullable String string)
   {
      // Null-safe: an unset cell equals only a null argument.
      if (mValue == null) return string == null;
      else return mValue.equals(string);
   }


   @Override
   public int hashCode()
   {
      // Null hashes to 0, consistent with equals treating two unset cells as equal.
      return mValue != null ? mValue.hashCode() : 0;
   }


   public void set(String value, @Nullable Consumer<MutableString> onChanged)
   {
      // Objects.equals compares contents, so setting an equal string fires no callback.
      if (!Objects.equals(mValue, value))
      {
         mValue = value;
         if (onChanged != null) onChanged.accept(this);
      }
   }


   /**
    * A null argument is ignored; an unset cell takes s as is, otherwise s is concatenated: "ab"
    * then "c" gives "abc". Returns this for chaining.
    */
   public MutableString append(@Nullable String s)
   {
      if (s != null)
      {
         if (mValue == null)
         {
            mValue = s;
         }
         else
         {
            mValue = mValue + s;
         }
      }
      return this;
   }
}
