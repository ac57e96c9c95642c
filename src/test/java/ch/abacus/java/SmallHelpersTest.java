/*
 * Tests Cleanups, IDCounter, Once and MathUtil.parseDouble. Shutdown hooks only run when a JVM
 * ends, so that part starts ShutdownMain in a child JVM: it writes a temp file, registers a
 * marker-writing task and the temp file's deletion on the shared onShutdown instance, and returns.
 * The parent then checks that the marker holds the task's text and that the temp file is gone. The
 * ordering and failure handling of cleanup, the counter statistics and the one-shot Once are
 * checked in process.
 */
package ch.abacus.java;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Small helpers.
 */
class SmallHelpersTest {

    /** Started in a child JVM: registers clean ups that run in the shutdown hook. */
    public static class ShutdownMain {
        /**
         * args[0] is the marker file the task writes; args[1] is a file created here so its
         * deletion at shutdown can be seen from the parent.
         */
        public static void main(String[] args) throws Exception {
            File marker = new File(args[0]);
            File temp = new File(args[1]);
            Files.writeString(temp.toPath(), "x");
            Cleanups.onShutdown().add(() -> {
                try {
                    Files.writeString(marker.toPath(), "on-shutdown ran");
                } catch (Exception e) {
                    // A write failure is rethrown unchecked, so the task given to add declares no
                    // checked exception.
                    throw new IllegalStateException(e);
                }
            });
            Cleanups.onShutdown().delete(temp);
        }
    }

    @Test
    void cleanupsRunOnShutdownAndInOrder(@TempDir Path dir) throws Exception {
        Path marker = dir.resolve("marker.txt");
        Path temp = dir.resolve("temp.txt");
        // The child's class path joins the code sources of this test class and of Cleanups, so it
        // can load both ShutdownMain and the helpers.
        String cp = new File(SmallHelpersTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
                + new File(Cleanups.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Starts the same java executable as the running JVM, or java from the path if that can't
        // be found; stderr is merged into stdout.
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-cp", cp,
                ShutdownMain.class.getName(), marker.toString(), temp.toString()).redirectErrorStream(true).start();
        // Reading the output to the end keeps the child from blocking on a full pipe while the
        // parent waits for it.
        p.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
        assertTrue(p.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        assertEquals("on-shutdown ran", Files.readString(marker));
        assertFalse(Files.exists(temp));

        // cleanup runs every task even after one of them throws, then rethrows that failure, so
        // ran ends as first, third.
        List<String> ran = new ArrayList<>();
        Cleanups c = new Cleanups();
        c.add(() -> ran.add("first"));
        c.addThrowing(() -> { throw new java.io.IOException("second fails"); });
        c.add(() -> ran.add("third"));
        Exception e = assertThrows(java.io.IOException.class, c::cleanup);
        assertEquals("second fails", e.getMessage());
        assertEquals(List.of("first", "third"), ran);
        // A second cleanup neither reruns the tasks nor rethrows the earlier failure.
        c.cleanup();
        assertEquals(2, ran.size());
    }

    @Test
    void idCounterStatistics() {
        // Counts are a=1, b=2, c=3; removing a leaves two items with a total of 5, and removing
        // the unknown zz changes nothing.
        IDCounter<String> ids = new IDCounter<>();
        for (String s : new String[]{"a", "b", "b", "c", "c", "c"}) {
            ids.add(s);
        }
        ids.remove("a");
        ids.remove("zz");
        assertEquals(5, ids.total());
        assertEquals(2, ids.itemCount());
        assertEquals("c", ids.getIDWithHighestCount());
        assertEquals("b", ids.getIDWithLowestCount());
        // Both argument pairs give the same text: the summary lines, then only the c=3 entry.
        assertEquals("Total: 5 in 2 items\nHighest: c=3\nLowest: b=2\nc=3\n", ids.stat(0, 4));
        assertEquals("Total: 5 in 2 items\nHighest: c=3\nLowest: b=2\nc=3\n", ids.stat(3, 10));
    }

    @Test
    void onceAndSmallValueParsing() {
        AtomicInteger runs = new AtomicInteger();
        // run returns true only on the call that runs the task; a Once built without a task
        // returns false.
        Once o = new Once(runs::incrementAndGet);
        assertFalse(new Once().run());
        assertTrue(o.run());
        assertFalse(o.run());
        assertEquals(1, runs.get());
        assertEquals(1.5e-10, MathUtil.parseDouble("1.5e-10"));
        // A value as small as 1e-301 is refused with NumberFormatException, while 1.5e-10 parses
        // exactly.
        assertThrows(NumberFormatException.class, () -> MathUtil.parseDouble("1e-301"));
    }
}
