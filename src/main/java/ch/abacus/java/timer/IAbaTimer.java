package ch.abacus.java.timer;

import javax.annotation.Nullable;

/**
 * Similar to AWT Timer
 * Interface for Timer, which are used by AbaTimerQueue
 */
public interface IAbaTimer {

    @Nullable String getActionCommand();

    /**
     * Milliseconds before the first run. getDelay is the repeat interval.
     */
    int getInitialDelay();

    int getDelay();

    boolean isRepeats();
}
