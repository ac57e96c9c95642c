package ch.abacus.java.io;

import ch.abacus.java.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An OutputStream that counts occurrences of a byte sequence in what is written to it and calls
 * the handler on each match. Nothing is stored or forwarded.
 */
public class FilterHandler extends OutputStream {

  private final Handler<FilterHandler> mHandler;

  /**
   * This is a private copy, so changes to the caller's array do not affect matching. It always
   * holds at least one byte.
   */
  private final byte[] mFilter;

  /**
   * The index of the last filter byte matched so far; -1 means no partial match.
   */
  private int mPos;

  private int mCount;


  public FilterHandler(@Nonnull byte[] filter, @Nonnull Handler<FilterHandler> filterHandler) {
    super();
    if (filter.length <= 0) {
      throw new IllegalArgumentException("filter must contain at least one byte");
    }
    mFilter = filter.clone();
    mHandler = filterHandler;
    mPos = -1;
  }


  public void reset() {
    mPos = -1;
    mCount = 0;
  }


  public void write(int b) {
    int nextPos = mPos + 1;
    // only the low 8 bits are significant, as for any OutputStream
    if (nextPos < mFilter.length && mFilter[nextPos] == (byte) b) {
      mPos++;

      // A full match resets the position and then calls the handler, so the next match starts from
      // scratch. Example: filter {1,2} and writes 1, 2 give count 1.
      if (mPos == mFilter.length - 1) {
        mPos = -1;
        ++mCount;
        mHandler.handle(this);
      }
    } else {
      // the match goes on from the longest start of the filter that ends at the mismatching byte
      mPos = ByteArraySearcher.restart(mFilter, nextPos, (byte) b) - 1;
    }
  }


  public int getCount() {
    return mCount;
  }


  /**
   * @param buffer
   * @see java.io.OutputStream#write(byte[])
   */
  public void write(@Nonnull byte[] buffer) {
    for (byte aByte : buffer) {
      write(aByte);
    }
  }


  /**
   * @param buffer
   * @param off
   * @param len
   * @see java.io.OutputStream#write(byte[], int, int)
   */
  public void write(@Nonnull byte[] buffer, int off, int len) {
    // The loop stops at the buffer end instead of throwing when off + len exceeds the buffer.
    for (int i = off; i < buffer.length && i - off < len; i++) {
      write(buffer[i]);
    }
  }


  /**
   * Test if the filter butes equals to the given buffer.<br>
   * <i>Example:</i>
   *
   * <pre>
   * <code>byte[] testBuffer = { 1, 2 };
   *
   * FilterHandler filterHandler = new FilterHandler(testBuffer, null);
   *
   * filterHandler.isFilter(testBuffer); //result is true
   *
   * filterHandler.isFilter(new byte[]{1}); //result is false</code>
   * </pre>
   *
   * @param filter
   *          the first and target buffer to check
   * @return <code>true</code> if the <code>filter</code> buffer has the same length and each <code>byte</code> is
   *         equal to each <code>byte</code> a the same position of the expected <code>filter</code> buffer,
   *         <code>false</code> otherwise
   */
  public boolean isFilter(byte[] filter) {
    return Arrays.equals(mFilter, filter);
  }


  /**
   * Read from the given stream until the first occurrence of the {@link FilterHandler} filter bytes is found.
   *
   * @param in
   *          the {@link InputStream} from which the information to filter is read
   * @throws IOException
   *           if an {@link IOException} occurs while reading from <code>in</code>
   */
  public void readUntilFirstOccurrence(@Nullable InputStream in) throws IOException {
    // Counting restarts here, so earlier matches do not end the loop at once.
    reset();

    if (in != null) {
      int read = in.read();

      while (read != -1) {
        write(read);

        // The stream is left right after the first filter occurrence. If there is none, it is read
        // to the end. A null stream leaves the count at 0.
        if (getCount() > 0) {
          break;
        } else {
          read = in.read();
        }
      }
    }
  }
}
