/*
 * Checks firing, removal and restart of AbaTimerQueue through a subclass whose post runs each
 * fired TimerState at once, so the listeners count down latches the test waits on. The second test
 * reads and writes private fields by reflection, so renaming mRunning or mStartTime makes it fail
 * with NoSuchFieldException.
 */
package ch.abacus.java.timer;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** One worker thread firing one-shot and repeating timers. */
class AbaTimerQueueTest {

    /**
     * Records compare by their components, so a freshly built Timer with the same values stands
     * for an added one in removeTimer and containsTimer.
     */
    record Timer(String name, int initial, int delay, boolean repeats) implements IAbaTimer {
        public String getActionCommand() {
            return name;
        }

        public int getInitialDelay() {
            return initial;
        }

        public int getDelay() {
            return delay;
        }

        public boolean isRepeats() {
            return repeats;
        }
    }

    private static final class Queue extends AbaTimerQueue {
        Queue(int threshold) {
            super(threshold);
        }

        @Override
        protected void post(TimerState timerState) {
            timerState.run();
        }
    }

    @Test
    void firesOnceAndRepeatedly() throws Exception {
        Queue queue = new Queue(10);
        CountDownLatch once = new CountDownLatch(1);
        CountDownLatch repeated = new CountDownLatch(3);
        AtomicInteger removedFired = new AtomicInteger();
        Timer rep = new Timer("rep", 10, 20, true);
        queue.addTimer(new Timer("once", 20, 20, false), t -> once.countDown());
        queue.addTimer(rep, t -> repeated.countDown());
        queue.addTimer(new Timer("removed", 300, 300, false), t -> removedFired.incrementAndGet());
        // Only "once" and "rep" have a delay of 20 or less; "removed" has 300.
        assertEquals(2, queue.getTimersWithLessOrEqualDelay(20).size());
        queue.removeTimer(new Timer("removed", 300, 300, false));
        // "rep" needs three firings, at about 10, 30 and 50 ms, well inside the 2 second wait,
        // while "removed" was taken off before its 300 ms initial delay.
        assertTrue(once.await(2, TimeUnit.SECONDS));
        assertTrue(repeated.await(2, TimeUnit.SECONDS));
        assertFalse(queue.containsTimer(new Timer("once", 20, 20, false)), "a one-shot timer is removed after it fired");
        assertTrue(queue.containsTimer(rep));
        queue.removeTimer(rep);
        assertEquals(0, removedFired.get());
        assertThrows(IllegalArgumentException.class, () -> new Queue(-1));
    }

    /** A timer added just as the worker was leaving never fired. */
    @Test
    void restartsAfterTheWorkerStopped() throws Exception {
        Queue queue = new Queue(5);
        Field running = AbaTimerQueue.class.getDeclaredField("mRunning");
        Field start = AbaTimerQueue.class.getDeclaredField("mStartTime");
        running.setAccessible(true);
        start.setAccessible(true);
        // Busy-waits in 1 ms sleeps with no time limit, so a worker that never stopped would hang
        // the test here.
        while ((Boolean) running.get(queue)) {
            Thread.sleep(1); // no timers: the worker ends
        }
        // The 5 ms timer must still fire within 2 seconds although the stored start time is an
        // hour old.
        start.set(queue, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)); // as if it ended an hour ago
        CountDownLatch late = new CountDownLatch(1);
        queue.addTimer(new Timer("late", 5, 5, false), t -> late.countDown());
        assertTrue(late.await(2, TimeUnit.SECONDS));

        Queue leaving = new Queue(0);   // with threshold 0 the worker leaves right after each timer
        // Five hundred rounds give many chances for addTimer to come while the worker is ending;
        // each zero-delay timer must fire within 5 seconds.
        for (int i = 0; i < 500; i++) {
            CountDownLatch fired = new CountDownLatch(1);
            leaving.addTimer(new Timer("t" + i, 0, 0, false), t -> fired.countDown());
            assertTrue(fired.await(5, TimeUnit.SECONDS), "timer of round " + i);
        }
    }
}
