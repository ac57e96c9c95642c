/*
 * Supplies one preallocated unchecked exception, thrown by throwIt, to leave code such as a lambda
 * where checked exceptions cannot pass; the caller catches it by type.
 */
package ch.abacus.java;

/**
 * Unchecked exception that only breaks out of a control flow where no checked exception may pass,
 * e.g. to leave a forEach lambda early; the catch knows from the type alone that the break was
 * intended. It carries no message, cause or stack trace, so {@link #throwIt()} throws one shared
 * instance.
 */
public final class ControlFlowBreakRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Without stack trace and suppression, so sharing it between threads is safe. */
    private static final ControlFlowBreakRuntimeException INSTANCE = new ControlFlowBreakRuntimeException();

    private ControlFlowBreakRuntimeException() {
        // No stack trace is filled in and nothing can be added as suppressed, so every throw of
        // the shared instance is cheap and identical.
        super(null, null, false, false);
    }

    /**
     * Breaks the current control flow.
     *
     * @throws ControlFlowBreakRuntimeException always
     */
    public static void throwIt() {
        throw INSTANCE;
    }
}
