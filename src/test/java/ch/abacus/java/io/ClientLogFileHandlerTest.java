/*
 * Drives a daily log file handler through java.util.logging configuration. Properties keyed by the
 * handler's class name set level, file pattern, subfolder, formatter and locking; a subclass
 * points the handler at a temporary folder, and the tests read back the files it wrote. The global
 * LogManager configuration is replaced per test and reloaded afterwards.
 */
package ch.abacus.java.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Daily log files from a logging.properties. */
class ClientLogFileHandlerTest {

    /** The handler's own hook for its folder ("log" beside the working directory otherwise); it reads its settings under its class name. */
    public static class TestDirHandler extends ClientLogFileHandler {
        /**
         * configure sets this before each handler is constructed, and getLogDir returns it, so
         * every handler writes under that test's temporary folder.
         */
        static volatile File sLogDir;

        public TestDirHandler() throws IOException {
            super();
        }

        @Override
        protected File getLogDir() {
            return sLogDir;
        }
    }

    /**
     * Prefix of every property key the handler reads.
     */
    private static final String H = TestDirHandler.class.getName();

    @AfterEach
    void restoreLogging() throws IOException {
        // readConfiguration without arguments reloads the default configuration, dropping the test
        // properties before the next test.
        LogManager.getLogManager().readConfiguration();
    }

    private static void configure(Path dir, String extra) throws IOException {
        TestDirHandler.sLogDir = dir.toFile();
        // Level INFO is what filters out the FINE record in the first test.
        String props = H + ".level=INFO\n" + H + ".pattern=unit\n" + H + ".subdir=daily\n" + extra;
        LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(props.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void writesDailyFileWithLock(@TempDir Path dir) throws IOException {
        configure(dir, H + ".nolocking=false\n" + H + ".formatter=java.util.logging.SimpleFormatter\n");
        // try-with-resources closes the handler, so the file is complete before it is read below.
        try (ClientLogFileHandler handler = new TestDirHandler()) {
            // The log path is the hook's folder plus the configured subdir.
            assertEquals(dir.resolve("daily").toFile().getAbsolutePath(), handler.getLogPath());
            handler.publish(new LogRecord(Level.WARNING, "first record"));
            handler.publish(new LogRecord(Level.FINE, "below level"));
            handler.publish(new LogRecord(Level.INFO, "second record"));
        }
        File[] logs = dir.resolve("daily").toFile().listFiles((d, n) -> n.endsWith(".log"));
        assertEquals(1, logs.length);
        // The file name is a date, a dot, the configured pattern and anything else before .log.
        assertTrue(logs[0].getName().matches("\\d{4}-\\d{2}-\\d{2}\\.unit.*\\.log"), logs[0].getName());
        String text = Files.readString(logs[0].toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("first record") && text.contains("second record") && !text.contains("below level"), text);
        // With nolocking=false one .log.lck file is found beside the log.
        assertEquals(1, dir.resolve("daily").toFile().listFiles((d, n) -> n.endsWith(".log.lck")).length);
    }

    @Test
    void unknownFormatterFallsBack(@TempDir Path dir) throws IOException {
        // The formatter class does not exist; the handler falls back to a LogFormatterBase and
        // still writes the record.
        configure(dir, H + ".formatter=no.such.Formatter\n");
        try (ClientLogFileHandler handler = new TestDirHandler()) {
            assertInstanceOf(ch.abacus.java.LogFormatterBase.class, handler.getFormatter());
            handler.publish(new LogRecord(Level.SEVERE, "still written"));
        }
        File[] logs = dir.resolve("daily").toFile().listFiles((d, n) -> n.endsWith(".log"));
        assertTrue(Files.readString(logs[0].toPath(), StandardCharsets.ISO_8859_1).contains("still written"));
        assertEquals(0, dir.resolve("daily").toFile().listFiles((d, n) -> n.endsWith(".lck")).length);   // nolocking defaults to true
    }
}
