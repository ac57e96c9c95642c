/*
 * Wraps a base throttle so its state changes take effect only after a delay: when the base first
 * differs from the current state, a deadline is set from the close or reopen delay provider, and
 * the switch happens only if the base still differs once the deadline is reached. Delay providers
 * give the next delay in milliseconds for each transition; the constant one returns a fixed value,
 * and growing ones increase with every call and fall back to the base after a quiet period. A
 * TimeLine supplies the clock for both.
 */
package ch.abacus.java.concurrent.jobs;

import ch.abacus.java.TimeLine;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class DelayedFlowThrottle extends AbstractFlowThrottle {
	private static final Logger LOGGER = Logger.getLogger(DelayedFlowThrottle.class.getName()); 
	
	public interface DelayProvider {
		long next();
	}
	
	public static final DelayProvider NO_DELAY = new ConstantDelay(0, TimeUnit.MILLISECONDS); 
	
	public static final class ConstantDelay implements DelayProvider {
		private final long mDelay;
	
		public ConstantDelay(long delay, @Nonnull TimeUnit timeUnit) {
			mDelay = timeUnit.toMillis(delay);
		}
	
		@Override
		public long next() {
			return mDelay;
		}
	}
	
	/**
	 * Each next() returns the current delay and grows it for the following call, but first goes
	 * back to the base if resetAfter has passed since the previous call or construction; with base
	 * 100 and increment 50, calls give 100, 150, 200, then 100 again after a quiet period.
	 */
	public static abstract class GrowingDelay implements DelayProvider {
		private final long mBaseDelay;
		private final long mResetAfter;
		private final TimeLine mTimeLine;
		private volatile long mNextDelay;
		private volatile long mResetAt;
	
		public GrowingDelay(long baseDelay, long resetAfter, @Nonnull TimeUnit timeUnit, @Nonnull TimeLine timeLine) {
			mBaseDelay = timeUnit.toMillis(baseDelay);
			mResetAfter = timeUnit.toMillis(resetAfter);
			mTimeLine = timeLine;
			mResetAt = mTimeLine.fromNow(mResetAfter);
			mNextDelay = mBaseDelay;
		}
	
		@Override
		public final long next() {
			if (mTimeLine.reached(mResetAt)) {
				mNextDelay = mBaseDelay;
			}
			// The reset deadline moves forward on every call, so only a gap of at least resetAfter
			// between calls resets the delay.
			mResetAt = mTimeLine.fromNow(mResetAfter);
			long currentDelay = mNextDelay;
			mNextDelay = grow(mNextDelay);
			return currentDelay;
		}
	
		protected abstract long grow(long delay);
	}
	
	public static final class LinearlyGrowingDelay extends GrowingDelay {
		private final long mIncrement;
	
		public LinearlyGrowingDelay(long baseDelay, long increment, long resetAfter, @Nonnull TimeUnit timeUnit, @Nonnull TimeLine timeLine) {
			super(baseDelay, resetAfter, timeUnit, timeLine);
			mIncrement = timeUnit.toMillis(increment);
		}
	
		@Override
		protected long grow(long currentDelay) {
			return currentDelay + mIncrement;
		}
	}
	
	private final FlowThrottle mBaseThrottle;
	private final DelayProvider mCloseDelay;
	private final DelayProvider mReopenDelay;
	private final TimeLine mTimeLine;
	private volatile boolean mTransitioning = false;
	private volatile boolean mTransitionFrom;
	private volatile long mTransitionAt;
	
	public DelayedFlowThrottle(@Nonnull FlowThrottle baseThrottle, @Nonnull DelayProvider closeDelay, @Nonnull DelayProvider reopenDelay, @Nonnull TimeLine timeLine) {
		super(LOGGER);
		mBaseThrottle = baseThrottle;
		mCloseDelay = closeDelay;
		mReopenDelay = reopenDelay;
		mTimeLine = timeLine;		
	}

	@Override
	protected synchronized boolean openNow(boolean wasOpen) {
		// Once wasOpen holds the flipped state, the transition is over and a differing base starts
		// a new delay.
		if (mTransitioning && wasOpen == mTransitionFrom) {
			if (mBaseThrottle.allowsThrough() == wasOpen) {
				// The base returned to the current state before the deadline, so the pending
				// transition is dropped here.
				mTransitioning = false;
			} else if (mTimeLine.reached(mTransitionAt)) {
				// Deadline reached with the base still differing: flip now. mTransitioning stays
				// set, so a concurrent caller still passing the old state flips alike.
				return !wasOpen; 
			}
		} else if (mBaseThrottle.allowsThrough() != wasOpen) {
			// The delay depends on direction: leaving open uses the close delay and leaving closed
			// uses the reopen delay, and a deadline is drawn only when no transition from this
			// state is pending.
			mTransitionAt = mTimeLine.fromNow((wasOpen ? mCloseDelay : mReopenDelay).next());
			mTransitionFrom = wasOpen;
			mTransitioning = true;
		}
		return wasOpen;
	}
}
