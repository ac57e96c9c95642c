/*
 * Checks the install root and client folder lookups, which depend on the operating system and on
 * system properties. The second test sets two user-home properties; since these persist in the
 * JVM, clearProperties removes them after every test.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Install root, installation paths and the client's user folders.
 */
class PathsTest {

    @AfterEach
    void clearProperties() {
        System.clearProperty(AbaClientUtil.USER_HOME_ROOT);
        System.clearProperty(AbaClientUtil.USER_HOME_SUB);
    }

    @Test
    void installPathsHangBelowTheRoot() {
        // Windows reads the root from the registry; the fixed roots apply elsewhere.
        assumeFalse(OSUtil.isWindows());
        File root = BasePaths.getRoot();
        // Outside Windows the root is fixed: one path on macOS and another on other systems.
        assertEquals(OSUtil.isMac() ? new File("/Library/Abacus") : new File("/opt/abacus"), root);
        assertEquals(new File(new File(root, BasePaths.KD), BasePaths.LOG), BasePaths.getPath(BasePaths.KD, BasePaths.LOG));
        // A null array of path parts gives the root itself.
        assertEquals(root, BasePaths.getPath((String[]) null));
        assertEquals(root, BasePaths.getAbacServerLocation());

        // Empty and null locations both give null.
        assertNull(BasePaths.checkAbacLocation(""));
        assertNull(BasePaths.checkAbacLocation(null));
        // Other systems take the path as it is.
        assertEquals("/x/abac/kd", BasePaths.checkAbacLocation("/x/abac/kd"));
    }

    @Test
    void clientFoldersFollowTheProperties() {
        File home = new File(System.getProperty("user.home"));
        // With neither property set, the launch folder is abaclient under .abacus in the user
        // home. This relies on the after-each cleanup having removed the properties.
        assertEquals(new File(new File(home, ".abacus"), "abaclient"), AbaClientUtil.abaLaunchConfigDirectory());

        System.setProperty(AbaClientUtil.USER_HOME_ROOT, "/tmp/uh");
        System.setProperty(AbaClientUtil.USER_HOME_SUB, "sub");
        // USER_HOME_ROOT replaces the user directory and USER_HOME_SUB names a folder below it;
        // the launch folder then moves to abaclient inside that sub folder.
        assertEquals(new File("/tmp/uh"), AbaClientUtil.userDirectory());
        assertEquals(new File("/tmp/uh/sub"), AbaClientUtil.userAbaClientFolder());
        assertEquals(new File("/tmp/uh/sub/abaclient"), AbaClientUtil.abaLaunchConfigDirectory());
    }
}
