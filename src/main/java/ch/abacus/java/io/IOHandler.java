package ch.abacus.java.io;

import java.io.IOException;

/**
 * The handler interface that might throw an exception.
 * 
 * @param <T>
 *          the handler type
 */
public interface IOHandler<T> {

  /**
   * Run the handler.
   * 
   * @param input
   *          input for the handler
   * @throws IOException
   */
  void handle(T input) throws IOException;

}
