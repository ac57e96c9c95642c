/*
 * Two-slot holder whose components can be replaced after construction, with value-based equality
 * and hashing over both slots and a toPair conversion.
 */
package ch.abacus.java;

public final class MutablePair<A, B>
{
   private A mA;
   private B mB;

   public MutablePair()
   {
   }

   public MutablePair(A a, B b)
   {
      mA = a;
      mB = b;
   }

   public A getA()
   {
      return mA;
   }

   public B getB()
   {
      return mB;
   }

   public void setA(A a)
   {
      mA = a;
   }

   public void setB(B b)
   {
      mB = b;
   }

   /**
    * Hands the current two values to a new Pair; later setA or setB calls change this holder, not
    * the returned Pair.
    */
   public Pair<A, B> toPair()
   {
      return new Pair<>(mA, mB);
   }

   @Override
   public boolean equals(Object o)
   {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      MutablePair<?, ?> that = (MutablePair) o;

      // Null-safe per slot: two nulls match, a null and a non-null differ, otherwise equals
      // decides, same as Objects.equals on each slot.
      return !(mA != null ? !mA.equals(that.mA) : that.mA != null) && !(mB != null ? !mB.equals(that.mB) : that.mB != null);
   }

   @Override
   public int hashCode()
   {
      // Null slots count as 0; hashes 1 and 2 give 31*1 + 2 = 33.
      int result = mA != null ? mA.hashCode() : 0;
      result = 31 * result + (mB != null ? mB.hashCode() : 0);
      return result;
   }

   @Override
   public String toString()
   {
      // Prints as "<a,b>", with "null" for an empty slot.
      return "<" + mA + "," + mB + ">";
   }
}
