/*
 * Hands out one reentrant lock per id value, so threads locking equal ids exclude each other while
 * threads on different ids proceed independently. getLock finds or creates the entry for an id in
 * a shared map and counts one reference per acquisition attempt. Each successful lock must be
 * paired with one unlock on the returned IdLock, which drops that reference and removes the entry
 * when the count reaches zero. A failed tryLock or an interrupted wait drops its own reference.
 * Optionally, a periodic task on the global executor scans the current entries every 3000 ms for
 * two threads each waiting on a lock the other holds.
 */
package ch.abacus.java.concurrent;

import ch.abacus.java.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class IdLocker<T>
{

	private static final Logger LOG = Logger.getLogger(IdLocker.class.getSimpleName());
	/**
	 * Entries exist only while their reference count is above zero, so the map holds just the ids
	 * that are currently locked or waited on.
	 */
	private final HashMap<T, ReentrantIdLock> mReentrantLocks = new HashMap<>();
	/**
	 * Guards the map and every entry's mReferenceCount; it is held only briefly and never while
	 * waiting on a per-id lock.
	 */
	private final ReentrantLock mReentrantLocksLock = new ReentrantLock();
	private final boolean mFair;

	private class ReentrantIdLock
			implements IdLock
	{

		private final ReentrantLock mLock;
		private final T mId;
		/**
		 * Set after acquiring and cleared at unlock; the deadlock scan reads it from the timer
		 * thread.
		 */
		private volatile Thread mHoldingThread;
		/**
		 * Counts outstanding acquisitions, reentrant ones included: a thread locking "a" twice
		 * gives 2, and only its second unlock removes the entry.
		 */
		private volatile int mReferenceCount;
		/**
		 * Set once a deadlock through this lock's holder has been handled, so that holder is
		 * logged and interrupted once until the lock is acquired again.
		 */
		private volatile boolean mDeadlockEncountered;
		private volatile Object mValue;

		private ReentrantIdLock(final T id, boolean fair)
		{

			mId = id;
			mLock = new ReentrantLock(fair);
		}

		private void lock()
		{

			mLock.lock();
			mHoldingThread = Thread.currentThread();
			mDeadlockEncountered = false;
		}

		private boolean tryLock()
		{

			final boolean result = mLock.tryLock();
			if (result) {
				mHoldingThread = Thread.currentThread();
				mDeadlockEncountered = false;
			}
			return result;
		}

		private void lockInterruptibly()
				throws InterruptedException
		{

			mLock.lockInterruptibly();
			mHoldingThread = Thread.currentThread();
			mDeadlockEncountered = false;
		}

		@Override
		public void unlock()
		{

			mHoldingThread = null;
			mLock.unlock();
			mDeadlockEncountered = false;
			// The count changes under the map lock, so a concurrent getLock for the same id either
			// finds this entry before removal and raises the count, or misses it and creates a
			// fresh one.
			mReentrantLocksLock.lock();
			try {
				mReferenceCount--;
				if (mReferenceCount == 0)
					mReentrantLocks.remove(mId);
			} finally {
				mReentrantLocksLock.unlock();
			}
		}

		@Override
		public String toString()
		{

			return mId + " (" + mHoldingThread + "/" + mLock.hasQueuedThreads() + ")";
		}

		// interrupts the holder of another lock if it waits for this lock while this lock's holder waits for that one
		public void checkDeadLock(ArrayList<ReentrantIdLock> list)
		{

			final Thread thisThread = mHoldingThread;
			if(thisThread != null) {
				final ArrayList<ReentrantIdLock> waitingLocks = new ArrayList<>();
				for (final ReentrantIdLock ril : list) {
					if (ril != this) {
						if (ril.mLock.hasQueuedThread(thisThread))
							waitingLocks.add(ril);
					}
				}

				if (waitingLocks.size() > 0) {
					for (final ReentrantIdLock ril : waitingLocks) {
						final Thread otherThread = ril.mHoldingThread;
						if (otherThread != null) {
							if (mLock.hasQueuedThread(otherThread)) {
								// Rechecks both holders read earlier, so a lock that changed hands
								// during the scan is not reported.
								if (mHoldingThread == thisThread && ril.mHoldingThread == otherThread) {
									if (!ril.mDeadlockEncountered) {
										LOG.log(Level.SEVERE, "DeadLock on lock '" + ril.mId + "' thread " + otherThread + "\n" + ExceptionUtil.stackTrace(otherThread.getStackTrace()));
										otherThread.interrupt();
									}
									ril.mDeadlockEncountered = true;
								}
							}
						}
					}
				}
			}
		}

		public Object getValue()
		{
			return mValue;
		}

		public void setValue(Object value)
		{
			mValue = value;
		}
	}

	public IdLocker()
	{
		this(false);
	}

	public IdLocker(final boolean fair)
	{
		this(fair, false);
	}

	public IdLocker(final boolean fair, final boolean deadlockDetection)
	{

		mFair = fair;

		if(deadlockDetection)
			PeriodicTaskExecutor.global().repeatWithPause(
					3000,
					() -> {
						final ArrayList<ReentrantIdLock> list = new ArrayList<>();
						mReentrantLocksLock.lock();
						try {
							list.addAll(mReentrantLocks.values());
						} finally {
							mReentrantLocksLock.unlock();
						}
						if (list.size() > 0) {
							for (final ReentrantIdLock ril : list) {
								ril.checkDeadLock(list);
							}
						}
					});
	}

	@Nonnull
	private ReentrantIdLock getLock(final T id)
	{

		ReentrantIdLock result;

		mReentrantLocksLock.lock();
		try {
			result = mReentrantLocks.get(id);
			if (result == null) {
				result = new ReentrantIdLock(id, mFair);
				mReentrantLocks.put(id, result);
			}
			// Raised on every call, also when the same thread already holds this id.
			result.mReferenceCount++;
		} finally {
			mReentrantLocksLock.unlock();
		}

		return result;
	}

	@Nonnull
	public IdLock lockReentrant(T id)
	{

		final ReentrantIdLock result = getLock(id);
		result.lock();

		return result;
	}

	@Nullable
	public IdLock tryLockReentrant(T id)
	{

		ReentrantIdLock result = getLock(id);
		if (result.tryLock())
			return result;
		// nobody will unlock it, so drop the reference taken by getLock
		mReentrantLocksLock.lock();
		try {
			result.mReferenceCount--;
			if (result.mReferenceCount == 0)
				mReentrantLocks.remove(id);
		} finally {
			mReentrantLocksLock.unlock();
		}
		return null;
	}

	@Nonnull
	public IdLock lockInterruptibly(final T id)
			throws InterruptedException
	{

		final ReentrantIdLock result = getLock(id);
		try {
			result.lockInterruptibly();
		} catch (final InterruptedException e) {
			// nobody will unlock it, so drop the reference taken by getLock
			mReentrantLocksLock.lock();
			try {
				result.mReferenceCount--;
				if (result.mReferenceCount == 0)
					mReentrantLocks.remove(id);
			} finally {
				mReentrantLocksLock.unlock();
			}
			throw e;
		}

		return result;
	}

	@Nullable
	private ReentrantIdLock findLock(final T id)
	{

		mReentrantLocksLock.lock();
		try {
			return mReentrantLocks.get(id);
		} finally {
			mReentrantLocksLock.unlock();
		}
	}

	public boolean isLocked(final T id)
	{

		final ReentrantIdLock lock = findLock(id);
		// No entry means no thread holds or waits for the id, so the answer is false here and 0 in
		// holdCount, which counts only the calling thread's holds.
		return lock != null ? lock.mLock.isLocked() : false;
	}

	public int holdCount(final T id)
	{

		final ReentrantIdLock lock = findLock(id);
		return lock != null ? lock.mLock.getHoldCount() : 0;
	}

	public void setValue(T id, @Nullable Object value)
	{
		final ReentrantIdLock lock = findLock(id);
		// The value lives in the entry, so it is ignored when no entry exists and lost when the
		// last unlock removes the entry.
		if(lock != null)
			lock.setValue(value);
	}

	@Nullable
	public Object getValue(T id)
	{
		final ReentrantIdLock lock = findLock(id);
		return lock != null ? lock.getValue() : null;
	}
}
