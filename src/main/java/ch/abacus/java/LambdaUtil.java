/*
 * Offers nop, a static method that accepts any object and does nothing.
 */
package ch.abacus.java;

@SuppressWarnings("UnusedReturnValue")
public final class LambdaUtil
{
	public static void nop(Object o)
	{

	}
}
