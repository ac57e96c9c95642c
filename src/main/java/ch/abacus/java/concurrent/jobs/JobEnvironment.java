package ch.abacus.java.concurrent.jobs;

import ch.abacus.java.New;
import ch.abacus.java.concurrent.SerialWaits;
import ch.abacus.java.concurrent.Waitable;
import ch.abacus.java.concurrent.Waitables;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Simple (thread-safe) in-process bulk data processing framework based on a collection of queues that can (synchronously) feed into each other and are run asynchronously.
 */
public final class JobEnvironment implements ExceptionHandler, JobQueueContainer {

	private static final Logger sLogger = Logger.getLogger(JobEnvironment.class.getName());
	private final ExecutorService mExecutor;
	private final ScheduledExecutorService mScheduler;
	private final ExceptionHandler mHandler;
	private final Collection<JobQueue> mQueues = New.collection();
	private final Collection<JobQueue> mFeedRoots = New.collection();
	
	public JobEnvironment(@Nonnull ExecutorService executor, @Nonnull ScheduledExecutorService scheduler, @Nonnull ExceptionHandler handler) {
		mExecutor = executor;
		mScheduler = scheduler;
		mHandler = handler;
	}
	
	/**
	 * Constructs a job environment with a cached thread pool and a single thread scheduler.
	 */
	public JobEnvironment(@Nonnull ExceptionHandler handler) {
		this(Executors.newCachedThreadPool(), Executors.newSingleThreadScheduledExecutor(), handler);
	}
	
	/**
	 * Creates a new job queue.
	 */
	public JobQueue newQueue(String name) {
		// Uses this environment as the handler: logged as SEVERE, then passed to the handler given
		// here.
		return newQueue(name, this);
	}
	
	/**
	 * Creates a new job queue with the given exception handler.
	 */
	public JobQueue newQueue(String name, @Nonnull ExceptionHandler handler) {
		JobQueue queue = new JobQueue(name, mExecutor, mScheduler, handler);
		mQueues.add(queue);
		return queue;
	}		
	
	/**
	 * Marks a queue where poison feeding starts on shutdown. Its poison is forwarded downstream
	 * through its feeds.
	 */
	public void shutdownCommencesIn(@Nonnull JobQueue q) {
		mFeedRoots.add(q);
	}
	
	public void shutdownCommencesIn(@Nonnull JobQueue... qs) {
		for (JobQueue q : qs) {
			shutdownCommencesIn(q);
		}
	}
	
	/**
	 * Starts all job queues.
	 */
	public void start() {
		// Starting twice throws IllegalStateException from the queue.
		for (JobQueue q : mQueues) {
			q.start();
		}
	}
	
	/**
	 * Order matters. Delayed tasks are cancelled and the scheduler stopped first, so none enqueue
	 * into a poisoned queue. Queues are then drained by poison, and the executor stops last
	 * because it runs the batches. waitTime is handed once to SerialWaits for all three waits.
	 * Returns false at the first wait that does not finish, leaving the later stages running.
	 */
	public boolean shutdown(long waitTime, @Nonnull TimeUnit timeUnit) throws InterruptedException {
		SerialWaits seq = new SerialWaits(timeUnit.toMillis(waitTime));
		shutdownScheduledJobs();
		mScheduler.shutdown();
		if (!seq.await(Waitables.wrap(mScheduler))) {
			return false;
		}
		if (!seq.await(shutdownQueues())) {
			return false;
		}
		mExecutor.shutdown();
		return seq.await(Waitables.wrap(mExecutor));
	}
	
	/**
	 * Removes all scheduled jobs from all queues.
	 */
	public void shutdownScheduledJobs() {
		for (JobQueue q : mQueues) {
			q.unschedule();
		}
	}
	
	public Waitable shutdownQueues() {
		shutdownScheduledJobs();
		// One count per queue; each poison pill counts down once. If a fed queue never receives
		// poison from all its feeders, the count never reaches zero and the wait fails.
		CountDownLatch stopped = new CountDownLatch(mQueues.size());
		for (JobQueue q : mQueues) {
			if (!q.isFed()) {
				// Queues without feeders are poisoned directly. Fed queues are poisoned only when
				// their last feeder passes poison on.
				q.poison(stopped);
			}
		}
		for (JobQueue q : mFeedRoots) {
			// A root already poisoned above rejects this; its own pill forwards the poison
			// instead.
			q.feedPoison(stopped);
		}
		return Waitables.wrap(stopped);
	}
	
	@Override //ExceptionHandler
	public void handle(Throwable t) {
		sLogger.log(Level.SEVERE, "Unhandled exception", t);
		mHandler.handle(t);
	}
	
	@Override
	public int approximateNumberOfPendingJobs() {
		// Sum of unsynchronized snapshots, so only approximate.
		int n = 0;
		for(JobQueue q : mQueues) {
			n += q.approximateNumberOfPendingJobs();
		}
		return n;
	}
}
