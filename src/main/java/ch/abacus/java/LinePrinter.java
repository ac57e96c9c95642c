/*
 * Declares a single callback that receives one message to output as a line.
 */
package ch.abacus.java;

public interface LinePrinter
{
	void println(CharSequence message);
}
