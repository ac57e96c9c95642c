/*
 * Checks per-id locking, the sharing of per-id mutexes, one-shot signals, and waits that share a
 * single time budget. Cross-thread cases run on CompletableFuture threads read with five-second
 * gets, so a wrong answer fails an assertion and a deadlock shows as a timeout.
 */
package ch.abacus.java.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** IdLocker, IdMutexer, Signal, Waitables/SerialWaits. */
class LocksTest {

    @Test
    void locksPerId() throws Exception {
        IdLocker<String> locker = new IdLocker<>();
        // Locking the same id twice on one thread gives a hold count of 2.
        IdLock a1 = locker.lockReentrant("a");
        IdLock a2 = locker.lockReentrant("a");
        assertEquals(2, locker.holdCount("a"));
        // A value can be attached to an id while it is held, and getValue reads it back.
        locker.setValue("a", "v");
        assertEquals("v", locker.getValue("a"));
        // Another thread cannot take "a" while this thread holds it, so tryLockReentrant returns
        // null instead of blocking.
        assertNull(CompletableFuture.supplyAsync(() -> locker.tryLockReentrant("a")).get(5, TimeUnit.SECONDS));
        assertTrue(CompletableFuture.supplyAsync(() -> {                   // other ids are independent
            IdLock b = locker.tryLockReentrant("b");
            b.unlock();
            return b != null;
        }).get(5, TimeUnit.SECONDS));
        a2.unlock();
        // One unlock takes the holds from 2 to 1. The id stays locked until the count reaches 0.
        assertTrue(locker.isLocked("a"));
        a1.unlock();
        assertFalse(locker.isLocked("a"));
        assertNull(locker.getValue("a"));                   // entry dropped with the last holder
        // With the interrupt flag already set, lockInterruptibly throws before it takes the lock.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, () -> locker.lockInterruptibly("a"));
        locker.setValue("a", "v");
        assertNull(locker.getValue("a"));                   // an interrupted lock attempt leaves no entry

        // A unique id keeps this mutex apart from other tests. An equal but distinct String gives
        // back the same mutex, so ids are matched by equality.
        String id = "mutex-" + System.nanoTime();
        Object m = IdMutexer.getMutex(id);
        assertSame(m, IdMutexer.getMutex(new String(id)));
    }

    @Test
    void signalsAndSerialWaits() throws Exception {
        Signal signal = new Signal();
        // With no signal sent, await times out and returns false.
        assertFalse(signal.await(10, TimeUnit.MILLISECONDS));
        CountDownLatch waiting = new CountDownLatch(1);
        CompletableFuture<Boolean> waiter = CompletableFuture.supplyAsync(() -> {
            try {
                waiting.countDown();
                return signal.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        });
        // The latch and the short sleep let the waiter reach await before signal is called, since
        // the signal wakes only threads already waiting.
        waiting.await();
        Thread.sleep(20);
        signal.signal();
        assertTrue(waiter.get(5, TimeUnit.SECONDS));
        assertFalse(signal.await(10, TimeUnit.MILLISECONDS));   // a signal wakes only current waiters

        CountDownLatch latch = new CountDownLatch(1);
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.submit(latch::countDown);
        exec.shutdown();
        // Each await uses up part of the shared 5000 budget. A negative budget makes the very
        // first await fail.
        SerialWaits waits = new SerialWaits(5000);           // one budget shared by all waits
        assertTrue(waits.await(Waitables.wrap(latch)));
        assertTrue(waits.await(Waitables.wrap(exec)));
        // A future completed with null counts as success. A future completed with an exception
        // makes await rethrow it.
        assertTrue(waits.await(Waitables.wrap(CompletableFuture.completedFuture((Throwable) null))));
        assertThrows(IllegalStateException.class,
                () -> Waitables.wrap(CompletableFuture.completedFuture(new IllegalStateException("failed"))).await());
        assertFalse(new SerialWaits(-1).await(Waitables.wrap(latch)));   // budget used up
        // A latch that never counts down times out and gives false.
        assertFalse(Waitables.wrap(new CountDownLatch(1)).await(10, TimeUnit.MILLISECONDS));
    }
}
