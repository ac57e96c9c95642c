/*
 * Tests logging plug-ins and LogUtil by feeding configurations to the global LogManager and
 * checking what reaches handlers, the console or the file system. readConfiguration replaces the
 * process-wide setup, so restoreLogging reloads the default after every test to give the next test
 * a known starting point. The throttling, long-task and session-log tests use their own loggers or
 * a temp directory.
 */
package ch.abacus.java;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Logging plug-ins started from a logging.properties, LogUtil properties, throttling and
 * session log splitting.
 */
class LoggingTest {

    @AfterEach
    void restoreLogging() throws Exception {
        // Without this reload, the handlers, filters and levels set by one test would stay active
        // during the next one.
        LogManager.getLogManager().readConfiguration();
    }

    private static void readConfiguration(String text) throws Exception {
        // ISO-8859-1 matches the encoding Properties.load uses for byte streams, which is how
        // LogManager reads this text.
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void pluginsFromLoggingProperties() throws Exception {
        // LogManager loads handlers, filters and formatters through the system class loader.
        Assumptions.assumeTrue(ClassLoader.getSystemClassLoader() == LogFilter.class.getClassLoader());
        PrintStream err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        List<String> intercepted = new ArrayList<>();
        // Collects the message of every record the interceptor passes on. It is registered before
        // the configuration is read and removed in finally so it cannot leak into other tests.
        LogInterceptorHandler.Publisher publisher = r -> intercepted.add(r.getMessage());
        LogInterceptorHandler.add(publisher);
        // ConsoleHandler takes System.err when it is created, so the stream must be swapped before
        // readConfiguration builds the handler.
        System.setErr(new PrintStream(console, true, StandardCharsets.UTF_8));
        try {
            // Root output goes to a console handler with the filter and formatter, and to the
            // interceptor. The filter keeps records whose logger matches demo* and whose message
            // matches *keep*, and the format prints level, logger and message.
            readConfiguration("handlers=java.util.logging.ConsoleHandler, ch.abacus.java.LogInterceptorHandler\n"
                    + ".level=INFO\n"
                    + "java.util.logging.ConsoleHandler.level=ALL\n"
                    + "java.util.logging.ConsoleHandler.formatter=ch.abacus.java.SimpleLogFormatter\n"
                    + "java.util.logging.ConsoleHandler.filter=ch.abacus.java.LogFilter\n"
                    + "ch.abacus.java.LogFilter.name=demo*\n"
                    + "ch.abacus.java.LogFilter.message=*keep*\n"
                    + "java.util.logging.SimpleFormatter.format=%4$s|%3$s|%5$s%n\n");
            Logger demo = Logger.getLogger("demo.a");
            demo.info("keep me");
            demo.info("drop me");
            Logger.getLogger("other").warning("keep other");
            // FINE is below the root INFO level, so this record is never published even though it
            // would pass the filter.
            demo.fine("keep fine");
        } finally {
            System.setErr(err);
            LogInterceptorHandler.remove(publisher);
        }
        // Only "keep me" passes both patterns: "drop me" fails the message pattern and "keep
        // other" fails the name pattern.
        assertEquals("INFO|demo.a|keep me\n", console.toString(StandardCharsets.UTF_8).replace("\r", ""));
        // The interceptor has no filter, so it sees all three records at INFO or above, in order,
        // including those the console filter dropped.
        assertEquals(List.of("keep me", "drop me", "keep other"), intercepted);
    }

    @Test
    void propertiesWithParentFallbackAndLogLevels() throws Exception {
        // Sets the custom level names DEBUG_INFO and ALWAYS on loggers x and x.y for the level
        // lookups below.
        readConfiguration("my.app.count=7\nmy.flag=true\nx.level=DEBUG_INFO\nx.y.level=ALWAYS\n");
        assertEquals(7, LogUtil.getIntProperty("my.app.count", -1));
        // "a.b.C.p" falls back to "a.b.p", then "a.p", then ".p".
        assertEquals(7, LogUtil.getIntProperty("my.app.sub.count", -1));
        // my.other.flag has no key of its own; dropping "other" falls back to my.flag, which is
        // true.
        assertTrue(LogUtil.getBooleanProperty("my.other.flag"));
        assertEquals(-1, LogUtil.getIntProperty("no.such", -1));
        // The direct lookup does no fallback, so the sub key is absent and the default null comes
        // back.
        assertNull(LogUtil.getStringPropertyDirect("my.app.sub.count", null));
        // LogLevel names from the properties resolve, also before LogLevel was used elsewhere.
        assertEquals(LogLevel.DEBUG_INFO.intValue(), LogUtil.getLevelProperty("x", null).intValue());
        assertEquals("ALWAYS", LogUtil.getLevelProperty("x.y", null).getName());
        // An unknown name returns the given default instance itself, not an equal copy.
        assertSame(Level.FINE, LogUtil.parseLevel("nonsense", Level.FINE));
        // Applies the .level properties to existing loggers, which is why x now carries
        // DEBUG_INFO.
        LogUtil.rereadLoggerLevels();
        assertEquals("DEBUG_INFO", Logger.getLogger("x").getLevel().getName());
    }

    @Test
    void throttledLoggingReportsSuppressedCount() throws Exception {
        // The nanoTime suffix keeps this logger, and the throttle state tied to it, apart from any
        // other logger.
        Logger logger = Logger.getLogger("throttle.test." + System.nanoTime());
        List<String> messages = new ArrayList<>();
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { messages.add(r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        // Throttles the key "tick %s" to 1 log per 40 ms window. Tick 0 is logged, ticks 1 to 4
        // fall in the same window and are suppressed, and tick 9 comes after the window and
        // reports those 4.
        LogUtil.setThrottle(logger, "tick %s", 1, 40);
        for (int i = 0; i < 5; i++) {
            LogUtil.throttleLog(logger, Level.WARNING, "tick %s", i);
        }
        // Sleeping twice the window length makes sure the next call lands in a new window.
        Thread.sleep(80);
        LogUtil.throttleLog(logger, Level.WARNING, "tick %s", 9);
        assertEquals(List.of("tick 0", "tick 9 (4 throttled logs)"), messages);

        messages.clear();
        // With a count of 3 in a 10 s window, three of the five calls are logged. The throttled
        // count then reads 5, the number of calls made under the key.
        LogUtil.setThrottle(logger, "batch", 3, 10_000);
        for (int i = 0; i < 5; i++) {
            LogUtil.throttleLog(logger, Level.WARNING, "batch", new IllegalStateException());
        }
        // Passes within a batch throttle nothing.
        assertEquals(List.of("batch", "batch", "batch"), messages);
        assertEquals(5, LogUtil.getThrottledCount(logger, "batch"));
    }

    @Test
    void longTaskRunsWithWarningsOff() {
        Logger logger = Logger.getLogger("long.task.test");
        logger.setLevel(Level.OFF);
        boolean[] ran = {false};
        // The single-element array lets the lambda record that the task ran even though the OFF
        // logger can write nothing.
        LogUtil.logLongTask(logger, 1000, () -> ran[0] = true);
        assertTrue(ran[0]);
    }

    @Test
    void splitSessionLogs(@TempDir Path dir) throws Exception {
        Path in = Files.createDirectories(dir.resolve("in"));
        // Group 0001 names session s1 among other cookies in its request, group 0002 gets s2 only
        // from its response Set-Cookie, and group 0004 names no session at all.
        Files.writeString(in.resolve("0001_Request.log"), "POST /x\nCookie: A=1; APP_SESSION=s1\n");
        Files.writeString(in.resolve("0001_Response.log"), "HTTP 200\n");
        Files.writeString(in.resolve("0001_Body.log"), "body\n");
        Files.writeString(in.resolve("0002_Request.log"), "GET /y\n");
        Files.writeString(in.resolve("0002_Response.log"), "HTTP 200\nSet-Cookie: APP_SESSION=s2; Path=/\n");
        Files.writeString(in.resolve("0004_Request.log"), "GET\n");
        Files.writeString(in.resolve("0004_Response.log"), "HTTP 500\n");
        File out = dir.resolve("out").toFile();
        // Files sharing a number prefix form one group, which is copied into a folder named after
        // the session found, or NO_SESSION.
        LogUtil.splitSessionLogs(in.toFile(), out);
        List<String> files;
        try (var s = Files.walk(out.toPath())) {
            files = s.filter(Files::isRegularFile).map(p -> out.toPath().relativize(p).toString()).sorted().collect(Collectors.toList());
        }
        // In the s1 group, which has a third file, every name gets (_) after its number, while the
        // two-file groups keep their names.
        assertEquals(List.of("NO_SESSION/0004_Request.log", "NO_SESSION/0004_Response.log",
                "s1/0001(_)_Body.log", "s1/0001(_)_Request.log", "s1/0001(_)_Response.log",
                "s2/0002_Request.log", "s2/0002_Response.log"), files);
    }
}
