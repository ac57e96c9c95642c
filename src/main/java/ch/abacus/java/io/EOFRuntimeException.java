/*
 * Unchecked exception with no members of its own, caught as IllegalStateException.
 */
package ch.abacus.java.io;

public class EOFRuntimeException extends IllegalStateException {
}
