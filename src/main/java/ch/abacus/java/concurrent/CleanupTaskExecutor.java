/*
 * Runs CleanupTasks in a daemon worker from a bounded queue; submit counts queued tasks against
 * capacity and discards any task beyond it with a throttled warning. For each task, the worker
 * schedules a watchdog TimerTask on the shared timer. If the task runs longer than the smaller of
 * the executor's and the task's limits, the watchdog disbands that worker, parks the queued tasks
 * of the task's category and starts a new worker, so other categories keep running. When the
 * overrunning task finally returns, the old worker puts its category back at the front of the
 * queue and exits. parkedLock guards the parked category set, the parked task list and the tasks
 * deque reference.
 */
package ch.abacus.java.concurrent;

import ch.abacus.java.SpecificObject;
import ch.abacus.java.ThrottledLogMessage;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.concurrent.GuardedBy;

import net.jcip.annotations.ThreadSafe;

/**
 * A task executor that is supposed to execute cleanup tasks such as closing things in a timely
 * manner. From outside, it does not matter what thread executes them. However, in case some
 * task blocks for too long, it will spawn another thread to not block others.*/
@ThreadSafe
public final class CleanupTaskExecutor
        extends TaskExecutor
{
    static final Logger LOGGER = Logger.getLogger(CleanupTaskExecutor.class.getName());
    private static final long DEFAULT_MAX_RUNTIME_MS = 10000;
    /**
     * Two shared instances: the Watchdog executor holds up to 100 queued tasks and the Global
     * executor up to 1000, each with a 10 second limit per task.
     */
    private static final CleanupTaskExecutor WATCHDOG = new CleanupTaskExecutor("Watchdog", 100, DEFAULT_MAX_RUNTIME_MS);
    private static final CleanupTaskExecutor GLOBAL = new CleanupTaskExecutor("Global", 1000, DEFAULT_MAX_RUNTIME_MS);
    /* immutable */
    private final int capacity;
    private final long maxTaskRuntimeMs;
    private final ThrottledLogMessage discardWarning;
    /* mutable */
    private final AtomicInteger queued = new AtomicInteger();
    private final Object parkedLock = new SpecificObject();
    @GuardedBy("parkedLock")
    private final Set<CleanupTaskCategory> parkedCategories = new HashSet<>();
    @GuardedBy("parkedLock")
    private final Collection<CleanupTask> parkedTasks = new LinkedList<>();
    @GuardedBy("parkedLock")
    private BlockingDeque<CleanupTask> tasks = new LinkedBlockingDeque<>();
    volatile int numberOfTimeouts = 0;

    public static CleanupTaskExecutor global()
    {
        return GLOBAL;
    }

    static CleanupTaskExecutor watchdog()
    {
        return WATCHDOG;
    }

    public CleanupTaskExecutor(String name, int capacity, long maxTaskRuntimeMs)
    {
        super(LOGGER);
        this.capacity = capacity;
        this.maxTaskRuntimeMs = maxTaskRuntimeMs;
        this.discardWarning = new ThrottledLogMessage(LOGGER, 10, TimeUnit.SECONDS.toMillis(30), Level.WARNING, Level.WARNING, name + ": capacity reached; cleanup task discarded.");
        // The worker starts in the constructor, so tasks can run as soon as they are submitted.
        start(name);
    }

    /**
     * @return false when the task was discarded because the executor was at capacity
     */
    boolean submit(CleanupTask task)
    {
        if (null == task) {
            throw new IllegalArgumentException();
        }
        // The counter is raised before the check and lowered again on rejection. With capacity
        // 1000, the 1001st queued task sees 1001, goes back to 1000 and is refused.
        if (queued.incrementAndGet() <= capacity) {
            synchronized (parkedLock) {
                // A task of a stalled category goes to parkedTasks instead of the deque, so it
                // waits until the overrunning task of that category returns.
                if (parkedCategories.contains(task.category())) {
                    parkedTasks.add(task);
                } else {
                    tasks.offer(task);
                }
            }
            return true;
        } else {
            queued.decrementAndGet();
            discardWarning.log();
            return false;
        }
    }

    private void start(final String name)
    {
        runAsDaemon("Cleanup task executor " + name, new Task()
        {
            // Holds the task that is running; whichever of the worker and the watchdog first sets
            // it to null decides whether the task finished in time.
            private final AtomicReference<Task> running = new AtomicReference<>();

            @Override
            public void run()
                    throws Exception
            {
                final Thread thread = Thread.currentThread();
                final Timer watchdogTimer = PeriodicTaskExecutor.watchdogTimer();
                while (!thread.isInterrupted()) {
                    final CleanupTask task = tasks.take();
                    // queued drops when a task is taken, so capacity limits waiting tasks, not
                    // running ones; parked tasks stay counted until they are taken.
                    queued.decrementAndGet();
                    running.set(task);
                    TimerTask watchdog = new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            // Succeeds only while this task is still running; if the worker
                            // finished first, the watchdog does nothing.
                            if (running.compareAndSet(task, null)) {
                                // disband this and start a new executor
                                thread.setName("Disbanded: " + thread.getName());
                                ++numberOfTimeouts;
                                parkAllLike(task);
                                start(name);
                            }
                        }
                    };
                    // The delay is the smaller limit: with an executor limit of 10000 ms and a
                    // task that expects 2000 ms, the watchdog fires after 2000 ms.
                    watchdogTimer.schedule(watchdog, Math.min(maxTaskRuntimeMs, task.maxExpectedRuntimeMs()));
                    tryToRun(task);
                    watchdog.cancel();
                    // A failed compare-and-set means the watchdog already fired and a new worker
                    // took over; this thread releases the category and leaves the loop.
                    if (!running.compareAndSet(task, null)) {
                        unparkAllLike(task);
                        break;
                    }
                }
            }
        });
    }

    private void parkAllLike(CleanupTask task)
    {
        CleanupTaskCategory cat = task.category();
        synchronized (parkedLock) {
            // add returns false for a category that is already parked, so a repeated timeout does
            // not rebuild the deque.
            if (parkedCategories.add(cat)) {
                // rather than removing and adding all of cat in the deque we just create a new one
                BlockingDeque<CleanupTask> newTasks = new LinkedBlockingDeque<>();
                for (CleanupTask t : tasks) {
                    if (cat == t.category()) {
                        parkedTasks.add(t);
                    } else {
                        newTasks.addLast(t);
                    }
                }
                // The deque reference is swapped under the lock, so submit cannot offer a task to
                // the old deque during the swap.
                tasks = newTasks;
            }
        }
    }

    private void unparkAllLike(CleanupTask task)
    {
        CleanupTaskCategory cat = task.category();
        synchronized (parkedLock) {
            // Only a category that is actually parked is released.
            if (parkedCategories.remove(cat)) {
                for (Iterator<CleanupTask> it = parkedTasks.iterator(); it.hasNext(); ) {
                    CleanupTask t = it.next();
                    if (cat == t.category()) {
                        // addFirst puts these tasks ahead of all others, but in reverse order:
                        // parked A then B end up as B, A at the head.
                        tasks.addFirst(t);
                        it.remove();
                    }
                }
            }
        }
    }
}
