package ch.abacus.java.concurrent;

import ch.abacus.java.SpecificObject;

import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import net.jcip.annotations.ThreadSafe;

/**
 * A thread safe pool which can have entries which are expirable.
 * 
 * @param <E>
 *            Entry type
 */
@ThreadSafe
public final class ConcurrentShrinkablePool<E> implements BlockingPool<E> {

	/**
	 * Marker for a slot whose entry failed to be created, deactivated or reactivated. It keeps its
	 * count in entriesInCirculation, and borrowing it creates a fresh entry.
	 */
	private static final Object EMPTY_SLOT = new SpecificObject();

	private final int maxEntriesInCirculation;
	private final EntryFactory<E> entryFactory;

	/**
	 * Fair ordering so that queued borrowers take returned entries roughly in arrival order.
	 */
	private final ReentrantLock lock = new ReentrantLock(true); // NB fair!
	private final Condition notEmpty = lock.newCondition();

	@GuardedBy("lock")
	private final Deque<Object> pool = new LinkedList<Object>();

	// number of items both in the pool and in local threads
	@GuardedBy("lock")
	private int entriesInCirculation = 0;

	// number of threads waiting in queue
	@GuardedBy("lock")
	private int queueWaiters = 0;

	/**
	 * Creates the pool.
	 * 
	 * @param maxEntriesInCirculation
	 *            Number of entries allowed in circulation (held by clients).
	 * @param entryFactory
	 *            the factory to create new entries when necessary.
	 */
	public ConcurrentShrinkablePool(int maxEntriesInCirculation, EntryFactory<E> entryFactory) {
		super();

		this.entryFactory = entryFactory;
		if (maxEntriesInCirculation <= 0)
			throw new IllegalArgumentException();
		this.maxEntriesInCirculation = maxEntriesInCirculation;
	}

	public static abstract class EntryFactory<E> {

		/**
		 * create a new (never before existing) entry. This might fail, which will count as temporary error.
		 * 
		 * @return a ready-to-use newly created entry.
		 */
		protected abstract E create();

		/**
		 * quickly deactivate an entry before it is put into the pool, can be noop.
		 * 
		 * @param entry
		 *            the to-be-deactivated entry
		 */
		protected abstract void deactivate(E entry);

		/**
		 * quickly reactivate an entry before it is going to be borrowed, can be noop.
		 * 
		 * @param entry
		 *            the to-be-reactivated entry
		 */
		protected abstract void reactivate(E entry);

		/**
		 * destroy and release/dispose everything for this entry. Unused object is completely dismissed.
		 * 
		 * @param entry
		 *            nobody wants.
		 */
		protected abstract void discard(E entry);
	}

	public static abstract class ExpiryVisitor<E> {
		/**
		 * check for idleTimeout etc..
		 * 
		 * @param e
		 *            an entry that was idle.
		 * @return false if entry is in use.
		 */
		protected abstract boolean hasExpired(E e);
	}

	@Override
	public final E borrow() throws InterruptedException {
		Object o;
		boolean createNew = false;
		lock.lock();
		try {
			o = pool.pollFirst();
			if (null == o) {
				// The slot is counted before create() runs, so concurrent borrowers cannot exceed
				// the maximum. If create fails, the counted slot comes back as EMPTY_SLOT.
				if (createNew = entriesInCirculation < maxEntriesInCirculation)
					++entriesInCirculation; // and count as 'out'
				else
					++queueWaiters;
			}
		} finally {
			lock.unlock();
		}

		if (null != o) { // shortcut to avoid unnecessary locking
			return tryToReactivate(o);
		}

		// The factory runs outside the lock so that a slow create does not block giveBack or other
		// borrowers.
		if (createNew)
			return tryToCreate();

		lock.lock();
		try {
			// an entry may have been given back before the lock was taken again
			try {
				while (null == (o = pool.pollFirst()))
					notEmpty.await();
			} finally {
				// queueWaiters covers only threads that found no entry and no room to create one.
				// shrink reads it to decide whether it may discard.
				--queueWaiters;
			}
		} finally {
			lock.unlock();
		}
		return tryToReactivate(o);
	}

	@Override
	public final void giveBack(E e) {
		if (null == e)
			throw new IllegalArgumentException();
		// If deactivate throws, the entry is not pooled; an EMPTY_SLOT takes its place and the
		// exception propagates.
		addFirst(tryToDeactivate(e)); // LIFO! (last in first out) makes cache alive. (heat)
	}

	/**
	 * Discards expired entries from the end of the pool. Please note that there is no guarantee of a further borrow.
	 * After the shrink the pool might have all remaining entries borrowed!
	 */
	public final void shrink(ExpiryVisitor<? super E> visitor) throws InterruptedException {
		if (null == visitor)
			throw new IllegalArgumentException();

		// The loop is bounded by the size at the start, so EMPTY_SLOTs moved to the front and
		// entries given back meanwhile are not scanned again.
		for (int i = pool.size(); i > 0; --i) {
			Object o;
			boolean nomore;
			lock.lock();
			try {
				o = pool.pollLast(); // last out!
				nomore = pool.isEmpty();
			} finally {
				lock.unlock();
			}
			if (null == o)
				break; // pool is empty, all entries are borrowed

			if (EMPTY_SLOT == o) {
				// slot left by a failure, move it to the front
				addFirst(o);
				if (nomore)
					return;
			} else {
				@SuppressWarnings("unchecked")
				E e = toEntry(o);
				if (visitor.hasExpired(e)) {
					boolean canDiscard;
					lock.lock();
					try {
						// While borrowers are queued, an expired entry goes back instead of being
						// discarded. Otherwise a waiter could be left with nothing ever to take.
						if (queueWaiters == 0) {
							--entriesInCirculation;
							canDiscard = true;
						} else {
							pool.addLast(e); // something is in the queue. Make sure we have something
							lockedNotEmpty();
							canDiscard = false;
						}
					} finally {
						lock.unlock();
					}
					if (canDiscard)
						entryFactory.discard(e);
					// and continue shrink!
				} else {
					// Entries nearer the front were given back more recently (LIFO), so the first
					// unexpired one from the back ends the scan.
					addLast(e); // and stop
					return;
				}
			}
		}
	}

	final int size() {
		lock.lock();
		try {
			return entriesInCirculation;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * On failure the exception reaches the borrower and an EMPTY_SLOT keeps the already counted
	 * slot available for another try.
	 */
	private E tryToCreate() {
		boolean ok = false;
		try {
			E e = entryFactory.create();
			ok = true;
			return e;
		} finally {
			if (!ok)
				addError();
		}
	}

	private E tryToDeactivate(E e) {
		boolean ok = false;
		try {
			entryFactory.deactivate(e);
			ok = true;
			return e;
		} finally {
			if (!ok)
				addError();
		}
	}

	private E tryToReactivate(Object o) {
		if (EMPTY_SLOT == o)
			return tryToCreate();

		boolean ok = false;
		try {
			E e = toEntry(o);
			entryFactory.reactivate(e);
			ok = true;
			return e;
		} finally {
			if (!ok)
				addError();
		}
	}

	// NB called by ANY thread
	private void addError() {
		lock.lock();
		try {
			pool.addFirst(EMPTY_SLOT);
			lockedNotEmpty();
		} finally {
			lock.unlock();
		}
	}

	private void addFirst(Object o) {
		lock.lock();
		try {
			pool.addFirst(o);
			lockedNotEmpty();
		} finally {
			lock.unlock();
		}
	}

	private void addLast(Object o) {
		lock.lock();
		try {
			pool.addLast(o);
			lockedNotEmpty();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Caller must hold lock, as Condition.signal requires. Each add puts exactly one element, so
	 * waking one waiter is enough.
	 */
	private void lockedNotEmpty() {
		notEmpty.signal(); // one is enough
	}

	@SuppressWarnings("unchecked")
	private E toEntry(Object o) {
		return (E) o;
	}
}
