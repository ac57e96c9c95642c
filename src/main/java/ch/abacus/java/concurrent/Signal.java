/*
 * Lets threads block until the next signal(). Each signal swaps in a fresh one-count latch and
 * counts down the old one, so earlier waiters are released and later waiters block again.
 */
package ch.abacus.java.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class Signal {

	private AtomicReference<CountDownLatch> mLatchRef
			= new AtomicReference<>(new CountDownLatch(1));

	public Signal() { }

	public void await() throws InterruptedException {
		mLatchRef.get().await();
	}

	public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
		return mLatchRef.get().await(timeout, unit);
	}

	public void signal() {
		mLatchRef.getAndSet(new CountDownLatch(1)).countDown();
	}

}
