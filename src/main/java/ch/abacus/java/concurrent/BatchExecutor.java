/*
 * Runs each command synchronously in the calling thread inside execute and counts running jobs in
 * jobCounter. The creating thread counts as one job from construction on. When that thread calls
 * awaitTermination, its own count is released, and the one-shot latch opens once the count reaches
 * zero. The wrapped ExecutorService receives only the shutdown calls and is exposed through
 * ownerExecutorService.
 */
package ch.abacus.java.concurrent;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * An executor service that allows the owner to wait for all by itself submitted jobs to terminate.*/
public class BatchExecutor
        extends AbstractExecutorService
{
    private final ExecutorService executorService;
    private final CountDownLatch latch;
    private final AtomicInteger jobCounter;
    private final Thread ownerThread;

    public BatchExecutor() {
        this(createDefaultExecutor());
    }

    private static ExecutorService createDefaultExecutor() {
        // 2 core threads, 20 at most and a 10 second keep-alive; with an unbounded queue,
        // ThreadPoolExecutor never grows past its core size.
        ThreadPoolExecutor result = new ThreadPoolExecutor(2, 20, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets even the core threads end when idle.
        result.allowCoreThreadTimeOut(true);
        return result;
    }

    public BatchExecutor(@Nonnull ExecutorService executorService) {
        this.executorService = executorService;
        this.latch = new CountDownLatch(1);
        this.jobCounter = new AtomicInteger();
        this.ownerThread = Thread.currentThread();
        // The owner thread's own job, which stays counted until it calls awaitTermination, so the
        // latch cannot open before the owner waits.
        jobSubmit();
    }

    @Override
    public void shutdown() {
        executorService.shutdown();
    }

    public ExecutorService ownerExecutorService() {
        return executorService;
    }

    @Nonnull
    @Override
    public List<Runnable> shutdownNow() {
        return executorService.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        // Reports shut down only once the latch has opened, regardless of whether shutdown was
        // called on the wrapped service.
        return (latch.getCount() == 0);
    }

    @Override
    public boolean isTerminated() {
        return (latch.getCount() == 0);
    }

    @Override
    public boolean awaitTermination(long timeout, @Nonnull TimeUnit unit)
            throws InterruptedException
    {
        // Only the creating thread may wait, because waiting also releases that thread's own job
        // count.
        if (ownerThread != Thread.currentThread()) {
            throw new IllegalStateException("Cannot wait in different thread");
        }

        // If no other job is running, dropping the owner's count reaches zero and the wait ends at
        // once.
        if (jobDone()) {
            return true;
        }

        // Otherwise this waits for the last running job's jobDone to open the latch, and returns
        // false on timeout.
        return latch.await(timeout, unit);
    }

    public boolean awaitTermination(long seconds)
            throws InterruptedException
    {
        if (ownerThread != Thread.currentThread()) {
            throw new IllegalStateException("Cannot wait in different thread");
        }

        if (jobDone()) {
            return true;
        }

        return latch.await(seconds, TimeUnit.SECONDS);
    }

    private void jobSubmit() {
        jobCounter.incrementAndGet();
    }

    private boolean jobDone() {
        // A CountDownLatch cannot be reset, so once the count reaches zero the latch stays open.
        if (jobCounter.decrementAndGet() == 0) {
            latch.countDown();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void execute(@Nonnull Runnable command) {
        // The job is counted before it runs and released in finally, so the count stays balanced
        // even when the command throws.
        jobCounter.incrementAndGet();
        try {
            command.run();
        } finally {
            jobDone();
        }
    }
}
