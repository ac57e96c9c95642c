package ch.abacus.java;

import java.util.Arrays;
import java.util.Iterator;

/**
 * An Iterable that wraps source elements to other elements for the created iterator.
 * 
 * @param <S> the source item type
 * @param <D> the destination item type
 */
public abstract class WrappingIterable<S, D> implements Iterable<D> {
    private final Iterable<S> mSource;

    @Override
    public Iterator<D> iterator() {
        return new Iterator<>() {
            // Each iterator() call gets a fresh source iterator, so the iterable can be traversed
            // as often as the source allows.
            Iterator<S> mSourceIterator = mSource.iterator();

            @Override
            public boolean hasNext() {
                return mSourceIterator.hasNext();
            }

            @Override
            public D next() {
                // Conversion happens lazily, once for each next() call. Nothing is cached between
                // calls.
                return convert(mSourceIterator.next());
            }

            @Override
            public void remove() {
                // Removal goes straight to the source and follows the source's support for remove.
                mSourceIterator.remove();
            }
        };
    }

    /**
     * Constructs an iteratable using an existing iterable as a source.
     * 
     * @param source the source iterable
     */
    public WrappingIterable(Iterable<S> source) {
        mSource = source;
    }

    /**
     * Constructs an iteratable using an existing array as a source.
     * <p>
     * The source array is wrapped in a fixed-size list, so {@link Iterator#remove()} of the created iterator is not supported.
     * 
     * @param source the source array
     */
    public WrappingIterable(S[] source) {
        // Arrays.asList is backed by the array, so later writes to the array show up in the
        // iteration.
        mSource = Arrays.asList(source);
    }

    /**
     * Convert the source item to the destination item type.
     * 
     * @param item the source item of type <S>
     * @return the converted destination item of type <D>
     */
    protected abstract D convert(S item);
}

//end of file
