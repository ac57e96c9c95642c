package ch.abacus.java.concurrent;

import ch.abacus.java.Cancelled;

/**
 * Generic interface for cancelable tasks.*/
public interface CancelableTask
        extends Cancelled
{
    /**
     * Requests cancellation; the resulting state is read through isCancelled.
     */
    public void cancelTask();
}
