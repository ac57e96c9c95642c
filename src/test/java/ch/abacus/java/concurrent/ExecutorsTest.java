/*
 * Exercises the executors in this package through what their tasks leave behind: counters, lists
 * and latches. Where order matters, latches with five-second timeouts are used, so a stuck
 * executor fails the test instead of hanging it. The few sleeps only poll, or give another thread
 * time to block.
 */
package ch.abacus.java.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** BatchExecutor, UpdateTaskExecutor, CountDownExecutor, SingleThreadedWrapper, ConcurrentSingleQueue, DefaultThreadFactory. */
class ExecutorsTest {

    @Test
    void batchCountDownAndUpdateExecutors() throws Exception {
        // Both tasks increment ran. f2.get returning 20 shows that f1 had already run and made ran
        // 1, so f2 made it 2 and returned 2 × 10.
        BatchExecutor batch = new BatchExecutor();
        AtomicInteger ran = new AtomicInteger();
        Future<?> f1 = batch.submit(ran::incrementAndGet);
        Future<Integer> f2 = batch.submit(() -> ran.incrementAndGet() * 10);
        assertEquals(20, f2.get());
        assertTrue(f1.isDone());
        assertFalse(batch.isTerminated());                  // the owner has not waited yet
        // The assertion runs inside runAsync, and get rethrows any failure from it here, within
        // five seconds.
        CompletableFuture.runAsync(() -> assertThrows(IllegalStateException.class, () -> batch.awaitTermination(1)))
                .get(5, TimeUnit.SECONDS);                  // only the owner thread may wait
        // Once the owner thread has waited, the executor reports itself terminated.
        assertTrue(batch.awaitTermination(1));
        assertTrue(batch.isTerminated());
        batch.shutdown();

        List<String> zero = new ArrayList<>();
        // The callback runs when the counter reaches zero. increment makes it 1, and wrap raises
        // it to 2 while the task runs and lowers it to 1 afterwards. The callback therefore waits
        // for decrement to bring the count to 0.
        CountDownExecutor cde = new CountDownExecutor(() -> zero.add("zero"));
        cde.increment();
        cde.wrap(() -> assertEquals(2, cde.getCounter())).run();
        assertTrue(zero.isEmpty());
        cde.decrement();
        assertEquals(List.of("zero"), zero);

        // only the newest waiting update runs; the first one runs as it starts at once
        UpdateTaskExecutor updates = new UpdateTaskExecutor();
        // block keeps the first task running, started shows it is running before the others
        // arrive, and last marks the end of the newest task.
        CountDownLatch block = new CountDownLatch(1), started = new CountDownLatch(1), last = new CountDownLatch(1);
        List<String> done = new CopyOnWriteArrayList<>();
        updates.execute(() -> {
            started.countDown();
            try {
                block.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            done.add("first");
        });
        // Waiting for started ensures the first update has already begun, so the later updates
        // cannot replace it.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        updates.execute(() -> done.add("stale"));
        // Like the execute call before it, this future is replaced before it runs, and it ends up
        // cancelled.
        Future<?> replaced = updates.submit(() -> done.add("stale future"));
        updates.execute(() -> {
            done.add("newest");
            last.countDown();
        });
        // Releasing the first task lets the executor go on to the one update still waiting, the
        // newest.
        block.countDown();
        assertTrue(last.await(5, TimeUnit.SECONDS));
        // Neither stale task ran, so done holds only the first and the newest updates, in that
        // order.
        assertEquals(List.of("first", "newest"), done);
        assertTrue(replaced.isCancelled());
        updates.shutdown();
    }

    /**
     * The constructor starts the single worker. Each append builds a Job that runs on that worker,
     * and scheduleAndWait blocks until the result is back.
     */
    static final class Wrapped extends SingleThreadedWrapper<StringBuilder> {
        Wrapped() {
            super("test", new StringBuilder());
            start();
        }

        String append(String s) {
            return new Job<String>() {
                @Override
                protected String runInThread(StringBuilder sb) {
                    // Appending the thread name lets the test check which thread ran the job.
                    return sb.append(s).append('@').append(Thread.currentThread().getName()).toString();
                }
            }.scheduleAndWait();
        }
    }

    @Test
    void singleThreadQueuesAndFactory() throws Exception {
        Wrapped wrapped = new Wrapped();
        // The worker is named "Single-threaded runner for " followed by the name given to the
        // super constructor.
        assertEquals("a@Single-threaded runner for test", wrapped.append("a"));
        // An exception thrown inside the job reaches the caller of scheduleAndWait with its own
        // type.
        assertThrows(IllegalArgumentException.class, () -> wrapped.new Job<Void>() {
            @Override
            protected Void runInThread(StringBuilder sb) {
                throw new IllegalArgumentException("in thread");
            }
        }.scheduleAndWait());
        wrapped.close();

        ConcurrentSingleQueue<String> single = new ConcurrentSingleQueue<>();
        single.offer("old");
        single.offer("new");                                 // replaces
        // At most one element is held, so the older one is gone. After take empties the queue, the
        // timed poll gives null.
        assertEquals(1, single.size());
        assertEquals("new", single.take());
        assertNull(single.poll(10, TimeUnit.MILLISECONDS));
        CompletableFuture<String> taker = CompletableFuture.supplyAsync(() -> {
            try {
                return single.take();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // The sleep gives the taker time to block in take, so put has to wake a waiting thread.
        Thread.sleep(20);
        single.put("late");
        assertEquals("late", taker.get(5, TimeUnit.SECONDS));
        // Null elements are refused.
        assertThrows(NullPointerException.class, () -> single.offer(null));
        single.offer("gone");
        assertTrue(single.remove("gone"));
        assertTrue(single.isEmpty());                        // removed through the iterator
        AtomicBoolean once = new AtomicBoolean();
        // This subclass makes an offer arrive right after take's first empty poll, just once. take
        // must still return that element rather than block forever, and the preemptive timeout
        // turns a hang into a failure.
        ConcurrentSingleQueue<String> racy = new ConcurrentSingleQueue<>() {
            @Override
            public String poll() {
                String s = super.poll();
                if (s == null && once.compareAndSet(false, true)) {
                    offer("between");                        // an offer lands right after the empty poll
                }
                return s;
            }
        };
        assertEquals("between", assertTimeoutPreemptively(Duration.ofSeconds(5), racy::take));


        // With true, the threads are daemons. The asserted name joins the factory name, pool and
        // thread parts, and the given name.
        DefaultThreadFactory factory = new DefaultThreadFactory("unit", true);
        CountDownLatch stop = new CountDownLatch(1);
        Runnable waiter = () -> {
            try {
                stop.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        Thread t = factory.startNew(waiter, "worker");
        assertTrue(t.getName().startsWith("unit-pool-") && t.getName().endsWith("-thread--worker"), t.getName());
        assertTrue(t.isDaemon());
        // The thread may not count as alive the moment startNew returns, so the test polls up to
        // 250 × 20 ms, five seconds in all.
        for (int i = 0; i < 250 && !factory.isThreadAlive("worker"); i++) {
            Thread.sleep(20);
        }
        assertTrue(factory.isThreadAlive("worker"));
        factory.stop("worker");                               // interrupts it
        // The bounded join lets the interrupted thread finish before aliveness is checked again.
        t.join(5000);
        assertFalse(factory.isThreadAlive("worker"));

        CountDownLatch go = new CountDownLatch(1);
        AtomicInteger made = new AtomicInteger();
        // This subclass counts the threads it creates and holds each task until go opens. The
        // first thread is therefore still starting when the second ensureThreadRunning call
        // arrives.
        DefaultThreadFactory gated = new DefaultThreadFactory("gated", true) {
            @Override
            protected Thread createNewThread(Runnable runnable, String threadName) {
                made.incrementAndGet();
                return super.createNewThread(() -> {            // the task runs only once go opens
                    try {
                        go.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    runnable.run();
                }, threadName);
            }
        };
        gated.ensureThreadRunning(() -> {}, "once");
        gated.ensureThreadRunning(() -> {}, "once");           // the first is still starting
        go.countDown();
        // The second call found the thread already registered under "once" and created no new one.
        assertEquals(1, made.get());
    }
}
