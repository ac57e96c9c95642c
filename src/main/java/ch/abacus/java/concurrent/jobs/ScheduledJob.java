package ch.abacus.java.concurrent.jobs;

import ch.abacus.java.concurrent.Task;

/**
 * Implements the functionality for a job that is re-run repeatedly based on its scheduling options.
 * 
 * 
 */
public abstract class ScheduledJob implements Task
{
	private final FlowThrottle mThrottle;

	public ScheduledJob()
	{
		this(FlowThrottle.ALWAYS_OPEN);
	}

	public ScheduledJob(final FlowThrottle throttle)
	{
		mThrottle = throttle;
	}

	@Override
	public void run() throws Exception
	{
		// Loops until the throttle refuses or doRunOnce asks for no further run; the throttle is
		// checked before every run, including the first.
		while (mThrottle.allowsThrough() && runOnce())
		{
		}
	}

	public final boolean runOnce() throws Exception
	{
		return doRunOnce();
	}

	/**
	 * Abstract implementation.
	 * 
	 * @return true if a subsequent run should be performed, false otherwise
	 */
	protected abstract boolean doRunOnce() throws Exception;
}
