/*
 * Polls a subclass-supplied condition until it holds, the thread is interrupted, or a timeout
 * passes, stretching the timeout by the time the JVM spent in garbage collection. await calls
 * startAwait once, then repeatedly checks isFinish, measures GC time since the previous round,
 * asks isTimeoutExpired with that GC time as an extension, and calls idle. Every outcome is
 * reported as a GcAwareWaiterResult carrying the timeout and GC-overhead flags and the elapsed
 * nanoseconds. IncrementalWaiter replaces the fixed 32 ms pause with a sleep that starts near 1 ms
 * and grows to a cap.
 */
package ch.abacus.java.movie;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.ThreadUtil;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Conditional waiting, which is aware of Garbage Collection activities.<br>
 * It calculates the {@link #await(long, TimeUnit) timeout} based on the elapsed time and the time, which the JRE has needed for Garbage Collection.
 * 
 * <EM>Usage:</EM>
 * <pre>
 * GcAwareWaiter waiter = new GcAwareWaiter()
 * {
 * 	protected boolean isFinish() 
 * 	{
 * 		return true; // wait condition
 * 	}
 * };
 * </pre>
 */
public abstract class GcAwareWaiter
{
	/**
	 * The origin is captured once at class load. Only differences of nowNano are used, so the
	 * origin cancels out of every duration.
	 */
	private static final long NANO_ORIGIN = System.nanoTime();

	//@formatter:off 

	/**
	 * Wrapper of same-named method {@link #await(long, TimeUnit)},
	 * which rethrows {@link InterruptedException} as unchecked exception and {@link Thread#interrupt() sets the interrupt flag}.
	 * 
	 * @param timeout the maximum time to wait, incl. GC time (that time, which the JRE has spent for Garbage Collection activities). 
	 * @param unit the time unit of the timeout argument
	 * @return {@link GcAwareWaiterResult} with the result of the waiting.
	 */
	@Nonnull
	public final GcAwareWaiterResult awaitSafe(long timeout, @Nonnull TimeUnit unit)
	{
		try
		{
			return await(timeout, unit);
		}
		catch(InterruptedException e)
		{
			// The interrupt flag is restored before rethrowing, so code further up can still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw ExceptionUtil.toUnchecked(e);
		}
	}

	/**
	 * Waits until the condition {@link #isFinish()} returns {@code true}.
	 * The timeout is extended by the Garbage Collection time spent since the previous check.
	 * <ul>
	 * <li>When the timeout expires and no Garbage Collection activity happens during the check, this method returns a result with {@link GcAwareWaiterResult#isTimeout()} set to {@code true}.</li>
	 * <li>When the Garbage Collection time accumulated after the timeout exceeds 10 times the requested timeout, this method returns a result with
	 * {@link GcAwareWaiterResult#isTimeout()} and {@link GcAwareWaiterResult#isGcOverheadLimitExceeded()} set to {@code true}.</li>
	 * </ul> 
	 * 
	 * @param timeout the maximum time to wait, incl. GC time (that time, which the JRE has spent for Garbage Collection activities). 
	 * @param unit the time unit of the timeout argument
	 * @return {@link GcAwareWaiterResult} with the result of the waiting.
	 * @throws InterruptedException if the current thread is interrupted
	 */
	@Nonnull
	public final GcAwareWaiterResult await(long timeout, @Nonnull TimeUnit unit) throws InterruptedException
	{
		startAwait();
		final long startTimeNs = GcAwareWaiter.nowNano();
		long startGcTimeMs = getTotalGcTimeMs();
		long totalGcTimeBetweenTimeoutCheckMs = 0L;
		// If the interrupt flag is set here, the loop ends with a non-timeout result, exactly as
		// if the condition had been fulfilled.
		while(!Thread.currentThread().isInterrupted() && !isFinish())
		{
			final long lastGcTimeMs = startGcTimeMs;
			startGcTimeMs = getTotalGcTimeMs();
			// This is only the GC time of the last round, not the total since the start. For
			// example, with a 1000 ms timeout, 1050 ms elapsed and 80 ms of GC in the last round,
			// the check is 1050 > 1080, which is false, so waiting continues.
			final long spendGcTimeMs = startGcTimeMs - lastGcTimeMs;
			if(isTimeoutExpired(timeout, unit, startTimeNs, spendGcTimeMs))
			{
				//immediately timeout, when there is no Garbage Collection process that used a significant amount of time within this idle period
				final long gcTimeAfterTimeoutMs = getTotalGcTimeMs();
				// If the collectors' total has not moved since this round began, no GC is under
				// way, and the timeout is reported at once.
				if(startGcTimeMs == gcTimeAfterTimeoutMs)
				{
					return GcAwareWaiter.createResult(true, false, startTimeNs);
				}

				// look too much Garbage collection time is spend
				totalGcTimeBetweenTimeoutCheckMs += spendGcTimeMs;
				final long timeoutMs = unit.toMillis(timeout);
				if(totalGcTimeBetweenTimeoutCheckMs > 10L * timeoutMs)
				{
					return GcAwareWaiter.createResult(true, true, startTimeNs);
				}
			}
			idle();
		}

		return GcAwareWaiter.createResult(false, false, startTimeNs);
	}

	/**
	 * Forces the current thread to wait 32millis. 
	 */
	protected void idle() throws InterruptedException
	{
		// Thread.sleep throws InterruptedException when the thread is interrupted, and it
		// propagates out of await.
		Thread.sleep(32);
	}

	/** 
	 * The wait condition. When this condition returns <code>true</code> the <code>Waiter</code> will finish. 
	 */
	protected abstract boolean isFinish();

	/** 
	 * Is called immediately before waiting begins.
	 * Override this method if needed.
	 */
	protected void startAwait()
	{
	}

	/** 
	 * Is called periodically during <code>await()</code> to check if the timeout has expired. 
	 * This implementation already takes care of the exact wait time and returns true when the timeout expired. 
	 * However you can override this method to manage different condition. 
	 */
	protected boolean isTimeoutExpired(final long timeout, final @Nonnull TimeUnit unit, final long startTimeNanos, final long additionalTimeoutMs)
	{
		final long durationMs = TimeUnit.NANOSECONDS.toMillis(GcAwareWaiter.nowNano() - startTimeNanos);
		final long timeoutMs = unit.toMillis(timeout);

		// For example, a 1000 ms timeout with 30 ms of GC expires only after more than 1030 ms.
		// Durations are truncated to whole milliseconds.
		return durationMs > timeoutMs + additionalTimeoutMs;
	}

	@Nonnull
	private static GcAwareWaiterResult createResult(boolean timeout, boolean gcOverheadLimitExceeded, long startTimeNs)
	{
		return new GcAwareWaiterResult(timeout, gcOverheadLimitExceeded, GcAwareWaiter.nowNano() - startTimeNs);
	}

	private static long getTotalGcTimeMs()
	{
		long ret = 0L;
		// Times of all collectors are summed. A value of -1, which means the time is undefined, is
		// skipped by the > 0 test.
		for(GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
		{
			long time = gc.getCollectionTime();
			if(time > 0)
				ret += time;
		}
		return ret;
	}

	/**
	 * The JVM-specific time difference in nanoseconds from a fixed but arbitrary origin time.
	 * @see System#nanoTime()
	 */
	private static long nowNano()
	{
		return System.nanoTime() - NANO_ORIGIN;
	}

	/**
	 * A {@link GcAwareWaiter.IncrementalWaiter} is a {@link GcAwareWaiter}, which allows to repeatedly test a condition and returns true if
	 * the condition is fulfilled. If the condition is not fulfilled, the waiter waits a incremental amount of time and a timeout
	 * indicates that the waiting time has been passed.
	 * The Method {@link GcAwareWaiter#isFinish()} tests the condition.
	 */
	//@formatter:on
	public static abstract class IncrementalWaiter extends GcAwareWaiter
	{
		/** initial sleep time in milliseconds */
		private static final double INITAL_SLEEP_TIME = 1.100;

		/**
		 * The start value must be above 1, because raising a value of 1 or less to the power 1.125
		 * would never make it grow.
		 */
		private volatile double sleepTime = INITAL_SLEEP_TIME;

		@Override
		protected final void idle()
		{
			double sleep = sleepTime;

			if(sleep < getMaxSleepTime())
			{
				// The growth is slow at first: 1.1 becomes about 1.113. The sleep stays at 1 ms
				// for about 17 rounds and reaches the 500 ms cap after about 36 rounds.
				sleep = Math.pow(sleep, 1.125);
				sleepTime = Math.min(sleep, getMaxSleepTime());
			}

			// the fraction of milliseconds is dropped for the thread sleep
			ThreadUtil.sleepSafe((int) Math.floor(sleepTime));
		}

		/**
		 * Reset the sleeping Time for a new {@link #await(long, TimeUnit)} call.
		 */
		@Override
		protected final void startAwait()
		{
			// Without this reset, a second await on the same instance would start at the previous,
			// possibly capped, sleep time.
			sleepTime = INITAL_SLEEP_TIME;
		}

		/**
		 * Returns the maximal sleep time between two condition-checks in milliseconds. It defaults to 500.
		 * Override this method to change the sleep time.
		 */
		protected int getMaxSleepTime()
		{
			return 500;
		}
	}
}
