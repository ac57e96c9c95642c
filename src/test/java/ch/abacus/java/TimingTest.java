/*
 * Tests Throttle, ThrottledLogMessage, Throttled, TimeKeeper, TimeLine, TimeWatcher, Expiration
 * and Expired. TimeKeeper and TimeLine run on clocks that the test moves by hand, so ages and due
 * points come out exact. The TimeWatcher and Expired cases use the real clock, with margins large
 * enough that scheduling delays can't change the result.
 */
package ch.abacus.java;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Timing and throttling.
 */
class TimingTest {

    /** A time keeper on a clock the test moves by hand. */
    static class ManualTimeKeeper extends TimeKeeper {
        /**
         * A static clock shared by every ManualTimeKeeper, starting at 1,000,000 ms; it is never
         * reset, so the checks rely on the time passed since a keeper was created, not on absolute
         * values.
         */
        static final AtomicLong NOW = new AtomicLong(1_000_000);

        @Override
        protected long currentTimeMillis() {
            return NOW.get();
        }
    }

    @Test
    void throttleBatchesAndLogsSuppressionOnce() {
        // Two passes fit in a 60 s window and the third is refused; startedThrottling is true only
        // once, right after the first refusal.
        Throttle t = new Throttle(2, 60_000);
        assertTrue(t.pass());
        assertTrue(t.pass());
        assertFalse(t.pass());
        assertTrue(t.startedThrottling());
        assertFalse(t.pass());
        assertFalse(t.startedThrottling());

        // The nanoTime suffix gives a fresh logger; cutting off the parent handlers keeps records
        // off the console, while the handler collects level and message.
        Logger logger = Logger.getLogger("timing.test." + System.nanoTime());
        logger.setUseParentHandlers(false);
        List<String> logged = new ArrayList<>();
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { logged.add(r.getLevel() + " " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        // Calls 0 and 1 log at INFO with the argument appended, call 2 logs a single WARNING
        // naming the window, and calls 3 and 4 log nothing.
        ThrottledLogMessage m = new ThrottledLogMessage(logger, 2, 60_000, Level.INFO, Level.WARNING, "busy");
        for (int i = 0; i < 5; i++) {
            m.log(" " + i);
        }
        assertEquals(List.of("INFO busy 0", "INFO busy 1", "WARNING busy; suppressing this message for 60000 ms."), logged);

        AtomicInteger calls = new AtomicInteger();
        // The first get returns 2, so the supplier ran twice; the second get in the same window
        // returns the same 2, so it didn't call the supplier again.
        Throttled<Integer> throttled = new Throttled<>(new Throttle(60_000), calls::incrementAndGet);
        assertEquals(2, throttled.get());
        assertEquals(2, throttled.get());
    }

    @Test
    void timeKeeperStaleChecks() {
        ManualTimeKeeper k = new ManualTimeKeeper();
        // The age is 500 ms, and isStale is true only when the age is above the limit: 500 is not
        // stale against a limit of 500, but it is against 499.
        ManualTimeKeeper.NOW.addAndGet(500);
        assertEquals(500, k.getAge());
        assertFalse(k.isStale(500));
        assertTrue(k.isStale(499));
        // checkStale reports the stale keeper and restarts it, so the age falls back to 0.
        assertTrue(k.checkStale(100));
        assertEquals(0, k.getAge());
        // autoCheckStale needs autoCheckInterval to be set first, or it throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, k::autoCheckStale);
        k.autoCheckInterval(10);
        // 11 ms passes against the 10 ms interval: the first call reports stale and restarts, and
        // the next one sees age 0.
        ManualTimeKeeper.NOW.addAndGet(11);
        assertTrue(k.autoCheckStale());
        assertFalse(k.autoCheckStale());
        // A keeper whose start lies ahead counts as stale.
        assertTrue(new TimeKeeper(60_000).isStale(1000));
    }

    @Test
    void timeLineAndWatchers() throws Exception {
        AtomicLong nanos = new AtomicLong(1_000);
        // The TimeLine reads nanoseconds from the supplier, so due lies 5 ms after the start of
        // 1000 ns.
        TimeLine line = new TimeLine(nanos::get);
        long due = line.fromNow(5, TimeUnit.MILLISECONDS);
        assertFalse(line.reached(due));
        // Moving exactly 5 ms reaches the due point; both durations come out as 5 ms from the
        // start value of 1000.
        nanos.addAndGet(TimeUnit.MILLISECONDS.toNanos(5));
        assertTrue(line.reached(due));
        assertEquals(5, line.durationSince(1_000));
        assertEquals(5, line.durationBetween(due, 1_000, TimeUnit.MILLISECONDS));

        // A zero period is over after any wait, and the sleep makes sure time has passed; a
        // one-hour period is not over, and a negative one throws.
        TimeWatcher watcher = TimeWatcher.period(0, TimeUnit.MILLISECONDS);
        Thread.sleep(2);
        assertTrue(watcher.isAfter());
        assertFalse(TimeWatcher.period(1, TimeUnit.HOURS).isAfter());
        assertThrows(IllegalArgumentException.class, () -> TimeWatcher.period(-1, TimeUnit.SECONDS));

        // A fresh Expiration with 60 s reports no change.
        assertFalse(new Expiration(60_000).checkForChange());
        // A start 2000 ms in the past with a limit of 1 counts as expired.
        assertTrue(new Expired(System.currentTimeMillis() - 2000, 1).is());
    }
}
