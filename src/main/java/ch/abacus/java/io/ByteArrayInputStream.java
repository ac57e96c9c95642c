/*
 * Serves reads straight from the caller's array between mPos and the end index mCount, so the
 * typed reads of AbstractDataInputStream, which all go through read(), take bytes from the array
 * without copying it. Changes made to the array after construction show up in later reads. mark,
 * reset, readBack and getOffsetFromStart all measure from mMark, which starts at the constructor's
 * offset.
 */
package ch.abacus.java.io;

import javax.annotation.Nonnull;

/**
 * Reads from a byte array, which is not copied. Like {@link java.io.ByteArrayInputStream}, but
 * it reads typed values as a {@link DataReader} and {@link java.io.DataInput} too, and no method
 * throws an IOException. Closing has no effect.
 */
public class ByteArrayInputStream extends AbstractDataInputStream {

    private final byte[] mBuffer;

    /**
     * Readable data lies in mBuffer[mPos, mCount); mCount is an end index, not a length.
     */
    private int mPos, mMark, mCount;

    public ByteArrayInputStream(@Nonnull byte[] buffer) {
        this(buffer, 0, buffer.length);
    }

    /**
     * Reads len bytes from offset on, fewer if the array ends before. The mark starts at offset.
     */
    public ByteArrayInputStream(@Nonnull byte[] buffer, int offset, int len) {
        mBuffer = buffer;
        mPos = offset;
        mMark = offset;
        // Clamped to the array: a buffer of 10 with offset 4 and len 20 gives mCount 10, so six
        // bytes are readable.
        mCount = Math.min(offset + len, buffer.length);
    }

    @Override
    public int read() {
        // Masks to 0..255 so a 0xFF byte is not mistaken for the -1 end marker.
        return (mPos < mCount) ? (mBuffer[mPos++] & 0xff) : -1;
    }

    @Override
    public int read(@Nonnull byte[] b, int off, int len) {
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        // At the end, -1 is returned even for a len of 0.
        if (mPos >= mCount) {
            return -1;
        }
        len = Math.min(len, mCount - mPos);
        System.arraycopy(mBuffer, mPos, b, off, len);
        mPos += len;
        return len;
    }

    /**
     * Clamped to the readable end; a negative n skips nothing.
     */
    @Override
    public long skip(long n) {
        // k is at most mCount - mPos, so the cast to int cannot lose bits.
        long k = Math.max(0, Math.min(n, mCount - mPos));
        mPos += (int) k;
        return k;
    }

    @Override
    public int available() {
        return mCount - mPos;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * readAheadLimit is ignored; all bytes stay in the array, so reset always works.
     */
    @Override
    public void mark(int readAheadLimit) {
        // Moving the mark also moves the start point of readBack and getOffsetFromStart.
        mMark = mPos;
    }

    @Override
    public void reset() {
        mPos = mMark;
    }

    @Override
    public void close() {
    }

    /**
     * The end index of the readable data: the array length for a stream over a whole array.
     */
    public int getCount() {
        return mCount;
    }

    /**
     * Steps back one byte and returns it, or -1 once the position is back at the mark.
     */
    public int readBack() {
        // For example, with the mark at 2 and the position at 5, this returns the byte at index 4
        // and leaves the position at 4; after three such calls it returns -1.
        return mPos > mMark ? mBuffer[--mPos] & 0xff : -1;
    }

    /**
     * Number of bytes read since the mark.
     */
    public int getOffsetFromStart() {
        // Until mark() is called, this counts from the constructor's offset.
        return mPos - mMark;
    }
}
