package ch.abacus.java;

import javax.annotation.Nullable;

/**
 * An interface that provides information for a stack.
 */
public interface StackInfoProvider {
    /**
     * Returns null when there is nothing to report for the given frame.
     */
    @Nullable
    String getInfo(int frameIndex);
}
