/*
 * Consumer whose accept may throw the checked exception type E.
 */
package ch.abacus.java;

@FunctionalInterface
public interface ThrowingConsumer<T, E extends Throwable> {
  public void accept(T t)  throws E;
}
