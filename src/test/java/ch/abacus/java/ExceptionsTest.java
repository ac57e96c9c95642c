/*
 * Checks the exception helpers and the on-disk exception log. The first tests cover unwrapping and
 * wrapping into unchecked exceptions, walking cause chains, stack trace text, message joining and
 * the error XML. The collector test then writes one log file per exception hash, counts repeats,
 * queues entries for a report, caps the log size and finally removes its folder. Each test builds
 * its own exceptions, and the collector works only inside a JUnit temporary directory.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.java.rs.ProblemDetailInterface;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ExceptionUtil and ExceptionCollector.
 */
class ExceptionsTest {

    @Test
    void uncheckedWrapping() {
        IOException io = new IOException("io");
        // The reflective wrapper is unwrapped before wrapping, so the cause of the result is the
        // IOException itself and not the InvocationTargetException.
        RuntimeException r = ExceptionUtil.toUnchecked(new InvocationTargetException(io));
        assertTrue(r instanceof UncheckedException);
        assertSame(io, r.getCause());
        IllegalStateException ise = new IllegalStateException();
        // An exception that is already unchecked comes back as the same instance, not rewrapped.
        assertSame(ise, ExceptionUtil.toUnchecked(ise));
        // Errors are not wrapped either: the returned value is thrown here and must still be the
        // StackOverflowError.
        assertThrows(StackOverflowError.class, () -> {
            throw ExceptionUtil.toUnchecked(new StackOverflowError());
        });
        assertEquals("ctx", ExceptionUtil.toUnchecked(io, "ctx").getMessage());
        // A File context becomes the message through its toString, which differs by platform, so
        // the expected value is built the same way and not written as a literal.
        assertEquals(new File("/a/b").toString(), ExceptionUtil.toUnchecked(io, new File("/a/b")).getMessage());
    }

    @Test
    void causesTextsAndErrorXml() {
        IOException root = new IOException("root");
        RuntimeException top = new RuntimeException("top", new IllegalStateException("mid", root));
        // Two levels down from top: top, then mid, then root, which has no cause.
        assertSame(root, ExceptionUtil.getRootCause(top));
        assertNull(ExceptionUtil.getRootCause(null));
        // The cause chain is searched for the requested type: neither top nor mid is an
        // IOException, so root is returned.
        assertSame(root, ExceptionUtil.asException(top, IOException.class));

        // The trace text includes the causes, so the root message appears even though top was
        // passed.
        String trace = ExceptionUtil.stackTrace(top);
        assertTrue(trace.startsWith("java.lang.RuntimeException: top"));
        assertTrue(trace.contains("java.io.IOException: root"));

        // Both parts are joined with a colon and a space, and a null part is dropped, so two nulls
        // give the empty string.
        assertEquals("Read failed: disk full", ExceptionUtil.addMessage("Read failed", "disk full"));
        assertEquals("x", ExceptionUtil.addMessage(null, "x"));
        assertEquals("a", ExceptionUtil.addMessage("a", null));
        assertEquals("", ExceptionUtil.addMessage(null, null));

        // Null arguments leave their elements out of the XML, which is why no AppServer element
        // appears.
        String xml = ExceptionUtil.makeErrorXML("P1", "bob", 7, "T<1>", "a & b", "r", "d", "loc", new Date(0), "lic",
            null, "9.1", null, "21", "Linux", "at x");
        assertTrue(xml.startsWith("<?xml version='1.0' encoding='UTF-8'?>\n<Error>\n<TimeStamp>"));
        // The elements follow a fixed order, and the angle brackets in the title and the ampersand
        // in the message are escaped.
        assertTrue(xml.contains("<Licence>lic</Licence>\n<ATKVersion>9.1</ATKVersion>\n<ClientJVM>21</ClientJVM>\n<ClientOS>Linux</ClientOS>\n"
            + "<Program>P1</Program>\n<User>bob</User>\n<Mandant>7</Mandant>\n<Title>T&lt;1&gt;</Title>\n<Message>a &amp; b</Message>\n"
            + "<Reason>r</Reason>\n<Detail>d</Detail>\n<DialogLocation>loc</DialogLocation>\n<StackTrace>at x</StackTrace>\n</Error>\n"), xml);
        assertFalse(xml.contains("AppServer"));
    }

    @Test
    void collectorLogsAndReports(@TempDir Path tmp) throws IOException {
        Path dir = tmp.resolve("exceptions");
        ExceptionCollector collector = new ExceptionCollector(dir);
        IOException one = new IOException("one");
        IOException two = new IOException("two");
        // The returned entry carries the hash of the exception and the info text with line breaks
        // turned into spaces.
        ExceptionCollector.LogEntry first = collector.log(one, "PRG", "line1\nline2");
        // Logging the same exception again goes to the same hash file and raises its count to 2.
        collector.log(one, "PRG", null, 42, "a@b", "u");
        ExceptionCollector.LogEntry other = collector.log(two, "PRG", "other");

        assertEquals(ExceptionCollector.hashForException(one), first.getHash());
        assertTrue(Files.exists(dir.resolve(first.getHash() + ".log")));
        assertTrue(collector.getStackTraceFromHash(first.getHash()).contains("java.io.IOException: one"));
        assertEquals(2, collector.getLoggedCount(one));
        assertTrue(collector.isLogged(one));
        assertFalse(collector.isLogged(new IOException("never")));
        assertTrue(collector.exists(first));
        assertEquals("line1 line2", first.getInfo());
        // toString and valueOf round-trip, so an entry can be stored as text and read back equal.
        assertEquals(first, ExceptionCollector.LogEntry.valueOf(first.toString()));

        assertFalse(collector.isAnyReportLogEntryAvailable());
        collector.markForReport(first);
        // update returns the entry with the new error number, email and user, and that entry is
        // the one queued.
        collector.markForReport(other.update(5, "x@y", "usr"));
        assertTrue(collector.isMarkedForReport(first));
        // Consuming returns the marked entries in marking order and empties the queue.
        List<ExceptionCollector.LogEntry> consumed = collector.consumeReportLogEntries();
        assertEquals(List.of(first, other), consumed);
        assertEquals(5, consumed.get(1).getErrorNr());
        assertEquals("usr", consumed.get(1).getUser());
        assertFalse(collector.isAnyReportLogEntryAvailable());

        // Once the .log file reaches the limit, entries are replaced by one marker.
        collector.maxLogFileSize(10);
        // The limit of 10 bytes is already below the file size, so these two entries add only one
        // "..." marker, not one each.
        collector.log(two, "PRG", "x");
        collector.log(two, "PRG", "y");
        assertTrue(Files.readString(dir.resolve(other.getHash() + ".log")).endsWith("] other\n\n..."));
        // A negative limit is rejected.
        assertThrows(IllegalArgumentException.class, () -> collector.setMaxLogFileSize(-1));

        collector.cleanup();
        assertFalse(Files.exists(dir));
    }

    @Test
    void problemDetailWithoutInstance() {
        // getInstance() may return null.
        InvocationHandler handler = (proxy, method, args) -> method.isDefault()
            ? InvocationHandler.invokeDefault(proxy, method, args)
            : "getDetail".equals(method.getName()) ? "detail" : null;
        ProblemDetailInterface problem = (ProblemDetailInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{ProblemDetailInterface.class}, handler);
        // Only getDetail answers, so the entry is built with a null instance and the detail as its
        // info.
        ExceptionCollector.LogEntry entry = ExceptionCollector.LogEntry.fromProblemDetail(problem);
        assertEquals("detail", entry.getInfo());
        // The CSV form round-trips even with the null instance field.
        assertEquals(entry, ExceptionCollector.LogEntry.fromCSVLine(entry.toCSVLine()));
    }
}
