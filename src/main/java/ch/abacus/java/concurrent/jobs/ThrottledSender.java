package ch.abacus.java.concurrent.jobs;

import ch.abacus.java.ConfigValues;
import ch.abacus.java.concurrent.Task;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public abstract class ThrottledSender implements JobQueueContainer
{
	/**
	 * Mutable config values for ThrottledSender.
	 * <p>
	 * Be aware that clients have to take care of synchronized access themselves for the shared Config instance.
	 */
	public static final class Config extends ConfigValues
	{
		public long retryDelayMillis = 100;
	}

	private static final Config DEFAULTS = new Config();

	private final JobQueue mQueue;
	private final FlowThrottle mThrottle;
	private final Config mConfig;

	public ThrottledSender(final @Nonnull JobQueue queue, final @Nonnull FlowThrottle throttle, final @Nullable Config config)
	{
		mQueue = queue;
		mThrottle = throttle;
		// Null selects the shared static defaults; otherwise the sender keeps the result of
		// defensiveCopy, not the caller's instance.
		mConfig = null == config ? DEFAULTS : (Config)config.defensiveCopy();
	}

	/**
	 * Messages queued but not yet sent. queued asserts it runs in mQueue's context, and the retry
	 * task is added to mQueue.
	 */
	private int mRemainingSize = 0;
	private boolean mScheduled = false;
	/**
	 * Volatile so a close from another thread is seen by the send loop and by scheduleNextTry.
	 */
	private volatile boolean mClosed = false;

	@Override
	public int approximateNumberOfPendingJobs()
	{
		return mRemainingSize;
	}

	protected final void queued(final int size) throws Exception
	{
		assert mQueue == JobQueue.CURRENT.currentContext();

		mRemainingSize += size;

		tryToSend();
	}

	protected final void queueClosed()
	{
		mClosed = true;
	}

	/**
	 * Send one message. Has to be implemented by a method that sends a single message via a flow-managed path.
	 */
	protected abstract void sendOne() throws Exception;

	private final void tryToSend() throws Exception
	{
		// The count drops only after sendOne returns, so a message whose send throws stays
		// counted.
		while (!mClosed && mRemainingSize > 0 && mThrottle.allowsThrough())
		{
			sendOne();
			mRemainingSize--;
		}

		// Work left after the throttle refused gets a delayed retry; after close nothing is
		// scheduled.
		if (mRemainingSize > 0) scheduleNextTry();
	}

	private final void scheduleNextTry()
	{
		// mScheduled keeps at most one retry pending at a time.
		if (mClosed || mScheduled) return;

		mScheduled = true;

		mQueue.add(mRetryTask, mConfig.retryDelayMillis, TimeUnit.MILLISECONDS);
	};

	private final Task mRetryTask = new Task()
	{
		@Override
		public void run() throws Exception
		{
			// Cleared before sending so tryToSend can schedule the next retry if the throttle
			// still refuses.
			mScheduled = false;

			tryToSend();
		};
	};
}
