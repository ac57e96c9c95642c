package ch.abacus.java.concurrent.jobs;

import javax.annotation.Nonnull;

/**
 * A conduit that provides a count of the messages received.
 */
public final class Counter<M> extends Conduit<M, M> {
	/**
	 * Counts before forwarding, so a message whose receiver throws is still counted.
	 */
	private volatile long mCurrentCount = 0;
	
	public Counter(@Nonnull Receiver<M> counted) {		
		setReceiver(counted);
	}
	
    @Override
    protected void process(M e) throws Exception {
        mCurrentCount++;
        send(e);
    }

	public long currentCount() {
		return mCurrentCount;
	}
}
