/*
 * Tests pools and cached items by recording what they create, close, reactivate and release, then
 * comparing those records in order. Item carries a creation number and hints, which the pool uses
 * to choose which pooled object to hand out.
 */
package ch.abacus.java.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** Pool, ConcurrentShrinkablePool, ConcurrentCachedItem, SynchronousCachedItem, TimedSupplier. */
class PoolsTest {

    /**
     * Pooled test object. close only sets a flag, so the tests can see which objects the pool
     * closed.
     */
    static final class Item implements Closeable, PoolSelectionHintsProvider {
        final int id;
        final Set<String> hints;
        boolean closed;

        Item(int id, Set<String> hints) {
            this.id = id;
            this.hints = hints;
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        public Set<String> poolSelectionHints() {
            return hints;
        }
    }

    @Test
    void poolReusesByHintAndCloses() {
        AtomicInteger created = new AtomicInteger();
        Pool<Item> pool = new Pool<>() {
            @Override
            protected Item createObject() {
                return new Item(created.incrementAndGet(), Set.of());
            }
        };
        // With auto-close on, the pool closes every object it drops.
        pool.setAutoClose(true);
        Item plain = pool.borrowObject();
        Item db = new Item(99, Set.of("db/a"));
        pool.returnObject(db);
        pool.returnObject(plain);
        // "db/a/x" finds db through its hint "db/a", which leads the requested path.
        assertSame(db, pool.borrowObject("db/a/x"));   // nearest hint path
        assertSame(plain, pool.borrowObject());
        // created has only counted plain so far, so the new object gets id 2.
        assertEquals(2, pool.borrowObject().id);       // empty pool: new object
        Item stale = new Item(98, Set.of("db/b"));
        pool.returnObject(stale);
        pool.returnObject(plain);
        pool.setMaxPoolSize(1);                         // shrinking closes the oldest, stale ...
        assertSame(plain, pool.borrowObject("db/b"));   // ... and drops it from the hint index
        assertTrue(stale.closed);
        pool.returnObject(plain);
        pool.returnObject(db);                          // pool full: deactivated
        assertTrue(db.closed);
        assertEquals(1, pool.getPooledObjectsSize());
        // call runs the function on the pooled object, which is plain with id 1.
        assertEquals(Integer.valueOf(1), pool.call(i -> i.id));
        // Deactivating closes the pooled objects, after which borrowObject throws.
        pool.deactivatePool();
        assertTrue(plain.closed);
        assertThrows(IllegalStateException.class, pool::borrowObject);
        // A negative maximum pool size is refused.
        assertThrows(IllegalArgumentException.class, () -> pool.setMaxPoolSize(-1));
    }

    @Test
    void shrinkablePoolBlocksAtMaxAndShrinks() throws Exception {
        List<String> log = new ArrayList<>();
        AtomicInteger n = new AtomicInteger();
        // Capacity is 2. The factory logs deactivate on give-back, reactivate on reuse and discard
        // on expiry.
        ConcurrentShrinkablePool<Integer> pool = new ConcurrentShrinkablePool<>(2, new ConcurrentShrinkablePool.EntryFactory<>() {
            @Override protected Integer create() { return n.incrementAndGet(); }
            @Override protected void deactivate(Integer e) { log.add("off" + e); }
            @Override protected void reactivate(Integer e) { log.add("on" + e); }
            @Override protected void discard(Integer e) { log.add("discard" + e); }
        });
        Integer a = pool.borrow(), b = pool.borrow();
        CompletableFuture<Integer> third = CompletableFuture.supplyAsync(() -> {
            try {
                return pool.borrow();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // The sleep gives the third borrow time to block at the limit of 2.
        Thread.sleep(50);
        assertFalse(third.isDone());                  // at most 2 in circulation
        pool.giveBack(a);
        // Giving a back wakes the blocked borrower, which receives a itself, reactivated.
        assertEquals(a, third.get(5, TimeUnit.SECONDS));
        pool.giveBack(a);
        pool.giveBack(b);                             // LIFO: b is taken first, a is the oldest
        // Only entry 1 has expired. a is 1, so it is discarded and one entry remains.
        pool.shrink(new ConcurrentShrinkablePool.ExpiryVisitor<>() {
            @Override protected boolean hasExpired(Integer e) { return e == 1; }
        });
        assertEquals(1, pool.size());
        // The log reads off1 when a is first given back, on1 when the third borrower takes it,
        // off1 and off2 for the two later give-backs, and discard1 when the pool shrinks.
        assertEquals(List.of("off1", "on1", "off1", "off2", "discard1"), log);
        // A capacity of 0 and a null give-back are both refused.
        assertThrows(IllegalArgumentException.class, () -> new ConcurrentShrinkablePool<Integer>(0, null));
        assertThrows(IllegalArgumentException.class, () -> pool.giveBack(null));
    }

    @Test
    void cachedItemsAndSuppliers() throws Exception {
        List<String> released = new ArrayList<>();
        AtomicInteger created = new AtomicInteger();
        ConcurrentCachedItem<String> cci = new ConcurrentCachedItem<>() {
            @Override protected String createItem() { return "c" + created.incrementAndGet(); }
            @Override protected void releaseItem(String item) { released.add(item); }
        };
        List<String> seen = new ArrayList<>();
        cci.run(seen::add);
        // While c1 is in use, the nested run cannot share it and gets c2, which is released right
        // after.
        cci.run(outer -> cci.run(inner -> seen.add(outer + "/" + inner)));   // nested use gets a temporary item
        // The throwing task makes the cached c1 be released, the exception reaches the caller, and
        // the next run creates c3.
        assertThrows(IllegalStateException.class, () -> cci.run(i -> { throw new IllegalStateException(); }));
        cci.run(seen::add);
        assertEquals(List.of("c1", "c1/c2", "c3"), seen);
        assertEquals(List.of("c2", "c1"), released);   // temporary released, failed cached item dropped
        // free releases the cached c3 and returns true.
        assertTrue(cci.free());
        assertEquals("c3", released.get(2));

        SynchronousCachedItem<StringBuilder> sci = new SynchronousCachedItem<>() {
            @Override protected StringBuilder createItem() { return new StringBuilder(); }
            @Override protected void releaseItem(StringBuilder obj) { released.add("sb:" + obj); }
        };
        // The same builder is reused across runs, so the two appends leave "ab". free releases it
        // fourth, after c2, c1 and c3.
        sci.run(sb -> sb.append("a"));
        sci.run(sb -> sb.append("b"));
        sci.free();
        assertEquals("sb:ab", released.get(3));


        AtomicInteger opened = new AtomicInteger();
        CountDownLatch closed = new CountDownLatch(1);
        // Each supplied value counts as one opening, and its close counts down closed.
        TimedSupplier<AutoCloseable> ts = new TimedSupplier<>(() -> {
            opened.incrementAndGet();
            return closed::countDown;
        }, 0);
        // Repeated gets return the cached value.
        assertSame(ts.get(), ts.get());
        assertTrue(closed.await(5, TimeUnit.SECONDS));   // closed by the periodic check once unused
        ts.get();
        // A get after the periodic close opens a new value, so opened reaches 2.
        assertEquals(2, opened.get());
        ts.close();
    }
}
