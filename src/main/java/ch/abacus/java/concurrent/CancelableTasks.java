/*
 * Gathers cancelable tasks and cancels all of them together on the first cancelTask call. A task
 * added after cancellation is cancelled at once. The queue and the volatile flag let tasks be
 * added and cancelled from different threads.
 */
package ch.abacus.java.concurrent;

import ch.abacus.java.ExceptionUtil;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds a list of cancelable tasks, that can cancel. */
public class CancelableTasks
        implements CancelableTask
{
    private volatile boolean mCancelled;
    private final ConcurrentLinkedQueue<CancelableTask> mTasks = new ConcurrentLinkedQueue<>();

    public CancelableTasks(@Nonnull CancelableTask task) {
        super();
        add(task);
    }

    @Nonnull
    public CancelableTasks add(@Nullable CancelableTask task)
    {
        if (task != null) {
            if (isCancelled()) {
                // A late task is cancelled here, and it is still queued, but cancelTask will not
                // run again for it.
                task.cancelTask();
            }
            mTasks.add(task);
        }
        return this;
    }

    @Override
    public void cancelTask()
    {
        // Only the first call does any work; later calls return without effect.
        if (!mCancelled) {
            mCancelled = true;
            Throwable firstThrowable = null;
            for (CancelableTask ct : mTasks) {
                try {
                    ct.cancelTask();
                } catch (Throwable t) {
                    if (firstThrowable == null) {
                        firstThrowable = t;
                    }
                }
            }
            // Clearing drops the references to the cancelled tasks before any failure is rethrown.
            mTasks.clear();
            if (firstThrowable != null) {
                throw ExceptionUtil.toUnchecked(firstThrowable);
            }
        }
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }
}
