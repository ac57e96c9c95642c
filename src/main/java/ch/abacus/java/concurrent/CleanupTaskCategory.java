package ch.abacus.java.concurrent;

import ch.abacus.java.ThrottledLogMessage;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Capacity-bound partition of the tasks sent to a CleanupTaskExecutor.*/
public final class CleanupTaskCategory
{
    private final CleanupTaskExecutor executor;
    private final int capacity;
    private final long maxExpectedRuntimeMs;
    private final AtomicInteger queued = new AtomicInteger();
    private final ThrottledLogMessage discardWarning;
    long numberOfDiscards;

    /**
     * Create a category for existing CleanupTaskExecutor and specify its capacity.
     *
     * @param executor The associated CleanupTaskExecutor.
     * @param name     The name of log messages.
     * @param capacity The capacity of tasks.
     * @throws IllegalArgumentException When executor is null.*/
    public CleanupTaskCategory(CleanupTaskExecutor executor, String name, int capacity, long maxExpectedRuntimeMs)
    {
        // A null executor is rejected before any field is set.
        if (null == executor) {
            throw new IllegalArgumentException();
        }
        this.executor = executor;
        this.capacity = capacity;
        this.maxExpectedRuntimeMs = maxExpectedRuntimeMs;
        // Discard warnings are throttled rather than logged once per task.
        this.discardWarning = new ThrottledLogMessage(executor.logger(), 10, TimeUnit.SECONDS.toMillis(30), Level.WARNING, Level.WARNING, name + ": capacity reached; cleanup task discarded.");
    }

    /**
     * Submit a task to the associated CleanupTaskExecutor.
     *
     * @param task The task to be executed later.*/
    public void submit(Task task)
    {
        // Reserves a slot first and undoes it on overflow, so concurrent submits never admit more
        // than capacity. With capacity 0 every task is discarded.
        if (queued.incrementAndGet() <= capacity) {
            // A task that the executor discards gives its slot back.
            if (!executor.submit(new CleanupTask()
            {
                @Override
                public void run()
                        throws Exception
                {
                    // The slot is freed when the task starts, not when it ends. Capacity therefore
                    // limits only waiting tasks of this category.
                    queued.decrementAndGet();
                    task.run();
                }

                @Override
                public CleanupTaskCategory category()
                {
                    return CleanupTaskCategory.this;
                }

                @Override
                public long maxExpectedRuntimeMs()
                {
                    return maxExpectedRuntimeMs;
                }
            })) {
                queued.decrementAndGet();
            }
        } else {
            queued.decrementAndGet();
            discardWarning.log();
            // Counts tasks discarded because the category was full.
            ++numberOfDiscards;
        }
    }
}
