/*
 * Single-thread executor that keeps only the newest pending task. execute parks the command in
 * mNext, replacing any waiting one, and queues the shared mUpdateRunner, which runs whatever mNext
 * holds until it is empty. For example, execute(A) then execute(B) before the worker starts leaves
 * B in mNext and cancels A if it is a Future, so the runner runs only B.
 */
package ch.abacus.java.concurrent;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

public class UpdateTaskExecutor
    extends ThreadPoolExecutor
{
    private final AtomicReference<Runnable> mNext = new AtomicReference<>();

    /**
     * Set by the worker thread to the task it is running; null when idle.
     */
    private volatile Runnable mCurrentRunnable;

    public UpdateTaskExecutor()
    {
        super(
            0, //core -> thread requires task
            1, //max -> just 1 thread
            60, TimeUnit.SECONDS, //keepalive
            new LinkedBlockingQueue<Runnable>(), //queue
            //never reject, just throw away
            new RejectedExecutionHandler()
            {
                @Override
                public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor)
                {
                    //do nothing
                }
            }
        );
    }

    public Runnable getCurrentRunnable()
    {
        return mCurrentRunnable;
    }

    @Override
    public void execute(@Nullable final Runnable command)
    {
        if (command == null) return;
        final Runnable oldCommand = mNext.getAndSet(command);
        // Any queued runner drains mNext anyway, so a new runner is added only while fewer than
        // two are waiting.
        final int queueSize = getQueue().size();
        if (queueSize < 2) super.execute(mUpdateRunner);
        // The replaced command left mNext before any runner took it, so it will not run;
        // cancelling marks a Future from submit as cancelled for its waiters.
        if (oldCommand instanceof Future<?>) ((Future<?>) oldCommand).cancel(false);
    }

    private final Runnable mUpdateRunner = new Runnable()
    {
        @Override
        public void run()
        {
            for (mCurrentRunnable = mNext.getAndSet(null); mCurrentRunnable != null; )
            {
                mCurrentRunnable.run();
                mCurrentRunnable = mNext.getAndSet(null);
            }
        }
    };
}
