package ch.abacus.java.io;

/**
 * Encapsulation of a warning (error) messages writer.
 */
public interface WarningWriterInterface {
	/**
	 * Write a warning message.
	 *
	 * @param msg Warning message
	 */
	void writeWarning(final String msg);
}
