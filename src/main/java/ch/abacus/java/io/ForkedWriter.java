package ch.abacus.java.io;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * Copies every write to all writers in the order they were added. If one writer throws, the
 * writers after it are skipped.
 */
public class ForkedWriter extends Writer {

  private final ArrayList<Writer> mWriters;


  public ForkedWriter() {
    super();
    mWriters = new ArrayList<Writer>();
  }


  public ForkedWriter(Object lock) {
    super(lock);
    mWriters = new ArrayList<Writer>();
  }


  public void addWriter(Writer writer) {
    mWriters.add(writer);
  }


  /**
   * @param c
   * @throws IOException
   * @see java.io.Writer#write(int)
   */
  @Override
  public void write(int c) throws IOException {
    // With no writers added, every operation does nothing and throws no exception.
    for (Writer w : mWriters) {
      w.write(c);
    }

  }


  /**
   * @param buf
   * @throws IOException
   * @see java.io.Writer#write(char[])
   */
  @Override
  public void write(char[] buf) throws IOException {
    for (Writer w : mWriters) {
      w.write(buf);
    }
  }


  /**
   * @param str
   * @throws IOException
   * @see java.io.Writer#write(java.lang.String)
   */
  @Override
  public void write(String str) throws IOException {
    for (Writer w : mWriters) {
      w.write(str);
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
    for (Writer w : mWriters) {
      w.write(str, off, len);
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
    for (Writer w : mWriters) {
      w.write(buf, off, len);
    }
  }


  /**
   * @throws IOException
   * @see java.io.Writer#flush()
   */
  @Override
  public void flush() throws IOException {
    for (Writer w : mWriters) {
      w.flush();
    }
  }


  /**
   * @throws IOException
   * @see java.io.Writer#close()
   */
  @Override
  public void close() throws IOException {
    for (Writer w : mWriters) {
      // Closing closes every added writer, including one wrapping System.out.
      w.close();
    }
  }


  /**
   * fork to a given writer and the system out writer
   *
   * @param writer
   *          the writer to fork to system out
   * @return a forked writer which forks to
   *         <ul>
   *         <li>the given writer</li>
   *         <li>the system out writer</li>
   *         </ul>
   */
  public static Writer createSystem(Writer writer) {
    ForkedWriter forkedWriter = new ForkedWriter();

    forkedWriter.addWriter(writer);
    // OutputStreamWriter uses the platform default charset and buffers its output, so console text
    // may appear only after flush().
    forkedWriter.addWriter(new OutputStreamWriter(System.out));

    return forkedWriter;
  }
}
