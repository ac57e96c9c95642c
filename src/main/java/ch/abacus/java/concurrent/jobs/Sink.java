package ch.abacus.java.concurrent.jobs;

/**
 * receive is final, so every delivered message goes through process.
 */
public abstract class Sink<M> implements Receiver<M>
{
	protected abstract void process(M message) throws Exception;

	/**
	 * Final implementation just delegating to abstract implementation.
	 */
	@Override
	public final void receive(M o) throws Exception
	{
		process(o);
	}
}
