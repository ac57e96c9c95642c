/*
 * Consumer of a value of type V whose runValue may throw E.
 */
package ch.abacus.java;

public interface ValueTask<V, E extends Throwable>
{
	void runValue(V value) throws E;
}
