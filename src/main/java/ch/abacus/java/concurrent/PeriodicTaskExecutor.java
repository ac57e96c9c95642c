/*
 * Runs delayed and repeating tasks on one daemon Timer thread, passing each run through tryToRun
 * from TaskExecutor. Fixed-pause tasks cancel themselves when tryToRun returns false. A
 * PeriodicTask is scheduled one run at a time, each after the delay the task itself asks for.
 * Unless the liveness interval is zero, the constructor also starts a ticker on this executor's
 * timer and a checker on the separate watchdog executor, which logs when the ticker has stalled.
 */
package ch.abacus.java.concurrent;

import ch.abacus.java.ThrottledLogMessage;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import net.jcip.annotations.ThreadSafe;

/**
 * Executes delayed and periodic tasks on a single timer thread.
 */
@ThreadSafe
public final class PeriodicTaskExecutor
		extends TaskExecutor
{

	static final Logger LOGGER = Logger.getLogger(PeriodicTaskExecutor.class.getName());

	private static final long LIVENESS_CHECK_EVERY_MS = TimeUnit.SECONDS.toMillis(10 * 1000);
	private static final long MINIMUM_DELAY_MS = 50;

	/**
	 * Declared before GLOBAL, so it already exists when GLOBAL's constructor registers its checker
	 * with it; its liveness interval of 0 keeps it from watching itself.
	 */
	private static final PeriodicTaskExecutor WATCHDOG = new PeriodicTaskExecutor("Watchdog", 10, 0);
	private static final PeriodicTaskExecutor GLOBAL = new PeriodicTaskExecutor("Global");

	/**
	 * A default global instance that can be used when no custom instance is needed
	 */
	public static PeriodicTaskExecutor global() {
		return GLOBAL;
	}

	static PeriodicTaskExecutor watchdog() {
		return WATCHDOG;
	}

	static Timer watchdogTimer() {
		return WATCHDOG.mTimer;
	}

	private final Timer mTimer;
	private final ThrottledLogMessage mTimeoutMsg;
	private final long mMinimumDelayMs;
	volatile int numberOfTimeouts = 0;

	/**
	 * Create a default {@link PeriodicTaskExecutor}
	 * @param name the name of the executor thread
	 */
	public PeriodicTaskExecutor(String name)
	{
		this(name, MINIMUM_DELAY_MS, LIVENESS_CHECK_EVERY_MS);
	}

	PeriodicTaskExecutor(String name, final long minimumDelayMs, final long livenessCheckEveryMs)
	{
		super(PeriodicTaskExecutor.LOGGER);

		mMinimumDelayMs = minimumDelayMs;
		mTimer = new Timer("Periodic task timer " + name, true);

		if (livenessCheckEveryMs > 0) {
			mTimeoutMsg = new ThrottledLogMessage(
					LOGGER, 10, TimeUnit.MINUTES.toMillis(1),
					Level.WARNING, Level.SEVERE,
					"Periodic task executor " + name + ": heartbeat skipped.");
			startWatchdog(livenessCheckEveryMs);
		}
		else mTimeoutMsg = null;
	}

	public long getMinimumDelayMs()
	{
		return mMinimumDelayMs;
	}

	public CancelableTask onceAfter(long delayMs, @Nonnull final Task task)
	{
		// Delays under the minimum (50 ms by default) are rejected, not rounded up.
		if (delayMs < mMinimumDelayMs)
			throw new IllegalArgumentException("delayMs too low");

		final TimerTask timerTask;
		mTimer.schedule(
				timerTask = new TimerTask() {

					@Override
					public void run()
					{
						tryToRun(task);
					}

				},
				delayMs
		);

		return new CancelableTask() {

			private volatile boolean mCancelled;

			@Override
			public void cancelTask()
			{
				mCancelled = true;
				timerTask.cancel();
			}

			@Override
			public boolean isCancelled()
			{
				return mCancelled;
			}
		};
	}

	@Nonnull
	public CancelableTask repeatWithPause(long pauseMs, @Nonnull final Task task)
	{
		if(pauseMs < mMinimumDelayMs)
			throw new IllegalArgumentException("pauseMs too low");
		final TimerTask timerTask = new TimerTask() {

			@Override
			public void run()
			{
				if(!tryToRun(task))
					cancel();
			}
		};
		// Timer.schedule with a period spaces each run by the pause after the previous run's
		// actual start, rather than keeping a fixed rate.
		mTimer.schedule(timerTask, pauseMs, pauseMs);
		return new CancelableTask() {

			private volatile boolean mCancelled;

			@Override
			public void cancelTask()
			{
				mCancelled = true;
				timerTask.cancel();
			}

			@Override
			public boolean isCancelled()
			{
				return mCancelled;
			}
		};
	}

	public CancelableTask repeatWithPause(@Nonnull final PeriodicTask task)
	{
		final PeriodicTaskWrapper wrapper = new PeriodicTaskWrapper(task);
		wrapper.reschedule();
		return wrapper;
	}

	private final class PeriodicTaskWrapper
		implements CancelableTask
	{
		private final PeriodicTask mTask;
		private volatile TimerTask mCurrentScheduled;
		private volatile boolean mCancelled;

		private PeriodicTaskWrapper(final PeriodicTask task)
		{
			mTask = task;
		}

		/**
		 * Asks the task for its next delay, and 0 ends the cycle. The first call runs in the
		 * caller's thread, so an exception or a too-low delay reaches the caller of
		 * repeatWithPause; later calls run on the timer thread after a successful run, and their
		 * exceptions are only logged.
		 */
		public void reschedule()
		{
			if (!mCancelled) {

				final long scheduleAfterMs;
				try {
					scheduleAfterMs = mTask.rescheduleAfterMs();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}

				if(scheduleAfterMs == 0)
					return; // task either finished itself or was canceled

				if(scheduleAfterMs < mMinimumDelayMs)
					throw new IllegalArgumentException("rescheduleAfterMs too low");

				final TimerTask timerTask = new TimerTask() {

					@Override
					public void run()
					{
						mCurrentScheduled = null;
						if (!mCancelled)
							if(tryToRun(mTask))
								try {
									reschedule();
								} catch (Exception e) {
									logUncaught(e);
								}
					}
				};

				mTimer.schedule(timerTask, scheduleAfterMs);
				// Kept so cancelTask can cancel the pending run; a run that has already started
				// checks mCancelled instead.
				mCurrentScheduled = timerTask;
			}
		}

		@Override
		public void cancelTask()
		{
			mCancelled = true;
			TimerTask timerTask = mCurrentScheduled;
			if(timerTask != null)
				timerTask.cancel();
		}

		@Override
		public boolean isCancelled()
		{
			return mCancelled;
		}
	}

	private volatile long mLivenessTicker = 0;

	private void startWatchdog(final long livenessCheckEveryMs)
	{
		repeatWithPause(livenessCheckEveryMs / 4, new Task() { // ticks four times per liveness check
			@Override
			public void run()
					throws Exception
			{
				mLivenessTicker++;
			}
		});

		watchdog().repeatWithPause(livenessCheckEveryMs, new Task() { // reports once when no tick happened since the last check

			// Starts from the ticker value at registration; each check compares against the value
			// seen at the previous check.
			private long mOldTicker = mLivenessTicker;
			private long mReportedTicker = -1;

			@Override
			public void run()
					throws Exception
			{
				// Example: if the ticker reads 7 on two checks in a row, the timeout is reported
				// and mReportedTicker becomes 7; later checks still at 7 stay silent, and once it
				// moves to 8, tracking resumes and a new stall can be reported.
				if (mLivenessTicker == mOldTicker) {
					if (mReportedTicker != mOldTicker) {
						mReportedTicker = mOldTicker;
						reportTimeout();
					}
				}
				else
					mOldTicker = mLivenessTicker;
			}
		});
	}

	private void reportTimeout()
	{
		// Counts every report, whatever mTimeoutMsg then does with the log call.
		numberOfTimeouts++;
		mTimeoutMsg.log();
	}
}
