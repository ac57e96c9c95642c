/*
 * Exercises three scheduling helpers on real threads, waiting on latches with five-second bounds
 * instead of fixed sleeps. The periodic executor is checked for one-shot runs, cancellation,
 * repetition that a thrown exception ends, and a PeriodicTask that supplies its own pauses. The
 * cleanup executor is checked for a watchdog that keeps a stuck category waiting while other
 * categories proceed, and for a category getting its slot back after the executor discards its
 * task. The repeater is checked to stop when its task interrupts the running thread.
 */
package ch.abacus.java.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** PeriodicTaskExecutor, CleanupTaskExecutor, TaskRepeater. */
class ScheduledTasksTest {

    @Test
    void periodicExecutor() throws Exception {
        PeriodicTaskExecutor ex = new PeriodicTaskExecutor("test");
        CountDownLatch once = new CountDownLatch(1);
        ex.onceAfter(50, once::countDown);
        AtomicInteger cancelledRuns = new AtomicInteger();
        // The 60 s delay keeps this task pending, so cancelling it here comes before any run;
        // cancelledRuns is asserted to stay 0 at the end.
        CancelableTask cancelled = ex.onceAfter(60_000, cancelledRuns::incrementAndGet);
        cancelled.cancelTask();
        assertTrue(cancelled.isCancelled());

        // a failing run stops the repetitions
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch failed = new CountDownLatch(1);
        ex.repeatWithPause(50, () -> {
            // Runs 1 and 2 return normally and run 3 throws; the later assertion that runs is
            // exactly 3 shows the exception ended the repetitions.
            if (runs.incrementAndGet() == 3) {
                failed.countDown();
                throw new IllegalStateException("stop");
            }
        });
        // a PeriodicTask picks its own pauses; 0 ends it
        List<Long> pauses = new CopyOnWriteArrayList<>(List.of(60L, 50L, 0L));
        CountDownLatch periodic = new CountDownLatch(2);
        ex.repeatWithPause(new PeriodicTask() {
            @Override
            public long rescheduleAfterMs() {
                // remove(0) on the emptied list would throw, so the task must not be asked for a
                // pause after it returned 0.
                return pauses.remove(0);
            }

            @Override
            public void run() {
                periodic.countDown();
            }
        });
        assertTrue(once.await(5, TimeUnit.SECONDS));
        assertTrue(failed.await(5, TimeUnit.SECONDS));
        assertTrue(periodic.await(5, TimeUnit.SECONDS));
        CountDownLatch later = new CountDownLatch(1);
        ex.onceAfter(200, later::countDown);   // runs after any further repetition would have
        assertTrue(later.await(5, TimeUnit.SECONDS));
        // The 200 ms wait is four times the 50 ms pause, so a fourth run of the failing task would
        // already have counted here.
        assertEquals(3, runs.get());
        assertTrue(pauses.isEmpty());
        assertEquals(0, cancelledRuns.get());
        // A 1 ms delay is rejected, while the 50 ms and larger delays above are accepted.
        assertThrows(IllegalArgumentException.class, () -> ex.onceAfter(1, () -> {}));
    }

    @Test
    void cleanupExecutorParksOverrunCategory() throws Exception {
        // The slow category differs from the other only in its last two arguments, and only it is
        // expected to hit the watchdog.
        CleanupTaskExecutor ex = new CleanupTaskExecutor("test", 10, 10_000);
        CleanupTaskCategory slow = new CleanupTaskCategory(ex, "slow", 10, 100);
        CleanupTaskCategory other = new CleanupTaskCategory(ex, "other", 1, 10_000);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch stuckStarted = new CountDownLatch(1);
        List<String> done = new CopyOnWriteArrayList<>();
        slow.submit(() -> {
            stuckStarted.countDown();
            // Blocks this worker for up to 10 s until release, so the slow category stays
            // occupied.
            release.await(10, TimeUnit.SECONDS);
            done.add("stuck");
        });
        // Waiting until the stuck task really runs guarantees slow2 is queued behind it and not
        // started first.
        assertTrue(stuckStarted.await(5, TimeUnit.SECONDS));
        slow.submit(() -> done.add("slow2"));
        CountDownLatch otherRan = new CountDownLatch(1);
        other.submit(() -> {
            done.add("other");
            otherRan.countDown();
        });
        // the watchdog hands the queue to a new worker; the other category runs, the slow one waits
        assertTrue(otherRan.await(5, TimeUnit.SECONDS));
        // Exactly one timeout is recorded, for the stuck slow task.
        assertEquals(1, ex.numberOfTimeouts);
        assertFalse(done.contains("slow2"));
        release.countDown();
        // Polls for at most 250 × 20 ms = 5 s.
        for (int i = 0; i < 250 && !done.contains("slow2"); i++) {
            Thread.sleep(20);
        }
        // Expected order: other ran during the overrun, stuck finished after release, and slow2
        // ran only after stuck.
        assertEquals(List.of("other", "stuck", "slow2"), done);
        // A category cannot be built without an executor.
        assertThrows(IllegalArgumentException.class, () -> new CleanupTaskCategory(null, "x", 1, 1));
    }

    @Test
    void categoryGetsItsSlotBackWhenTheExecutorDiscards() throws Exception {
        CleanupTaskExecutor ex = new CleanupTaskExecutor("full", 1, 10_000);
        CleanupTaskCategory busy = new CleanupTaskCategory(ex, "busy", 1, 10_000);
        CleanupTaskCategory one = new CleanupTaskCategory(ex, "one", 1, 10_000);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch started = new CountDownLatch(1);
        busy.submit(() -> {
            started.countDown();
            release.await(10, TimeUnit.SECONDS);
        });
        assertTrue(started.await(5, TimeUnit.SECONDS));
        CountDownLatch waitingRan = new CountDownLatch(1);
        busy.submit(waitingRan::countDown);   // fills the executor
        one.submit(() -> {});                 // discarded by the executor
        release.countDown();
        assertTrue(waitingRan.await(5, TimeUnit.SECONDS));
        CountDownLatch ran = new CountDownLatch(1);
        one.submit(ran::countDown);
        // The category allows one task; had the discarded task kept that slot, this submit would
        // be refused and counted here.
        assertEquals(0, one.numberOfDiscards);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    void repeaterStopsOnInterrupt() throws Exception {
        TaskRepeater<Task> repeater = new TaskRepeater<>(new Task() {
            int n;

            @Override
            public void run() throws Exception {
                // Step 1 succeeds, step 2 throws, step 3 succeeds, and step 4 interrupts the
                // thread, so steps 1, 3 and 4 make the count of 3.
                if (++n == 2) {
                    throw new IllegalStateException("logged, loop goes on");
                }
                if (n == 4) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        Thread t = new Thread(repeater);
        t.start();
        // The bounded join plus the isAlive check shows the loop ended instead of repeating
        // forever.
        t.join(5000);
        assertFalse(t.isAlive());
        assertFalse(repeater.isRunning());
        assertEquals(3, repeater.getStepCount());   // the failed step is not counted
    }
}
