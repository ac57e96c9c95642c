package ch.abacus.java.concurrent.jobs;

import ch.abacus.java.Mutable;
import ch.abacus.java.New;
import ch.abacus.java.SpecificObject;
import ch.abacus.java.concurrent.Task;
import ch.abacus.java.concurrent.Verifiers;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;

/**
 * Runs its tasks in batches on the executor, one batch at a time, in enqueue order. New tasks go
 * to mPending. When idle, that list is handed to a worker and the empty mProcessed list takes its
 * place.
 */
public final class JobQueue implements ExceptionHandler, JobQueueContainer {
	
	private static final Logger sLogger = Logger.getLogger(JobQueue.class.getName());	
	/**
	 * Set for the duration of a batch, so running tasks can find their queue through CURRENT.
	 */
	private static final ThreadLocal<JobQueue> sCurrentQueue = new ThreadLocal<>();
	public static final Verifiers.ContextProvider CURRENT = new Verifiers.ThreadLocalContext(sCurrentQueue); 
	
	private final ExecutorService mExecutor;
	private final ScheduledExecutorService mScheduler;
	private final ExceptionHandler mHandler;
	private final String mName;
	@GuardedBy("mScheduled") private final Set<ScheduledFuture<?>> mScheduled = New.set();
	private final Set<JobQueue> mFeedsInto = New.set(); 
	private final AtomicInteger mFedBy = new AtomicInteger(0);
	private volatile boolean mStarted = false;
	@GuardedBy("mScheduled") private boolean mUnscheduled = false;
	private final AtomicBoolean mPoisoned = new AtomicBoolean(false);
	private final AtomicBoolean mStopped = new AtomicBoolean(false);
	private final Object mLock = new SpecificObject();
	@GuardedBy("mLock") private Collection<Task> mPending = New.arrayList();
	@GuardedBy("mLock") private Collection<Task> mProcessed = New.arrayList();
	/**
	 * Starts busy so nothing runs before start(); tasks added earlier accumulate.
	 */
	private final AtomicBoolean mBusy = new AtomicBoolean(true);
	private volatile int mNumberOfPendingJobs = 0;
	/**
	 * Decremented before each task runs, so the running task is not counted.
	 */
	private volatile int mNumberOfPickedUpJobs = 0;
	
	JobQueue(String name, @Nonnull ExecutorService executor, @Nonnull ScheduledExecutorService scheduler, @Nonnull ExceptionHandler handler) {
		mExecutor = executor; 
		mScheduler = scheduler;
		mHandler = handler;
		mName = name;
	}
	
	@Override
	public String toString() {
		return null != mName ? mName : super.toString();				
	}
	
	/**
	 * Constructs an internal mailbox that forwards to the given receiver. All exceptions but JobQueueRejectedExecutionExceptions are handled internally.
	 * No feeds must be added to this queue after add has been called.
	 */
	public <M> Receiver<M> add(@Nonnull Receiver<M> receiver) {
		// Mailboxes must be created before start.
		if (mStarted) {
			throw new IllegalStateException();
		}
		return new Receiver<M>() {
			@Override
			public void receive(final M message) throws Exception {
				enqueue(new Task() {					
					@Override
					public void run() throws Exception {
						receiver.receive(message);
					}
					
					@Override
					public String toString() {
						return "Mailbox for " + receiver.toString(); 
					}
				});
			}
		};
	}
	
	/**
	 * Enqueues a task. JobQueueRejectedExecutionExceptions are not handled internally.
	 * @throws JobQueueRejectedExecutionException that can be pushed upstream for throttling.
	 */
	public void add(@Nonnull Task task) {
		enqueue(task);
	}
	
	/**
	 * Enqueues a delayed task. All exceptions but JobQueueRejectedExecutionExceptions are handled internally.
	 * Fails silently if the task dequeues after shutdown.
	 * @throws RejectedExecutionException if the queue is poisoned or unscheduled.
	 */
	public void add(@Nonnull Task task, long delay, @Nonnull TimeUnit timeUnit) {
		if (mPoisoned.get()) {
			throw new RejectedExecutionException();
		}
		synchronized (mScheduled) {
			if (mUnscheduled) {
				throw new RejectedExecutionException();
			}
			// The runnable must remove its own future, which exists only after schedule returns.
			// The lock is held until the future is added, so the runnable's remove blocks until
			// then.
			final Mutable<ScheduledFuture<?>> holder = New.mutable(); 
			holder.set(mScheduler.schedule(new Runnable() {					
				@Override
				public void run() {
					synchronized (mScheduled) {
						mScheduled.remove(holder.get());
					}
					try {
						// A rejection here means the queue was poisoned meanwhile; handle only
						// logs it at INFO.
						enqueue(task);
					} catch (Throwable e) {
						handle(e);
					}
				}
				
				@Override
				public String toString() {
					return "Delayed " + String.valueOf(task);
				}
			}, delay, timeUnit));
			mScheduled.add(holder.get());
		}
	}
	
	/**
	 * Enqueues a repeatedly delayed task. All exceptions but JobQueueRejectedExecutionExceptions are handled internally.
	 * Fails silently if the task dequeues after shutdown.
	 * @throws RejectedExecutionException if the queue is poisoned or unscheduled.
	 */
	public void add(@Nonnull final Task task, long initialDelay, final long subsequentDelays, @Nonnull final TimeUnit timeUnit) {
		// Reschedules after each run, so the spacing counts from the end of a run. If the task
		// throws, the chain ends; a rejection after unschedule or poison also ends it quietly.
		add(new Task() {
			@Override
			public void run() throws Exception {
				task.run();
				try {
					add(this, subsequentDelays, timeUnit);
				} catch (RejectedExecutionException e) {
					sLogger.log(Level.FINER, "Rejected scheduling of {0}", this);
				}
			}
			
			@Override
			public String toString() {
				return "Periodic " + String.valueOf(task);	
			}
		}, initialDelay, timeUnit);
	}
	
	/**
	 * Marks that this queue is fed into another queue.
	 * This ensures that the queue onto which others are fed shuts down only if all feeding queues have shut down.
	 * Returns the other queue so that these calls can be chained.  
	 */
	public JobQueue feeds(@Nonnull JobQueue other) {
		// Feeds are fixed before either queue starts, because the feeder count drives shutdown.
		if (mStarted || other.mStarted) {
			throw new IllegalStateException();
		}
		// Set semantics count each feeder only once.
		if(mFeedsInto.add(other)) {
			other.mFedBy.incrementAndGet();
		}			
		return other;
	}
	
	public void feeds(@Nonnull JobQueue... others) {
		for (JobQueue o : others) {
			feeds(o);
		} 
	}
	
	public void start() {
		if (mStarted) {
			throw new IllegalStateException();
		}
		mStarted = true;
		// Clears the busy flag and runs anything already pending.
		tryNextBatch();
	}
	
	/**
	 * Enqueue a task. Don't call after poison.
	 */
	private void enqueue(Task task) {
		enqueue(false, task);
	}
	
	/**
	 * Enqueues a task and conditionally allows it to be enqueued even after poisoned.  
	 */
	private void enqueue(boolean evenIfPoisoned, Task task) {
		// Only the poison pill and the idle check bypass this.
		if ((!evenIfPoisoned) && mPoisoned.get()) {
			throw new JobQueueRejectedExecutionException();
		}
		boolean shouldGetBusy = false;
		final Collection<Task> wasPending;
		synchronized (mLock) {
			wasPending = mPending;
			boolean havePending;
			// A null task only checks whether pending work exists.
			if (null == task) {
				havePending = !wasPending.isEmpty();
			} else {
				wasPending.add(task);
				mNumberOfPendingJobs++;
				havePending = true;
			}
			// Only the caller that flips busy from false to true submits a batch, so at most one
			// batch runs at a time.
			if (havePending && mBusy.compareAndSet(false, true)) {
				mNumberOfPickedUpJobs = mNumberOfPendingJobs;
				mNumberOfPendingJobs = 0;
				assert(0 == mProcessed.size());		
				mPending = mProcessed;
				mProcessed = null;
				shouldGetBusy = true;
			}
		}
		if (shouldGetBusy) {
			mExecutor.submit(new Runnable() {					
				@Override
				public void run() {
					sLogger.log(Level.FINEST, "Running jobs in {0}", this);
					sCurrentQueue.set(JobQueue.this);
					try {
						for (Task t : wasPending) {
							try {
								mNumberOfPickedUpJobs--;
								t.run();
							} catch (Throwable e) {
								try {
									handle(e);
								} catch (Throwable handlerFailure) {
									sLogger.log(Level.SEVERE, "Exception handler failed in " + JobQueue.this, handlerFailure);
								}
							}
						}
						wasPending.clear();
						synchronized (mLock) {
							// Returned only after the batch finishes, so the swap above always
							// gets the emptied list back.
							mProcessed = wasPending;
						}
						// Picks up tasks that arrived while this batch ran.
						tryNextBatch();
					} finally {
						sCurrentQueue.set(null);
					}
				}
			});
		}
	}
	
	/**
	 * Check whether there are more messages pending.
	 */
	private void tryNextBatch() {
		sLogger.log(Level.FINEST, "Kicking {0}", this);
		// Busy is cleared before the recheck. A task enqueued while busy could not start a batch,
		// and this recheck catches it.
		mBusy.set(false);
		enqueue(true, null);
	}
	
	/**
	 * @return true when this queue is fed by another queue.
	 */
	boolean isFed() {
		return mFedBy.get() > 0;
	}
	
	public void unschedule() {
		sLogger.log(Level.FINE, "Unscheduling {0}", this);
		synchronized (mScheduled) {
			if (mUnscheduled) {
				return;
			}
			mUnscheduled = true;
			for (ScheduledFuture<?> f : mScheduled) {
				// Running tasks are not interrupted. Afterwards, delayed adds throw
				// RejectedExecutionException.
				f.cancel(false);
			}
			mScheduled.clear();
		}
	}
	
	void poison(final CountDownLatch stopped) {
		// Only the first poisoning enqueues a pill; afterwards ordinary adds throw
		// JobQueueRejectedExecutionException.
		if (!mPoisoned.compareAndSet(false, true)) {
			sLogger.log(Level.FINER, "Discarding duplicate poisoning of {0}", this);
			return;						
		}
		sLogger.log(Level.FINER, "Enqueueing poisoning of {0}", this);
		try {
			// The pill runs after every task enqueued before it, counts down once, then forwards
			// the poison downstream.
			enqueue(true, new Task() {		
				@Override
				public void run() throws Exception {
					if (!mStopped.compareAndSet(false, true)) {
						return;						
					}
					sLogger.log(Level.FINE, "Poisoned {0}", JobQueue.this);
					stopped.countDown();
					feedPoisonInTask(stopped);
				}
				
				@Override
				public String toString() {
					return "Poison pill for " + JobQueue.this;
				}
			});
		} catch (RejectedExecutionException e) { 
			sLogger.log(Level.FINER, "Rejected poisoning of {0}", this);
		}
	}
		
	/**
	 * Forwards poison without stopping this queue. It is rejected if this queue is already
	 * poisoned.
	 */
	void feedPoison(final CountDownLatch stopped) {
		sLogger.log(Level.FINER, "Enqueuing poison feeding through {0}", this);
		try {
			enqueue(new Task() {		
				@Override
				public void run() throws Exception {				
					feedPoisonInTask(stopped);
				}
				
				@Override
				public String toString() {
					return "Poison feeder for " + JobQueue.this;
				}
			});
		} catch (RejectedExecutionException e) { 
			sLogger.log(Level.FINER, "Rejected feeding poison through {0}", this);
		}
	}
	
	/**
	 * Runs as a task on this queue, so downstream queues are poisoned only after this queue's
	 * earlier tasks have fed into them.
	 */
	private void feedPoisonInTask(final CountDownLatch stopped) {
		sLogger.log(Level.FINER, "Feeding poison through {0}", this);
		for(JobQueue q : mFeedsInto) {
			q.eatPoison(stopped);
		}
		mFeedsInto.clear(); ///< Make sure poison is only passed on once 
	}
	
	private void eatPoison(CountDownLatch stopped) {
		sLogger.log(Level.FINER, "Received poison in {0}", this);
		// The last feeder to pass poison on poisons this queue. An extra call still poisons, and
		// poison discards the duplicate.
		if(mFedBy.decrementAndGet() <= 0) {
			poison(stopped);
		}
	}

	@Override
	public void handle(Throwable t) {
		// Queue rejections are only logged and never reach the outer handler.
		if (t instanceof JobQueueRejectedExecutionException) { 
			sLogger.log(Level.INFO, "Rejected execution in " + this, t);
			return;
		}
		sLogger.log(Level.SEVERE, "Unhandled exception in " + this, t);
		mHandler.handle(t);
	}
	
	@Override
	public int approximateNumberOfPendingJobs() {
		// Two separate volatile reads, so the sum may be off by a batch swap.
		return mNumberOfPendingJobs + mNumberOfPickedUpJobs;
	}

}
