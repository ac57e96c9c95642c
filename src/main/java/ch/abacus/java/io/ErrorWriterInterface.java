package ch.abacus.java.io;

/**
 * Sink for error texts that should be recorded rather than thrown further.
 */
public interface ErrorWriterInterface {
	
	/**
	 * Writes the given errortext somewhere. This is an error inside actual execution,
	 * try-catch blocks with RuntimeExceptions should use this method to log their errors,
	 * usually they should not be thrown further up the callhierarchy.
	 * @param errorText errortext to print
	 */
	void writeError(String errorText);

}
