package ch.abacus.java;

/**
 * Implemented by tasks or operations that can tell whether they were cancelled.
 */
public interface Cancelled {
    /**
     * @return true once this task has been cancelled
     */
    boolean isCancelled();
}
