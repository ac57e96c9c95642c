package ch.abacus.java.io;

import ch.abacus.java.StringUtil;

import java.io.IOException;
import java.io.Writer;

/**
 * Use this writer to be informed while writing specific text information
 */
public abstract class FilteredWriter extends Writer {

  /**
   * Every write is forwarded here first. Filtering only observes the text and never changes it.
   */
  private final Writer mWriter;

  private String mFilterString;

  /**
   * The number of filter characters matched so far. It carries a partial match across separate
   * write calls.
   */
  int mCheckPos;

  /**
   * Holds written characters that have not yet been checked against the filter. It is created
   * lazily.
   */
  private StringBuilder mFilterBuffer;


  public FilteredWriter(Writer writer) {
    super();
    mWriter = writer;
  }


  public FilteredWriter(Object lock, Writer writer) {
    super(lock);
    mWriter = writer;
  }


  /**
   * A null or empty filter string turns matching off; writes are then only forwarded.
   */
  private boolean hasFilter() {
    return !StringUtil.isEmpty(getFilterString());
  }


  /**
   * @return the filterString
   */
  public String getFilterString() {
    return mFilterString;
  }


  /**
   * @param filterString the filterString to set
   */
  public void setFilterString(String filterString) {
    mFilterString = filterString;
  }


  private StringBuilder getFilterBuffer() {
    if (mFilterBuffer == null) {
      mFilterBuffer = new StringBuilder();
    }
    return mFilterBuffer;

  }


  /**
   * Consume the buffered characters and call {@link #found()} when the filter string has been matched.
   */
  private void checkFilter() {

    // mFilterBuffer is not null here, because every caller appends through getFilterBuffer() just
    // before calling this. Where found() turned matching off, the rest of the write, already
    // forwarded, is not checked.
    while (hasFilter() && mFilterBuffer.length() > 0) {
      char c = mFilterBuffer.charAt(0);
      mFilterBuffer.delete(0, 1);
      if (c == getFilterString().charAt(mCheckPos)) {
        mCheckPos++;
      }
      else {
        // On a mismatch the match goes on from the longest start of the filter that ends at c.
        int k = mCheckPos;
        while (k > 0 && !(getFilterString().charAt(k - 1) == c
            && getFilterString().regionMatches(0, getFilterString(), mCheckPos + 1 - k, k - 1))) {
          k--;
        }
        mCheckPos = k;
      }

      // The state is reset before found() is called, so found() may write to this writer again
      // without seeing stale state. The characters after the match are checked on.
      if (mCheckPos == getFilterString().length()) {
        mCheckPos = 0;

        found();
      }
    }
    mFilterBuffer.setLength(0);
  }


  /**
   * Called on the writing thread, after the matching text has already been forwarded to the
   * wrapped writer.
   */
  protected abstract void found();


  /**
   * @param c
   * @throws IOException
   * @see java.io.Writer#write(int)
   */
  @Override
  public void write(int c) throws IOException {
    mWriter.write(c);

    if (hasFilter()) {
      getFilterBuffer().append((char) c);
      checkFilter();
    }

  }


  /**
   * @param buf
   * @throws IOException
   * @see java.io.Writer#write(char[])
   */
  @Override
  public void write(char[] buf) throws IOException {
    mWriter.write(buf);

    if (hasFilter()) {
      getFilterBuffer().append(buf);
      checkFilter();
    }
  }


  /**
   * @param str
   * @throws IOException
   * @see java.io.Writer#write(java.lang.String)
   */
  @Override
  public void write(String str) throws IOException {
    mWriter.write(str);

    if (hasFilter()) {
      getFilterBuffer().append(str);
      checkFilter();
    }
  }


  /**
   * @param str
   * @param off
   * @param len
   * @throws IOException
   * @see java.io.Writer#write(java.lang.String, int, int)
   */
  @Override
  public void write(String str, int off, int len) throws IOException {
    mWriter.write(str, off, len);

    if (hasFilter()) {
      getFilterBuffer().append(str, off, len);
      checkFilter();
    }
  }


  /**
   * @param buf
   * @param off
   * @param len
   * @throws IOException
   * @see java.io.Writer#write(char[], int, int)
   */
  @Override
  public void write(char[] buf, int off, int len) throws IOException {
    mWriter.write(buf, off, len);

    if (hasFilter()) {
      getFilterBuffer().append(buf, off, len);
      checkFilter();
    }
  }


  /**
   * @throws IOException
   * @see java.io.Writer#flush()
   */
  @Override
  public void flush() throws IOException {
    mWriter.flush();

  }


  /**
   * @throws IOException
   * @see java.io.Writer#close()
   */
  @Override
  public void close() throws IOException {
    mWriter.close();
  }
}
