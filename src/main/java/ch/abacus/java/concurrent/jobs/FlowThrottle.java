/*
 * Contract for source throttles: allowsThrough says whether flow may pass now, and
 * approximateNumberOfCloses counts closings; ALWAYS_OPEN never closes.
 */
package ch.abacus.java.concurrent.jobs;

/**
 * Implements a policy for closing a source.
 */
public interface FlowThrottle {
	public boolean allowsThrough();
	long approximateNumberOfCloses();
	
	public static final FlowThrottle ALWAYS_OPEN = new FlowThrottle() {
		@Override
		public boolean allowsThrough() {
			return true;
		}
		
		@Override
		public long approximateNumberOfCloses() {
			return 0;
		}
	};
}
