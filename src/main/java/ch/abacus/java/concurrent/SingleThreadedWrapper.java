package ch.abacus.java.concurrent;

import ch.abacus.java.ExceptionUtil;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Verkapselt ein Objekt, so daß sämtliche darauf auszuführenden Verarbeitungen
 * in einer Warteschlange hintereinander gereiht und in einem dedizierten
 * Hintergrund-Thread ausgeführt werden sollen.
 */
public abstract class SingleThreadedWrapper<C> extends TaskExecutor 
		implements Closeable {
		
	private final BlockingQueue<ThrowingJob<?,?>> mJobQueue
			= new LinkedBlockingQueue<>();

	/**
	 * Runs queued jobs one at a time until interrupted. Nothing is processed before start(), so
	 * scheduleAndWait blocks until then.
	 */
	private final Thread mJobRunner = new Thread() {
		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					tryToRun(mJobQueue.take());
				}
			}
			catch (InterruptedException e) {
				// Restores the interrupt flag that take() cleared, so the thread state shows why
				// the loop ended.
				interrupt();
			}
		}	
	};
	
	private final C mThreadContext;
	
	/**
	 * Der Thread wird erst mit {@link #start()} gestartet.
	 * @param name Name für den Thread
	 * @param threadContext Objekt, das im Thread verwendet wird.
	 */
	protected SingleThreadedWrapper(String name, C threadContext) {
		mThreadContext = threadContext;
		mJobRunner.setDaemon(true);
		mJobRunner.setName("Single-threaded runner for " + name);
	}

	protected final void start() {
		mJobRunner.start();
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Stellt als letzte Aufgabe in der Warteschlange noch {@link #closeInThread()} in Rechnung.
	 * Derer Ausführung abwarten und den Job-Thread schließen.
	 */
	@Override
	public void close() throws IOException {
		new ThrowingJob<Void,IOException>(IOException.class) {
			@Override
			protected Void runInThread(C c) throws IOException {
				closeInThread();
				return null;
			}}.scheduleAndWait();
		// Interrupting only after the close job has finished means jobs queued before close still
		// run. Jobs added afterwards may never run.
		mJobRunner.interrupt();
	}

	protected void closeInThread() throws IOException {
		if (mThreadContext instanceof Closeable) {
			((Closeable)mThreadContext).close();
		}
	}

	protected abstract class ThrowingJob<R,E extends Throwable> implements Task {
		private final CountDownLatch done = new CountDownLatch(1);
		private final Class<E> mThrownClass;
		private R result = null;
		private Throwable thrown = null;
		
		public ThrowingJob(Class<E> thrownClass) {
			mThrownClass = thrownClass;
		}
		
		public final R scheduleAndWait() throws E {
			mJobQueue.add(this);
			try {
				// If the caller is interrupted here, this job stays queued and can still run
				// later.
				done.await();
			}
			catch (InterruptedException ie) {
				thrown = ie;
			}
			if (null != thrown) {
				if (mThrownClass.isInstance(thrown)) {
					throw mThrownClass.cast(thrown);
				}
				else {
					throw ExceptionUtil.toUnchecked(thrown);
				}
			}
			else {
				return result;
			}
		}
		
		@Override
		public final void run() {
			try {
				result = runInThread(mThreadContext);
			}
			catch (Throwable ex) {
				thrown = ex;
			}
			// Counted down only after result or thrown is set, so the waiting thread sees the
			// value written here.
			done.countDown();
		}
		
		protected abstract R runInThread(C api) throws E;
	}
	
	protected abstract class Job<R> extends ThrowingJob<R,RuntimeException> {
		public Job() {
			super(RuntimeException.class);
		}
	}
	
}
