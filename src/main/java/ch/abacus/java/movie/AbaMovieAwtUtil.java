package ch.abacus.java.movie;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.New;
import ch.abacus.java.Throwing;
import ch.abacus.java.annotation.CheckAwtThread;
import ch.abacus.java.annotation.CheckNotAwtThread;

import java.awt.EventQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

@SuppressWarnings("unused")
public final class AbaMovieAwtUtil {
  private AbaMovieAwtUtil() {
    // Prevent instances
  }

  /**
   * Should be called if the invoking thread is not the AWT event-handling thread.
   *
   * @param run Callback to be called within AWT dispatch thread
   */
  @CheckNotAwtThread
  public static void invokeAndWaitSafe(@Nonnull final Throwing run) {
    try {
      // Checked exceptions cannot leave the Runnable, so they are made unchecked. invokeAndWait
      // reports them wrapped in an InvocationTargetException, and the outer catch converts that
      // again. A call made on the dispatch thread makes invokeAndWait throw an Error, which is
      // converted too.
      EventQueue.invokeAndWait(() -> {
        try {
          run.run();
        } catch (Exception e) {
          throw ExceptionUtil.toUnchecked(e);
        }
      });
    } catch (Throwable e) {
      throw ExceptionUtil.toUnchecked(e);
    }
  }

  /**
   * If the current thread is the AWT event thread, the given runnable is called from the current thread and not from
   * the AWT thread during EventQueue#invokeAndWait().
   *
   * @param run Run callback to be called on the AWT dispatching thread
   * @param <V> The return type from the run.call() callback
   * @return The return value from the run.call() callback
   */
  public static <V> V awtWait(@Nonnull final Callable<V> run) {
    try {
      return awtWaitUnsafe(run);
    } catch (Throwable e) {
      throw ExceptionUtil.toUnchecked(e);
    }
  }

  public static <V> V awtWaitUnsafe(@Nonnull final Callable<V> run) throws Exception {
    // invokeAndWait throws when called on the dispatch thread, so the callable runs directly here.
    if (EventQueue.isDispatchThread()) {
      return run.call();
    } else {
      return waitCallSafe(run);
    }
  }

  /**
   * Should be called if the invoking thread is not the AWT event-handling thread.
   *
   * @param run Run callback to be called on the AWT dispatching thread
   * @param <V> The return type from the run.call() callback
   * @return The return value from the run.call() callback
   */
  @CheckNotAwtThread
  public static <V> V waitCall(@Nonnull final Callable<V> run) {
    try {
      return waitCallSafe(run);
    } catch (Exception e) {
      throw ExceptionUtil.toUnchecked(e);
    }
  }

  /**
   * Should be called if the invoking thread is not the AWT event-handling thread.
   *
   * @param run Run callback to be called on the AWT dispatching thread
   * @param <V> The return type from the run.call() callback
   * @return The return value from the run.call() callback
   */
  @CheckNotAwtThread
  public static <V> V waitCallSafe(@Nonnull final Callable<V> run) throws Exception {
    // The lambda cannot assign a local, so the result is passed through a holder. invokeAndWait
    // returns only after the call has finished, so get() sees the value. If the call throws,
    // nothing is returned.
    AtomicReference<V> retRef = New.atomicReference();

    EventQueue.invokeAndWait(() -> {
      try {
        retRef.set(run.call());
      } catch (Exception e) {
        throw ExceptionUtil.toUnchecked(e);
      }
    });

    return retRef.get();
  }

  /**
   * If the current thread is the AWT event thread, the given runnable is called from the current thread and not from
   * the AWT thread during EventQueue#invokeAndWait().
   *
   * @param run Run callback to be called within AWT event thread
   */
  public static void awtWaitThrowing(@Nonnull final Throwing run) {
    try {
      awtWaitThrowingUnsafe(run);
    } catch (Throwable e) {
      throw ExceptionUtil.toUnchecked(e);
    }
  }

  public static void awtWaitThrowingUnsafe(@Nonnull final Throwing throwing) throws Exception {
    // Same rule as awtWaitUnsafe: on the dispatch thread the callback runs directly, because
    // invokeAndWait would throw.
    if (EventQueue.isDispatchThread()) {
      throwing.run();
    } else {
      waitThrowingSafe(throwing);
    }
  }

  /**
   * Should be called if the invoking thread is not the AWT event-handling thread.
   *
   * @param throwing runnable called in AWT thread
   */
  @CheckNotAwtThread
  public static void waitThrowingSafe(@Nonnull final Throwing throwing) throws Exception {
    EventQueue.invokeAndWait(() -> {
      try {
        throwing.run();
      } catch (Exception e) {
        throw ExceptionUtil.toUnchecked(e);
      }
    });
  }

  @CheckAwtThread
  public static void checkEdt() {
    // Guards code that must touch Swing state only on the event dispatch thread.
    if (!EventQueue.isDispatchThread()) {
      throw new IllegalStateException("Not EDT");
    }
  }

  @CheckNotAwtThread
  public static void checkNotEdt() {
    if (EventQueue.isDispatchThread()) {
      throw new IllegalStateException("EDT");
    }
  }
}
