/*
 * Offers a read-only Set view over a caller's sorted array. size and iteration read the array
 * directly, and contains uses binary search followed by equals. Everything else, such as equals,
 * hashCode and the mutators, comes from AbstractSet and works through size, iterator and contains.
 */
package ch.abacus.java;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Immutable set over an array that is already sorted in the natural order of its elements and free
 * of duplicates. It iterates in that order and looks elements up by binary search. Used by
 * ImmutableSortedMap for its entry set. The element type is not bounded by Comparable, so an array
 * of a supertype (e.g. Map.Entry) whose actual elements are mutually comparable may be passed.
 *
 * @param <E> the element type
 */
public final class ImmutableSortedSet<E> extends AbstractSet<E> {

    /**
     * Sorted ascending, never changed.
     */
    private final E[] mElements;

    /**
     * The array is used as given, without a copy, so the caller must not change it afterwards.
     *
     * @param sortedElements mutually comparable elements, sorted ascending, without duplicates
     */
    public ImmutableSortedSet(@Nonnull E[] sortedElements) {
        mElements = sortedElements;
    }

    @Override
    public int size() {
        return mElements.length;
    }

    /**
     * The iterator does not support remove.
     */
    @Override
    @Nonnull
    public Iterator<E> iterator() {
        // Arrays.asList wraps the array without copying, and its fixed size makes the iterator's
        // remove throw UnsupportedOperationException.
        return Arrays.asList(mElements).iterator();
    }

    /**
     * Finds o by binary search and then checks it with equals, since elements that compare as the
     * same position need not be equal (entries of ImmutableSortedMap compare by key only). An
     * object that cannot be compared with the elements is not contained.
     */
    @Override
    public boolean contains(Object o) {
        // A null would reach compareTo during the search, so it is answered false up front.
        if (o == null || mElements.length == 0) {
            return false;
        }
        try {
            // binarySearch casts elements to Comparable, so a ClassCastException here means o
            // cannot be compared with them.
            final int index = Arrays.binarySearch(mElements, o);
            return index >= 0 && mElements[index].equals(o);
        } catch (ClassCastException e) {
            return false;
        }
    }
}
