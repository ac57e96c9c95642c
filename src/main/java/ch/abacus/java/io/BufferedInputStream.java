/*
 * Keeps the bytes read ahead in mBuffer between mPos and mCount. Reads take from there and call
 * fill once it is used up; fill slides unread bytes, and any live mark, to the front before
 * topping up. mark records only a buffer index, and reset works because fill keeps every byte from
 * the mark on until the limit is passed. Since fill blocks until the buffer is full or the stream
 * ends, the first fill holds the first mBuffer.length bytes of the stream, or all of a shorter
 * one.
 */
package ch.abacus.java.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Reads the underlying stream through a buffer and supports mark and reset. Unlike
 * {@link java.io.BufferedInputStream}, {@link #fill()} reads until the buffer is full or the
 * stream ends, so a subclass can look at the first bytes of a stream in {@link #mBuffer}. It is
 * meant for file-like streams, not for interactive ones.
 */
public class BufferedInputStream extends InputStream {

    private static final int DEFAULT_SIZE = 8192;

    private final InputStream mIn;

    /**
     * Holds the bytes read ahead in [0, mCount). Bytes past mCount are spare and may be zero.
     */
    protected byte[] mBuffer;

    /**
     * mPos is the next byte to return; mMarkPos is -1 without a mark.
     */
    private int mCount, mPos, mMarkPos = -1, mMarkLimit;

    public BufferedInputStream(@Nonnull InputStream in) {
        this(in, DEFAULT_SIZE);
    }

    public BufferedInputStream(@Nonnull InputStream in, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        mIn = in;
        mBuffer = new byte[size];
    }

    /**
     * Reads from the underlying stream until the buffer is full or the stream ends. Bytes already
     * returned are dropped first, except those from a mark on that is still within its limit; if
     * these fill the whole buffer, it grows.
     *
     * @return the number of bytes added, -1 if the stream ended before any byte
     */
    protected int fill() throws IOException {
        // Once mMarkLimit bytes have been read past the mark, it is dropped and its bytes need not
        // be kept.
        if (mMarkPos >= 0 && mPos - mMarkPos >= mMarkLimit) {
            mMarkPos = -1;
        }
        // Bytes before keep are no longer needed. For example, with a buffer of 8, mPos 6, mCount
        // 8 and no mark, the two unread bytes move to 0..1, mCount becomes 2, mPos 0, and up to
        // six new bytes are read.
        int keep = mMarkPos >= 0 ? mMarkPos : mPos;
        if (keep > 0) {
            System.arraycopy(mBuffer, keep, mBuffer, 0, mCount - keep);
            mCount -= keep;
            mPos -= keep;
            if (mMarkPos >= 0) {
                mMarkPos = 0;
            }
        }
        // The buffer grows only when a live mark pins a full buffer. For example, with the mark at
        // 0, a limit of 100 and all 8 bytes read, keep is 0 and nothing shifts, so the buffer
        // doubles to 16 to make room.
        if (mCount == mBuffer.length && mMarkPos >= 0) {
            mBuffer = Arrays.copyOf(mBuffer, mBuffer.length * 2);
        }
        int added = 0;
        while (mCount < mBuffer.length) {
            int read = mIn.read(mBuffer, mCount, mBuffer.length - mCount);
            if (read < 0) {
                // Bytes received before the end are reported, so the next call then returns -1.
                return added > 0 ? added : -1;
            }
            mCount += read;
            added += read;
        }
        return added;
    }

    @Override
    public int read() throws IOException {
        // fill runs only once everything buffered has been consumed.
        if (mPos >= mCount && fill() < 0) {
            return -1;
        }
        // Masking to 0..255 keeps a 0xFF byte apart from the -1 end marker.
        return mBuffer[mPos++] & 0xff;
    }

    @Override
    public int read(@Nonnull byte[] b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        if (mPos >= mCount) {
            // A large read without a mark goes straight to the stream; buffering would only copy.
            if (len >= mBuffer.length && mMarkPos < 0) {
                return mIn.read(b, off, len);
            }
            if (fill() < 0) {
                return -1;
            }
        }
        // Returns only what is buffered, possibly fewer than len, without a second fill, so
        // callers that need len bytes must loop.
        len = Math.min(len, mCount - mPos);
        System.arraycopy(mBuffer, mPos, b, off, len);
        mPos += len;
        return len;
    }

    @Override
    public int available() throws IOException {
        // Bytes still buffered plus the count reported by the wrapped stream.
        return (mCount - mPos) + mIn.available();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * The mark stays valid while fewer than readLimit bytes have been read after it.
     */
    @Override
    public void mark(int readLimit) {
        // Only the buffer index is remembered; fill keeps the bytes from here on while the limit
        // lasts.
        mMarkLimit = readLimit;
        mMarkPos = mPos;
    }

    @Override
    public void reset() throws IOException {
        if (mMarkPos < 0) {
            throw new IOException("Resetting to invalid mark");
        }
        // Moves back within the buffer, so the bytes read since the mark are returned again.
        mPos = mMarkPos;
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }
}
