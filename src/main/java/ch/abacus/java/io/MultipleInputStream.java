/*
 * Chains the streams of an iterator into one input stream and takes each next stream only when the
 * one before reports its end. mCurrent holds the stream being read, and nextStream both closes it
 * and advances, so a stream is closed either on reaching its end or in close.
 */
package ch.abacus.java.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the given streams one after another as one stream. Each stream is closed once it is read
 * to its end; close() closes the current one and all that were not reached yet.
 */
public class MultipleInputStream extends InputStream {

    private final Iterator<? extends InputStream> mStreams;

    /**
     * The stream read now; null once all are read.
     */
    @Nullable
    private InputStream mCurrent;

    public MultipleInputStream(@Nonnull Iterator<? extends InputStream> streams) {
        mStreams = streams;
        // The first stream is taken at once; an empty iterator leaves mCurrent null, so every read
        // returns -1 right away.
        mCurrent = streams.hasNext() ? streams.next() : null;
    }

    /**
     * Closes the current stream and moves on to the next one.
     */
    private void nextStream() throws IOException {
        if (mCurrent != null) {
            mCurrent.close();
        }
        mCurrent = mStreams.hasNext() ? mStreams.next() : null;
    }

    @Override
    public int read() throws IOException {
        // Empty streams are skipped: for streams "ab", "" and "c", the third read meets -1 from
        // the first, moves to the empty one, meets -1 again and returns 'c' from the last.
        while (mCurrent != null) {
            int b = mCurrent.read();
            if (b >= 0) {
                return b;
            }
            nextStream();
        }
        return -1;
    }

    /**
     * Reads from one stream only; a short count does not mean that the data ends.
     */
    @Override
    public int read(@Nonnull byte[] b, int off, int len) throws IOException {
        // A zero-length read returns 0 even after the last stream, as InputStream requires;
        // without this check the loop below would return -1 at the end.
        if (len == 0) {
            return 0;
        }
        while (mCurrent != null) {
            int read = mCurrent.read(b, off, len);
            if (read >= 0) {
                return read;
            }
            nextStream();
        }
        return -1;
    }

    /**
     * Counts the current stream only.
     */
    @Override
    public int available() throws IOException {
        return mCurrent != null ? mCurrent.available() : 0;
    }

    @Override
    public void close() throws IOException {
        // nextStream fetches the following stream only after closing the current one, so this loop
        // closes every stream not yet read.
        while (mCurrent != null) {
            nextStream();
        }
    }
}
