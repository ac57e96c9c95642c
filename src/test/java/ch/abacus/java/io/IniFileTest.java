/*
 * Tests for IniFile, MergedIniFile and PropertyFile. Each test writes its input to a temp file or
 * an in-memory stream, then reads it through the class under test. It then asserts typed lookups,
 * edits, and the exact text written back. MergedIniFile is checked both with its fallback to a
 * defaults file and with that fallback disabled.
 */
package ch.abacus.java.io;

import static org.junit.jupiter.api.Assertions.*;

import ch.abacus.java.ObjectUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IniFile and MergedIniFile; PropertyFile. */
class IniFileTest {

    @Test
    void loadReadSetSave(@TempDir Path dir) throws IOException {
        // The input has keys before any header, which land in the unnamed section "". It also has
        // a comment line, spaces around "=", a value that itself holds "=" (only the first "="
        // splits the line, as "Url" shows) and a line with no "=" at all.
        File f = Files.writeString(dir.resolve("app.ini"),
                "top=1\n; comment\n[Server]\nHost = srv\nPort=8080\nUrl=a=b\n[Client]\nTimeout=5m\nFlag=true\nnoequals\n").toFile();
        IniFile ini = new IniFile(f);
        assertEquals(List.of("", "Server", "Client"), ini.getSectionNames());
        assertEquals("srv", ini.getValue("Server", "Host"));
        assertEquals("a=b", ini.getValue("Server", "Url"));
        assertEquals(8080, ini.getValueInt("Server", "Port", 0));
        // getValueInt returns its default when the stored text does not parse as a number.
        assertEquals(7, ini.getValueInt("Server", "Host", 7));           // not a number
        // "5m" is read as minutes: 5 × 60 = 300 seconds.
        assertEquals(300, ini.getTimeInSeconds("Client", "Timeout", 1));
        assertTrue(ini.getValueBoolean("Client", "Flag", false));
        assertEquals("dflt", ini.getValue("Nope", "x", "dflt"));
        assertEquals("http://srv:8080", ini.getServiceURI("Server", "Host", "Port"));
        ini.setValue("Server", "UseHttps", true);
        assertEquals("https://srv:8080", ini.getServiceURI("Server", "Host", "Port"));
        assertEquals("http://localhost", ini.getServiceURI("Nope", "Host", "Port"));
        List<String> found = new ArrayList<>();
        // The patterns match section and key names regardless of case, since "serv*" matches
        // "Server". Of that section's keys, "*o*" picks Host and Port but not Url, so the values
        // come back in file order.
        ini.queryValues("serv*", "*o*", found);
        assertEquals(List.of("srv", "8080"), found);

        ini.setValue("New", "k", 3);
        ini.deleteValue("Server", "Url");
        ini.setLockedSave(true);
        ini.save();
        // With locked saving on, save leaves a lock file next to the ini file.
        assertTrue(AbaFileLock.getLockFileForFile(f).exists());
        IniFile back = new IniFile(f.getPath());
        assertEquals(3, back.getValue("New", "k", 0));
        assertNull(back.getValue("Server", "Url"));
        // A boolean set through setValue is written as "True".
        assertEquals("True", back.getValue("Server", "UseHttps"));
        assertEquals(List.of("", "Server", "Client", "New"), back.getSectionNames());
        // The copy is serialized before anything was read, yet it still yields the saved values.
        IniFile copy = (IniFile) ObjectUtil.toJavaObject(ObjectUtil.toJavaBuffer(new IniFile(f)));   // serialized unread
        assertEquals(3, copy.getValue("New", "k", 0));
        // An instance built by fromString has no file behind it, yet its parsed content survives
        // serialization.
        IniFile unnamed = (IniFile) ObjectUtil.toJavaObject(ObjectUtil.toJavaBuffer(IniFile.fromString("top=1\n[S]\nk=v\n")));
        assertEquals("1 v", unnamed.getValue("", "top") + " " + unnamed.getValue("S", "k"));   // keys before any header
        back.setValue("New", "k2", "4");   // "New" is the file's last section
        back.setValue("0", "z", "9");
        back.update(f);
        assertEquals("4", new IniFile(f).getValue("New", "k2"));
        // A missing file gives an empty section list instead of an exception.
        assertTrue(new IniFile(dir.resolve("missing.ini").toFile()).getSectionNames().isEmpty());
    }

    @Test
    void mergedWithDefaults(@TempDir Path dir) throws IOException {
        File defaults = Files.writeString(dir.resolve("default.ini"), "[A]\na=1\nb=2\n[D]\nd=4\n[E]\n").toFile();
        File own = Files.writeString(dir.resolve("own.ini"), "[A]\nb=20\n").toFile();
        // The own file comes first and the defaults second; a key missing from the own file is
        // looked up in the defaults.
        MergedIniFile ini = new MergedIniFile(own, defaults);
        assertEquals("1", ini.getValue("A", "a", null));
        assertEquals("20", ini.getValue("A", "b", null));
        assertEquals(List.of("A", "D", "E"), ini.getSectionNames());
        assertNotNull(ini.getSection("E"));   // mended: an empty default section gave null (list() threw)
        // Setting a value equal to the default removes the own entry. So section A has nothing
        // left to write, and only D with its new key reaches the saved file, with CRLF line ends.
        ini.setValue("A", "b", "2");      // equal to the default: own entry dropped
        ini.setValue("D", "e", "5");
        ini.saveAs(own.getPath());
        assertEquals("[D]\r\ne=5\r\n", Files.readString(own.toPath()));
        ini.setFallbackDisabled(true);
        // With fallback disabled, only the own file answers.
        assertNull(ini.getValue("A", "a", null));
        assertFalse(ini.containsSection("E"));   // mended: asked the defaults with fallback disabled
    }

    @Test
    void propertyFileKeepsComments() throws IOException {
        // Comments, blank lines and CRLF line ends must come back byte for byte after a read and
        // write.
        String text = "# header\r\napp.name=demo\r\n\r\napp.port=1\r\n# tail\r\n";
        PropertyFile pf = new PropertyFile();
        pf.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pf.write(out);
        assertEquals(text, out.toString(StandardCharsets.US_ASCII));

        pf.set("app.port", "2");
        // "app.host" shares the prefix "app." with both keys and goes in after the first of them,
        // app.name. Once app.name is removed, app.host holds the first key line, as the expected
        // output shows.
        pf.set("app.host", "h");   // lands after the first key with the longest common prefix
        // The appended key follows a blank line and is written without a trailing line end.
        pf.set("other", "x");      // nothing similar: appended
        // remove reports true only when the key existed.
        assertTrue(pf.remove("app.name"));
        assertFalse(pf.remove("app.name"));
        assertEquals(Map.of("app.port", "2", "app.host", "h", "other", "x"), pf.asMap());
        out.reset();
        pf.write(out);
        assertEquals("# header\r\napp.host=h\r\n\r\napp.port=2\r\n# tail\r\n\r\nother=x", out.toString(StandardCharsets.US_ASCII));
        // A byte outside ASCII in the input makes read throw.
        assertThrows(IllegalArgumentException.class, () -> pf.read(new ByteArrayInputStream("k=\u00e9".getBytes(StandardCharsets.ISO_8859_1))));
    }
}
