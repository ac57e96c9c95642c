/*
 * Replaces the JVM's logging manager so that the reset it normally does while the JVM exits is
 * held back until the clean-up hook asks for it. On every call, reset checks whether shutdown has
 * begun by probing the shutdown hook registry. resetFinally sets the shared volatile flag and then
 * resets, and only that call gets through during shutdown.
 */
package ch.abacus.java;

import java.util.logging.LogManager;

/**
 * A LogManager that keeps logging alive until the end of the JVM shutdown.
 * <p>
 * The JDK's LogManager resets itself (closing all handlers) in a shutdown hook of its own, which
 * runs concurrently with the other hooks, so messages logged by the clean ups of {@link Cleanups}
 * may be lost. This manager defers a reset that is requested while the JVM shuts down; the
 * shutdown hook of Cleanups performs it by {@link #resetFinally()} after its last message. A reset
 * outside of shutdown (e.g. by readConfiguration) is done at once as usual.
 * <p>
 * It takes effect only when installed as the JVM's LogManager, with the start option
 * {@code -Djava.util.logging.manager=ch.abacus.java.ShutdownLogManager}.
 */
public class ShutdownLogManager extends LogManager {

    /**
     * Set by resetFinally; from then on every reset is done at once.
     */
    private volatile boolean mFinalResetStarted;

    /**
     * Resets as LogManager does, except while the JVM shuts down and resetFinally has not yet
     * been called: then nothing happens.
     */
    @Override
    public void reset() throws SecurityException {
        // Outside shutdown, or once the flag is set, this works exactly like the inherited reset.
        // During shutdown and before resetFinally, every call is a no-op, including the one from
        // the JDK's own hook.
        if (mFinalResetStarted || !isShutdownInProgress()) {
            super.reset();
        }
    }

    /**
     * Performs the reset deferred during shutdown, if this class is the installed LogManager;
     * otherwise the JDK's own shutdown hook resets, and this does nothing. Called at the end of
     * the shutdown hook of Cleanups.
     */
    public static void resetFinally() {
        if (LogManager.getLogManager() instanceof ShutdownLogManager manager) {
            // The flag must be set before reset is called: shutdown is already in progress here,
            // so reset would otherwise skip the work.
            manager.mFinalResetStarted = true;
            manager.reset();
        }
    }

    /**
     * The JVM refuses new shutdown hooks once it has started to run them, which tells whether a
     * shutdown is in progress.
     */
    private static boolean isShutdownInProgress() {
        final Thread probe = new Thread(() -> { });
        try {
            // The probe is removed at once and never started, so it never runs. Only the
            // IllegalStateException tells the answer.
            Runtime.getRuntime().addShutdownHook(probe);
            Runtime.getRuntime().removeShutdownHook(probe);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }
}
