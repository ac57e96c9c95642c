/*
 * Copies an input stream to an optional output stream on its own background thread, in 8 KiB
 * chunks, while passing each chunk to any forked streams and registered byte filters and counting
 * the bytes. start() names and launches the thread, which runs copy() until end of stream, a stop
 * request or an interrupt. copy() then closes the streams as configured and calls the done() hook.
 * Callers poll or join with isFinished() and waitFor(), stop the copy with tryToFinish(), and read
 * any IOException with getException(). The static helpers send a process's output and error
 * streams to the console, files, loggers, memory or nowhere.
 */
package ch.abacus.java.io;

import ch.abacus.java.Handler;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AsynchronousStreamCopy<IN extends InputStream, OUT extends OutputStream> {

  /**
   * Running total of bytes copied; atomic so other threads can read it while the copy thread adds
   * to it.
   */
  private final AtomicInteger mBytesCopied = new AtomicInteger(0);
  protected final IN mIn;
  protected final boolean mCloseInputStreamWhenFinished;
  protected final OUT mOut;
  protected final boolean mCloseOutputStreamWhenFinished;
  /**
   * Holds the IOException that ended copy() on the background thread; stays null when the copy
   * ended without one.
   */
  private final AtomicReference<IOException> mIOException = new AtomicReference<>();
  /**
   * A non-null value means start() already launched the copy thread; a second start() then throws.
   */
  private Thread mRunningThread;
  /**
   * Volatile because tryToFinish() sets it from another thread while the copy loop reads it;
   * copy() also sets it when it ends, which turns a later start() into a no-op.
   */
  protected volatile boolean mStop;

  /**
   * Null until the first addFork() call; copy() writes each chunk to it after the main output.
   */
  private ForkedOutputStream mFork;

  /**
   * Guarded by its own monitor: additions, removals and the per-chunk dispatch all synchronize on
   * the list.
   */
  protected final ArrayList<FilterHandler> mFilterHandlers = new ArrayList<>();

  public AsynchronousStreamCopy(@Nonnull IN in, boolean closeInputStreamWhenFinished, @Nullable OUT out, boolean closeOutputStreamWhenFinished) {
    mIn = in;
    mCloseInputStreamWhenFinished = closeInputStreamWhenFinished;
    mOut = out;
    mCloseOutputStreamWhenFinished = closeOutputStreamWhenFinished;
  }

  protected void incBytesCopied(int amount) {
    mBytesCopied.addAndGet(amount);
  }

  public int getBytesCopied() {
    return mBytesCopied.get();
  }

  @Nonnull
  protected IN getInputStream() {
    return mIn;
  }

  @Nullable
  protected OUT getOutputStream() {
    return mOut;
  }

  /**
   * Hook run at the very end of copy(), after the requested closes were attempted, even when
   * reading, writing or closing threw; the default does nothing.
   */
  protected void done(IN in, OUT out) {
  }

  /**
   * Hands the chunk to every registered filter in registration order while holding the list lock,
   * so addFilter or removeFilter calls from other threads wait until the chunk is processed.
   */
  protected void handleFilterWrite(byte[] buffer, int start, int len) {
    synchronized (mFilterHandlers) {
      for (FilterHandler fh : mFilterHandlers) {
        fh.write(buffer, start, len);
      }
    }
  }

  /**
   * Gets the streams through getInputStream() and getOutputStream() rather than the fields, so
   * subclasses can supply them. The loop ends on end of stream, when mStop is set, or when the
   * thread is found interrupted. Flushing happens only on a normal end, while the finally block
   * always marks the copy stopped, closes what was requested and calls done().
   */
  protected void copy() throws IOException {
    final IN in = getInputStream();
    final OUT out = getOutputStream();
    try {
      byte[] buffer = new byte[8 * 1024];
      loop:
      while (!mStop) {
        int read = in.read(buffer);
        switch (read) {
          case -1:
            break loop;
          // A zero-byte read copies nothing and simply loops again.
          case 0:
            break;
          default:
            if (out != null) {
              out.write(buffer, 0, read);
            }
            if (mFork != null) {
              mFork.write(buffer, 0, read);
            }
            handleFilterWrite(buffer, 0, read);
            incBytesCopied(read);
        }
        Thread.yield();
        // Thread.interrupted() clears the interrupt flag as it checks it, so the interrupt is
        // consumed here.
        if (Thread.interrupted()) {
          break;
        }
      }
      if (out != null) {
        out.flush();
      }
      if (mFork != null) {
        mFork.flush();
      }
    } finally {
      // Marks the copy stopped even when an exception escapes, so a later start() returns without
      // launching a new thread.
      mStop = true;
      try {
        if (mCloseInputStreamWhenFinished) {
          StreamUtil.close(in);
        }
        if (out != null) {
          if (mCloseOutputStreamWhenFinished) {
            StreamUtil.close(out);
          }
        }
      } finally {
        // Nested finally: done() runs even if closing a stream throws.
        done(in, out);
      }
    }
  }

  /**
   * Converts the text with String.getBytes(), i.e. the platform default charset, so the bytes only
   * match text the stream encodes the same way.
   */
  public void addFilter(String filter, @Nonnull Handler<FilterHandler> filterHandler) {
    addFilter(filter.getBytes(), filterHandler);
  }

  public void removeFilter(String filter) {
    removeFilter(filter.getBytes());
  }

  public void addFilter(byte[] filter, @Nonnull Handler<FilterHandler> filterHandler) {
    synchronized (mFilterHandlers) {
      mFilterHandlers.add(new FilterHandler(filter, filterHandler));
    }
  }

  /**
   * Removes every handler whose isFilter() accepts the given bytes, so duplicates added for the
   * same filter are removed together.
   */
  public void removeFilter(byte[] filter) {
    synchronized (mFilterHandlers) {
      mFilterHandlers.removeIf(filterHandler -> filterHandler.isFilter(filter));
    }
  }

  /**
   * Flushes only the output given to the constructor; forks and a stream returned by an overridden
   * getOutputStream() are not flushed here.
   */
  public void flush() throws IOException {
    if (mOut != null) {
      mOut.flush();
    }
  }

  public final AsynchronousStreamCopy<IN, OUT> start() {
    if (mStop) {
      return this;
    }
    if (mRunningThread != null) {
      throw new RuntimeException("Already started!");
    }
    String className = "";
    String methodName = "";
    String lineNo = "";
    StackTraceElement[] stack = new Throwable().getStackTrace();
    int ix;
    for (ix = 0; ix < stack.length; ix++) {
      StackTraceElement frame = stack[ix];
      final String cname = frame.getClassName();
      if (cname.equals(AsynchronousStreamCopy.class.getName())) {
        break;
      }
    }
    for (; ix < stack.length; ix++) {
      StackTraceElement frame = stack[ix];
      final String cname = frame.getClassName();
      if (!cname.equals(AsynchronousStreamCopy.class.getName())) {
        className = cname;
        methodName = frame.getMethodName();
        lineNo = String.valueOf(frame.getLineNumber());
        break;
      }
    }
    final String threadName = "AsynchronousStreamCopy_" + className + "." + methodName + "_at_" + lineNo;
    // Only IOException is kept for getException(); any other exception from copy() ends the thread
    // uncaught.
    mRunningThread = new Thread(() -> {
      try {
        copy();
      } catch (IOException e) {
        mIOException.set(e);
      }
    }, threadName);
    mRunningThread.start();
    return this;
  }

  public IOException getException() {
    return mIOException.get();
  }

  /**
   * Requests a stop: the loop checks mStop before each read and checks the interrupt after each
   * chunk.
   */
  public void tryToFinish() {
    mStop = true;
    if (mRunningThread != null) {
      mRunningThread.interrupt();
    }
  }

  /**
   * Joins the copy thread for at most millis; as with Thread.join, 0 waits without limit. Returns
   * at once if no thread was launched, and turns an interrupt of the waiting thread into
   * ThreadUtil.InterruptedRuntimeException.
   */
  public void waitFor(int millis) {
    if (mRunningThread != null) {
      try {
        mRunningThread.join(millis);
      } catch (InterruptedException e) {
        throw new ThreadUtil.InterruptedRuntimeException();
      }
    }
  }

  public void waitFor() {
    if (mRunningThread != null) {
      try {
        mRunningThread.join();
      } catch (InterruptedException e) {
        throw new ThreadUtil.InterruptedRuntimeException();
      }
    }
  }

  /**
   * False before start() has launched a thread, true once that thread has ended.
   */
  public boolean isFinished() {
    return mRunningThread != null && !mRunningThread.isAlive();
  }

  /**
   * Returns the target buffer immediately; its content grows while the background copy runs, and
   * both streams are closed when the copy ends.
   */
  @Nonnull
  public static java.io.ByteArrayOutputStream toByteArray(@Nonnull InputStream inputStream) {
    final java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream();
    final AsynchronousStreamCopy<?, ?> asc = new AsynchronousStreamCopy<>(inputStream, true, result, true);
    asc.start();
    return result;
  }

  /**
   * The console stream stays open after the copy because its close flag is false, while the input
   * stream is closed.
   */
  public static AsynchronousStreamCopy<?, ?> toSystemOut(@Nonnull InputStream inputStream) {
    final AsynchronousStreamCopy<?, ?> asc = new AsynchronousStreamCopy<>(inputStream, true, System.out, false);
    asc.start();
    return asc;
  }

  public static PrefixedAsynchronousStreamCopy toSystemOut(@Nonnull InputStream inputStream, @Nullable String prefix) {
    final PrefixedAsynchronousStreamCopy asc = new PrefixedAsynchronousStreamCopy(prefix, inputStream, true, System.out, false);
    asc.start();
    return asc;
  }

  public static AsynchronousStreamCopy<?, ?> toSystemErr(@Nonnull InputStream inputStream) {
    final AsynchronousStreamCopy<?, ?> asc = new AsynchronousStreamCopy<>(inputStream, true, System.err, false);
    asc.start();
    return asc;
  }

  public static PrefixedAsynchronousStreamCopy toSystemErr(@Nonnull InputStream inputStream, @Nullable String prefix) {
    final PrefixedAsynchronousStreamCopy asc = new PrefixedAsynchronousStreamCopy(prefix, inputStream, true, System.err, false);
    asc.start();
    return asc;
  }

  /**
   * Copies only the process's error stream and returns the process itself for chaining.
   */
  public static Process toSystemErr(@Nonnull Process process) {
    final AsynchronousStreamCopy<?, ?> asc = new AsynchronousStreamCopy<>(process.getErrorStream(), true, System.err, false);
    asc.start();
    return process;
  }

  /**
   * Passes no output, so the stream is read and counted but the bytes are discarded.
   */
  public static void toNull(@Nonnull InputStream inputStream) {
    final AsynchronousStreamCopy<?, ?> asc = new AsynchronousStreamCopy<>(inputStream, true, null, false);
    asc.start();
  }

  /**
   * When the process implements AsynchronousStreamProcess, both copies are stored on it so callers
   * can reach them later; otherwise no reference to them is kept.
   */
  @Nonnull
  public static <T extends Process> T toConsole(@Nonnull T process) {
    if (process instanceof AsynchronousStreamProcess) {
      final AsynchronousStreamProcess asp = ((AsynchronousStreamProcess) process);
      asp.setErrorAsynchronousStream(toSystemErr(process.getErrorStream()));
      asp.setInputAsynchronousStream(toSystemOut(process.getInputStream()));
    } else {
      toSystemErr(process.getErrorStream());
      toSystemOut(process.getInputStream());
    }
    return process;
  }

  @Nonnull
  public static <T extends Process> T toConsole(@Nonnull T process, @Nullable String prefix) {
    if (process instanceof AsynchronousStreamProcess) {
      final AsynchronousStreamProcess asp = ((AsynchronousStreamProcess) process);
      asp.setErrorAsynchronousStream(toSystemErr(process.getErrorStream(), prefix));
      asp.setInputAsynchronousStream(toSystemOut(process.getInputStream(), prefix));
    } else {
      toSystemErr(process.getErrorStream(), prefix);
      toSystemOut(process.getInputStream(), prefix);
    }
    return process;
  }

  /**
   * Delegates with append set to false.
   */
  @Nonnull
  public static <T extends Process> T toFile(@Nonnull T process, @Nullable File outputFile, @Nullable File errorFile) throws IOException {
    return toFile(process, outputFile, errorFile, false);
  }

  /**
   * A null file drains that stream to nowhere; otherwise the bytes go to a LazyFileOutputStream
   * that the copy closes when it ends.
   */
  @Nonnull
  public static <T extends Process> T toFile(@Nonnull T process, @Nullable File outputFile, @Nullable File errorFile, boolean append) {
    if (outputFile == null) {
      toNull(process.getInputStream());
    } else {
      final AsynchronousStreamCopy<?, ?> asc = new AsynchronousStreamCopy<>(process.getInputStream(), true,
          new LazyFileOutputStream(outputFile, append), true);
      asc.start();
    }
    if (errorFile == null) {
      toNull(process.getErrorStream());
    } else {
      final AsynchronousStreamCopy<?, ?> asc = new AsynchronousStreamCopy<>(process.getErrorStream(), true,
          new LazyFileOutputStream(errorFile, append), true);
      asc.start();
    }
    return process;
  }

  /**
   * Wraps the process so its output and error text are collected in memory.
   */
  @Nonnull
  public static AsynchronousStreamCopyProcess toString(@Nonnull Process process) {
    return new AsynchronousStreamCopyProcess(process);
  }

  @Nonnull
  public static AsynchronousStreamCopyProcess toString(@Nonnull Process process, boolean debug) {
    return new AsynchronousStreamCopyProcess(process, debug);
  }

  /**
   * The first call creates the ForkedOutputStream and later calls add to it, so every fork
   * receives each chunk after the main output.
   */
  public void addFork(@Nonnull OutputStream out) {
    if (mFork == null) {
      mFork = new ForkedOutputStream(out);
    } else {
      mFork.addStream(out);
    }
  }

  public void addForkToSystemOut() {
    addFork(System.out);
  }

  public void addForkToSystemErr() {
    addFork(System.err);
  }

  /**
   * Builds one LoggerAsynchronousStreamCopy per stream, labelled [ERR] and [OUT]; they are
   * attached to the process only when it implements AsynchronousStreamProcess.
   */
  @Nonnull
  public static <T extends Process> T toLogger(@Nonnull T process, @Nonnull final Logger logger, final @Nonnull Level level) {
    if (process instanceof AsynchronousStreamProcess) {
      final AsynchronousStreamProcess asp = ((AsynchronousStreamProcess) process);
      asp.setErrorAsynchronousStream(new LoggerAsynchronousStreamCopy("[ERR]", process.getErrorStream(), true, logger, level, true));
      asp.setInputAsynchronousStream(new LoggerAsynchronousStreamCopy("[OUT]", process.getInputStream(), true, logger, level, true));
    } else {
      new LoggerAsynchronousStreamCopy("[ERR]", process.getErrorStream(), true, logger, level, true);
      new LoggerAsynchronousStreamCopy("[OUT]", process.getInputStream(), true, logger, level, true);
    }
    return process;
  }
}
