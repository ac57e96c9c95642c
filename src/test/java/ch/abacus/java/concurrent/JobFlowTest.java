/*
 * Drives the job framework end to end. A JobEnvironment owns named queues that run jobs and can
 * feed one another, throttles decide whether work may pass, and ThrottledSender holds work back
 * until its throttle opens. Setup comes before start: queues and mailboxes are added first, and
 * adding a mailbox after start throws. Errors thrown by jobs go to the handler given to the
 * environment.
 */
package ch.abacus.java.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import ch.abacus.java.TimeLine;
import ch.abacus.java.concurrent.jobs.Counter;
import ch.abacus.java.concurrent.jobs.DelayedFlowThrottle;
import ch.abacus.java.concurrent.jobs.FlowThrottle;
import ch.abacus.java.concurrent.jobs.JobEnvironment;
import ch.abacus.java.concurrent.jobs.JobQueue;
import ch.abacus.java.concurrent.jobs.JobQueueSizeThrottle;
import ch.abacus.java.concurrent.jobs.Receiver;
import ch.abacus.java.concurrent.jobs.ScheduledJob;
import ch.abacus.java.concurrent.jobs.ThrottledSender;
import org.junit.jupiter.api.Test;

/** JobEnvironment, JobQueue, throttles, ThrottledSender, ScheduledJob. */
class JobFlowTest {

    @Test
    void queuesFeedAndShutDown() throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Every exception a job throws is collected here, so the test can count the failures after
        // shutdown.
        JobEnvironment env = new JobEnvironment(errors::add);
        JobQueue source = env.newQueue("source");
        // feeds returns the downstream queue, so sink is the new queue and source feeds it.
        JobQueue sink = source.feeds(env.newQueue("sink"));
        List<String> received = new CopyOnWriteArrayList<>();
        CountDownLatch three = new CountDownLatch(3);
        // Each message is tagged with the context of the queue running it. The expected list shows
        // that this is the sink, not the source that sent the message.
        Counter<String> counter = new Counter<>(m -> {
            received.add(m + "@" + JobQueue.CURRENT.currentContext());
            three.countDown();
        });
        // The Receiver returned by add queues messages on sink rather than running them in the
        // caller.
        Receiver<String> sinkBox = sink.add(counter);
        AtomicInteger ticks = new AtomicInteger();
        source.add(() -> sinkBox.receive("a"));               // queued before start
        env.start();
        source.add(() -> sinkBox.receive("b"));
        // c is delayed by 10 ms, so a, b and c still arrive in that order.
        source.add(() -> sinkBox.receive("c"), 10, TimeUnit.MILLISECONDS);
        source.add(() -> { throw new IllegalStateException("job failed"); });
        // The periodic job starts at once and repeats every 10 ms. ticks shows it ran at least
        // once before shutdown.
        source.add(ticks::incrementAndGet, 0, 10, TimeUnit.MILLISECONDS);
        assertTrue(three.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("a@sink", "b@sink", "c@sink"), received);
        assertEquals(3, counter.currentCount());
        assertThrows(IllegalStateException.class, () -> sink.add(counter));   // started: no new mailboxes
        // Shutdown has to drain and finish within five seconds. Afterwards both the mailbox and
        // the queue refuse new work with RejectedExecutionException.
        env.shutdownCommencesIn(source);
        assertTrue(env.shutdown(5, TimeUnit.SECONDS));
        // Exactly one error arrives, and it is the failing job's, with its message.
        assertEquals(1, errors.size());
        assertEquals("job failed", errors.get(0).getMessage());
        assertTrue(ticks.get() > 0);
        assertThrows(RejectedExecutionException.class, () -> sinkBox.receive("late"));
        assertThrows(RejectedExecutionException.class, () -> source.add(() -> {}, 1, TimeUnit.SECONDS));
        assertEquals(0, env.approximateNumberOfPendingJobs());
    }

    @Test
    void throttlesAndScheduledJob() throws Exception {
        AtomicInteger size = new AtomicInteger(3);
        // Closes above the upper mark 5 and opens again only once the size falls to the lower mark
        // 2. The initial size of 3 passes.
        JobQueueSizeThrottle bySize = new JobQueueSizeThrottle(size::get, 5, 2);
        assertTrue(bySize.allowsThrough());
        size.set(6);
        assertFalse(bySize.allowsThrough());
        size.set(4);
        assertFalse(bySize.allowsThrough());                  // stays closed until the lower mark
        size.set(2);
        assertTrue(bySize.allowsThrough());
        // Only one close is counted, the one from open to closed at 6. Staying closed at 4 does
        // not count again.
        assertEquals(1, bySize.approximateNumberOfCloses());
        AtomicBoolean other = new AtomicBoolean(true);

        // A TimeLine that reads nanos lets the test move time by hand, so no result depends on the
        // real clock.
        AtomicLong nanos = new AtomicLong();
        // Closing is delayed by 100 ms and opening by none. A closed base throttle therefore only
        // shows through after 100 ms of fake time.
        DelayedFlowThrottle delayed = new DelayedFlowThrottle(throttle(other),
                new DelayedFlowThrottle.ConstantDelay(100, TimeUnit.MILLISECONDS), DelayedFlowThrottle.NO_DELAY, new TimeLine(nanos::get));
        other.set(false);
        assertTrue(delayed.allowsThrough());                  // closing is delayed
        // Fake time now reaches 100 ms, so the delayed close takes effect.
        nanos.addAndGet(TimeUnit.MILLISECONDS.toNanos(100));
        assertFalse(delayed.allowsThrough());
        assertFalse(delayed.allowsThrough());                 // base still closed: transition over
        other.set(true);
        assertFalse(delayed.allowsThrough());                 // reopening starts its (zero) delay
        // With a zero delay, the reopening completes at the next check.
        assertTrue(delayed.allowsThrough());
        other.set(false);
        assertTrue(delayed.allowsThrough());                  // closing again waits its delay anew

        AtomicInteger steps = new AtomicInteger();
        // run keeps calling doRunOnce while it returns true. Steps 1 to 3 return true and step 4
        // returns false, so there are exactly 4 calls.
        new ScheduledJob() {
            @Override
            protected boolean doRunOnce() {
                return steps.incrementAndGet() < 4;
            }
        }.run();
        assertEquals(4, steps.get());
    }

    @Test
    void throttledSenderRetriesWhenReopened() throws Exception {
        // Any job error fails the test, because fail throws from inside the handler.
        JobEnvironment env = new JobEnvironment(t -> fail(t));
        JobQueue queue = env.newQueue("sender");
        AtomicBoolean open = new AtomicBoolean(false);
        List<Integer> sent = new CopyOnWriteArrayList<>();
        ThrottledSender.Config config = new ThrottledSender.Config();
        // The 10 ms retry delay is set before construction, because that is when the sender takes
        // its copy.
        config.retryDelayMillis = 10;
        // push exposes queued to the test, and sendOne records each send numbered from 1.
        var sender = new ThrottledSender(queue, throttle(open), config) {
            int next;

            void push(int n) throws Exception {
                queued(n);
            }

            @Override
            protected void sendOne() {
                sent.add(++next);
            }
        };
        // Keeping the 10 ms retry means the test does not wait a minute for the first resend.
        config.retryDelayMillis = 60_000;                     // the sender keeps its own copy
        env.start();
        CountDownLatch queued = new CountDownLatch(1);
        // queued runs inside a queue job. With the throttle closed nothing is sent, and all three
        // items stay pending.
        queue.add(() -> {
            sender.push(3);
            queued.countDown();
        });
        assertTrue(queued.await(5, TimeUnit.SECONDS));
        assertTrue(sent.isEmpty());
        assertEquals(3, sender.approximateNumberOfPendingJobs());
        // With the throttle open, the 10 ms retry sends the three pending items. The loop polls
        // for up to five seconds.
        open.set(true);
        for (int i = 0; i < 250 && sent.size() < 3; i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of(1, 2, 3), sent);
        CountDownLatch after = new CountDownLatch(1);
        queue.add(() -> { throw new IllegalStateException("job failed"); });   // the handler rethrows
        // This job still runs after the handler has thrown, so the queue keeps working past a
        // failed job.
        queue.add(after::countDown);
        assertTrue(after.await(5, TimeUnit.SECONDS));
        assertTrue(env.shutdown(5, TimeUnit.SECONDS));
    }

    /**
     * The throttle passes exactly while the flag is true and never reports a close.
     */
    private static FlowThrottle throttle(AtomicBoolean open) {
        return new FlowThrottle() {
            @Override
            public boolean allowsThrough() {
                return open.get();
            }

            @Override
            public long approximateNumberOfCloses() {
                return 0;
            }
        };
    }
}
