package ch.abacus.java.concurrent;

import ch.abacus.java.DateUtil;
import ch.abacus.java.ExceptionUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Führt den gekapselten {@link Task} in einer Schleife wiederholt aus,
 * bis der Thread unterbrochen wird.
 * <p>
 * Exceptions aus dem Task werden geloggt und nicht weitergereicht.
 * <p>
 * Es gibt Statusabfragen für die Anzahl der fehlerfreien Schrittdurchläufe
 * ({@link #getStepCount()}), den Startzeitpunkt ({@link #getStartTimeMillis()})
 * und die Schrittdurchläufe pro Sekunde seit dem Start.
 */
public class TaskRepeater<T extends Task> implements Runnable {

    private static final Logger LOG = Logger.getLogger(TaskRepeater.class.getSimpleName());

    private final T mTask;

    private final AtomicBoolean mRunning = new AtomicBoolean();

    private final AtomicLong mStepCounter = new AtomicLong();

    private volatile DateUtil.StartRef mStartTime;

    public TaskRepeater(@Nonnull T task) {
        mTask = task;
    }

    /**
     * Führt {@link Task#run()} wiederholt aus, solange der Thread nicht unterbrochen ist.
     * <p>
     * Throwables werden geloggt und nicht weitergereicht.
     * <p>
     * Eine {@link InterruptedException} beendet die Schleife.
     */
    @Override
    public void run() {

        mRunning.set(true);
        // Set after mRunning, so isRunning can briefly be true while the start-time queries still
        // return 0.
        mStartTime = new DateUtil.StartRef();

        String threadName = Thread.currentThread().getName();
        try {
            boolean normalTermination = false;
            while (!Thread.currentThread().isInterrupted()) {
                // Reset on each pass, so "Stopped normally" is logged only if the last step
                // completed without an exception.
                normalTermination = false;
                try {
                    mTask.run();
                    // Counted only after run() returns normally. Failed steps are not counted.
                    mStepCounter.incrementAndGet();
                    normalTermination = true;

                } catch (InterruptedException iex) {
                    LOG.log(Level.INFO, "Stopped: " + threadName, iex);
                    // Returns without the normal-stop log. The finally block still clears
                    // mRunning.
                    return;
                } catch (Exception e) {
                    // Other exceptions are logged and the loop continues with the next step.
                    LOG.log(Level.WARNING, threadName, e);
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, threadName, t);
                }
                ExceptionUtil.exceptionTestPoint();
            }
            if (normalTermination) {
                LOG.info("Stopped normally: " + threadName);
            }
        } finally {
            mRunning.set(false);
        }
    }

    public boolean isRunning() {
        return mRunning.get();
    }

    /**
     * @return Anzahl der fehlerfrei abgearbeiteten {@link Task#run()}-Aufrufe
     */
    public final long getStepCount() {
        return mStepCounter.get();
    }

    public final long getStepsPerSecond() {
        return (null == mStartTime)
                ? 0
                : 1000000000 * mStepCounter.get() / mStartTime.getNanoAge();
    }

    /**
     * @return 0, wenn noch keine Task-Ausführung stattgefunden hat.
     */
    public final long getStartTimeMillis() {
        return (null == mStartTime) ? 0 : mStartTime.getStartMillis();
    }

    public T getTask() {
        return mTask;
    }

}
