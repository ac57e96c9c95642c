/*
 * Creates threads with generated names, a per-factory daemon flag and normal priority, and wraps
 * each runnable so that an escaping throwable is logged. Threads created with a caller-given name
 * and no sequence number are also registered in mRunningThreads under their full name. This lets
 * startNew replace, stop interrupt, isThreadAlive inspect and ensureThreadRunning restart the one
 * thread kept under each name. The map is guarded by synchronizing on itself, and each entry
 * removes itself when its run ends unless a newer entry has taken its key.
 */
package ch.abacus.java.concurrent;

import java.util.HashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DefaultThreadFactory implements ThreadFactory {

	private static final Logger LOG = Logger.getLogger("DefaultThreadFactory");
	
	/**
	 * Shared by every instance made through the public constructor, so each such factory gets its
	 * own pool number in its prefix.
	 */
	private static final AtomicInteger mPoolNumber = new AtomicInteger(1);
	private static final DefaultThreadFactory mSingleThreadFactory = new DefaultThreadFactory("SingleThread-");
	private final AtomicInteger mThreadNumber = new AtomicInteger(1);
	private final String mNamePrefix;
	private final boolean mCreateDaemonThreads;
	
	private final HashMap<String, LoggedRunnable> mRunningThreads = new HashMap<>();
	
	class LoggedRunnable implements Runnable {
		private final Runnable mRunnable;
		private final String mName;
		private volatile Thread mThread;
		/**
		 * True from construction until run begins, covering the gap in which the thread exists but
		 * getThread still returns null.
		 */
		private volatile boolean mStarting;
		
		LoggedRunnable(final @Nonnull Runnable runnable, final @Nonnull String name) {
			if (runnable == null) {
				throw new IllegalArgumentException();
			}
			mRunnable = runnable;
			mName = name;
			mStarting = true;
		}
		
		@Override
		public void run() {
			mThread = Thread.currentThread();
			try {
				mStarting = false;
				mRunnable.run();
			} catch (Throwable t) {
				LOG.log(Level.SEVERE, Thread.currentThread().getName(), t);
			} finally {
				synchronized(mRunningThreads) {
					LoggedRunnable loggedRunnable = mRunningThreads.get(mName);
					// Identity check: after startNew or stop has replaced or removed this entry,
					// the old run must not delete a newer entry stored under the same name.
					if (loggedRunnable == this) {
						mRunningThreads.remove(mName);
					}
				}
				mThread = null;
			}
		}
		
		public Runnable getRunnable() {
			return mRunnable;
		}
		
		public String getName() {
			return mName;
		}
		
		public Thread getThread() {
			return mThread;
		}
		
		public boolean isStarting() {
			return mStarting;
		}
	}
	
	//caution: there is another constructor below!!
	public DefaultThreadFactory(final String poolName, final boolean createDaemonThreads) {
		// For example, the first factory built with this constructor and poolName "io" gets the
		// prefix "io-pool-1-thread-".
		mNamePrefix = poolName + "-pool-" + mPoolNumber.getAndIncrement() + "-thread-";
		mCreateDaemonThreads = createDaemonThreads;
	}

	private DefaultThreadFactory(final String namePrefix) {
		mNamePrefix = namePrefix;
		mCreateDaemonThreads = true;
	}
	
	@Override
	public Thread newThread(final Runnable runnable) {
		return newThread(null, runnable);
	}

	public @Nonnull Thread startNew(final @Nonnull Runnable runnable, final @Nonnull String name) {
		String threadKey = createThreadName(name, false);
		
		Thread oldThread;
		Thread newThread;
		synchronized(mRunningThreads) {
			LoggedRunnable loggedRunnable = mRunningThreads.remove(threadKey);
			oldThread = loggedRunnable != null ? loggedRunnable.getThread() : null;
			// The replacement is registered while the lock is held, so concurrent calls see it.
			// The old thread is interrupted only after the new one has started.
			newThread = newThread(name, runnable, false);
		}
		newThread.start();
		
		if (oldThread != null) {
			LOG.warning("Restarting " + threadKey);
			oldThread.interrupt();
		}
		return newThread;
	}
	
	public void stop(final @Nonnull String name) {
		String threadKey = createThreadName(name, false);

		Thread oldThread;
		synchronized(mRunningThreads) {
			LoggedRunnable loggedRunnable = mRunningThreads.remove(threadKey);
			oldThread = loggedRunnable != null ? loggedRunnable.getThread() : null;
		}
		if (oldThread != null) {
			oldThread.interrupt();
		}
	}
	
	public void ensureThreadRunning(final @Nonnull Runnable runnable, final @Nonnull String name) {
		String threadKey = createThreadName(name, false);

		Thread newThread = null;
		synchronized(mRunningThreads) {
			LoggedRunnable loggedRunnable = mRunningThreads.get(threadKey);
			// A registered entry that has not yet begun running counts as alive, so repeated calls
			// before it starts do not spawn duplicates.
			if (loggedRunnable == null || !loggedRunnable.isStarting()) {
				Thread oldThread = loggedRunnable != null ? loggedRunnable.getThread() : null;
				if (oldThread == null || !oldThread.isAlive()) {
					LOG.warning("Restarting dead thread " + threadKey);
					newThread = newThread(name, runnable, false);
				}
			}
		}
		if (newThread != null) {
			newThread.start();
		}
	}
	
	public boolean isThreadAlive (final @Nonnull String name) {
		String threadKey = createThreadName(name, false);

		synchronized(mRunningThreads) {
			LoggedRunnable loggedRunnable = mRunningThreads.get(threadKey);
			Thread oldThread = loggedRunnable != null ? loggedRunnable.getThread() : null;
			return oldThread != null && oldThread.isAlive();
		}
	}
	
	public void ensureThreadRunning(final @Nonnull Runnable runnable, final @Nonnull String name,
			final @Nullable CleanupTaskCategory cleanupTaskCategory) {
		// Without a category, the check and the start run on the calling thread. With one, only a
		// quick liveness check runs here and the check-and-start is handed to the category as a
		// task.
		if (cleanupTaskCategory == null) {
			ensureThreadRunning(runnable, name);
		} else if (!isThreadAlive(name)){
			cleanupTaskCategory.submit(new Task() {
				@Override
				public void run() throws Exception {
					ensureThreadRunning(runnable, name);
				}
				
			});
		}
	}
	
	protected @Nonnull Thread createNewThread(final @Nonnull Runnable runnable, final @Nonnull String threadName) {
		return new Thread(runnable, threadName);
	}

	//NB this method is also called via the head method!!
	public @Nonnull Thread newThread(final @Nullable String threadNamePostfix, final @Nonnull Runnable r) {
		return newThread(threadNamePostfix, r, true);
	}

	private @Nonnull String createThreadName(final @Nullable String threadNamePostfix, final boolean unique) {
		// With prefix "io-pool-1-thread-" and postfix "x", unique names run
		// "io-pool-1-thread-1-x", "io-pool-1-thread-2-x" and so on. The non-unique form gives
		// "io-pool-1-thread--x", the stable key used in the registry.
		return (mNamePrefix + String.valueOf(unique ? mThreadNumber.getAndIncrement() : "")
				+ (threadNamePostfix != null ? "-" + threadNamePostfix : ""));
	}

	private @Nonnull Thread newThread(final @Nullable String threadNamePostfix, final @Nonnull Runnable r,
			final boolean uniqueName) {
		String threadName = createThreadName(threadNamePostfix, uniqueName);
		LoggedRunnable loggedRunnable = new LoggedRunnable(r, threadName);
		Thread t = createNewThread(loggedRunnable, threadName);
		if (!uniqueName) {
			synchronized(mRunningThreads) {
				mRunningThreads.put(threadName, loggedRunnable);
			}
		}
		t.setDaemon(mCreateDaemonThreads);
		// A new Thread inherits the creating thread's priority, so it is reset to normal here.
		if (t.getPriority() != Thread.NORM_PRIORITY) {
			t.setPriority(Thread.NORM_PRIORITY);
		}
		return t;
	}

	//this thread is a daemon one!!
	public static Thread createSingleThread(final @Nonnull String name, final @Nonnull Runnable r) {
		// Threads made here are daemon threads with unique names, such as "SingleThread-1-worker"
		// for the name "worker", and they are not registered.
		return (mSingleThreadFactory.newThread(name, r));
	}
}
