/*
 * Lets an action run at most once per instance across threads, using an atomic flag. The action is
 * either fixed at construction or passed per call.
 */
package ch.abacus.java;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Run a method once only
 */
@ThreadSafe
public final class Once {
  private final AtomicBoolean mDone = new AtomicBoolean();
  private final Runnable mRunnable;

  public Once() {
    this(null);
  }

  public Once(@Nullable Runnable runnable) {
    mRunnable = runnable;
  }

  public boolean run(@Nullable Runnable run) {
    // A null action does not use up the single run. The flag is set before the action starts, so
    // concurrent callers return false at once, and an action that throws still counts as done.
    if (run != null && mDone.compareAndSet(false, true)) {
      run.run();
      return true;
    }
    return false;
  }

  public boolean run() {
    return run(mRunnable);
  }
}
