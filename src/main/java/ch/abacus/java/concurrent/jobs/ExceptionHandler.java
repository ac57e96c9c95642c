package ch.abacus.java.concurrent.jobs;

/**
 * Job exception handlers simply rethrow any exception received (preferably as an unchecked exception)
 * or execute some behavior. 
 */
public interface ExceptionHandler {
	/**
	 * May rethrow, preferably unchecked, or handle the throwable in place.
	 */
	void handle(Throwable t);
}
