/*
 * Hysteresis throttle: subclasses supply a monitored value, and the open or closed state flips
 * only when that value crosses one of two separate thresholds.
 */
package ch.abacus.java.concurrent.jobs;

import ch.abacus.java.ConfigValues;

import java.util.logging.Logger;

public abstract class AbstractDualThresholdFlowThrottle extends AbstractFlowThrottle {
	
	public static abstract class Config extends ConfigValues {
		public int closeAtValue;
		public int reopenAtValue;
	}
	
	private final int mCloseAtSize;
	private final int mReopenAtSize;
	
	public AbstractDualThresholdFlowThrottle(int closeAtSize, int reopenAtSize, Logger logger) {
		super(logger);
		mCloseAtSize = closeAtSize;
		mReopenAtSize = reopenAtSize;		
	}
	
	/**
	 * An open throttle stays open up to closeAt inclusive, and a closed one stays closed above
	 * reopenAt; with 100 and 20, open at 101 closes, closed at 50 stays closed, and closed at 20
	 * reopens.
	 */
	@Override
	protected boolean openNow(boolean wasOpen) {
		int currentSize = queryMonitoredValue();
		if (wasOpen) {
			if (currentSize > mCloseAtSize) {
				return false;
			}
		} else {
			if (currentSize <= mReopenAtSize) {
				return true;
			}
		}
		return wasOpen;
	}
	
	protected abstract int queryMonitoredValue();
}
