package ch.abacus.java;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A list of lists. The lists must not be modified without notifying this list.
 *
 * @param <T> Data Type for each entry in the lists.
 */
public class ListsList<T> extends AbstractList<T> {

    /**
     * Inner lists are concatenated in order, and an index is found by subtracting their sizes:
     * with [a,b] and [c,d,e], index 3 is d. Lists passed in are kept by reference, so changing
     * them changes this list.
     */
    private final ArrayList<List<T>> mLists = new ArrayList<>();

    public ListsList() {
    }

    public ListsList(@Nullable List<T> list) {
        if (list != null) {
            mLists.add(list);
        }
    }

    @Override
    public T get(int index) {
        // A negative index is passed to the first inner list, whose get throws.
        Iterator<List<T>> iterator = mLists.iterator();
        int tempIndex = index;
        while (iterator.hasNext()) {
            List<T> list = iterator.next();
            int size = list.size();
            if (tempIndex < size) {
                return list.get(tempIndex);
            }
            tempIndex -= size;
        }
        // Reached only when no inner list holds the index; checkIndex then throws.
        Objects.checkIndex(index, size()); // Same output as the super List class
        return null;
    }

    @Override
    public int size() {
        // Recomputed on every call and never cached, so changes made directly to an inner list are
        // seen.
        MutableInt result = new MutableInt();
        mLists.forEach(l -> result.increment(l.size()));
        return result.get();
    }

    @Override
    public boolean isEmpty() {
        // inner lists may be empty
        return size() == 0;
    }

    @Override
    public boolean addAll(@Nonnull Collection<? extends T> c) {
        // An empty collection adds nothing and returns false, so addAll never stores an empty
        // inner list.
        if (c.isEmpty()) {
            return false;
        }
        return mLists.add(createInternalList(c));
    }

    /**
     * This is the only place where an actual list is created or used.
     * <p>
     * If the given Collection is a List, the instance is reused internally.
     * For other Collections a new ArrayList is created and trimmed.
     * <p>
     * Overwrite this method to change the used list type.
     *
     * @param c Data that initializes the new list.
     * @return The list used internally.
     */
    protected List<T> createInternalList(@Nonnull final Collection<? extends T> c) {
        // A List argument is stored itself, not copied. Later add() calls may append to the
        // caller's list, and the caller's changes show here.
        if (c instanceof List<? extends T> l) {
            return (List<T>) l;
        }
        var list = new ArrayList<T>(c);
        list.trimToSize();
        return list;
    }

    /**
     * This is the only place where an new list is created to store a single element.
     * <p>
     * Overwrite this to change the used list type.
     *
     * @param item Data that initializes the new list.
     * @return The list used internally.
     */
    protected List<T> createInternalList(@Nonnull final T item) {
        // A modifiable single-element ArrayList, so following add() calls append to it.
        var list = new ArrayList<T>();
        list.add(item);
        return list;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        if (c == null || c.isEmpty()) {
            return false;
        }

        // Inserting inside an inner list splits it: [a,b,c] with addAll(1,[x]) becomes [a], [x],
        // [b,c]. Both halves are independent copies of the parts of the original list.
        int tempIndex = index;
        for (int listIndex = 0; listIndex < mLists.size(); listIndex++) {
            List<T> list = mLists.get(listIndex);
            int size = list.size();
            if (tempIndex < size) {
                if (tempIndex == 0) {
                    // add at start
                    mLists.add(listIndex, createInternalList(c));
                } else {
                    // The post-increments put the three lists at consecutive positions.
                    mLists.set(listIndex++, createInternalList(new ArrayList<>(list.subList(0, tempIndex))));
                    mLists.add(listIndex++, createInternalList(c));
                    mLists.add(listIndex, createInternalList(new ArrayList<>(list.subList(tempIndex, size))));
                }
                return true;
            }
            tempIndex -= size;
        }
        // An index equal to the total size, e.g. 5 for sizes 2 and 3, appends c as a new last
        // list.
        if (tempIndex == 0) {
            mLists.add(createInternalList(c));
            return true;
        }
        Objects.checkIndex(index, size()); // Same output as the super List class
        return false;
    }

    private List<T> getLastList() {
        return mLists.get(mLists.size() - 1);
    }

    @Override
    public boolean add(T t) {
        if (mLists.isEmpty()) {
            // new list
            return mLists.add(createInternalList(t));
        }
        // append to last list
        List<T> list = getLastList();
        // If the last list is unmodifiable, the element starts a new inner list instead of being
        // appended.
        if (CollectionUtil.isUnmodifiableList(list)) {
            // use new list
            return mLists.add(createInternalList(t));
        }
        return list.add(t);
    }

    /**
     * Add a list with one element. If you alter the element, this modification might be added to a different list.
     */
    public boolean addAsList(T t) {
        return mLists.add(createInternalList(t));
    }

    @Override
    public void add(int index, T element) {
        // isEmpty counts elements, so a new list is added even when only empty inner lists exist.
        if (isEmpty() && index == 0) {
            // new list
            mLists.add(createInternalList(element));
            return;
        }
        Iterator<List<T>> iterator = mLists.iterator();
        int tempIndex = index;
        while (iterator.hasNext()) {
            List<T> list = iterator.next();
            int size = list.size();
            // The element goes into the list holding that index, in front of the element currently
            // there.
            if (tempIndex < size) {
                list.add(tempIndex, element);
                return;
            }
            tempIndex -= size;
        }
        if (index < 0 || index > size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }
        // Only index == size() reaches here; the element is appended to the last inner list.
        mLists.get(mLists.size() - 1).add(element);
    }

    @Override
    public boolean remove(Object o) {
        for (List<T> list : mLists) {
            if (list.remove(o)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public T remove(int index) {
        Iterator<List<T>> iterator = mLists.iterator();
        int tempIndex = index;
        while (iterator.hasNext()) {
            List<T> list = iterator.next();
            int size = list.size();
            if (tempIndex < size) {
                return list.remove(tempIndex);
            }
            tempIndex -= size;
        }
        Objects.checkIndex(index, size()); // Same output as the super List class
        return null;
    }

    public void trimToSize() {
        mLists.trimToSize();
        // Empty inner lists are dropped. Only ArrayList instances are trimmed; other list types
        // stay as they are.
        mLists.removeIf(List::isEmpty);
        mLists.forEach(l -> {
            if (l instanceof ArrayList<T> al) {
                al.trimToSize();
            }
        });
    }

    @Override
    public boolean contains(Object o) {
        // Searches each inner list directly instead of walking all of them for every index through
        // get.
        for (List<T> list : mLists) {
            if (list.contains(o)) {
                return true;
            }
        }
        return false;
    }
}
