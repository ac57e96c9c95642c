/*
 * Adapts a CountDownLatch, an ExecutorService and a Future to Waitable so that callers can block
 * on any of them the same way. The untimed await of the executor and future adapters delegates to
 * the timed one with a very long timeout.
 */
package ch.abacus.java.concurrent;

import ch.abacus.java.ExceptionUtil;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

public final class Waitables
{
    private Waitables()
    {
        //empty
    }

    public static Waitable wrap(final CountDownLatch pCountDownLatch)
    {
        return new Waitable()
        {
            @Override
            public boolean await(final long pTimeout, final TimeUnit pUnit)
                    throws InterruptedException
            {
                return pCountDownLatch.await(pTimeout, pUnit);
            }

            @Override
            public void await()
                    throws InterruptedException
            {
                pCountDownLatch.await();
            }
        };
    }

    public static Waitable wrap(final ExecutorService pExecutor)
    {
        return new Waitable()
        {
            @Override
            public void await()
                    throws InterruptedException
            {
                // Waits for termination, so this returns only once the executor has been shut down
                // and its tasks have finished.
                await(Long.MAX_VALUE, TimeUnit.DAYS);
            }

            @Override
            public boolean await(long pTimeout, TimeUnit pUnit)
                    throws InterruptedException
            {
                return pExecutor.awaitTermination(pTimeout, pUnit);
            }
        };
    }

    /**
     * The future's value is the outcome: null means success and a Throwable means failure.
     */
    @Nonnull
    public static Waitable wrap(@Nonnull final Future<? extends Throwable> pFuture)
    {
        return new Waitable()
        {
            @Override
            public void await()
                    throws InterruptedException
            {
                // The result is ignored, so an unbounded wait still returns quietly when the
                // future is cancelled.
                await(Long.MAX_VALUE, TimeUnit.DAYS);
            }

            @Override
            public boolean await(final long pTimeout, @Nonnull final TimeUnit pUnit)
                    throws InterruptedException
            {
                try
                {
                    // Example outcomes: null gives true; a stored IOException is thrown as
                    // converted by ExceptionUtil.toUnchecked; cancellation or timeout gives false;
                    // an exception thrown by the task arrives as ExecutionException and is
                    // rethrown wrapped in a RuntimeException.
                    final Throwable error = pFuture.get(pTimeout, pUnit);
                    if (error != null) throw ExceptionUtil.toUnchecked(error);
                    return true;
                }
                catch (CancellationException | TimeoutException ce)
                {
                    return false;
                }
                catch (ExecutionException e)
                {
                    throw new RuntimeException(e);
                }

            }
        };
    }
}
