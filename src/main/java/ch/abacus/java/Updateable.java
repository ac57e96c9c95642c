/*
 * Callback with no input and no result, triggered through update.
 */
package ch.abacus.java;

public interface Updateable
{
	void update();
}
