package ch.abacus.java.concurrent;

/**
 * Release is the only operation. Call it once per acquisition, e.g. from a finally block.
 */
public interface IdLock {
	/**
	 * unlock exactly once.
	 */
	public void unlock();
}
