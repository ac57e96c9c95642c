package ch.abacus.java;

import ch.abacus.java.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A static utility class for thread-related functionality.
 */
public final class ThreadUtil {
  private static final Logger LOG = Logger.getLogger(ThreadUtil.class.getSimpleName());

  private static final Random mRandom = new Random();

  /**
   * Read through THREADS_MX_BEAN.get() in getDeadlockedThreads only; dumpAllThreads asks
   * ManagementFactory directly.
   */
  private static final Lazy<ThreadMXBean> THREADS_MX_BEAN = ObjectUtil.lazy(Creator.asCreator(ManagementFactory::getThreadMXBean));

  /**
   * Represents a runnable that exactly and instantly returns.
   *
   * <p>This runnable seems often useful when passing a runnable around, without the risk to affect anything.
   */
  public static class NOPRunnable implements Runnable {
    @Override
    public void run() {
      // NOP
    }
  }

  /**
   * If many objects need loads of runnables with NOP semantics, a lot of memory might be spared allocating
   * only one NOP: This field.
   */
  public static final NOPRunnable NOP = new NOPRunnable();

  /**
   * A thread that instantly terminates and does absolutely nothing.
   */
  public final static Thread NOP_THREAD = new Thread(NOP, "NOP_THREAD") {
    // Starting is suppressed, so this thread never becomes alive; join and
    // interruptAndWaitForTermination therefore return true for it at once.
    @Override
    public synchronized void start() {
      // NOP
    }

    @Override
    public void setUncaughtExceptionHandler(UncaughtExceptionHandler eh) {
      // NOP
    }

    @Override
    public void setContextClassLoader(ClassLoader cl) {
      // NOP
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
      // this wouldn't do anything, so disallow cloning
      throw new CloneNotSupportedException("Cannot clone NOP thread!");
    }

    @Override
    public void interrupt() {
      //NOP
    }

    @Override
    public void run() {
      // NOP: a NOP thread does absolutely nothing.
    }
  };

  public static class InterruptedRuntimeException extends RuntimeException {
    /**
     * The message always begins with the name of the constructing thread, which in this class is
     * the thread that was interrupted.
     */
    public InterruptedRuntimeException() {
      super(Thread.currentThread().getName());
    }

    public InterruptedRuntimeException(Throwable cause) {
      super(Thread.currentThread().getName(), cause);
    }

    public InterruptedRuntimeException(String message) {
      super(Thread.currentThread().getName() + ": " + message);
    }
  }

  /**
   * Sleeps for at least the given number of milliseconds.
   *
   * @param millis Number of milliseconds to sleep
   * @return True, if there was enough time, false otherwise (interrupted and woke early)
   */
  public static boolean sleep(long millis) {
    try {
      Thread.sleep(millis);
      return true;
    } catch (InterruptedException e) {
      // Restores the interrupt flag that the exception cleared, so callers further up can still
      // react to it.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * If the given {@code thread} is alive, it is joined.
   *
   * @param thread Thread who's termination we are waiting for or {@code null}
   * @return True, if termination happened, false otherwise (interrupted when not yet terminated)
   */
  public static boolean join(@Nullable Thread thread) {
    // Null threads, threads not yet started and finished threads all count as terminated and
    // return true without waiting.
    if (thread != null && thread.isAlive()) {
      try {
        thread.join();
        return true;
      } catch (InterruptedException e) {
        // Restores the caller's interrupt flag; the joined thread is left alone.
        Thread.currentThread().interrupt();
        return false;
      }
    }
    // If the thread is not alive, it already terminated. This is through as being terminated.
    return true;
  }

  /**
   * Tries to interrupt the given thread and waits for its termination.
   *
   * @param thread Thread that should be interrupted
   * @return True, if the thread was interrupted, joined or didn't exist (null).
   */
  public static boolean interruptAndWaitForTermination(@Nullable Thread thread) {
    if (thread == null) {
      return true;
    } else if (!thread.isAlive()) {
      return true;
    } else {
      // Only a live thread is interrupted; the join that follows has no time limit.
      thread.interrupt();
      return join(thread);
    }
  }

  /**
   * Makes the current thread sleep for the given amount of milliseconds. In case of an interrupt, an (unchecked)
   * Exception is thrown (and the "current thread interrupted" flag is set).
   *
   * @param millis Number of milliseconds to sleep; 0 means this method returns immediately.
   * @throws InterruptedRuntimeException if it is interrupted in the meantime
   */
  public static void sleepSafe(long millis) throws InterruptedRuntimeException {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InterruptedRuntimeException(e);
    }
  }

  /**
   * Sleeps for at least the given number of seconds.
   *
   * @param seconds Number of seconds to sleep
   * @return True, if delay succeeded, false otherwise (interrupted and woke early)
   */
  public static boolean sleepSeconds(int seconds) {
    // 1000L makes the product a long: 3,000,000 seconds gives 3,000,000,000 ms, beyond int range.
    return sleep(seconds * 1000L);
  }

  /**
   * Sleeps for a random number of seconds of at least {@code minimumSeconds} and less than
   * {@code maximumSeconds}.
   *
   * @param minimumSeconds Minimum time to sleep
   * @param maximumSeconds Upper bound of the time to sleep - must be greater than minimum.
   * @return False if we were interrupted, true otherwise
   */
  public static boolean sleepRandomly(int minimumSeconds, int maximumSeconds) {
    // Together with maximum > minimum, a non-negative minimum keeps maximum - minimum positive and
    // within int range, as nextInt requires.
    if (minimumSeconds < 0) {
      throw new IllegalArgumentException("minimumSeconds cannot be negative");
    }
    if (maximumSeconds <= minimumSeconds) {
      throw new IllegalArgumentException("maximumSeconds must be greater than minimumSeconds");
    }

    // nextInt(bound) yields 0 to bound-1, so e.g. 2 and 5 sleep 2, 3 or 4 seconds; the maximum
    // itself is never reached.
    return sleepSeconds(mRandom.nextInt(maximumSeconds - minimumSeconds) + minimumSeconds);
  }

  /**
   * Sleeps for a random number of milliseconds of at least {@code minimumMS} and less than {@code maximumMS}.
   *
   * @param minimumMS Minimum time to sleep
   * @param maximumMS Upper bound of the time to sleep - must be greater than minimum.
   * @return False if we were interrupted, true otherwise
   */
  public static boolean sleepRandomlyMS(int minimumMS, int maximumMS) {
    if (maximumMS <= minimumMS) {
      throw new IllegalArgumentException("maximumSeconds must be greater than minimumSeconds");
    }
    int sleepTime = mRandom.nextInt(maximumMS - minimumMS) + minimumMS;
    // A non-positive draw, possible with a negative minimumMS, returns true without sleeping,
    // because Thread.sleep rejects negative values.
    return sleepTime <= 0 || sleep(sleepTime);
  }

  /**
   * Appends the toString() of the given args to the writer.
   *
   * @param writer a writer to append to
   * @param data   Zero or more objects that have toString()
   */
  private static void append(@Nonnull Appendable writer, Object... data) throws IOException {
    // Every element goes through toString(), so numbers print in decimal and no element may be
    // null.
    for (Object s : data) {
      writer.append(s.toString());
    }
  }

  /**
   * Returns a (new!) map of threads by their id.
   */
  public static Map<Long, Thread> threadsByID() {
    // Snapshot of the live threads at this moment. The returned map is a fresh copy that callers
    // may modify, as dumpAllThreads does.
    Set<Thread> threads = Thread.getAllStackTraces().keySet();
    Map<Long, Thread> result = new HashMap<>(threads.size());
    for (Thread thread : threads) {
      result.put(thread.getId(), thread);
    }
    return result;
  }

  /**
   * Flushes because dumpAllThreads only appends; without it, output could stay buffered in the
   * writer.
   */
  public static void dumpThreads(@Nonnull Writer writer) throws IOException {
    dumpAllThreads(writer);
    writer.flush();
  }


  /**
   * Dumps information about all threads.
   */
  public static void dumpAllThreads(@Nonnull Appendable writer) throws IOException {
    // true, true also collects the locked monitors and ownable synchronizers per thread, needed
    // for the sections below.
    ThreadInfo[] infos = ManagementFactory.getThreadMXBean().dumpAllThreads(true, true);
    // create a lookup dictionary
    Map<Long, Thread> threadsByID = threadsByID();
    // print the header
    append(writer, "Threads: ", infos.length, "\n\n");

    for (ThreadInfo info : infos) {
      if (info != null) {

        long threadId = info.getThreadId();
        // print the thread info
        append(writer, "Thread: ", info.getThreadName(), " (Id=", threadId, ", state=", info.getThreadState().toString(), ")\n");
        if (info.getLockName() != null) {
          append(writer, "Wait on lock: ", info.getLockName(), "\n");
        }
        if (info.getLockOwnerName() != null) {
          append(writer, "Lock owned by: ", info.getLockOwnerName(), ", Id=", info.getLockOwnerId(), "\n");
        }
        append(writer, "Blocking: ", info.getBlockedCount(), ", ", StringUtil.timeToStringMS(info.getBlockedTime()), "\n");

        // print the monitors
        if (info.getLockedMonitors() != null) {
          for (MonitorInfo mi : info.getLockedMonitors()) {
            append(writer, "Locked monitor: ", mi, " locked at " + mi.getLockedStackDepth(), " " + mi.getLockedStackFrame(), "\n");
          }
        }

        // print the synchronizers
        if (info.getLockedSynchronizers() != null) {
          for (LockInfo li : info.getLockedSynchronizers()) {
            append(writer, "Locked synchronizer: ", li, "\n");
          }
        }

        // Removing matched ids leaves only threads missing from the MX dump, which are reported
        // after the loop. The two snapshots are taken at different moments, so a thread may appear
        // in only one of them.
        Thread theThread = threadsByID.remove(threadId);
        // Stays UNKNOWN when the thread was absent from the threadsByID snapshot.
        String isDaemon = "UNKNOWN";
        if (null != theThread) {
          isDaemon = String.valueOf(theThread.isDaemon());
        }
        append(writer, "IsDaemon: ", isDaemon, "\n");

        // print the stack
        append(writer, "Current Stack: \n");
        ThreadStackInfo tsi = LogUtil.getThreadStackInfo(info.getThreadId(), info.getStackTrace());
        for (int a = 0; a < info.getStackTrace().length; a++) {
          // getInfo may return null for a frame; then only the frame itself is written.
          String s = tsi.getInfo(a);
          append(writer, "  ", info.getStackTrace()[a].toString(), s == null ? "" : " -> " + s, "\n");
        }
        append(writer, "\n\n");
      } else {
        append(writer, "WARNING: ThreadInfo is null\n\n");
      }
    }

    if (!threadsByID.isEmpty()) {
      for (Thread thread : threadsByID.values()) {
        append(writer, "WARNING: Thread with ID=", String.valueOf(thread.getId()), " (isDeamon=", String.valueOf(thread.isDaemon()),
               ") not in ThreadMXBean!", "\n\n");
      }
    }

    append(writer, "\n");
  }

  public static void dumpThreads(OutputStream out) throws IOException {
    // The writer is flushed but not closed, so the stream stays open; characters use the platform
    // default charset.
    dumpThreads(new OutputStreamWriter(out));
  }

  /**
   * Dumps stack information for all threads.
   */
  public static void dumpThreads() {
    try {
      // System.out is flushed here, never closed.
      dumpThreads(new OutputStreamWriter(System.out));
    } catch (IOException e) {
      LogUtil.strange(e);
    }
  }

  /**
   * Assures that all given threads are finished.
   *
   * @param threads Null pointers are allowed
   */
  public static void joinSafe(Thread... threads) throws InterruptedRuntimeException {
    // A null array and null elements are skipped. An interrupt stops joining the remaining threads
    // and restores the flag before throwing.
    try {
      if (threads != null) {
        for (Thread thread : threads) {
          if (thread != null) {
            thread.join();
          }
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new InterruptedRuntimeException();
    }
  }

  /**
   * A possibly stuck thread should be stopped.
   * It will be interrupted, and a 30s timeout triggered. If the thread does not stop in this time, a warning is logged.
   * @param thread to stop
   */
  public static void asynchronousThreadStop(Thread thread) {
    // Returns at once. A helper thread interrupts the target and joins it for at most 30,000 ms,
    // logging if the target survives or the helper itself is interrupted. The helper inherits the
    // daemon status of the calling thread.
    if (thread != null && thread.isAlive()) {
      new Thread(() -> {
        thread.interrupt();
        try {
          thread.join(30000);
          if (thread.isAlive()) {
            Logger.getLogger(ThreadUtil.class.getSimpleName()).warning("Stop thread (" + thread + ") did not return in 30s after interrupt");
          }
        } catch (InterruptedException e) {
          Logger.getLogger(ThreadUtil.class.getSimpleName()).warning("Stop thread (" + thread + ") did not return in 30s after interrupt");
        }
      }).start();
    }
  }

  /**
   * Guards mKeepRunningSeconds and mKeepRunningThread; at most one keep-running thread exists at a
   * time.
   */
  private static final ReentrantLock mKeepRunningLock = new ReentrantLock();
  private static int mKeepRunningSeconds;
  private static Thread mKeepRunningThread;
  private final static int KEEP_RUNNING_TIME_SLICE = 10;

  /**
   * Consumes the remaining seconds in slices of at most KEEP_RUNNING_TIME_SLICE. E.g. 25 seconds
   * sleep 10, 10, then 5, then the thread ends. Returns false only after clearing
   * mKeepRunningThread.
   */
  private static boolean checkDelta() {
    int delta;

    mKeepRunningLock.lock();
    try {
      delta = mKeepRunningSeconds;
      if (delta > KEEP_RUNNING_TIME_SLICE) {
        mKeepRunningSeconds -= KEEP_RUNNING_TIME_SLICE;
        delta = KEEP_RUNNING_TIME_SLICE;
      } else {
        mKeepRunningSeconds -= delta;
      }
    } finally {
      mKeepRunningLock.unlock();
    }
    LOG.fine("keepJavaVMRunning checkDelta(" + delta + ")");

    // Sleeping happens outside the lock so keepJavaVMRunning can add seconds meanwhile. An early
    // wake-up still counts the whole slice as spent.
    if (delta > 0) {
      sleepSeconds(delta);
      return true;
    }

    // Recheck and clearing happen under one lock: a concurrent keepJavaVMRunning either adds
    // seconds that this check sees, or finds the field null and starts a new thread, so no seconds
    // are lost.
    mKeepRunningLock.lock();
    try {
      // check if there is new seconds added in the meantime
      if (mKeepRunningSeconds > 0) {
        return true;
      }
      // otherwise go down
      mKeepRunningThread = null;
      LOG.fine("keepJavaVMRunning thread going down");
    } finally {
      mKeepRunningLock.unlock();
    }
    return false;
  }

  /**
   * Extends the time the JVM stays up by the given seconds; non-positive values are ignored. Calls
   * add up: 5 then 20 right after keeps it up for about 25 seconds.
   */
  public static void keepJavaVMRunning(int seconds) {
    if (seconds <= 0) {
      return;
    }
    mKeepRunningLock.lock();
    try {
      mKeepRunningSeconds += seconds;
      if (mKeepRunningThread == null) {
        mKeepRunningThread = new Thread(() -> {
          while (checkDelta()) ;
        });
        // Set explicitly because a new thread inherits the daemon status of its creator; only a
        // non-daemon thread holds the JVM open.
        mKeepRunningThread.setDaemon(false);
        mKeepRunningThread.start();
      }
    } finally {
      mKeepRunningLock.unlock();
    }
  }

  /**
   * Creates a {@link ExecutorService} that guarantees at most {@code maxSize} concurrent threads, creating new
   * threads only for submitted tasks, and reusing idle threads for up to 60 seconds.
   *
   * @param maxSize Maximum number of threads
   * @return a newly created {@link ExecutorService}
   */
  public static ExecutorService createThreadPoolExecutor(String name, int maxSize) {
    // A SynchronousQueue holds nothing, so once maxSize threads are busy, further submissions are
    // rejected with RejectedExecutionException under the default policy. maxSize must be at least
    // 1.
    return new ThreadPoolExecutor(0, // corePoolSize: All threads can be released when idle
                                  maxSize, // maxPoolSize
                                  60L, TimeUnit.SECONDS, // keepAliveTime: timeout after which threads are released
                                  new SynchronousQueue<Runnable>(), // passes all submitted tasks directly to a new thread (this is why we can add all threads immediately)
                                  new DefaultThreadFactory(name, true)); // new threads are created daemon-threads
  }

  /**
   * Creates the given object with the given supplier if the reference is not yet set, and publishes it in the reference.
   * Returns the resulting object.
   *
   * Under concurrent changes, this method may call supplier several times, but all but one of the results are discarded.
   */
  @Nonnull
  public static <T> T createIfNot(@Nonnull AtomicReference<T> ref, @Nonnull Supplier<T> supplier) {
    // The supplier must not return null, otherwise null is published and returned.
    T result = ref.get();
    if (result == null) {
      result = supplier.get();
      // Losing the race discards this object and returns the one another thread published, so
      // callers share one instance. If the reference was reset to null in between, the own
      // unpublished object is returned.
      if (!ref.compareAndSet(null, result)) {
        T current = ref.get();
        if (current != null) {
          result = current;
        }
      }
    }
    return result;
  }

  /**
   * Calls the given consumer if the reference is set. If it isn't set, nothing happens.
   * Returns the reference that is currently contained.
   */
  @Nullable
  public static <T> T ifSet(@Nonnull AtomicReference<T> ref, @Nonnull Consumer<T> consumer) {
    // Read once; the consumer and the caller get this same snapshot even if the reference changes
    // afterwards.
    T result = ref.get();
    if (result != null) {
      consumer.accept(result);
    }
    return result;
  }

  /**
   * Calls the given consumer with t if the reference holds another (non-null) object than t at the time of the call.
   */
  public static <T> void ifNotSame(@Nonnull AtomicReference<T> ref, @Nonnull T t, @Nonnull Consumer<T> consumer) {
    T set = ref.get();
    // The consumer receives t, not the stored object; an empty reference never triggers it.
    if (set != null && set != t) {
      consumer.accept(t);
    }
  }

  /**
   * Busy waiting with a maximum of 30 seconds. See  {@link #busyWait(Supplier, int)}.
   */
  public static boolean busyWait(@Nullable Supplier<?> supplier) {
    return busyWait(supplier, 30);
  }

  /**
   * Uses the supplier to check for a non-null value in a busy wait.
   *
   * @param supplier To wait for a non-null value
   * @param maxSeconds to wait for the supplier to return a non-null value. Must be {@code >= 0}.
   * @return True when the supplier returned a non-null value, false when the supplier is null or the maximum number
   *         of seconds elapsed.
   * @throws IllegalArgumentException if {@code maxSeconds} < 0 or > 3600 (1 hour)
   */
  public static boolean busyWait(@Nullable Supplier<?> supplier, int maxSeconds) {
    if (maxSeconds < 0) {
      throw new IllegalArgumentException("no negative value allowed");
    }
    // The cap keeps maxSeconds * 1000 within int: 3600 gives 3,600,000.
    if (maxSeconds > 3600) {
      throw new IllegalArgumentException("a busy wait for longer than 1h is not allowed");
    }
    if (supplier == null) {
      return false;
    }

    // The supplier is checked before the first sleep, so a ready value returns true at once. Later
    // checks run once per second and the limit is tested after each sleep, so with 0 the call
    // still waits one second before returning false.
    long startTime = System.currentTimeMillis();
    while (supplier.get() == null) {
      sleepSeconds(1);
      long delta = System.currentTimeMillis() - startTime;
      // This can happen if the system clock is changed.
      if (delta < 0) {
        return false;
      }
      if (delta > maxSeconds * 1000) {
        return false;
      }
    }
    return true;
  }

  /**
   * Uses the given executorService to invoke all the given calls and wait synchronously for the results.
   *
   * @throws InterruptedException if the current thread was interrupted while waiting
   * @throws RuntimeException     if one of the given callables throws an exception
   */
  public static <T> void invokeAllAndWait(@Nonnull ExecutorService executorService, @Nullable Collection<? extends Callable<T>> calls)
      throws InterruptedException {
    if (calls == null) {
      return;
    }

    // invokeAll returns only after every callable has finished, so get() below does not block. The
    // first failure in list order is rethrown unchecked and later ones are dropped; an empty
    // collection does nothing.
    List<Future<T>> futures = executorService.invokeAll(calls);
    for (Future<?> f : futures) {
      try {
        f.get();
      } catch (ExecutionException e) {
        throw ExceptionUtil.toUnchecked(e.getCause());
      }
    }
  }

  public static List<ThreadInfo> getDeadlockedThreads() {
    ThreadMXBean tmb = THREADS_MX_BEAN.get();
    // null means no deadlock was found.
    long[] deadlockedThreadIds = tmb.findDeadlockedThreads();
    if (deadlockedThreadIds == null) {
      return Collections.emptyList();
    }
    // Integer.MAX_VALUE requests the full stack of each thread.
    ThreadInfo[] threadInfos = tmb.getThreadInfo(deadlockedThreadIds, Integer.MAX_VALUE);
    if (threadInfos == null || threadInfos.length == 0) {
      return Collections.emptyList();
    }
    // Copied into a list the caller may modify.
    return new ArrayList<>(Arrays.asList(threadInfos));
  }

  /**
   * Empty string when no deadlock exists; otherwise a header followed by each trimmed ThreadInfo.
   */
  @Nonnull
  public static String getDeadlocksAsString() {
    StringBuilder sb = new StringBuilder();

    List<ThreadInfo> tis = getDeadlockedThreads();
    if (tis.size() > 0) {
      sb.append("[--- DEADLOCK DETECTED ---]\n");
      for (ThreadInfo ti : tis) {
        sb.append('\n').append(ti.toString().trim());
      }
    }
    return sb.toString();
  }

  /**
   * Fixed 300 ms pause; an interrupt surfaces as an unchecked exception.
   */
  public static void sleepUI() {
    try {
      Thread.sleep(300);
    } catch (InterruptedException e) {
      throw ExceptionUtil.toUnchecked(e);
    }
  }

  public static void locked(@Nonnull ReentrantLock lock, @Nonnull Runnable runnable) {
    // The lock is taken before try, so unlock runs only after lock() succeeded; a throwing
    // runnable still releases it.
    lock.lock();
    try {
      runnable.run();
    } finally {
      lock.unlock(); // security fuse
    }
  }

  /**
   * DO NOT RELY ON THIS!
   * Tries to find the AWT-EventQueue thread by its name.
   *
   * @return AWT-Thread or null
   */
  @Nullable
  public static Thread getAWTEventThread() {
    // The iteration order of the map is unspecified, so with several event queue threads any one
    // may be returned; a renamed thread is not found.
    for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
      Thread thread = entry.getKey();
      if (thread.getName().startsWith("AWT-EventQueue-")) {
        return thread;
      }
    }
    return null;
  }

  /**
   * shutdown lets already submitted tasks finish but accepts no new ones. The wait repeats in
   * 5-second steps with no overall limit and ends early on interrupt.
   */
  public static void shutdownAndAwaitExecutorEnd(@Nullable ExecutorService executor) {
    if (executor != null) {
      executor.shutdown();
      while (!executor.isTerminated()) {
        try {
          if (executor.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
            return;
          }
        } catch (InterruptedException e) {
          LOG.warning("Interrupted");
          return;
        }
      }
    }
  }
}
