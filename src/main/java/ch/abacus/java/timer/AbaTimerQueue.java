package ch.abacus.java.timer;

import ch.abacus.java.New;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Similar to JAVA-Timer
 * <p>
 * This class can handle unlimited numbers of timer with uncritical timings (depends on threshold).
 * It starts a worker-thread, which will check the timers
 * and posts work to a handler, which processed the actions in a defined thread (Android, Sun-EDT).
 * This uses only 1 Workerthread per queue, no matter how many Timer are added. It checks the timer against a threshold to avoid too many wakeups and merges timers with small delta.
 * <p>
 * Note:
 * Try to avoid modifying timers, which are added!
 */
public abstract class AbaTimerQueue implements Runnable {

    private static final Logger LOG = Logger.getLogger(AbaTimerQueue.class.getSimpleName());

    /**
     * This specifies the threshold in ms, to detect close timers.
     */
    private final int mThreshold;
    private volatile boolean mRunning;
    /**
     * Wall-clock time when the worker last began waiting. All remaining times are measured from
     * it.
     */
    private volatile long mStartTime;

    /**
     * The worker holds this for its whole life. startIfNeeded takes it, so a new worker can only
     * proceed once the previous one has released it.
     */
    private final Lock mRunningLock = new ReentrantLock();

    private final Lock mSignalLock = new ReentrantLock();
    private final Condition mSignal = mSignalLock.newCondition();

    /**
     * Please only use this map inside of a sync-block on mSignalLock!!!!!
     */
    private final HashMap<IAbaTimer, TimerState> mTimerMap = new HashMap<>();

    public interface TimerAction {
        void timerAction(IAbaTimer timer);
    }

    protected class TimerState implements Runnable {
        private final IAbaTimer mTimer;
        private final TimerAction mTimerAction;
        private volatile int mRemainingTime;
        private volatile boolean mProcessing;


        private TimerState(@Nonnull IAbaTimer timer, @Nonnull TimerAction timerAction) {
            mTimer = timer;
            mTimerAction = timerAction;
            // Adds the time since the worker's last wait began, because the worker subtracts the
            // full elapsed time. For example, delay 100 added 40 ms after mStartTime stores 140.
            mRemainingTime = timer.getInitialDelay() + getCurrentTimeDelta(mStartTime);
        }

        public IAbaTimer getTimer() {
            return mTimer;
        }

        /**
         * Marks the timer busy before posting, so it is not posted again until run() finishes. The
         * repeat delay restarts here.
         */
        public void reset() {
            mProcessing = true;
            mRemainingTime = mTimer.getDelay();
        }

        @Override
        public void run() {
            try {
                mTimerAction.timerAction(mTimer);
            } finally {
                mProcessing = false;
            }
        }

        @Override
        public String toString() {
            return mTimer + " (" + mProcessing + ")";
        }
    }

    /**
     * Milliseconds since startTime. Negative values (clock set back) and values that do not fit in
     * an int count as 0.
     */
    private static int getCurrentTimeDelta(long startTime) {

        long time = System.currentTimeMillis() - startTime;
        if (time < 0 || time >= Integer.MAX_VALUE){
            time = 0;
        }

        return (int) time;
    }

    /**
     * @param threshold in milliseconds as Threshold for the inner worker-thread, to check for timerEvents
     */
    public AbaTimerQueue(int threshold) {
        if (threshold < 0) {
            throw new IllegalArgumentException("threshold must be >= 0");
        }

        mThreshold = threshold;
        // The worker starts now, but it exits at its first wakeup if no timers are registered.
        startIfNeeded();
    }

    public int getThreshold() {
        return mThreshold;
    }

    /**
     * The worker is a daemon thread, so pending timers do not keep the JVM alive.
     */
    private void startIfNeeded() {
        if (!mRunning) {
            mRunningLock.lock();
            try {
                final Thread timerThread = new Thread(this, getClass().getSimpleName());
                timerThread.setDaemon(true);
                timerThread.setPriority(Thread.NORM_PRIORITY);
                timerThread.start();
                mRunning = true;
            } finally {
                mRunningLock.unlock();
            }
        }
    }

    @Override
    public final void run() {
        mRunningLock.lock();
        try {
            long nextWaitTime = mThreshold;
            while (mRunning) {
                HashMap<IAbaTimer, TimerState> timers = new HashMap<>();
                // we check for new timers, when the threshold is reached or we have a scheduled timer
                mSignalLock.lock();
                try {
                    // Resets the reference time for this round. Every remaining time is relative
                    // to it.
                    mStartTime = System.currentTimeMillis();
                    // Wakes early on addTimer's signal, otherwise after nextWaitTime ms.
                    mSignal.await(nextWaitTime, TimeUnit.MILLISECONDS);
                    // Works on a snapshot, so post() is called without holding mSignalLock.
                    timers.putAll(mTimerMap);
                } catch (InterruptedException ie) {
                    LOG.warning("Interrupted");
                } finally {
                    // Leaving is decided under this lock, so a timer put after it finds mRunning
                    // cleared and addTimer starts a new worker.
                    if (timers.size() == 0) {
                        mRunning = false;
                    }
                    mSignalLock.unlock();
                }
                // no timers == no nextWake time==invalid state
                if (timers.size() == 0) {
                    return;
                }
                long time = getCurrentTimeDelta(mStartTime);
                // Zero elapsed time, from a wakeup within the same millisecond or a clock set
                // back, changes nothing.
                if (time > 0) {
                    nextWaitTime = Integer.MAX_VALUE;
                    for (Map.Entry<IAbaTimer, TimerState> me : timers.entrySet()) {
                        TimerState timerState = me.getValue();
                        long remainingTime = timerState.mRemainingTime;
                        remainingTime -= time;
                        // A due timer fires only if a full threshold has passed, or if it is
                        // overdue by more than the threshold. Otherwise it waits a round, which
                        // merges close timers. With threshold 50 and a wakeup after 20 ms, a timer
                        // at -10 waits and one at -60 fires.
                        if (remainingTime <= 0 && (time >= mThreshold || remainingTime < -mThreshold)) {
                            // While its previous action still runs, the timer is skipped. Its
                            // stored time is left unchanged, so it stays due and is retried.
                            if (!timerState.mProcessing) {
                                timerState.reset();
                                post(timerState);
                                if (!timerState.getTimer().isRepeats()) {
                                    //Oneshot-Timer can be removed
                                    mSignalLock.lock();
                                    try {
                                        // simply remove the timer
                                        mTimerMap.remove(timerState.getTimer());
                                    } finally {
                                        mSignalLock.unlock();
                                    }
                                }
                            }
                        } else {
                            // Stored only for timers not yet due. reset() already set the new
                            // delay for fired timers.
                            timerState.mRemainingTime = (int) remainingTime;
                        }
                        // This uses the value before reset, so a due timer contributes ≤ 0 and the
                        // next wait falls back to the threshold.
                        if (remainingTime < nextWaitTime) {
                            nextWaitTime = remainingTime;
                        }
                    }
                    // Never waits less than the threshold, which limits wakeups to one per
                    // threshold.
                    if (nextWaitTime == Integer.MAX_VALUE || nextWaitTime < mThreshold) {
                        nextWaitTime = mThreshold;
                    }
                } else {
                    nextWaitTime = mThreshold;
                }
            }
        } finally {
            mRunning = false;
            mRunningLock.unlock();
        }
    }

    /**
     * Adds and starts the queue-Manager, if it is not started
     * We use a map for it and don't allow double adds.
     */
    public void addTimer(@Nonnull IAbaTimer timer, @Nonnull TimerAction timerAction) {
        // wake up the thread
        mSignalLock.lock();
        try {
            // Signalling before the put is fine: the worker can only wake after this lock is
            // released, and by then the timer is in the map.
            mSignal.signal();
            // With no worker running, the last reference time is stale; the next worker starts
            // its round from about now.
            if (!mRunning) {
                mStartTime = System.currentTimeMillis();
            }
            // A timer equal to one already added replaces its state and restarts its delay.
            mTimerMap.put(timer, new TimerState(timer, timerAction));
        } finally {
            mSignalLock.unlock();
        }

        // Restarts the worker if it exited because no timers were left. This comes after the put:
        // a worker that still runs then sees the timer, or it has already cleared mRunning.
        startIfNeeded();
    }

    /**
     * Overwrite this method to post/execute the timerState in a defined thread/environment.
     * It will only be posted, if the last run is finished!
     */
    protected abstract void post(TimerState timerState);

    public void removeTimer(IAbaTimer timer) {
        if (timer != null) {
            mSignalLock.lock();
            try {
                // A round already in progress works on its snapshot and may still post this timer
                // once.
                mTimerMap.remove(timer);
            } finally {
                mSignalLock.unlock();
            }
        }
    }

    /**
     * @param timer if null - the method will return false
     * @return true if the Timer is registered in this Map?
     */
    public boolean containsTimer(IAbaTimer timer) {
        if (timer == null) {
            return false;
        }
        mSignalLock.lock();
        try {
            return mTimerMap.containsKey(timer);
        } finally {
            mSignalLock.unlock();
        }
    }

    /**
     * @param timer used as key
     * @return the timer if it is in the map, or null
     */
    @Nullable
    public IAbaTimer getTimer(IAbaTimer timer) {
        if (timer == null) {
            return null;
        }
        mSignalLock.lock();
        try {
            // Returns the stored instance, which may differ from the equal key passed in.
            TimerState ts = mTimerMap.get(timer);
            return (ts != null) ? ts.getTimer() : null;
        } finally {
            mSignalLock.unlock();
        }
    }

    /**
     * Method will iterate all timers
     * On each call we create a new list, so you can modify it
     *
     * @param delay the timer with <= ms delay
     * @return list of the timers with less or equal ms delay
     */
    @Nonnull
    public List<IAbaTimer> getTimersWithLessOrEqualDelay(long delay) {
        List<IAbaTimer> ret = New.arrayList();
        mSignalLock.lock();
        try {
            for (IAbaTimer timer : mTimerMap.keySet()) {
                if (timer.getDelay() <= delay) {
                    ret.add(timer);
                }
            }
        } finally {
            mSignalLock.unlock();
        }
        return ret;
    }

    /**
     * Method will iterate all timers
     * On each call we create a new list, so you can modify it
     *
     * @return new list with all timers
     */
    @Nonnull
    public List<IAbaTimer> getTimers() {
        mSignalLock.lock();
        try {
            return new ArrayList<>(mTimerMap.keySet());
        } finally {
            mSignalLock.unlock();
        }
    }
}
