/*
 * FIFO queue that holds its elements only through weak references, so an element not reachable
 * from anywhere else can be garbage collected and silently drop out. References whose target is
 * gone are removed lazily. The iterator unlinks them as it passes, poll and peek drop them at the
 * head, and offer, poll and peek trigger a full sweep once the collector has cleared a
 * soft-referenced marker.
 */
package ch.abacus.java.concurrent;

import ch.abacus.java.SpecificObject;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nonnull;

/**
 * A queue that keeps weak references on the elements.
 * @param <E> The element type.
 */
public class ConcurrentWeakQueue<E> extends AbstractQueue<E> implements Queue<E> {

	private final ConcurrentLinkedQueue<WeakReference<E>> mRefQueue = new ConcurrentLinkedQueue<>();

	/**
	 * Soft-referenced marker used to detect garbage collection. Once it reads null, housekeeping
	 * sweeps the queue and installs a new marker.
	 */
	private transient volatile SoftReference<SpecificObject> mHouseKeepingRef = new SoftReference<>(new SpecificObject());

	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {
			private final Iterator<WeakReference<E>> mRefIterator = mRefQueue.iterator();
			private E mNext;
			private boolean mRemovable;

			@Override
			public boolean hasNext() {
				return mNext != null || doNext();
			}

			private boolean doNext() {
				if (mRefIterator.hasNext()) {
					WeakReference<E> we = mRefIterator.next();
					mNext = we.get();
					// Skips and unlinks each cleared reference until a live element or the end of
					// the queue is reached.
					while (mNext == null) {
						//clean
						mRefIterator.remove();
						if (!mRefIterator.hasNext()) {
							return false;
						}
						we = mRefIterator.next();
						mNext = we.get();
					}
					return true;
				}
				return false;
			}

			@Override
			public E next() {
				if (mNext == null) {
					doNext();
				}
				try {
					mRemovable = mNext != null;
					return mNext;
				} finally {
					mNext = null;
				}
			}

			@Override
			public void remove() {
				if (mRemovable) {
					mRemovable = false;
					mRefIterator.remove();
				}
			}
		};
	}

	/**
	 * Counts by a full iteration, so it takes linear time and prunes cleared references along the
	 * way. The count can drop later without any removal.
	 */
	@Override
	public int size() {
		int size = 0;
		Iterator<E> i = iterator();
		while (i.hasNext()) {
			i.next();
			size++;
		}
		return size;
	}

	private void doHouseKeeping() {
		if (mHouseKeepingRef.get() == null) {
			//gc was active. Do some house keeping
			mHouseKeepingRef = new SoftReference<>(new SpecificObject());
			//size runs over the queue and removes possible null values.
			size();
		}
	}

	@Override
	public boolean offer(final @Nonnull E e) {
		if (e == null) {
			throw new NullPointerException();
		}
		doHouseKeeping();
		return mRefQueue.add(new WeakReference<>(e));
	}

	@Override
	public E poll() {
		WeakReference<E> we;
		doHouseKeeping();
		// Cleared references taken off the head are simply dropped, and null is returned only when
		// no live element remains.
		for (we = mRefQueue.poll(); we != null; we = mRefQueue.poll()) {
			E result = we.get();
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	@Override
	public E peek() {
		WeakReference<E> we;
		doHouseKeeping();
		for (we = mRefQueue.peek(); we != null; we = mRefQueue.peek()) {
			E result = we.get();
			if (result != null) {
				return result;
			}
			//clean
			mRefQueue.remove(we);
		}
		return null;
	}
}
