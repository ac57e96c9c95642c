/*
 * Dual-threshold throttle whose monitored value is the approximate pending-job count of a queue
 * container, closing above closeAtSize and reopening at or below reopenAtSize.
 */
package ch.abacus.java.concurrent.jobs;

import java.util.logging.Logger;

import javax.annotation.Nonnull;

public final class JobQueueSizeThrottle extends AbstractDualThresholdFlowThrottle {
	private static final Logger LOGGER = Logger.getLogger(JobQueueSizeThrottle.class.getName());

	public static final class Config extends AbstractDualThresholdFlowThrottle.Config {}
	
	private final JobQueueContainer mQueue;	
	
	public JobQueueSizeThrottle(@Nonnull JobQueueContainer queue, int closeAtSize, int reopenAtSize) {
		super(closeAtSize, reopenAtSize, LOGGER);
		mQueue = queue;
	}
	
	/**
	 * The config form reads closeAtValue and reopenAtValue from the shared config fields.
	 */
	public JobQueueSizeThrottle(@Nonnull JobQueueContainer queue, @Nonnull Config config) {
		this(queue, config.closeAtValue, config.reopenAtValue);
	}

	@Override
	protected int queryMonitoredValue() {
		return mQueue.approximateNumberOfPendingJobs();
	}
}
