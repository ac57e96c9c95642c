/*
 * Reads directly from the buf and count fields of the given ByteArrayOutputStream without copying.
 * Because count is read on every call, bytes written to that stream later become readable. An
 * optional max caps how many bytes are visible. mark and reset move between positions; readBack
 * steps backwards towards the mark, and getOffsetFromStart gives the distance from it.
 */
package ch.abacus.java.io;

import java.io.IOException;

import javax.annotation.Nonnull;

public class ByteArrayOutputStreamInputStream extends AbstractDataInputStream {

  protected final ByteArrayOutputStream mOutputStream;

  /**
   * mMax of -1 means no cap.
   */
  protected int mPos, mMark = 0, mMax = -1;

  /**
   * constructor
   *
   * @param outputStream
   */
  public ByteArrayOutputStreamInputStream(@Nonnull ByteArrayOutputStream outputStream) {
    mOutputStream = outputStream;
    mPos = 0;
  }

  /**
   * constructor
   *
   * limits the inputstream to the specified max size
   *
   * @param outputStream
   * @param max
   */
  public ByteArrayOutputStreamInputStream(@Nonnull ByteArrayOutputStream outputStream, int max) {
    mOutputStream = outputStream;
    mPos = 0;
    setMax(max);
  }

  public int getMax() {
    return mMax;
  }

  public void setMax(int max) {
    // Any negative value other than -1 is rejected.
    if ((max != -1) && max < 0) {
      throw new IllegalArgumentException("Cannot set negative max");
    }
    mMax = max;
  }

  /**
   * read
   *
   * @return
   */
  @Override
  public int read() {
    int count = getCount();
    byte[] buf = mOutputStream.buf;
    // The & 0xff turns the signed byte into 0..255, so -1 only ever means the end of the data.
    return (mPos < count) ? (buf[mPos++] & 0xff) : -1;
  }

  /**
   * read
   *
   * @param b
   * @param off
   * @param len
   * @return
   */
  @Override
  public int read(byte b[], int off, int len) {
    if (b == null) {
      throw new NullPointerException();
    }
    else if (off < 0 || len < 0 || len > b.length - off) {
      throw new IndexOutOfBoundsException();
    }

    int count = getCount();
    byte[] buf = mOutputStream.buf;
    if (mPos >= count) {
      return -1;
    }
    // Clips len to what is left; for example count 10, mPos 8 and len 5 copies 2 bytes.
    if (mPos + len > count) {
      len = count - mPos;
    }
    if (len <= 0) {
      return 0;
    }
    System.arraycopy(buf, mPos, b, off, len);
    mPos += len;
    return len;
  }

  /**
   * skip
   *
   * @param n
   * @return
   */
  @Override
  public long skip(long n) {
    int count = getCount();
    // Clips n to what is left. If mPos lies beyond getCount because max was lowered, n turns
    // negative and 0 is returned.
    if (mPos + n > count) {
      n = count - mPos;
    }
    if (n < 0) {
      return 0;
    }
    mPos += n;
    return n;
  }

  /**
   * available
   *
   * @return
   */
  @Override
  public int available() {
    return getCount() - mPos;
  }

  /**
   * markSupported
   *
   * @return
   */
  @Override
  public boolean markSupported() {
    return true;
  }

  /**
   * mark
   *
   * @param readAheadLimit
   */
  @Override
  public void mark(int readAheadLimit) {
    // readAheadLimit is ignored because every byte stays in the buffer.
    mMark = mPos;
  }

  /**
   * reset
   */
  @Override
  public void reset() {
    mPos = mMark;
  }

  /**
   * close
   *
   * @throws IOException
   */
  @Override
  public void close() throws IOException {
  }

  public int getCount() {
    int count = mOutputStream.count;
    // For example count 10 with max 4 gives 4, and with max -1 gives 10.
    return mMax == -1 ? count : Math.min(mMax, count);
  }

  public int readBack() {
    byte[] buf = mOutputStream.buf;
    // Never steps back past the mark; once at the mark it returns -1.
    return mPos > mMark ? buf[--mPos] & 0xff : -1;
  }

  public int getOffsetFromStart() {
    return mPos - mMark;
  }

}
