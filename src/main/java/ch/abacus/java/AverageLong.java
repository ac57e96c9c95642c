/*
 * Keeps a running sum and count under the instance lock, so the mean can be read as a float or as
 * a truncated long. observe times a Runnable with a TimeKeeper and adds the elapsed age, and
 * asMilliseconds formats the same sum and count.
 */
package ch.abacus.java;

import javax.annotation.Nonnull;

/**
 *
 * Creates an average of values.
 *
 */
public class AverageLong {

    private long mSum;
    private int mCount;

    public synchronized void add(long value) {
        mSum += value;
        mCount++;
    }

    public synchronized void add(int value) {
        if (internalWillNextOverflow()) {
            throw new ArithmeticException("Overflow: can only add up to Integer.MAX_VALUE");
        }
        mSum += value;
        mCount++;
    }

    /**
     * Returns true when the next call of {@link #add(int)} would throw an overflow exception.
     */
    public synchronized boolean willNextOverflow() {
        return internalWillNextOverflow();
    }

    private boolean internalWillNextOverflow() {
        return mCount == Integer.MAX_VALUE;
    }

    public synchronized float getFloatValue() {
        // With no values added, this float division gives NaN, while getLongValue's long division
        // throws ArithmeticException.
        return (float)mSum / mCount;
    }

    public synchronized long getLongValue() {
        return mSum / mCount;
    }

    public synchronized int getCount() {
        return mCount;
    }

    public synchronized long getSum() {
        return mSum;
    }

    public synchronized void reset() {
        mSum = 0;
        mCount = 0;
    }

    public void observe(@Nonnull TimeKeeper timeKeeper, @Nonnull Runnable runnable) {
        timeKeeper.reset();
        try {
            runnable.run();
        } finally {
            add(timeKeeper.getAge());
        }
    }

    public synchronized String asMilliseconds() {
        return StringUtil.millisecondsToSecondsStringPreciseAvg(mSum, mCount);
    }
}
