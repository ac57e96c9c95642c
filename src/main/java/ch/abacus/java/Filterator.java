/*
 * Maps each element of a source iterator through a function and yields only non-null results,
 * skipping null source elements and null results. hasNext looks ahead and buffers the next result,
 * and next hands it out and clears it, so repeated hasNext calls consume nothing extra.
 */
package ch.abacus.java;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An iterator implementation filtering in the provided source iterator
 *
 * @param <E>
 *        The element type
 * @param <F>
 *        The filter type
 */
public class Filterator<E, F> implements Iterator<E> {
    private final Iterator<F> mIterator;
    private final Function<F, E> mFilter;
    private E mCurrentItem;

    public Filterator(@Nullable Iterator<F> iterator, @Nonnull Function<F, E> filter) {
        // A null source iterator makes this an empty iterator.
        mIterator = iterator;
        mFilter = filter;
    }

    @Override
    public boolean hasNext() {
        if (mIterator == null) {
            return false;
        }
        if (mCurrentItem != null) {
            return true;
        }
        while (mIterator.hasNext()) {
            F item = mIterator.next();
            if (item != null) {
                mCurrentItem = mFilter.apply(item);
                if (mCurrentItem != null) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        try {
            return mCurrentItem;

        } finally {
            // Clearing the buffer in finally makes the following hasNext fetch a fresh element.
            mCurrentItem = null;
        }
    }
}
