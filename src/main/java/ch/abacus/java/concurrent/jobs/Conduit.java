package ch.abacus.java.concurrent.jobs;

/**
 * A processor with one input and one output type, each of which may be the same.
 */
public abstract class Conduit<I, O> extends Sink<I> {

	/**
	 * Null until setReceiver is called; send before that throws NullPointerException.
	 */
	private Receiver<O> mReceiver;
	
	public final void setReceiver(Receiver<O> receiver) {
		mReceiver = receiver;
	}
	
	protected final void send(O msg) throws Exception {
		mReceiver.receive(msg);
	}
}
