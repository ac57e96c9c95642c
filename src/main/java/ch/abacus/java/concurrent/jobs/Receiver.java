/*
 * Single-method callback that consumes one message and may throw any exception.
 */
package ch.abacus.java.concurrent.jobs;

public interface Receiver<M> {
	public void receive(M e) throws Exception;
}
