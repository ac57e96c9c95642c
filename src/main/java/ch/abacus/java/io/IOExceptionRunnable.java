package ch.abacus.java.io;

import java.io.IOException;

/**
 * A runnable that might throw an {@link IOException}.
 * 
 * @see java.lang.Runnable
 *
 */
public interface IOExceptionRunnable {

  /**
   * @throws IOException
   */
  void run() throws IOException;
}
