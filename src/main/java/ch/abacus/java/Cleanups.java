/*
 * Collects cleanup actions and runs them later, either on demand or from a JVM shutdown hook that
 * drains two global instances. Actions are stored under a lock, and the pending list is cleared
 * after each run. Once the hook sets the shared started flag, every instance refuses new actions
 * with a warning. The hook runs the on-shutdown actions before the after-shutdown ones.
 */
package ch.abacus.java;

import java.io.Closeable;
import java.io.File;
import java.util.Collection;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Cleanups implements Closeable
{
  public static final Logger LOG = Logger.getLogger(Cleanups.class.getName());

  public static boolean isCleanupStarted()
  {
    return mCleanupStarted;
  }

  private static final Cleanups sOnShutdown = new Cleanups();
  private static final Cleanups sAfterShutdown = new Cleanups();

  /**
   * Shared by all instances. It is volatile so that adders on other threads see the flag once the
   * hook thread sets it.
   */
  private static volatile boolean mCleanupStarted;

  public static Cleanups onShutdown()
  {
    return sOnShutdown;
  }

  public static Cleanups afterShutdown()
  {
    return sAfterShutdown;
  }

  static {

    // the shutdown hook is registered unless the property is explicitly false
    if (StringUtil.parseBoolean(System.getProperty("ch.abacus.CleanupShutdownHook"),
                                true)) {
      LOG.info("Registering shutdownHook");
      Runtime.getRuntime().addShutdownHook(new Thread(Cleanups.class.getName() + "-Thread") {
        @Override
        public void run()
        {
          try {
            LOG.info("cleanup start");
            mCleanupStarted = true;
            try {
              sOnShutdown.cleanupQuietly();
            } finally {
              // Placed in finally, so the after-shutdown actions run even if the first drain
              // fails.
              sAfterShutdown.cleanupQuietly();
            }
            LOG.info("cleanup done");
          } finally {
            ShutdownLogManager.resetFinally();
          }
        }
      });
    }

  }

  private final Collection<Throwing> mPending;
  private final ReentrantLock mLock;

  public Cleanups()
  {
    this.mPending = New.arrayList();
    this.mLock = new ReentrantLock();
  }

  /**
   * Adds the action to the list of clean ups.
   */
  public void addThrowing(Throwing t)
  {
    if (t == null) {
      return;
    }
    if (isCleanupStarted()) {
      LOG.warning("Cleanup already started. '" + t.getClass().getName() + "' will not be processed. @ "
                  + ExceptionUtil.getFirstStackTraceElementOutsideThis());
      return;
    }
    mLock.lock();
    try {
      mPending.add(t);
    } finally {
      mLock.unlock();
    }
  }

  public void add(Runnable r)
  {
    addThrowing(r::run);
  }

  public <T extends Closeable> T close(T c)
  {
    // The method reference is bound at this point, so a null closeable throws NullPointerException
    // here rather than during cleanup.
    addThrowing(c::close);
    return c;
  }

  public <T extends File> T delete(T f)
  {
    if (f == null) {
      return null;
    }
    addThrowing(() -> {
      // Directories are removed recursively, a missing file is skipped, and a failed delete is
      // only logged.
      if (f.isDirectory()) {
        FileUtil.deleteRecursive(f);
      } else if (f.exists()) {
        if (!f.delete()) {
          LOG.log(LogLevel.DEBUG_INFO, "Could not cleanup: " + f.getPath());
        }
      }
    });

    return f;
  }

  public void cleanup()
    throws Exception
  {
    // Every action runs even after one fails. Only the first exception is kept, and it is rethrown
    // after the list is cleared and the lock released.
    Exception thrown = null;
    mLock.lock();
    try {
      for (Throwing c : mPending) {
        try {
          c.run();
        } catch (Exception e) {
          if (null == thrown) {
            thrown = e;
          }
        }
      }
      mPending.clear();
    } finally {
      mLock.unlock();
    }

    if (null != thrown) {
      throw thrown;
    }
  }

  public void cleanupQuietly()
  {
    mLock.lock();
    try {
      for (Throwing c : mPending) {
        try {
          c.run();
        } catch (Throwable t) {
          // Catches Throwable, so an error in one action does not stop the rest.
          LOG.log(Level.WARNING, "Exception thrown during cleanup.", t);
        }
      }
      mPending.clear();
    } finally {
      mLock.unlock();
    }
  }

  @Override
  public void close()
  {
    try {
      // Lets an instance be used in try-with-resources, with checked exceptions wrapped as
      // unchecked.
      cleanup();
    } catch (Exception ex) {
      throw ExceptionUtil.toUnchecked(ex);
    }
  }
}
