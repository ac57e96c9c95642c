/*
 * Wraps a checked exception in a RuntimeException so it can pass through methods that declare
 * none; getCause returns the wrapped exception, and the one-argument form takes its message from
 * that cause.
 */
package ch.abacus.java;

/**
 * Unchecked wrapper for a checked exception, made by ExceptionUtil.toUnchecked. The original
 * exception is the cause.
 */
public class UncheckedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param cause the wrapped exception; the message is taken from it
     */
    public UncheckedException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message the message, e.g. the file or resource concerned
     * @param cause   the wrapped exception
     */
    public UncheckedException(String message, Throwable cause) {
        super(message, cause);
    }
}
