/*
 * Function whose applyThrows may throw the checked exception type E.
 */
package ch.abacus.java;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Throwable> {
  public R applyThrows(T t) throws E;
}
