/*
 * Runs a wrapped Runnable while timing it, with overridable runBefore and runAfter hooks around
 * the timed part. While run is active, the start stamp in mNanoTime makes isRunning true and lets
 * getAge report the elapsed time; once run ends, getRunningTime reports the stored duration.
 */
package ch.abacus.java.concurrent;

import ch.abacus.java.NanoTime;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class TimingRunnable
        implements Runnable
{

    private volatile Runnable mRunnable;
    private volatile NanoTime mNanoTime;
    private volatile long mRunningTime;

    public TimingRunnable(Runnable pRunnable)
    {
        mRunnable = pRunnable;
    }

    public Runnable getRunnable()
    {
        return mRunnable;
    }

    public void setRunnable(@Nullable final Runnable pRunnable)
    {
        mRunnable = pRunnable;
    }

    protected void runBefore()
    {
        //do nothing
    }

    protected void runAfter()
    {
        //do nothing
    }

    @Override
    public final void run()
    {
        runBefore();
        try
        {
            // Read once, so a setRunnable call during a run only affects later runs; a null
            // runnable is timed as an empty run.
            final Runnable runnable = mRunnable;
            final NanoTime nanoTime = mNanoTime = NanoTime.fromNow();
            try
            {
                if (runnable != null) runnable.run();
                // Set only on normal return, so if the runnable throws, the previous duration
                // stays (0 before any completed run).
                mRunningTime = nanoTime.getAge();
            }
            finally
            {
                // Cleared in finally so isRunning turns false even after an exception.
                mNanoTime = null;
            }
        }
        finally
        {
            runAfter();
        }
    }

    public boolean isRunning()
    {
        return mNanoTime != null;
    }

    /** Age of runnable when running. Otherwise {@code -1} */
    public long getAge(final TimeUnit pTimeUnit)
    {
        final NanoTime nanoTime = mNanoTime;
        if (nanoTime == null) return -1;
        return pTimeUnit.convert(nanoTime.getAge(), TimeUnit.NANOSECONDS);
    }

    public long getRunningTime(final TimeUnit pTimeUnit)
    {
        // While a run is active, mRunningTime still holds the previous run's value, so -1 is
        // returned instead.
        if (isRunning()) return -1;
        return pTimeUnit.convert(mRunningTime, TimeUnit.NANOSECONDS);
    }
}
