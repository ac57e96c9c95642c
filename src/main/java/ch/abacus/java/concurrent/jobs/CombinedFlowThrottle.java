/*
 * Throttle that is open only while every wrapped throttle allows through; with none given it is
 * always open.
 */
package ch.abacus.java.concurrent.jobs;

import java.util.logging.Logger;

public final class CombinedFlowThrottle extends AbstractFlowThrottle {
	private static final Logger LOGGER = Logger.getLogger(CombinedFlowThrottle.class.getName());
	
	private final FlowThrottle[] mThrottles;

	public CombinedFlowThrottle(FlowThrottle... throttles) {
		super(LOGGER);
		mThrottles = throttles.clone();
	}

	@Override
	protected boolean openNow(boolean wasOpen) {
		for (FlowThrottle t : mThrottles) {
			// Returning at the first refusal leaves later throttles unqueried, so their own state
			// is not updated on this call.
			if (!t.allowsThrough()) {
				return false;
			}
		}
		return true;
	}
	
}
