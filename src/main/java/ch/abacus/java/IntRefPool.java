/*
 * Hands out increasing Integer references from an atomic counter and stores each object under its
 * reference in a concurrent map, where get, contains and remove look it up.
 */
package ch.abacus.java;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

public class IntRefPool<T> {

	private final ConcurrentHashMap<Integer, T> mPool = new ConcurrentHashMap<>();
	private final AtomicInteger mRefCounter = new AtomicInteger();

	public Integer create(@Nonnull T object) {
		Integer result = mRefCounter.getAndIncrement();
		// This can only happen after the counter wraps around to a reference that is still held.
		if (mPool.containsKey(result)) {
			throw new IllegalStateException("IntRefPool is full");
		}
		mPool.put(result, object);
		return result;
	}

	public T remove(@Nonnull Integer ref) {
		return mPool.remove(ref);
	}

	public T get(@Nonnull Integer ref) {
		return mPool.get(ref);
	}

	public boolean contains(@Nonnull Integer ref) {
		return mPool.containsKey(ref);
	}
}
