/*
 * A common blocking wait, unbounded or with a timeout, that Waitables adapts latches, executors
 * and futures to.
 */
package ch.abacus.java.concurrent;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public interface Waitable
{
    void await()
            throws InterruptedException;

    boolean await(long pTimeout, @Nonnull TimeUnit pUnit)
            throws InterruptedException;
}
