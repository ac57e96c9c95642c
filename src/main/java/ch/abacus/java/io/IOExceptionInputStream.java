package ch.abacus.java.io;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * A stream that reports one fixed I/O failure. It lets code that expects an InputStream receive
 * the error when it reads.
 */
public class IOExceptionInputStream extends InputStream {

  private final IOException mIOException;


  public IOExceptionInputStream(@Nonnull IOException exception) {
    super();
    // The same exception instance is thrown by every call, so its stack trace shows where it was
    // created.
    mIOException = exception;
  }


  /**
   * @param b
   * @return
   * @throws IOException
   * @see java.io.InputStream#read(byte[])
   */
  @Override
  public int read(byte[] b) throws IOException {
    // Every read, skip, available and reset call throws, so no data is ever returned.
    throw mIOException;
  }


  /**
   * @param b
   * @param off
   * @param len
   * @return
   * @throws IOException
   * @see java.io.InputStream#read(byte[], int, int)
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    throw mIOException;
  }


  /**
   * @param n
   * @return
   * @throws IOException
   * @see java.io.InputStream#skip(long)
   */
  @Override
  public long skip(long n) throws IOException {
    throw mIOException;
  }


  /**
   * @return
   * @throws IOException
   * @see java.io.InputStream#available()
   */
  @Override
  public int available() throws IOException {
    throw mIOException;
  }


  /**
   * @throws IOException
   * @see java.io.InputStream#close()
   */
  @Override
  public void close() throws IOException {
  }


  /**
   * @throws IOException
   * @see java.io.InputStream#reset()
   */
  @Override
  public synchronized void reset() throws IOException {
    throw mIOException;
  }


  /**
   * @return
   * @throws IOException
   * @see java.io.InputStream#read()
   */
  @Override
  public int read() throws IOException {
    throw mIOException;
  }

}
