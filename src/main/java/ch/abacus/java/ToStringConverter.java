package ch.abacus.java;

import javax.annotation.Nonnull;

/**
 * Converts an entity to an string.
 *
 */
public interface ToStringConverter<T>
{
	/**
	 * Implementations must never return null.
	 */
	@Nonnull
	String toString(final T element);
}
