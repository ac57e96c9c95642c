/*
 * Rate-limits a recurring check: checkForChange returns true once more than interval milliseconds
 * have passed since the stored access time, and then moves that time to now. The default interval
 * is 5000, and an interval of zero or less makes every check true.
 */
package ch.abacus.java;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Expiration {

    private AtomicLong mLastAccess;
    private AtomicInteger mInterval;

    public Expiration() {
        mLastAccess = new AtomicLong(System.currentTimeMillis());
        mInterval = new AtomicInteger(5000);
    }

    public Expiration(int interval) {
        this();
        setInterval(interval);
    }

    public synchronized boolean checkForChange() {
        return checkForChange(getInterval());
    }

    public synchronized boolean checkForChange(int interval) {
        if (interval <= 0) {
            return true;
        }
        long ctm = System.currentTimeMillis();
        long ltm = mLastAccess.get();
        long delta = ctm - ltm;
        // If the clock stepped backwards, the stamp is reset and the check counts as a change.
        if (delta < 0) {
            mLastAccess.set(ctm);
            return true;
        }
        // E.g. stored 1000 and interval 5000: at 6000 this returns false, at 6001 it stamps 6001
        // and returns true.
        return delta > interval && mLastAccess.compareAndSet(ltm, ctm);
    }

    public int getInterval() {
        return mInterval.get();
    }

    public void setInterval(int interval) {
        if (interval < 0) {
            throw new IllegalArgumentException("interval must be >= 0");
        }
        mInterval.set(interval);
    }
}
