/*
 * Counts in-flight work and runs a callback each time the count falls back to zero, on the thread
 * whose decrement brought it there. wrap brackets a runnable with increment and a finally-guarded
 * decrement, so a task that throws still counts down.
 */
package ch.abacus.java.concurrent;

import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

public class CountDownExecutor {
	private final AtomicLong mCounter = new AtomicLong();
	private final Runnable  mZeroCatchRunnable;

	public CountDownExecutor(@Nonnull final Runnable zeroCatchRunnable) {
		mZeroCatchRunnable = zeroCatchRunnable;
	}

	public void increment() {
		mCounter.incrementAndGet();
	}

	public void decrement() {
		if (mCounter.decrementAndGet() == 0) {
			mZeroCatchRunnable.run();
		}
	}

	public long getCounter() {
		return mCounter.get();
	}

	public @Nonnull Runnable wrap(final @Nonnull Runnable runnable) {
		return () -> {
			increment();
			try {
				runnable.run();
			} finally {
				decrement();
			}
		};
	}
}
