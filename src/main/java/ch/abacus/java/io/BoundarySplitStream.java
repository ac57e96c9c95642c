/*
 * Reads the underlying stream only up to the first occurrence of a boundary byte sequence, then
 * reports end of stream; the boundary itself is consumed and never returned. Each read looks ahead
 * and compares against the boundary, pushing back the bytes of a partial match, which is why the
 * pushback buffer is as long as the boundary. If the source ends during a partial match, the
 * matched bytes are still returned as data. read(byte[]), skip and skipAll all go through read(),
 * one byte at a time.
 */
package ch.abacus.java.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import javax.annotation.Nonnull;

/**
 * Adds splitting at boundary of byte[]
 */
public class BoundarySplitStream extends PushbackInputStream {

  /**
   * Cursor over the boundary bytes; its position follows how much of the boundary the current
   * look-ahead has matched.
   */
  private final ByteArrayInputStream mBoundary;

  private boolean mBoundaryReached;

  /**
   * Once the source has ended, this is positive when bytes of the boundary were still unmatched;
   * read uses it to replay only the matched prefix.
   */
  private int mEOFOffset;

/**
   * constructor
   *
   * @param in
   * @param boundary
   */
  public BoundarySplitStream(InputStream in, @Nonnull byte[] boundary) {
    super(in, boundary.length);
    if (boundary.length < 1) {
      throw new RuntimeException("boundary must not be empty");
    }
    mBoundary = new ByteArrayInputStream(boundary);
  }

/**
   * superRead
   *
   * @return int
   * @throws IOException
   */
  public int superRead() throws IOException {
    // Once the end of the source has been recorded, the source is not read again.
    if (mEOFOffset > 0) {
      return -1;
    }
    int result = super.read();
    if (result == -1) {
      mEOFOffset = mBoundary.available();
      // Moves the cursor past the boundary's first byte, because read has already returned that
      // byte as b.
      mBoundary.reset();
      mBoundary.read();
    }
    return result;
  }

/**
   * hat zum Ende der Source fuehrt?
   *
   * @return boolean
   */
  private boolean isEOFSourceReached() {
    return mEOFOffset > 0;
  }

/**
   * read
   *
   * @return int
   * @throws IOException
   */
  @Override
  public int read() throws IOException {
    if (mBoundaryReached) {
      return -1;
    }
    int b = superRead();
    if (isEOFSourceReached()) {
      // Replays the matched prefix. With boundary "ABC" and source "xAB", read returns x, then A
      // while B is consumed ahead. The source then ends with one boundary byte unmatched, so the
      // next read returns B from the boundary and the one after that returns -1.
      return mBoundary.available() > mEOFOffset ? mBoundary.read() : -1;
    }
    mBoundary.reset();
    int b1 = b;
    int pushBackCount = 0;
    while (b1 >= 0) {
      int b2 = mBoundary.read();
      if (b1 == b2) {
        // The whole boundary matched: it is swallowed, including b, and the stream ends here.
        if (++pushBackCount == mBoundary.getCount()) {
          mBoundaryReached = true;
          return -1;
        }
        b1 = superRead();
      }
      else {
        // After a partial match, the mismatching byte and the matched bytes after b are pushed
        // back, last first, so later reads see them in their original order. With boundary "ABC"
        // and source "ABX", this read returns A and the next reads return B and X.
        if (pushBackCount > 0) {
          unread(b1);
          mBoundary.readBack();
          int i = mBoundary.readBack();
          while (mBoundary.getOffsetFromStart() >= 1) {
            this.unread(i);
            i = mBoundary.readBack();
          }
        }
        break;
      }
    }
    return b;
  }

/**
   * read
   *
   * @param b
   * @param off
   * @param len
   * @return int
   * @throws IOException
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    if (mBoundaryReached) {
      return -1;
    }
    if (b == null) {
      throw new NullPointerException();
    }
    else if (off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return 0;
    }

    int c = read();
    if (c == -1) {
      return -1;
    }
    b[off] = (byte) c;

    int i = 1;
    try {
      for (; i < len; i++) {
        c = read();
        if (c == -1) {
          break;
        }
        b[off + i] = (byte) c;
      }
    }
    catch (IOException ee) {
      // return the bytes read so far
    }
    return i;
  }

  private static final int SKIP_BUFFER_SIZE = 2048;

  /**
   * Static, so all instances share it; its contents are only scratch and are never read.
   */
  private static byte[] mSkipBuffer;

  @Override
  public long skip(long n) throws IOException {
    if (mBoundaryReached) {
      return 0;
    }
    long remaining = n;
    int nr;
    if (mSkipBuffer == null) {
      mSkipBuffer = new byte[SKIP_BUFFER_SIZE];
    }
    byte[] localSkipBuffer = mSkipBuffer;
    if (n <= 0) {
      return 0;
    }
    while (remaining > 0) {
      // The min keeps the int cast in range for large n.
      nr = this.read(localSkipBuffer, 0, (int) Math.min(SKIP_BUFFER_SIZE, remaining));
      if (nr < 0) {
        break;
      }
      remaining -= nr;
    }
    return n - remaining;
  }

  /**
   * liest den kompletten Inputstream
   *
   * @return long
   * @throws IOException
   */
  public long skipAll() throws IOException {
    if (mBoundaryReached) {
      return 0;
    }
    int nr;
    if (mSkipBuffer == null) {
      mSkipBuffer = new byte[SKIP_BUFFER_SIZE];
    }
    long result = 0;
    byte[] localSkipBuffer = mSkipBuffer;
    nr = this.read(localSkipBuffer, 0, SKIP_BUFFER_SIZE);
    if (nr > 0) {
      result += nr;
    }
    // Reads until the boundary or the end of the source, adding up every byte read.
    while (nr >= 0) {
      nr = this.read(localSkipBuffer, 0, SKIP_BUFFER_SIZE);
      if (nr > 0) {
        result += nr;
      }
    }
    return result;
  }
}
