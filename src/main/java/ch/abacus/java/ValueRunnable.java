/*
 * Callback that consumes one value of type V and returns nothing.
 */
package ch.abacus.java;

public interface ValueRunnable<V>
{
	void run(V value);
}
