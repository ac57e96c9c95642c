/*
 * Supplier whose get may throw any checked Exception to callers.
 */
package ch.abacus.java;

@FunctionalInterface
public interface ThrowingSupplier<T> {
  T get() throws Exception;
}
