/*
 * Runs real external commands and a virtual process through the batch job processor and the
 * asynchronous stream copiers. Jobs are started on a processor, fed through their input writer,
 * polled until finished and read back through result readers and per-job log files; copiers route
 * a stream to strings, files, a logger or a prefixed print stream, with forks and filters
 * attached. Because every copy runs on its own thread, results are awaited by polling with a
 * bound.
 */
package ch.abacus.java.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BatchJobProcessor/BatchJob, AsynchronousStreamCopy (+Process, Logger, Prefixed), VirtualProcess. */
class ProcessesTest {

    /**
     * Polls for up to 3000 × 10 ms, thirty seconds.
     */
    private static void await(BatchJob job) throws InterruptedException {
        for (int i = 0; i < 3000 && !job.isFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(job.isFinished());
    }

    @Test
    void batchJobsRunAndLog(@TempDir Path dir) throws Exception {
        BatchJobProcessor processor = new BatchJobProcessor(2, 5);
        BatchJob echo = processor.start("echo", new ProcessBuilder("echo", "one", "two"), dir.toFile());
        BatchJob cat = processor.start("cat", new ProcessBuilder("cat"), dir.toFile());
        Writer in = cat.getProcessInput();
        in.write("l1\nl2\n");
        // Closing cat's input gives it end of file, so it exits.
        in.close();
        await(echo);
        await(cat);
        assertEquals("one two", echo.getResultReader().getNextOutLine());
        // After echo's single line the reader returns null, and the error reader has nothing.
        assertNull(echo.getResultReader().getNextOutLine());
        assertNull(echo.getResultReader().getNextErrorLine());
        BatchJob.ResultReader r = cat.getResultReader();
        assertEquals(List.of("l1", "l2"), List.of(r.getNextOutLine(), r.getNextOutLine()));
        cat.closeResultReader();
        // The output file name ends with the job name, the job id and .out.log.
        assertTrue(cat.getOutputFile().getName().endsWith("_cat_" + cat.getJobId() + ".out.log"));
        // What was written to the job's input is kept in a matching .in. file in the same folder.
        assertEquals("l1\nl2\n", Files.readString(dir.resolve(cat.getOutputFile().getName().replace(".out.", ".in."))));
        // Finished jobs are no longer listed.
        assertTrue(processor.getAllJobs().isEmpty());

    }

    @Test
    void batchJobsStopFailAndQueue(@TempDir Path dir) throws Exception {
        // mended: a failed start stayed listed, so two of them made every later start "Too many jobs running!"
        BatchJobProcessor two = new BatchJobProcessor(2, 2);
        for (int i = 0; i < 2; i++) {
            // Two failing starts on a processor allowing two jobs; each throws IOException and
            // must leave no listed job, or the start after the loop would be refused.
            assertThrows(IOException.class, () -> two.start("bad", new ProcessBuilder("/no/such/command"), dir.toFile()));
        }
        assertTrue(two.getAllJobs().isEmpty());
        await(two.start("echo", new ProcessBuilder("echo", "x"), dir.toFile()));

        // mended: stop() of a job that wrote nothing ended the control thread, the job stayed listed
        BatchJobProcessor one = new BatchJobProcessor(1, 1);
        BatchJob sleeper = one.start("sleep", new ProcessBuilder("sleep", "60"), dir.toFile());
        // The sleeper writes nothing before stop; it must still finish, so the one-job processor
        // accepts the next start.
        sleeper.stop();
        await(sleeper);
        await(one.start("echo", new ProcessBuilder("echo", "y"), dir.toFile()));

        // mended: a third job started while two control loops run was refused (RejectedExecutionException)
        BatchJobProcessor busy = new BatchJobProcessor(2, 5);
        List<BatchJob> cats = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Three jobs on a processor whose first argument is 2; the third start must be
            // accepted while two still run.
            cats.add(busy.start("cat" + i, new ProcessBuilder("cat"), dir.toFile()));
        }
        for (BatchJob cat : cats) {
            cat.getProcessInput().close();
            await(cat);
        }
        assertTrue(busy.getAllJobs().isEmpty());
    }

    @Test
    void streamCopies(@TempDir Path dir) throws Exception {
        // Stdout and stderr are collected into strings, read once the process has ended.
        AsynchronousStreamCopyProcess p = AsynchronousStreamCopy.toString(new ProcessBuilder("cat").start());
        p.getOutputStream().write("to cat\n".getBytes());
        p.getOutputStream().close();
        assertEquals(0, p.waitFor());
        assertEquals("to cat\n", p.getInputResult());
        assertEquals("", p.getErrorResult());

        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.ByteArrayOutputStream fork = new java.io.ByteArrayOutputStream();
        List<Integer> hits = new ArrayList<>();
        AsynchronousStreamCopy<?, ?> copy = new PrefixedAsynchronousStreamCopy("> ",
                new java.io.ByteArrayInputStream("a\nERR b\nc".getBytes()), true, new PrintStream(out), false);
        copy.addFork(fork);
        copy.addFilter("ERR", h -> hits.add(h.getCount()));
        // Each line is written with the "> " prefix, the fork receives the raw bytes, and the
        // filter fires once, for the line containing "ERR".
        copy.start().waitFor(5000);
        assertTrue(copy.isFinished());
        assertEquals("> a\n> ERR b\n> c", out.toString());
        assertEquals("a\nERR b\nc", fork.toString());
        assertEquals(List.of(1), hits);
        // "a\nERR b\nc" is nine bytes: the count is of input copied, not of the prefixed output.
        assertEquals(9, copy.getBytesCopied());

        VirtualProcess vp = new VirtualProcess().inputString("virtual out").errorString("virtual err").exitValue(3);
        File o = dir.resolve("o.txt").toFile(), e = dir.resolve("e.txt").toFile();
        AsynchronousStreamCopy.toFile(vp, o, e);
        // The files are written asynchronously, so the test polls until both exist and are
        // non-empty.
        for (int i = 0; i < 3000 && !(e.exists() && o.exists() && o.length() > 0 && e.length() > 0); i++) {
            Thread.sleep(10);
        }
        assertEquals("virtual out", Files.readString(o.toPath()));
        assertEquals("virtual err", Files.readString(e.toPath()));
        // The exit value comes from the builder, 3.
        assertEquals(3, vp.waitFor());
        // An empty input string gives an immediate end of stream.
        assertEquals(-1, new VirtualProcess().inputString("").getInputStream().read());
    }

    @Test
    void processToLogger() throws Exception {
        Logger logger = Logger.getLogger("ProcessesTest.toLogger");
        // Without parent handlers, only the capturing handler sees the records.
        logger.setUseParentHandlers(false);
        List<String> lines = new CopyOnWriteArrayList<>();
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { lines.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        Process p = AsynchronousStreamCopy.toLogger(new ProcessBuilder("echo", "logged").start(), logger, Level.INFO);
        p.waitFor();
        for (int i = 0; i < 3000 && lines.isEmpty(); i++) {
            Thread.sleep(10);
        }
        // Stdout lines are logged with the "[OUT] " prefix.
        assertEquals(List.of("[OUT] logged"), lines);
        lines.clear();
        new LoggerAsynchronousStreamCopy(null, new java.io.ByteArrayInputStream("a\nlast".getBytes()), true, logger, Level.INFO, false).start().waitFor();
        // Both lines become records, including the last one, which has no newline.
        assertEquals(List.of("a", "last"), lines);   // mended: a last line without newline was lost
    }
}
