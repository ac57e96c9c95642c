/*
 * Exercises three things: collecting start parameters from wrapper .conf and client .lap files,
 * extracting from archives through external tools, and the generated source header. Each test
 * builds its input under a fresh temporary directory. The extraction test sets system properties
 * that name tool binaries, and clearProperties removes them after every test so the next test sees
 * none.
 */
package ch.abacus.java.build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Start parameters from conf/lap files, extraction with tar (Linux), class headers. */
class StartAndExtractTest {

    /**
     * JUnit injects a new directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @AfterEach
    void clearProperties() {
        System.clearProperty("ch.abacus.build.7z.path");
        System.clearProperty("ch.abacus.build.tar.path");
    }

    @Test
    void startParametersAreCollectedAndResolved() throws Exception {
        // The layout mirrors an installation root: the wrapper config sits under system/wrapper,
        // the jars under java and the .lap files under client.
        Files.createDirectories(dir.resolve("system/wrapper"));
        Files.createDirectories(dir.resolve("java/lib"));
        Files.createDirectories(dir.resolve("client"));
        Files.createFile(dir.resolve("java/lib/a.jar"));
        Files.createFile(dir.resolve("java/lib/b.jar"));
        Files.createFile(dir.resolve("java/x.jar"));
        // Commented lines, including the commented classpath entry, must be ignored. Only the
        // --add-opens options are gathered, so -Xmx1g never shows up in addOpens.
        Files.writeString(dir.resolve("system/wrapper/server.conf"), """
                # comment
                wrapper.java.classpath.1=java/lib/*.jar
                wrapper.java.additional.1=--add-opens=java.base/java.lang=ALL-UNNAMED
                wrapper.java.additional.2=-Xmx1g
                #wrapper.java.classpath.2=java/none.jar
                """);
        // The base name of a .lap file, upper-cased, becomes its classpath key, so server.lap adds
        // to the same SERVER set as server.conf. tool.lap points at a directory that does not
        // exist.
        Files.writeString(dir.resolve("client/server.lap"), "janel.classpath=java/x.jar\n--add-opens=java.base/java.util=ALL-UNNAMED\n");
        Files.writeString(dir.resolve("client/tool.lap"), "janel.classpath=java/none/*.jar\n");

        // collect keeps classpath entries exactly as written, with wildcards unexpanded.
        StartParamCollector.JavaStartParams params = StartParamCollector.collect(dir);
        assertEquals(Set.of("--add-opens=java.base/java.lang=ALL-UNNAMED", "--add-opens=java.base/java.util=ALL-UNNAMED"), params.addOpens());
        assertEquals(Set.of("java/lib/*.jar", "java/x.jar"), params.classPaths().get("SERVER"));
        // resolve expands the wildcards under the root's real path. The expected paths are
        // therefore built from toRealPath, so they still match when the temp directory is reached
        // through a link.
        StartParamCollector.resolve(dir, params);
        Path real = dir.toRealPath();
        assertEquals(Set.of(real.resolve("java/lib/a.jar"), real.resolve("java/lib/b.jar"), real.resolve("java/x.jar")), params.classPathPaths("SERVER"));
        // A pattern that matches no files gives an empty set, and so does an unknown key.
        assertEquals(Set.of(), params.classPathPaths("TOOL"));
        assertEquals(Set.of(), params.classPathPaths("NONE"));

        // Only the conf of the named service is read, and "Server" finds server.conf, so the .lap
        // entry is absent. A missing service gives empty classpaths.
        StartParamCollector.JavaStartParams service = StartParamCollector.createFromAbacService(dir, "Server");
        assertEquals(Set.of("java/lib/*.jar"), service.classPaths().get("SERVER"));
        assertTrue(StartParamCollector.createFromAbacService(dir, "missing").classPaths().isEmpty());
        // collect throws when the root does not exist.
        assertThrows(RuntimeException.class, () -> StartParamCollector.collect(dir.resolve("nothere")));
    }

    @Test
    void tarExtractionOnLinux() throws Exception {
        // The test is skipped off Linux, because the archive is built and read with the system
        // tar.
        Assumptions.assumeTrue(ch.abacus.java.OSUtil.isLinux());
        Path src = Files.createDirectories(dir.resolve("src/site/config"));
        Files.writeString(src.resolve("server.xml"), "<server/>");
        Files.writeString(dir.resolve("src/site/other.txt"), "other");
        Path tar = dir.resolve("a.tar");
        // Builds a tar with the entries site/config/server.xml and site/other.txt, stored relative
        // to src.
        Process p = new ProcessBuilder("tar", "cf", tar.toString(), "-C", dir.resolve("src").toString(), "site").start();
        assertEquals(0, p.waitFor());

        Path d1 = Files.createDirectories(dir.resolve("d1"));
        // With true the entry lands under its file name alone. With false it keeps its path inside
        // the archive.
        ExtractUtil.extractFromZ(tar, "site/config/server.xml", d1, true);
        assertEquals(List.of("server.xml"), List.of(d1.toFile().list()));
        Path d2 = Files.createDirectories(dir.resolve("d2"));
        ExtractUtil.extractFromZ(tar, "site/config/server.xml", d2, false);
        assertEquals("<server/>", Files.readString(d2.resolve("site/config/server.xml")));
        // Asking for an entry that is not in the archive throws.
        assertThrows(RuntimeException.class, () -> ExtractUtil.extractFromZ(tar, "site/missing.txt", d2, true));

        // extractFromZip needs a tar binary named by its property on Linux
        Path d3 = Files.createDirectories(dir.resolve("d3"));
        assertThrows(UnsupportedOperationException.class, () -> ExtractUtil.extractFromZip(tar, "site/other.txt", d3));
        // mended: the tar binary was read from the 7z property
        System.setProperty("ch.abacus.build.7z.path", dir.resolve("no-7z").toString());
        // Once the tar property holds the plain command name, extractFromZip works even though the
        // 7z property names a file that does not exist. The entry lands under its bare file name.
        System.setProperty("ch.abacus.build.tar.path", "tar");
        ExtractUtil.extractFromZip(tar, "site/other.txt", d3);
        assertEquals("other", Files.readString(d3.resolve("other.txt")));
        // un7zip goes through the 7z path, which names no file, so it throws.
        assertThrows(RuntimeException.class, () -> ExtractUtil.un7zip(tar, d3));
    }

    @Test
    void classHeaderNamesCreatorMaintainerAndYears() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The creation time is 4 March 2001, 05:06, and the header is expected to print it as
        // dd.MM.yyyy HH:mm before the creator's name.
        ClassGeneratorUtil.generateClassHeader(new PrintStream(bout, true), "Foo", "me",
                new GregorianCalendar(2001, Calendar.MARCH, 4, 5, 6).getTime(), "you");
        String text = bout.toString();
        assertTrue(text.startsWith("/*\n * Foo.java\n"), text);
        assertTrue(text.contains(" * 04.03.2001 05:06 me\n"), text);
        assertTrue(text.contains("Copyright (c) 2001 - " + new GregorianCalendar().get(Calendar.YEAR) + " "), text);
        // Either the platform line separator or \n may end the closing line.
        assertTrue(text.endsWith(" */" + System.lineSeparator()) || text.endsWith(" */\n"), text);
    }
}
