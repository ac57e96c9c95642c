/*
 * Keeps idle objects for reuse: borrowObject takes one from the idle list or creates a new one
 * through createObject, and returnObject puts it back unless the pool is full or inactive, in
 * which case deactivateObject disposes of it. Objects implementing PoolSelectionHintsProvider are
 * also indexed by hint key, so a borrower passing a hint can get a matching object. The idle list
 * and the hint index are guarded by mLock, created lazily and set to null by drain. createObject
 * and the borrow and return hooks run outside the lock.
 */
package ch.abacus.java.concurrent;

import ch.abacus.java.CollectionUtil;
import ch.abacus.java.Handler;
import ch.abacus.java.IntRange;
import ch.abacus.java.StringUtil;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The base class for pools. The most important method to override is {@link #createObject()}.
 * It can also be useful to do initialization stuff when an object is returned.
 * @param <T>
 */
public abstract class Pool<T>
{

	private final ReentrantLock mLock = new ReentrantLock();
	/**
	 * Idle objects in return order; index 0 is taken first.
	 */
	private ArrayList<T> mPool;
	/**
	 * Maps each hint key to the idle objects returned with it; such objects stay in mPool too, so
	 * removal must update both.
	 */
	private TreeMap<String, ArrayList<T>> mPoolHintIndex;
	private volatile int mMaxPoolSize = 8;
	private volatile boolean mActive = true;
	private volatile boolean mAutoClose;

	public int getMaxPoolSize()
	{
		return mMaxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize)
	{
		if (maxPoolSize < 0)
			throw new IllegalArgumentException("maxPoolSize must be >= 0");
		mMaxPoolSize = maxPoolSize;
		mLock.lock();
		try {
			// Drops the oldest idle objects first: with 5 idle and a new maximum of 3, the first
			// two are removed and disposed of while the lock is held.
			if (mPool != null && mPool.size() > mMaxPoolSize)
				while (mPool.size() > mMaxPoolSize) {
					final T surplus = mPool.removeFirst();
					cleanupHintIndex(surplus);
					deactivateObject(surplus);
				}
		} finally {
			mLock.unlock();
		}
	}

	@Nonnull
	protected abstract T createObject();

	protected void deactivateObject(T object) {
		// Closes only when auto-close is on; an IOException from close is swallowed, so disposal
		// never fails the caller.
		if(isAutoClose() && object instanceof Closeable) {
			try {
				((Closeable) object).close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	protected void passivateObject(T object) {
		// nop
	}

	protected boolean isReusable() {
		return true;
	}

	/**
	 * Called when a selection hint is given and pooled objects provide hints
	 * @param selectionHint
	 * @return the best matching key of poolSelectionHints to identify the pool version
	 */
	@Nullable
	protected String findBestFittingPoolItem(String selectionHint) {

		return CollectionUtil.findNearestPathKey(mPoolHintIndex, selectionHint);
	}

	private void cleanupHintIndex(T object)
	{
		if (mPoolHintIndex != null) {
			for (ArrayList<T> subPool : mPoolHintIndex.values()) {
				// Matches by identity, not equals, then removes keys left empty so a later lookup
				// doesn't land on an empty list.
				subPool.removeIf(t -> t == object ? true : false);
			}
			mPoolHintIndex.entrySet().removeIf(e -> {
				return (e.getValue() == null || e.getValue().isEmpty());
			});
		}
	}

	/**
	 * If the object you return ist {@link PoolSelectionHintsProvider} you get some detailed control
	 * about the object you retrieve.
	 * @param selectionHint
	 * @return
	 */
	@Nonnull
	public final T borrowObject(String selectionHint)
	{
		if(!mActive)
			throw new IllegalStateException("Cannot borrow objects from inactive pool.");
		T result = null;
		mLock.lock();
		try {
			// The chosen object is taken off its hint list, the idle list and every other hint
			// list it appears in.
			if (mPoolHintIndex != null && selectionHint != null) {
				String key = findBestFittingPoolItem(selectionHint);
				if (key != null) {
					final ArrayList<T> possibleItems = mPoolHintIndex.get(key);
					if (possibleItems != null && !possibleItems.isEmpty()) {
						result = possibleItems.removeFirst();
						mPool.remove(result);
						cleanupHintIndex(result);
					}
				}
			}

			if (result == null && mPool != null && !mPool.isEmpty()) {
				// Without a hint, an object with no hints is preferred, leaving hinted objects for
				// borrowers that ask for them.
				if(selectionHint == null) {
					Iterator<T> i = mPool.iterator();
					while(i.hasNext()) {
						result = i.next();
						if (result instanceof PoolSelectionHintsProvider) {
							final PoolSelectionHintsProvider pshp = (PoolSelectionHintsProvider) result;
							if(pshp.poolSelectionHints().isEmpty()) {
								i.remove();
								cleanupHintIndex(result);
								break;
							}
						}
						else {
							i.remove();
							cleanupHintIndex(result);
							break;
						}
						result = null;
					}
				}
				// A hint that matched nothing also ends up here and takes the oldest idle object.
				if(result == null) { // fall back to the first pooled object
					result = mPool.removeFirst();
					cleanupHintIndex(result);
				}
			}
		} finally {
			mLock.unlock();
		}

		// Creation happens after the lock is released; beforeBorrowed runs only for reused
		// objects.
		if (result == null) {
			result = createObject();
		} else
			beforeBorrowed(result);

		return result;
	}

	protected boolean preferNewInstanceForHint(@Nonnull final String selectionHint)
	{
		return false;
	}

	protected void beforeBorrowed(T object) {
		// nop
	}

	@Nonnull
	public final T borrowObject()
	{
		return borrowObject(null);
	}

	public final void returnObject(@Nonnull final T object)
	{
		// Runs before the active check, so an object about to be disposed of is passivated first.
		passivateObject(object);

		if(!mActive) {
			deactivateObject(object);
		}
		else {
			boolean poolIsFull = false;

			mLock.lock();
			try {
				if (mPool == null)
					mPool = new ArrayList<>();

				// With mMaxPoolSize at 0, every returned object is disposed of.
				if (mPool.size() < mMaxPoolSize) {

					// Double check if object is not already in pool
					if (!mPool.contains(object)) {
						mPool.add(object);
					}

					if (object instanceof PoolSelectionHintsProvider) {
						for (String key : ((PoolSelectionHintsProvider) object).poolSelectionHints()) {
							// Each key accepted by StringUtil.is gets an index entry, created on
							// first use.
							if (StringUtil.is(key)) {
								if (mPoolHintIndex == null)
									mPoolHintIndex = new TreeMap<>();
								final ArrayList<T> hintList = mPoolHintIndex.computeIfAbsent(key, k -> { return new ArrayList<>(); });

								if (!hintList.contains(object)) {
									hintList.add(object);
								}
							}
						}
					}
				} else {
					poolIsFull = true;
				}
			} finally {
				mLock.unlock();
			}

			if(poolIsFull)
				deactivateObject(object);
		}
	}

	public final void drain() {

		final ArrayList<T> saved;

		mLock.lock();
		try {
			// Swaps both structures out under the lock and disposes of the saved objects
			// afterwards, so borrowers and returners aren't blocked by close calls.
			saved = mPool;
			mPool = null;
			mPoolHintIndex = null;
		} finally {
			mLock.unlock();
		}

		if(saved != null)
			while(!saved.isEmpty())
				deactivateObject(saved.removeFirst());

		drained();
	}

	/**
	 * called when objects are cleared (after close and others), provide your own version if needed
	 */
	protected void drained() {
		// nop
	}

	public final boolean isActive()
	{
		return mActive;
	}

	public final void setActive(boolean active)
	{
		// Reactivation is refused when isReusable is false; deactivation drains at once.
		if(active && !isReusable())
			throw new IllegalStateException("This pool cannot be reused!");
		mActive = active;
		if(!isActive())
			drain();
	}

	public final void deactivatePool() {
		setActive(false);
	}

	public void run(@Nullable final Handler<T> handler)
	{
		if (handler != null) {
			// The finally block returns the object even when the handler throws; a null handler
			// borrows nothing.
			final T tempInstance = borrowObject();
			try {
				handler.handle(tempInstance);
			} finally {
				returnObject(tempInstance);
			}
		}
	}

	public <R> R call(@Nonnull final Function<T, R> function)
	{
		final T tempInstance = borrowObject();
		try {
			return function.apply(tempInstance);
		} finally {
			returnObject(tempInstance);
		}
	}

	/**
	 * Each object is taken out of the pool while the consumer runs, so no borrower gets it at the
	 * same time. The loop is capped at the idle count seen at the start; each pass takes the
	 * oldest object and appends it back at the end, so the list rotates.
	 */
	public void forEach(@Nonnull final Consumer<T> consumer)
	{
		final int size;

		mLock.lock();
		try {
			if(mPool == null || mPool.isEmpty())
				return;
			size = mPool.size();
		} finally {
			mLock.unlock();
		}

		final ArrayList<T> processedItems = new ArrayList<>();

		IntRange.fromZeroTo(size)
				.forEach(i -> {

					final HashSet<String> hints = new HashSet<>();
					final T tempObject;
					mLock.lock();
					try {
						if (mPool == null || mPool.isEmpty()) {
							return;
						}
						tempObject = mPool.removeFirst();

						if (mPoolHintIndex != null) {
							for (Map.Entry<String, ArrayList<T>> me : mPoolHintIndex.entrySet()) {
								if (me.getValue().removeIf(t -> t == tempObject)) {
									hints.add(me.getKey());
								}
							}
						}

						// An object that was already processed means the loop has wrapped around,
						// for example after concurrent borrows shrank the list; it is put back
						// with its hints and not processed again.
						if (processedItems.contains(tempObject)) {
							mPool.add(tempObject);
							for (String hint : hints)
								mPoolHintIndex.get(hint).add(tempObject);
							return;
						}
					} finally {
						mLock.unlock();
					}

					consumer.accept(tempObject);

					mLock.lock();
					try {
						// A drain during the consumer call leaves no pool to return to, so the
						// object is disposed of.
						if (mPool == null) {
							deactivateObject(tempObject);
							return;
						}
						if(!mPool.contains(tempObject))
							mPool.add(tempObject);

						if(mPoolHintIndex != null) {
							for (String hint : hints) {
								ArrayList<T> phi = mPoolHintIndex.get(hint);
								if (phi != null) {
									if (!phi.contains(tempObject))
										phi.add(tempObject);
								}
							}
						}

						processedItems.add(tempObject);
					} finally {
						mLock.unlock();
					}
				});
	}

	public boolean isAutoClose()
	{
		return mAutoClose;
	}

	public void setAutoClose(boolean autoClose)
	{
		mAutoClose = autoClose;
	}

	public final int getPooledObjectsSize()
	{
		mLock.lock();
		try {
			return mPool == null ? 0 : mPool.size();
		} finally {
			mLock.unlock();
		}
	}

	public boolean contains(final T item)
	{
		mLock.lock();
		try {
			if(mPool != null && mPool.contains(item))
				return true;

			if(mPoolHintIndex != null) {
				for(Map.Entry<String, ArrayList<T>> me : mPoolHintIndex.entrySet()) {
					if(me.getValue().contains(item))
						return true;
				}
			}

			return false;
		} finally {
			mLock.unlock();
		}
	}
}
