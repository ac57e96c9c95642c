/*
 * Holds written bytes in the fixed array mBuffer[0, mCount) and passes them to the wrapped stream
 * in one write when the next byte or chunk no longer fits, on flush or on close. Chunks at least
 * as long as the array bypass it. Byte order is kept because waiting bytes always go out before a
 * bypassing chunk. The id is only stored for IdInterface and plays no part in writing.
 */
package ch.abacus.java.io;

import ch.abacus.java.IdInterface;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects writes in a buffer and passes them on when it is full, on flush and on close. It can
 * carry an id, e.g. the target file name, that is shown in messages about the stream.
 */
public class BufferedOutputStream extends OutputStream implements IdInterface {

    private static final int DEFAULT_SIZE = 8192;

    private final OutputStream mOut;

    private final byte[] mBuffer;

    /**
     * Bytes waiting in mBuffer[0, mCount).
     */
    private int mCount;

    @Nullable
    private String mId;

    public BufferedOutputStream(@Nonnull OutputStream out) {
        this(out, DEFAULT_SIZE);
    }

    public BufferedOutputStream(@Nonnull OutputStream out, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        mOut = out;
        mBuffer = new byte[size];
    }

    private void flushBuffer() throws IOException {
        if (mCount > 0) {
            mOut.write(mBuffer, 0, mCount);
            mCount = 0;
        }
    }

    @Override
    public void write(int b) throws IOException {
        // A full buffer is written out only when another byte arrives, so it can stay full until
        // the next write or flush.
        if (mCount >= mBuffer.length) {
            flushBuffer();
        }
        mBuffer[mCount++] = (byte) b;
    }

    @Override
    public void write(@Nonnull byte[] b, int off, int len) throws IOException {
        if (len >= mBuffer.length) {
            // A chunk at least as large as the buffer is written through, after what waits.
            flushBuffer();
            mOut.write(b, off, len);
            return;
        }
        // For example, with a size of 8192, 8000 bytes waiting and a chunk of 500: 500 exceeds the
        // free 192, so the 8000 go out first and the 500 are then copied in. Since len is below
        // the buffer size, it always fits after the flush.
        if (len > mBuffer.length - mCount) {
            flushBuffer();
        }
        System.arraycopy(b, off, mBuffer, mCount, len);
        mCount += len;
    }

    @Override
    public void flush() throws IOException {
        // Waiting bytes reach the wrapped stream before it is asked to flush its own buffers.
        flushBuffer();
        mOut.flush();
    }

    /**
     * Flushes and closes the underlying stream, which is closed even if the flush fails.
     */
    @Override
    public void close() throws IOException {
        try {
            flush();
        } finally {
            mOut.close();
        }
    }

    @Override
    @Nullable
    public String getId() {
        return mId;
    }

    public void setId(@Nullable String id) {
        mId = id;
    }
}
