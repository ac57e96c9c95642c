/*
 * Tests file-change-driven reloading and three locking layers inside a JUnit temporary directory.
 * FileMonitored is checked to load once, reload after the file changes or when forced, and to work
 * when forced before any get. AbaFileLock and IntraVMFileLocks are checked for blocking versus
 * trying, and for one locker per normalized path. LockFile is checked for timing out, deleting its
 * file on release, and letting only one of two racing callers win.
 */
package ch.abacus.java.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ch.abacus.java.concurrent.io.LockFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FileMonitored (reload on file change), IntraVMFileLocks/AbaFileLock, concurrent.io.LockFile. */
class FileLocksTest {

    @Test
    void reloadsOnFileChange(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("conf.txt"), "a");
        AtomicInteger loads = new AtomicInteger();
        FileMonitored<String> fm = FileMonitored.create(file.toFile(), () -> {
            loads.incrementAndGet();
            return ch.abacus.java.FileUtil.readStringFromFile(file.toFile());
        }, 0);
        assertEquals("a", fm.get());
        assertEquals("a", fm.get());
        // The second get is served from the loaded value without calling the loader.
        assertEquals(1, loads.get());
        Files.writeString(file, "bb");
        String value = fm.get();
        // Polls up to 100 × 20 ms = 2 s, since the test allows the change to be noticed late.
        for (int i = 0; i < 100 && !"bb".equals(value); i++) {
            Thread.sleep(20);
            value = fm.get();
        }
        assertEquals("bb", value);
        fm.forceReloadOnNextGet();
        fm.get();
        // Three loads: the first get, the reload after the content change, and the forced one.
        assertEquals(3, loads.get());
    }

    /** forcedReload before the first get left no tracker, and the next get threw a NullPointerException. */
    @Test
    void forcedReloadBeforeFirstGet(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("conf.txt"), "x");
        FileMonitored<String> fm = FileMonitored.create(file.toFile(), () -> ch.abacus.java.FileUtil.readStringFromFile(file.toFile()));
        fm.forcedReload();
        assertEquals("x", fm.get());
        // A load time above Long.MIN_VALUE shows the forced reload was recorded.
        assertTrue(fm.getLastLoadTime() > Long.MIN_VALUE);
    }

    @Test
    void abaFileLockWaitsAndTries(@TempDir Path dir) throws Exception {
        // The target lies in a subdirectory the test never creates; its lock file still exists
        // after locking.
        File target = dir.resolve("sub/data.ini").toFile();
        AbaFileLock held = AbaFileLock.lockForFile(target, false);
        assertTrue(AbaFileLock.getLockFileForFile(target).exists());
        // From another thread, the try form (true) returns null at once while the lock is held.
        assertNull(CompletableFuture.supplyAsync(() -> AbaFileLock.lockForFile(target, true)).get(5, TimeUnit.SECONDS));
        CompletableFuture<AbaFileLock> waiter = CompletableFuture.supplyAsync(() -> AbaFileLock.lockForFile(target, false));
        // After 50 ms the blocking form (false) is expected still waiting.
        Thread.sleep(50);
        assertFalse(waiter.isDone());
        held.release();
        AbaFileLock second = waiter.get(5, TimeUnit.SECONDS);
        assertNotNull(second);
        second.release();
        // Once both holders released, a try succeeds immediately.
        AbaFileLock.lockForFile(target, true).release();

        // the raw lockers: one per path, exclusive
        File raw = dir.resolve("raw.lock").toFile();
        // The "./raw.lock" spelling normalizes to the same path and must yield the same locker
        // instance.
        assertSame(IntraVMFileLocks.lockerFor(raw), IntraVMFileLocks.lockerFor(new File(dir.toFile(), "./raw.lock").getAbsoluteFile().toPath().normalize().toFile()));
        // Two independent handles on the same file act as two competing holders.
        try (RandomAccessFile h1 = new RandomAccessFile(raw, "rw"); RandomAccessFile h2 = new RandomAccessFile(raw, "rw")) {
            IntraVMFileLocks.Lock lock = IntraVMFileLocks.lockerFor(raw).lock(h1);
            assertNull(IntraVMFileLocks.lockerFor(raw).tryLock(h2));
            lock.release();
            lock.release();   // a second release adds no permit
            IntraVMFileLocks.Lock again = IntraVMFileLocks.lockerFor(raw).tryLock(h2);
            assertNotNull(again);
            // Now h2 holds the lock, so h1 is the one refused.
            assertNull(IntraVMFileLocks.lockerFor(raw).tryLock(h1));
            again.release();
        }
    }

    @Test
    void lockFileTimesOutAndDeletesOnRelease(@TempDir Path dir) throws IOException {
        File f = dir.resolve("job.lock").toFile();
        // The caller waits at most 1 s for the lock.
        LockFile lock = LockFile.lock(f, 1, TimeUnit.SECONDS);
        assertNotNull(lock);
        // Within the same VM a second lock on the held file gives up after 50 ms and returns null.
        assertNull(LockFile.lock(f, 50, TimeUnit.MILLISECONDS));   // held in this VM
        lock.release();
        // Releasing deletes the lock file.
        assertFalse(f.exists());
        LockFile.lock(f, 0, TimeUnit.MILLISECONDS).release();
        // A lock file in a missing directory fails with IllegalStateException, even with a zero
        // wait.
        assertThrows(IllegalStateException.class, () -> LockFile.lock(dir.resolve("no/dir/x.lock").toFile(), 0, TimeUnit.SECONDS));
    }

    @Test
    void waiterAndNewcomerDoNotBothHoldTheLock(@TempDir Path dir) throws Exception {
        File f = dir.resolve("job.lock").toFile();
        LockFile first = LockFile.lock(f, 0, TimeUnit.SECONDS);
        CompletableFuture<LockFile> waiter = new CompletableFuture<>();
        Thread t = new Thread(() -> waiter.complete(LockFile.lock(f, 1, TimeUnit.SECONDS)));
        t.start();
        // Spins until the waiter is in its timed wait, or has already finished.
        while (t.isAlive() && t.getState() != Thread.State.TIMED_WAITING) {
            Thread.onSpinWait();   // until the waiter has the file open and waits for the lock
        }
        first.release();
        // A zero-wait attempt right after release races the waiting thread for the freed lock.
        LockFile newcomer = LockFile.lock(f, 0, TimeUnit.SECONDS);
        LockFile waited = waiter.get(30, TimeUnit.SECONDS);
        // Exactly one of the two must get the lock; both or neither fails the test.
        assertTrue((waited == null) != (newcomer == null), waited + " / " + newcomer);
        (waited != null ? waited : newcomer).release();
    }
}
