/*
 * Tests several small classes with one case each: the line layout of TightFormatter, how ClientNls
 * reads NLS XML and falls back, the problem-detail helpers, the file round trip of
 * VaadinHttpMessage and the settings of JxBrowserUtil. Inputs are built in memory or in a temp
 * dir. The JxBrowserUtil case changes a JVM-wide system property, so it puts back the earlier
 * value, or clears the property, in finally.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.*;

import ch.abacus.java.jxbrowser.JxBrowserUtil;
import ch.abacus.java.nls.ClientNls;
import ch.abacus.java.rs.InvalidParam;
import ch.abacus.java.rs.ProblemExceptionDefault;
import ch.abacus.java.rs.ProblemExceptionDetail;
import ch.abacus.java.text.TightFormatter;
import ch.abacus.java.vaadin.VaadinHttpMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TightFormatter, ClientNls, rs problem details, VaadinHttpMessage and JxBrowserUtil. */
class SmallPackagesTest {

    @Test
    void tightFormatterLine() {
        // Expected layout: a timestamp with milliseconds, a right-aligned number in brackets,
        // WARNING shortened to WRN, the logger name without its first three segments, then the
        // message with {0} filled from the parameters.
        LogRecord r = new LogRecord(Level.WARNING, "hello {0}");
        r.setParameters(new Object[] {"you"});
        r.setLoggerName("ch.abacus.java.some.very.long.logger.NameHere");
        assertTrue(new TightFormatter().format(r).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[ +\\d+\\] WRN - some\\.very\\.long\\.logger\\.NameHere - hello you\\R"));
        LogRecord fine = new LogRecord(Level.FINE, "dbg");
        fine.setLoggerName("x");
        fine.setThrown(new IOException("boom"));
        String s = new TightFormatter().format(fine);
        // FINE shows as DBG, a short logger name is right-aligned in a wide column, and the stack
        // trace of the thrown exception starts on the next line.
        assertTrue(s.contains(" DBG -                              x - dbg\njava.io.IOException: boom"), s);
    }

    @Test
    void clientNlsReadsTextsAndFallsBack() throws Exception {
        Map<String, String> texts = new TreeMap<>();
        // A TEXT made of LINE elements joins them with newlines; every non-empty alias receives
        // the same text, the empty entry between the two commas adds nothing, and a TEXT without
        // LINE children keeps its body.
        ClientNls.read(new ByteArrayInputStream(("<NLS>\n <TEXT key=\"a\" aliases=\"b,,c\">\n  <LINE>x {0}</LINE>\n  <LINE>y</LINE>\n </TEXT>\n"
                + " <TEXT key=\"d\">plain</TEXT>\n</NLS>").getBytes(StandardCharsets.UTF_8)), texts);
        assertEquals(Map.of("a", "x {0}\ny", "b", "x {0}\ny", "c", "x {0}\ny", "d", "plain"), texts);
        ClientNls fr = ClientNls.get("fr");
        assertSame(ClientNls.get("de"), fr, "without French texts the German (empty) ones are used");
        // A key with no text comes back wrapped in ###.
        assertEquals("###missing###", fr.getNlsText("missing"));
        // Truncated XML makes read throw.
        assertThrows(Exception.class, () -> ClientNls.read(new ByteArrayInputStream("<NLS><TEXT".getBytes(StandardCharsets.UTF_8)), texts));
    }

    @Test
    void problemDetailsAndVaadinMessage(@TempDir Path dir) throws Exception {
        // An empty anonymous subclass gives a problem that uses only the defaults, so it has no
        // detail.
        ProblemExceptionDefault problem = new ProblemExceptionDefault() {
        };
        assertNull(problem.getDetail());
        // A non-empty argument is returned as it is; empty text makes getTimestamp produce a
        // fresh, non-empty value.
        assertEquals("T1", ProblemExceptionDetail.getTimestamp("T1"));
        assertFalse(ProblemExceptionDetail.getTimestamp("").isEmpty());
        // asList gives a one-element list whose entry prints as name=reason.
        assertEquals("[n=too long]", new InvalidParam("n", "too long").asList().toString());

        File f = dir.resolve("m.xml").toFile();
        VaadinHttpMessage message = new VaadinHttpMessage();
        // The query string in the url and the <, & and > in the request must survive writeTo and
        // parse unchanged.
        message.setUrl("http://127.0.0.1/x?a=1&b=2");
        message.setRequest("{\"rpc\": [1, \"<&>\"]}");
        message.writeTo(f);
        VaadinHttpMessage read = VaadinHttpMessage.parse(f);
        assertEquals(List.of(message.getUrl(), message.getRequest()), List.of(read.getUrl(), read.getRequest()));
        // A file with a DOCTYPE is refused by parse.
        Files.writeString(f.toPath(), "<!DOCTYPE x><VaadinHttpMessage/>");
        assertThrows(Exception.class, () -> VaadinHttpMessage.parse(f));
    }

    @Test
    void jxBrowserSettings() {
        // The earlier value is saved so that finally can restore it, or clear the property if
        // there was none.
        String key = System.getProperty("jxbrowser.license.key");
        try {
            JxBrowserUtil.initLicense();
            assertEquals("YOUR_JXBROWSER_LICENSE_KEY", System.getProperty("jxbrowser.license.key"));
        } finally {
            if (key == null) {
                System.clearProperty("jxbrowser.license.key");
            } else {
                System.setProperty("jxbrowser.license.key", key);
            }
        }
        // The constant is a command-line switch in the --disable-features= form.
        assertTrue(JxBrowserUtil.DISABLE_GOOGLE_REQUESTS.startsWith("--disable-features="));
    }
}
