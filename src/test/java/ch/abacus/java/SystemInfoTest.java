/*
 * Tests SystemUtil, ProcessUtil and ThreadUtil against the live JVM: pid, host name, property
 * lookup, parent processes, the check on the system-info target, hardware address formatting, join
 * under interrupt, and deadlock and thread reports. The deadlock case leaves two daemon threads
 * blocked on each other's monitors; as daemons they don't keep the JVM alive, but they stay
 * deadlocked for the rest of the run, so any later getDeadlocksAsString call in this JVM reports
 * them.
 */
package ch.abacus.java;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * System information, processes and threads.
 */
class SystemInfoTest {

    @Test
    void processHostAndMemory() {
        assertEquals(Long.toString(ProcessHandle.current().pid()), SystemUtil.getPID());
        assertFalse(SystemUtil.getHostName().isEmpty());
        // java.home is found as a system property; a name that is neither a property nor an
        // environment variable throws IllegalArgumentException.
        assertEquals(System.getProperty("java.home"), SystemUtil.getSysOrEnvProperty("java.home"));
        assertThrows(IllegalArgumentException.class, () -> SystemUtil.getSysOrEnvProperty("no.such.property.here"));
        // The chain of parents leaves out the current process; toString starts with the pid
        // followed by a colon.
        assertFalse(ProcessUtil.getParentProcesses().contains(ProcessHandle.current()));
        assertTrue(ProcessUtil.toString(ProcessHandle.current()).startsWith(SystemUtil.getPID() + ": "));
    }

    @Test
    void writeSystemInfoNeedsAnExistingTarget(@TempDir Path dir) {
        Properties p = new Properties();
        // Even with the prefix key set, a directory that doesn't exist is rejected before anything
        // is written, with a message naming it as an unsupported target.
        p.setProperty(SystemUtil.KEY_SYSINFO_PREFIX, "pc1");
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> SystemUtil.writeSystemInfo(dir.resolve("missing").toFile(), p));
        assertTrue(e.getMessage().contains("not a supported target"));
    }

    @Test
    void ethernetAddressIsColonSeparated() {
        // Each byte becomes two upper-case hex digits joined by colons: 0x0a gives 0A, 0xbc gives
        // BC, 1 gives 01; null gives the text null.
        assertEquals("0A:BC:01", SystemUtil.HWInfo.ethernetAddressToString(new byte[]{0x0a, (byte) 0xbc, 1}));
        assertEquals("null", SystemUtil.HWInfo.ethernetAddressToString(null));
        // The local address has six bytes, the length of an Ethernet address.
        assertEquals(6, SystemUtil.HWInfo.getEthernetAddress().length);
    }

    @Test
    void joinRestoresCallersInterruptAndLeavesTargetAlone() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        List<String> events = new ArrayList<>();
        // The target waits on the latch for up to 5 s and records whether it finished or was
        // interrupted.
        Thread target = new Thread(() -> {
            try {
                release.await(5, TimeUnit.SECONDS);
                events.add("target finished");
            } catch (InterruptedException e) {
                events.add("target interrupted");
            }
        });
        target.start();
        // With the caller already interrupted, join gives up and returns false, and it sets the
        // flag again; Thread.interrupted both checks the flag and clears it.
        Thread.currentThread().interrupt();
        assertFalse(ThreadUtil.join(target));
        assertTrue(Thread.interrupted());
        release.countDown();
        // Joined directly, once the caller's flag is clear; the event list proves the target was
        // not interrupted and ran to the end.
        target.join(5000);
        assertEquals(List.of("target finished"), events);
        // A null thread and a finished thread both count as joined.
        assertTrue(ThreadUtil.join(null));
        assertTrue(ThreadUtil.join(target));
    }

    @Test
    void threadDumpAndDeadlockReport() throws Exception {
        // With no deadlock yet the report is empty text.
        assertEquals("", ThreadUtil.getDeadlocksAsString());
        Object a = new Object();
        Object b = new Object();
        CountDownLatch both = new CountDownLatch(2);
        // Each thread locks one object and then wants the one the other holds, which is a
        // lock-order deadlock.
        lockBoth("dl-one", a, b, both);
        lockBoth("dl-two", b, a, both);
        String report = "";
        // Polls up to 50 times at 20 ms, about one second, because the threads may not be blocked
        // yet on the first check.
        for (int i = 0; i < 50 && report.isEmpty(); i++) {
            Thread.sleep(20);
            report = ThreadUtil.getDeadlocksAsString();
        }
        assertTrue(report.startsWith("[--- DEADLOCK DETECTED ---]"), report);
        assertTrue(report.contains("dl-one") && report.contains("dl-two"), report);
        StringWriter dump = new StringWriter();
        ThreadUtil.dumpThreads(dump);
        assertTrue(dump.toString().contains("Thread: dl-one"), dump.toString());
    }

    /**
     * The latch starts at 2 and each thread counts it down once while holding its first lock, so
     * neither reaches for its second lock before both hold their first; the inner countDown is
     * never reached once they are deadlocked, and daemon status lets the JVM exit.
     */
    private static void lockBoth(String name, Object first, Object second, CountDownLatch both) {
        Thread t = new Thread(() -> {
            synchronized (first) {
                both.countDown();
                try {
                    both.await();
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (second) {
                    both.countDown();
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }
}
