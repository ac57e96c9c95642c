package ch.abacus.java;

/**
 * Represents a runnable that might throw exceptions.
 */
@FunctionalInterface
public interface Throwing {
  /**
   * Unlike Runnable, run may throw checked exceptions, which callers must handle.
   */
  void run() throws Exception;
}
