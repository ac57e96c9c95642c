/*
 * ArrayList subclass that also raises the inherited modCount on each set call, so a caller can
 * read getModCount to spot element replacement as well as structural changes, and clear the
 * counter with resetModCount.
 */
package ch.abacus.java;

import java.util.ArrayList;
import java.util.Collection;

public class ModCountArrayList<T> extends ArrayList<T>
{
   public ModCountArrayList(int index)
   {
      super(index);
   }


   public ModCountArrayList()
   {
   }


   public ModCountArrayList(Collection<? extends T> c)
   {
      super(c);
   }


   @Override
   public T set(int index, T t)
   {
      T result = super.set(index, t);
      // ArrayList's own set leaves modCount unchanged; this increment makes a replacement count as
      // a change.
      modCount++;
      return result;
   }


   public int getModCount()
   {
      return modCount;
   }


   public void resetModCount()
   {
      modCount = 0;
   }
}
