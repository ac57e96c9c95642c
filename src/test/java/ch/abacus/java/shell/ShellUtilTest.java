/*
 * Covers the shell helpers: system icons with fallbacks, path comparison, shortcut detection,
 * display names for the default and Mac shells, and network-share detection. It also covers icon
 * lookup from size directories and the classpath, and KDE shortcut reading from kdeglobals. The
 * icon test counts open descriptors under /proc/self/fd, so it needs a system that has that
 * directory, such as Linux.
 */
package ch.abacus.java.shell;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ShellUtil, IconFactory, the KDE/Mac/default shells and network paths (needs a display). */
class ShellUtilTest {

    @Test
    void iconsPathsAndShells(@TempDir Path dir) throws Exception {
        File f = Files.writeString(dir.resolve("x.txt"), "x").toFile();
        ImageIcon dflt = new ImageIcon(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
        // With a null file the passed default instance itself comes back.
        assertSame(dflt, ShellUtil.getSystemIcon(null, dflt, dflt));
        assertNotNull(ShellUtil.getSystemIcon(f));
        // A trailing slash does not matter, but a relative path differs from the absolute one.
        assertTrue(ShellUtil.equalPath(new File("/a/b"), new File("/a/b/")));
        assertFalse(ShellUtil.equalPath(new File("a/b"), new File("/a/b")));
        assertFalse(ShellUtil.isShortcut(f));
        assertEquals("x.txt", new DefaultShellUtil().getSystemDisplayName(f));
        MacShellUtil mac = new MacShellUtil(); // without the macOS classes it falls back
        assertEquals("x.txt", mac.getSystemDisplayName(f));
        assertNull(mac.getSystemIcon(f));
        // A UNC path counts as a network path, except for \\tsclient, which has the same form.
        assertTrue(WindowsNetworkShares.isNetworkPath("\\\\host\\share"));
        assertFalse(WindowsNetworkShares.isNetworkPath("\\\\tsclient\\c"));
        assertFalse(WindowsNetworkShares.isNetworkPath("C:\\x"));
    }

    @Test
    void iconFactoryFindsScalesAndClosesImages(@TempDir Path dir) throws Exception {
        for (int size : new int[] {16, 32}) {
            // Builds 16x16/apps and 32x32/apps with a user.png in each, the layout the repository
            // searches.
            Files.createDirectories(dir.resolve(size + "x" + size + "/apps"));
            ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve(size + "x" + size + "/apps/user.png").toFile());
        }
        IconFactory factory = new IconFactory();
        assertTrue(factory.addRepository(dir.toString()));
        // A missing directory is not added and reports false.
        assertFalse(factory.addRepository(dir.resolve("none").toString()));
        // Asking for 30 returns an icon scaled to 30; at 20 with false, the 16 image comes back
        // unscaled.
        assertEquals(30, factory.getIcon("apps/user", 30).getIconWidth());
        assertEquals(16, factory.getIcon("apps/user", 20, false).getIconWidth());
        assertNull(factory.getIcon("nothing", 16));
        // mended: bare names filled the list, so the second prefix was never tried
        IconFactory.ClasspathRepository classpath = new IconFactory.ClasspathRepository(new String[] {"48x48", "32x32"}, new String[] {".png"});
        classpath.addClassloader(new URLClassLoader(new URL[] {dir.toUri().toURL()}));
        // "apps.user" under the prefix 32x32 finds 32x32/apps/user.png through the class loader
        // after 48x48 misses.
        try (InputStream in = classpath.getImage("apps.user", 32)) {
            assertNotNull(in);
        }
        // Counts descriptors before twenty lookups; growth below ten shows the image streams are
        // closed.
        int before = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            factory.getIcon("apps/user", 16);
        }
        assertTrue(new File("/proc/self/fd").list().length - before < 10, "picture streams are closed");
    }

    @Test
    void kdeShortcutsFromKdeglobals(@TempDir Path home) throws Exception {
        Files.createDirectories(home.resolve(".kde/share/config"));
        Files.createDirectories(home.resolve("Desktop"));
        Files.writeString(home.resolve(".kde/share/config/kdeglobals"),
                "URL_0=file:$HOME/Desktop/\nURL_1=file:$HOME\nDescription_1=Home\nURL_2=file:" + home + "\nURL_3=devices:/\n");
        String userHome = System.getProperty("user.home");
        // user.home is swapped so $HOME resolves to the temporary directory, and it is restored in
        // finally.
        System.setProperty("user.home", home.toString());
        try {
            List<ShellFile> shortCuts = new KDEShellUtil().getShortCuts(false);
            assertEquals(List.of("Desktop", home.getFileName().toString(), "devices"), shortCuts.stream().map(ShellFile::getName).toList());
            // The Desktop entry has no Description_0, so its type description stays null.
            assertNull(shortCuts.get(0).getTypeDescription(), "an entry without description is kept");
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
