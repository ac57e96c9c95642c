package ch.abacus.java.concurrent;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

public abstract class LazyInitRef<T>
{
	private final AtomicReference<T> mRef = new AtomicReference<>();

	/**
	 * Returns the value, creating it on first access.
	 * Keep a single instance of this class (e.g. in a field); creating a new one
	 * for every access creates a new value each time.
	 */
	@Nonnull
	public final T get()
	{
		T result = mRef.get();

		if(result == null) {
			// Several threads may call create concurrently. Only the first value set is kept, and
			// every caller gets that one.
			result = create();
			if (!mRef.compareAndSet(null, result))
				result = mRef.get();
		}

		return result;
	}

	@Nonnull
	protected abstract T create();
}
