/*
 * Base for throttles that keep an open/closed flag, which starts open: each allowsThrough call
 * passes the last stored state to the subclass's openNow, stores the answer by compare-and-set,
 * and on a real change logs it and counts closes.
 */
package ch.abacus.java.concurrent.jobs;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public abstract class AbstractFlowThrottle implements FlowThrottle {
	
	private final Logger mLogger;
	private volatile AtomicBoolean mIsOpen = new AtomicBoolean(true);
	private volatile long mApproximateNumberOfCloses = 0;
	
	public AbstractFlowThrottle(@Nonnull Logger logger) {
		mLogger = logger;
	}
	
	@Override
	public final boolean allowsThrough() {
		boolean openNow = openNow(mIsOpen.get());
		// compareAndSet(!openNow, openNow) succeeds only when the stored state differs, so only a
		// caller that changes the state logs it and bumps the close count.
		if (mIsOpen.compareAndSet(!openNow, openNow)) {
			if (openNow) {
				mLogger.log(Level.FINER, "Reopening");
			} else {
				mLogger.log(Level.FINER, "Closing");
				mApproximateNumberOfCloses += 1;
			}
		}
		return openNow;
	}
	
	@Override
	public final long approximateNumberOfCloses() {
		return mApproximateNumberOfCloses;
	}
	
	protected abstract boolean openNow(boolean wasOpen);
}
