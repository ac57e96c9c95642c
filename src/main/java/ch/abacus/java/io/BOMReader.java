/*
 * Decodes a byte stream as characters, taking the charset from a byte order mark when one is
 * present. The first read of any kind builds the underlying InputStreamReader under the lock, and
 * every read and skip call then delegates to it. Without a mark it uses the default charset set
 * beforehand, or else the platform default.
 */
package ch.abacus.java.io;

import ch.abacus.java.New;
import ch.abacus.java.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BOMReader extends Reader {

  private final InputStream mInputStream;
  private InputStreamReader mReader;
  private BOMType mBOMType;
  private Charset mDefaultCharset;

  public BOMReader(@Nonnull InputStream inputStream) {
    mInputStream = inputStream;
  }

  public BOMReader(@Nonnull Object lock, @Nonnull InputStream inputStream) {
    super(lock);
    mInputStream = inputStream;
  }

  /**
   * Makes one read of at most MAX_BOM_LENGTH bytes. Bytes read beyond the mark are passed to the
   * reader through MultipleInputStream together with the rest of the stream. For example, EF BB BF
   * 41 read as four bytes gives UTF-8 with one leftover byte at offset 3, while exactly EF BB BF
   * leaves len 0 and the reader reads straight from the stream. An empty stream yields a reader
   * over an empty input.
   */
  private InputStreamReader getReader() throws IOException {
    synchronized (lock) {
      if (mReader == null) {
        byte[] buffer = new byte[BOMType.MAX_BOM_LENGTH];
        int len = mInputStream.read(buffer);
        if (len > 0) {
          mBOMType = BOMType.detect(buffer);
          if (mBOMType != null) {
            len -= mBOMType.getLength();
            if (len > 0) {
              mReader = new InputStreamReader(new MultipleInputStream(New.asList(
                  new ByteArrayInputStream(buffer, mBOMType.getLength(), len),
                  mInputStream
                  ).iterator()),
                  mBOMType.getCharsetName());
            } else {
              mReader = new InputStreamReader(mInputStream, mBOMType.getCharsetName());
            }
          } else {
            if (mDefaultCharset != null) {
              mReader = new InputStreamReader(new MultipleInputStream(New.asList(
                  new ByteArrayInputStream(buffer, 0, len),
                  mInputStream
                  ).iterator()),
                  mDefaultCharset);
            } else {
              mReader = new InputStreamReader(new MultipleInputStream(New.asList(
                  new ByteArrayInputStream(buffer, 0, len),
                  mInputStream
                  ).iterator()));
            }
          }
        } else if (mDefaultCharset != null) {
          mReader = new InputStreamReader(StreamUtil.emptyInputStream(), mDefaultCharset);
        } else {
          mReader = new InputStreamReader(StreamUtil.emptyInputStream());
        }
      }
    }
    return mReader;
  }

  @Nullable
  public Charset getDefaultCharset() {
    return mDefaultCharset;
  }

  /**
   * Must precede the first read, since the reader and its charset are fixed then; it applies only
   * when no mark is found.
   */
  public void setDefaultCharset(Charset defaultCharset) {
    if (mReader != null) {
      throw new IllegalStateException("default charset must be set before first read");
    }
    mDefaultCharset = defaultCharset;
  }

  /**
   * Null before the first read and when no mark was detected.
   */
  @Nullable
  public BOMType getBOMType() {
    return mBOMType;
  }

  @Override
  public int read(@Nonnull char[] buf, int off, int len) throws IOException {
    return getReader().read(buf, off, len);
  }

  @Override
  public int read(@Nonnull CharBuffer target) throws IOException {
    return getReader().read(target);
  }

  @Override
  public int read() throws IOException {
    return getReader().read();
  }

  @Override
  public int read(@Nonnull char[] buf) throws IOException {
    return getReader().read(buf);
  }

  @Override
  public long skip(long n) throws IOException {
    return getReader().skip(n);
  }

  /**
   * Closes only the source stream; the reader built on it is not closed.
   */
  @Override
  public void close() throws IOException {
    mInputStream.close();
  }
}
