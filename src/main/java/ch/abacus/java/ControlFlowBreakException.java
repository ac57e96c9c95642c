/*
 * Supplies one preallocated checked exception used only to jump out of a control flow; throwIt
 * throws it and the caller catches it by type.
 */
package ch.abacus.java;

/**
 * Checked exception that only breaks out of a control flow (e.g. stops the processing of command
 * line options); the catch knows from the type alone that the break was intended. It carries no
 * message, cause or stack trace, so {@link #throwIt()} throws one shared instance.
 */
public final class ControlFlowBreakException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Without stack trace and suppression, so sharing it between threads is safe. */
    private static final ControlFlowBreakException INSTANCE = new ControlFlowBreakException();

    private ControlFlowBreakException() {
        // With suppression and a writable stack trace turned off, a throw captures no stack, and
        // the shared instance never gathers state from one throw to the next.
        super(null, null, false, false);
    }

    /**
     * Breaks the current control flow.
     *
     * @throws ControlFlowBreakException always
     */
    public static void throwIt() throws ControlFlowBreakException {
        throw INSTANCE;
    }
}
