package ch.abacus.java;

import javax.annotation.Nonnull;

public interface KeyValueInterface<K extends Comparable<K>,V> {
	/**
	 * Implementations must never return null here.
	 */
	@Nonnull K getKey();
	/**
	 * @return null if no value is stored for the key
	 */
	V getValue();
}
