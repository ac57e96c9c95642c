/*
 * Immutable outcome of GcAwareWaiter.await: whether it ended by timeout, whether excessive GC time
 * ended it, and how long it lasted.
 */
package ch.abacus.java.movie;

/**
 * The result of {@link GcAwareWaiter#await(long, TimeUnit)}
 * 
 * @see #isGcOverheadLimitExceeded()
 */
public final class GcAwareWaiterResult
{
	private final boolean timeout;
	private final boolean gcOverheadLimitExceeded;
	private final long durationNanos;

	/**
	 * The constructor is package-private, and the shown code creates instances only in
	 * GcAwareWaiter.createResult.
	 */
	GcAwareWaiterResult(boolean timeout, boolean gcOverheadLimitExceeded, long durationNanos)
	{
		this.timeout = timeout;
		this.gcOverheadLimitExceeded = gcOverheadLimitExceeded;
		this.durationNanos = durationNanos;
	}

	/**
	 * Whether the waiting was stopped by a timeout.
	 */
	public boolean isTimeout()
	{
		return timeout;
	}

	/**
	 * The condition wasn't achieved within the requested timeout time. But the JRE spent a significant amount of time for Garbage Collection activities.
	 */
	public boolean isGcOverheadLimitExceeded()
	{
		// In GcAwareWaiter, this flag is set only together with isTimeout, never on its own.
		return gcOverheadLimitExceeded;
	}

	/**
	 * The spent waiting time in nanosecond from the start of wait, until the waiting was finish (by timeout or a fulfilled condition).
	 * This value includes the Garbage Collection time.
	 */
	public long getDurationNanos()
	{
		// This is measured from just after startAwait until the result is created, whether the
		// wait ended by fulfilment, interrupt or timeout.
		return durationNanos;
	}

}
