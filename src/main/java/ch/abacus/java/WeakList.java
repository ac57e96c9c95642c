/*
 * Keeps elements only through weak references, so an element the garbage collector reclaims drops
 * out of the list. Stale references are purged before add, size, remove and iterator(); get and
 * the iterators read the reference list directly, so an element collected in between comes back as
 * null. The iterators share a cursor and the last returned index, which remove and set rely on.
 */
package ch.abacus.java;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WeakList<E> extends AbstractList<E> implements Serializable {
    private final List<Reference<E>> mReferences = new ArrayList<Reference<E>>();
    
    public WeakList() {
    }


    @Override
    public boolean add(@Nullable E object) {
        removeStaleEntries();
        // Null is refused because a null referent looks like a collected one and would be purged
        // on the next call.
        if (object == null) {
            return false;
        }

        mReferences.add(new WeakReference<E>(object));
        return true;
    }

    
    @Override
    public int size() {
        removeStaleEntries();
        return mReferences.size();
    }
    
    
    @Override
    public E get(int index) {
        // No purge here, so indices stay stable while an iterator walks the list.
        return mReferences.get(index).get();
    }
    
    
    @Override
    public E remove(int index) {
        removeStaleEntries();
        return mReferences.remove(index).get();
    }
    
    
    @Override
    @Nonnull
    public ListIterator<E> listIterator() {
        // Unlike iterator(), this does not purge first.
        return new WeakListListIterator();
    }
    
    private class WeakListListIterator extends WeakListIterator implements ListIterator<E> {
        private WeakListListIterator() {
            super();
        }
        
        
        @Override
        public boolean hasPrevious() {
            return mCurrentIndex != 0;
        }
        
        
        @Override
        public E previous() {
            int i = mCurrentIndex - 1;
            if (i >= 0 && i < mReferences.size()) {
                E previous = mReferences.get(i).get();
                mCurrentIndex = i;
                mLastIndex = i;
                return previous;
            }
            // At the start of the list this returns null rather than throwing.
            return null;
        }
        
        
        @Override
        public int nextIndex() {
            return mCurrentIndex;
        }
        
        
        @Override
        public int previousIndex() {
            return mCurrentIndex - 1;
        }
        
        
        @Override
        public void set(E e) {
            // A no-op when nothing has been returned yet or when remove has reset mLastIndex to
            // -1.
            if (mLastIndex < 0 || mLastIndex >= mReferences.size()) {
                return;
            }
            mReferences.set(mLastIndex, new WeakReference<E>(e));
        }
        
        
        @Override
        public void add(E e) {
            int i = mCurrentIndex;
            mReferences.add(i, new WeakReference<E>(e));
            // With the cursor at 2, the element goes in at 2 and the cursor moves to 3, so the
            // next call to next() skips the inserted element.
            mCurrentIndex = i + 1;
        }
    }
    
    
    @Override
    @Nonnull
    public Iterator<E> iterator() {
        removeStaleEntries();
        return new WeakListIterator();
    }
    
    
    private void removeStaleEntries() {
        // Removing through the iterator lets entries be deleted during the scan without skipping
        // any.
        Iterator<?> iterator = mReferences.iterator();
        while (iterator.hasNext()) {
            Reference<?> reference = (Reference<?>)iterator.next();
            if (reference.get() == null) {
                iterator.remove();
            }
        }
    }
    
    
    private class WeakListIterator implements Iterator<E> {
        protected int mCurrentIndex;
        
        protected int mLastIndex = -1;
        
        
        @Override
        public boolean hasNext() {
            return mCurrentIndex < mReferences.size();
        }
        
        
        @Override
        public E next() {
            // todo: check for stale object !
            E next = WeakList.this.get(mCurrentIndex);
            mLastIndex = mCurrentIndex++;
            return next;
        }
        
        
        @Override
        public void remove() {
            if (mLastIndex < 0 || mLastIndex >= mReferences.size()) {
                return;
            }
            mReferences.remove(mLastIndex);
            // After next() returned index 3 the cursor is 4; removing index 3 shifts later entries
            // left, so the cursor drops to 3. After previous() both are equal and the cursor
            // stays.
            if (mLastIndex < mCurrentIndex) {
                mCurrentIndex--;
            }
            mLastIndex = -1;
        }
    }
}
