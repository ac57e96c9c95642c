/*
 * Starts BatchJob processes under random unique ids, keeps them in a map, and drives them from a
 * small pool of control threads. Those threads call update on every registered job until the map
 * is empty. A job leaves the map through remove, which BatchJob.finish calls, so the count that
 * start checks against maxJobs falls as jobs end.
 */
package ch.abacus.java.io;

import ch.abacus.java.concurrent.DefaultThreadFactory;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class BatchJobProcessor
 */
public class BatchJobProcessor {

  static class BatchJobThreadFactory extends DefaultThreadFactory {

    BatchJobThreadFactory() {
      super("BatchJobThread", false);
    }
  }

  /**
   * Registered jobs keyed by their generated job id; both start and remove access it under
   * mIDLock.
   */
  private final ConcurrentHashMap<String, BatchJob> mJobs = new ConcurrentHashMap<String, BatchJob>();

  /**
   * Makes the uniqueness check and insertion in start one step relative to removals.
   */
  private final ReentrantLock mIDLock = new ReentrantLock();

  /**
   * Control loops waiting for a thread: each execute takes a free or new thread, up to
   * mControlThreadCount, and waits here while all of them run.
   */
  private final BlockingQueue<Runnable> mThreadQueue = new LinkedBlockingQueue<Runnable>();

  private final ExecutorService mThreadPool;

  private final int mControlThreadCount;

  private final SecureRandom mSecureRandom = new SecureRandom();

  private final int mMaxJobs;

/**
   * Erstellt eine neue BatchJobProcessor-Instanz.
   *
   * @param controlThreadCount
   * @param maxJobs
   */
  public BatchJobProcessor(
      final int controlThreadCount, final int maxJobs) {

    mControlThreadCount = controlThreadCount;
    // Up to mControlThreadCount threads; each ends after 10 seconds idle.
    ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
        mControlThreadCount,
        mControlThreadCount,
        10,
        TimeUnit.SECONDS,
        mThreadQueue,
        new BatchJobThreadFactory());
    // Lets even the core threads end when idle, so no control threads remain once all jobs are
    // done.
    threadPool.allowCoreThreadTimeOut(true);
    mThreadPool = threadPool;
    mMaxJobs = maxJobs;
  }

  /**
   * remove
   *
   * @param job
   */
  void remove(BatchJob job) {
    // Jobs belonging to another processor are ignored.
    if (job.getOwner() == this) {
      mIDLock.lock();
      try {
        mJobs.remove(job.getJobId());
      }
      finally {
        mIDLock.unlock();
      }
    }
  }

  /**
   * generate
   *
   * @return String
   */
  private String generate() {
    // Takes 16 random bytes, maps each to 0..255 and writes it in base 32 with one or two digits,
    // so an id is 16 to 32 characters. For example, byte -1 becomes 255, written as "7v", and byte
    // 5 becomes "5".
    byte[] buffer = new byte[16];
    mSecureRandom.nextBytes(buffer);
    StringBuilder sb = new StringBuilder();
    for (byte b : buffer) {
      int i = b;
      if (i < 0) {
        i = 256 + i;
      }
      sb.append(Integer.toString(i, 32));
    }
    return sb.toString();
  }

  /**
   * getAllJobs
   *
   * @return Collection<BatchJob>
   */
  public Collection<BatchJob> getAllJobs() {
    return Collections.unmodifiableCollection(mJobs.values());
  }

  /**
   * start
   *
   * @param id
   * @param process
   * @param baseDir
   * @return BatchJob
   * @throws IOException
   */
  public BatchJob start(
      final String id, final ProcessBuilder process, final File baseDir)
      throws IOException {

    if (mJobs.size() >= mMaxJobs) {
      throw new IOException("Too many jobs running!");
    }
    BatchJob result;
    mIDLock.lock();
    try {
      String jobId = generate();
      while (mJobs.containsKey(jobId)) {
        jobId = generate();
      }
      result = new BatchJob(
          this,
          id,
          jobId,
          process,
          baseDir);
      mJobs.put(result.getJobId(), result);
    }
    finally {
      mIDLock.unlock();
    }
    // Runs outside the lock. If the launch throws, finish has already removed the job and no
    // control loop is submitted.
    result.start();
    // Submits a new control loop only while fewer than mControlThreadCount loops are waiting for a
    // thread.
    if (mThreadQueue.size() < mControlThreadCount) {
      mThreadPool.execute(new Runnable() {

        @Override
        public void run() {
          // A busy loop with no pause that ends only when no job remains; update returns at once
          // for finished jobs and for jobs another thread is updating.
          while (mJobs.size() > 0) {
            for (BatchJob bj : mJobs.values()) {
              bj.update();
            }
          }
        }
      });
    }
    return result;
  }
}
