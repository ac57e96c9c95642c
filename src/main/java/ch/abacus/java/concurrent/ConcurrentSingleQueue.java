/*
 * Blocking queue that holds at most one item: each offer overwrites whatever item is stored, and
 * consumers remove it by atomically swapping it to null. Waiting works through a one-shot latch in
 * mWaitLatch. Every offer installs a fresh latch and counts down the previous one, which releases
 * all threads waiting on that earlier latch; they then race to poll the single item.
 */
package ch.abacus.java.concurrent;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

public class ConcurrentSingleQueue<T> extends AbstractQueue<T> implements BlockingQueue<T> {

	private final AtomicReference<T> mSingleItem = new AtomicReference<>();
	private final AtomicReference<CountDownLatch> mWaitLatch = new AtomicReference<>(new CountDownLatch(1));

	@Override
	public @Nonnull Iterator<T> iterator() {
		return new Iterator<T>() {
			T mItem;
			T mLast;

			@Override
			public boolean hasNext() {
				if (mItem == null) {
					mItem = mSingleItem.get();
					return mItem != null;
				}
				return true;
			}

			@Override
			public T next() {
				if (mItem == null) {
					throw new NoSuchElementException();
				}
				mLast = mItem;
				try {
					return mItem;
				} finally {
					mItem = null;
				}
			}

			@Override
			public void remove() {
				if (mLast != null) {
					// Clears the slot only if it still holds the item returned by next(), so an
					// item offered after that call is kept.
					mSingleItem.compareAndSet(mLast, null);
					mLast = null;
				}
			}
		};
	}

	@Override
	public int size() {
		return peek() == null ? 0 : 1;
	}

	@Override
	public boolean offer(final @Nonnull T t) {
		if (t == null) {
			throw new NullPointerException();
		}
		mSingleItem.set(t);
		// The latch is swapped before it is counted down, so a woken waiter that loses the race
		// for the item sees the new, unreleased latch and blocks again.
		CountDownLatch cdl = mWaitLatch.getAndSet(new CountDownLatch(1));
		if (cdl != null) {
			cdl.countDown();
		}
		return true;
	}

	@Override
	public T poll() {
		return mSingleItem.getAndSet(null);
	}

	@Override
	public T peek() {
		return mSingleItem.get();
	}

	@Override
	public void put(final T t) throws InterruptedException {
		offer(t);
	}

	@Override
	public boolean offer(final T t, final long timeout, final @Nonnull TimeUnit unit) throws InterruptedException {
		return offer(t);
	}

	@Override
	public T take() throws InterruptedException {
		T result;
		// The latch is read before polling. If an offer lands between a failed poll and the wait,
		// it counts down this very latch, so the wakeup is not missed.
		CountDownLatch cdl = mWaitLatch.get();
		for (result = poll(); result == null; result = poll()) {
			if (cdl == null) {
				mWaitLatch.compareAndSet(null, new CountDownLatch(1));
			} else {
				cdl.await();
			}
			cdl = mWaitLatch.get();
		}
		return result;
	}

	@Override
	public T poll(long timeout, final @Nonnull TimeUnit unit) throws InterruptedException {
		CountDownLatch cdl = mWaitLatch.get();
		T result = poll();
		if (result == null) {
			while (cdl == null) {
				if (mWaitLatch.compareAndSet(null, new CountDownLatch(1))) {
					cdl = mWaitLatch.get();
				}
			}
			// Waits only once, and another consumer may take the item first, so the result can
			// still be null before the timeout has passed.
			cdl.await(timeout, unit);
			return poll();
		}
		return result;
	}

	@Override
	public int remainingCapacity() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int drainTo(final @Nonnull Collection<? super T> c) {
		final T result = poll();
		if (result == null) {
			return 0;
		}
		c.add(result);
		return 1;
	}

	@Override
	public int drainTo(final @Nonnull Collection<? super T> c, final int maxElements) {
		return maxElements > 0 ? drainTo(c) : 0;
	}
}
