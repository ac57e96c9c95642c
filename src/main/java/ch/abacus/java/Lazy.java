package ch.abacus.java;

import javax.annotation.Nonnull;

/**
 * get must never return null.
 */
@FunctionalInterface
public interface Lazy<T>
{
	/**
	 * May load the value when this method is called if the value is not yet loaded.
	 */
	@Nonnull
	public T get();
}
