package ch.abacus.java;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * Utility class to prevent some code portion to be called more often then a specific period.
 * 
 */
public class TimeWatcher
{
	/**
	 * Nanoseconds, never negative.
	 */
	private final long                mPeriod;
	private final AtomicLong           mLast;

	/**
	 * Period of execution limit
	 * @param period
	 *            the period in nanoseconds
	 */
	private TimeWatcher(long period)
	{
		if (period < 0) {
			throw new IllegalArgumentException("period must not be negative");
		}
		mPeriod = period;
		mLast = new AtomicLong(System.nanoTime());
	}

	/**
	 * Creates a new {@link TimeWatcher}.
	 * @param value
	 *            the length of the period
	 * @param timeUnit
	 *            the unit of {@code value}
	 * @return the new watcher
	 */
	public static TimeWatcher period(int value, @Nonnull TimeUnit timeUnit)
	{
		return new TimeWatcher(timeUnit.toNanos(value));
	}

	/**
	 * Returns {@code true}, only if the period was passed since the last time the method returned true (or the object
	 * was created).
	 * 
	 * @return true if the period was passed
	 */
	public boolean isAfter()
	{
		long last = mLast.get();
		long time = System.nanoTime();
		long delta = time - last;
		// If the clock appears to go backwards, the watcher resyncs and does not fire.
		if (delta < 0) {
			mLast.set(time);
			return false;
		}
		// Strictly longer than the period. Only the thread whose compareAndSet wins gets true for
		// that period.
		if (delta > mPeriod) {
			return mLast.compareAndSet(last, time);
		}
		return false;
	}
}
