/*
 * Runs the command-line entry points of three build tools as plain method calls and checks what
 * they print. The out helper swaps System.out for an in-memory stream for the length of one call.
 * Each test gets its input from a different place: the build properties on the classpath, a small
 * repository tree under dir, or a generated log file. SystemUtil.clearStartArguments is called
 * before each MavenUtil.main run and once after the last one, so start arguments held there do not
 * carry over between runs or into other tests.
 */
package ch.abacus.java.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.java.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mains of BuildInfo, MavenUtil and JenkinsJUnitSummary.
 */
class CommandsTest {

    @TempDir
    Path dir;

    /**
     * Lets a test pass a lambda that throws checked exceptions, which Runnable does not allow.
     */
    interface Main {
        void run() throws Exception;
    }

    /** Runs a main and returns what it printed to System.out. */
    private static String out(Main main) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Autoflush is on and the charset is UTF-8, matching the decode on the return line, so
        // every printed byte is in bout when the call returns.
        System.setOut(new PrintStream(bout, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            // The restore happens in finally, so a main that throws does not leave System.out
            // pointing at this buffer for later tests.
            System.setOut(old);
        }
        // Converting the platform separator to \n lets the assertions compare lines the same way
        // on Windows and Unix.
        return bout.toString(StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    @Test
    void buildInfoPrintsTheBuildProperties() throws Exception {
        String s = out(() -> BuildInfo.main(new String[0]));
        assertTrue(s.startsWith("{Version="), s);
        // The output must carry a real version value and not the text Missing.
        assertFalse(s.contains("Version=Missing"), s);
        assertTrue(s.contains(", Builder="), s);
    }

    @Test
    void mavenUtilListsAndDeletesTimestampedSnapshots() throws Exception {
        Path snap = Files.createDirectories(dir.resolve("org/ex/lib/1.0-SNAPSHOT"));
        Path stamped = Files.writeString(snap.resolve("lib-1.0-20240101.120000-1.jar"), "x");
        Path stampedPom = Files.writeString(snap.resolve("lib-1.0-20240101.120000-1.pom"), "x");
        Path plain = Files.writeString(snap.resolve("lib-1.0-SNAPSHOT.jar"), "x");
        // This folder's version does not end in SNAPSHOT, so its timestamped jar must survive both
        // runs.
        Path release = Files.writeString(Files.createDirectories(dir.resolve("org/ex/rel/1.0")).resolve("rel-1.0-20240101.120000-1.jar"), "x");

        SystemUtil.clearStartArguments();
        String listed = out(() -> MavenUtil.main(new String[] {dir.toString()}));
        // The lines are sorted because file-walk order is not fixed. Only the two timestamped
        // files in the SNAPSHOT folder are listed; the plain SNAPSHOT jar and the release jar are
        // not.
        assertEquals(List.of(stamped.toString(), stampedPom.toString()), listed.lines().sorted().toList());
        assertTrue(Files.exists(stamped));

        SystemUtil.clearStartArguments();
        // The extra delete argument makes the tool remove the files it listed in the first run.
        out(() -> MavenUtil.main(new String[] {dir.toString(), "delete"}));
        assertFalse(Files.exists(stamped));
        assertFalse(Files.exists(stampedPom));
        assertTrue(Files.exists(plain));
        assertTrue(Files.exists(release));
        SystemUtil.clearStartArguments();
    }

    @Test
    void jenkinsJUnitSummaryPrintsTheSlowestAverageFirst() throws Exception {
        // The log mixes both result formats ("sec - in" and "s -- in"), a line that does not
        // match, and a total line with no class name, which must not show up in the output.
        Path log = Files.write(dir.resolve("build.log"), List.of(
                "[INFO] Tests run: 4, Failures: 0, Errors: 0, Skipped: 0, Time elapsed: 0.2 sec - in a.FastTest",
                "[INFO] Tests run: 2, Failures: 1, Errors: 0, Skipped: 1, Time elapsed: 3.5 sec <<< FAILURE! - in b.SlowTest",
                "other line",
                "[INFO] Tests run: 10, Failures: 0, Errors: 2, Skipped: 0, Time elapsed: 1.25 s -- in c.MidTest",
                "[INFO] Tests run: 16, Failures: 1, Errors: 2, Skipped: 1"));
        String s = out(() -> JenkinsJUnitSummary.main(new String[] {log.toString()}));
        // AVG is microseconds per test, and rows are sorted by it, highest first. For example, 3.5
        // s over 2 tests gives 1750000, 1.25 s over 10 gives 125000, and 0.2 s over 4 gives 50000.
        // Time is printed as HH:mm:ss.SSS.
        assertEquals(List.of(
                "Tests: 2 Fails: 1 Errors: 0 Skipped: 1 Time: 00:00:03.500 AVG: 1750000 File: b.SlowTest",
                "Tests: 10 Fails: 0 Errors: 2 Skipped: 0 Time: 00:00:01.250 AVG: 125000 File: c.MidTest",
                "Tests: 4 Fails: 0 Errors: 0 Skipped: 0 Time: 00:00:00.200 AVG: 50000 File: a.FastTest"), s.lines().toList());
    }
}
