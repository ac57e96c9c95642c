/*
 * Helper for atomic counters.
 */
package ch.abacus.java.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

public final class AtomicUtil
{
    private AtomicUtil() {
    }

    /**
     * Compare-and-set loop that increments but never goes negative: from Integer.MAX_VALUE the
     * result is 0, not Integer.MIN_VALUE. It retries whenever another thread changed the value
     * between the read and the set.
     */
    public static int unsignedIncrementAndGet(AtomicInteger ai) {
        int current;
        int next;
        do {
            current = ai.get();
            next = current + 1;
            if (next < 0) {
                next = 0;
            }
        } while (!ai.compareAndSet(current, next));
        return next;
    }
}
