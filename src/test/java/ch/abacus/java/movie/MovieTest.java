/*
 * Tests the screen-movie helpers: PNG text metadata written and read back, two-frame GIFs, a
 * waiter that times out, and ULC jar and JVM-argument downloads from a local HttpServer. It also
 * covers the HTML checks that tell error pages from the home page and, on the Swing event thread,
 * the console dialog and the chooser's stored directory. The last test needs a display.
 */
package ch.abacus.java.movie;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PNG meta data, GIF, waiting, page checks and downloads, dialog and chooser (needs a display). */
class MovieTest {

    @Test
    void pngMetaGifAndWaiter(@TempDir Path dir) throws Exception {
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        File png = dir.resolve("a.png").toFile();
        // The string map is stored as PNG metadata, and readMeta returns an equal map.
        AbaMovieImageUtil.writePng(img, png, Map.of("screenWidth", "1920", "screenX", "0", "osInfo", "Linux x"));
        assertEquals(Map.of("screenWidth", "1920", "screenX", "0", "osInfo", "Linux x"), AbaMovieImageUtil.readMeta(png));
        // toShortString puts screenX before screenWidth and osInfo whatever the map's order, and
        // quotes osInfo.
        assertEquals("screenX=0, screenWidth=1920, osInfo='Linux x'", AbaMovieImageMetaInfo.read(png).toShortString());
        // Rewriting the same file with null meta info leaves a PNG that reports no info.
        AbaMovieImageUtil.writePng(img, png, (AbaMovieImageMetaInfo) null);
        assertFalse(AbaMovieImageMetaInfo.read(png).hasInfo());
        File gif = dir.resolve("a.gif").toFile();
        // Two frames are written, so the GIF reader counts 2. The true argument makes it scan the
        // whole file.
        AbaMovieImageUtil.writeGif(gif, img, new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        assertEquals(2, reader.getNumImages(true));
        // isFinish never returns true, so a 100 ms awaitSafe must end with a result that reports a
        // timeout.
        assertTrue(new GcAwareWaiter.IncrementalWaiter() {
            @Override
            protected boolean isFinish() {
                return false;
            }
        }.awaitSafe(100, TimeUnit.MILLISECONDS).isTimeout());
    }

    @Test
    void downloadsFromLocalServerAndPageChecks(@TempDir Path dir) throws Exception {
        // The jar list names paths relative to the base URL. The ulcdownload page mixes CRLF and
        // LF line ends and repeats one argument.
        Map<String, String> pages = Map.of("/ok/ulc/application/jars", "[\"ulc/lib/a.jar\",\"ulc/lib/b.jar\"]", "/ok/ulc/lib/a.jar", "AAA",
                "/ok/ulc/lib/b.jar", "BBBB", "/ok/ulcdownload", "--add-opens=a\r\n--add-opens=b\n--add-opens=a");
        // Port 0 takes a free ephemeral port on the loopback address only.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", ex -> {
            byte[] out = pages.getOrDefault(ex.getRequestURI().getPath(), "").getBytes();
            // Unknown paths get 404, and -1 in sendResponseHeaders means no response body.
            ex.sendResponseHeaders(out.length > 0 ? 200 : 404, out.length > 0 ? out.length : -1);
            ex.getResponseBody().write(out);
            ex.close();
        });
        srv.start();
        try {
            String base = "http://127.0.0.1:" + srv.getAddress().getPort();
            AbaMovieNetUtil.downloadULCJars(base + "/ok", dir.toFile(), null, false);
            // The jars are saved under their file names alone, without "ulc/lib".
            assertEquals("AAA BBBB", Files.readString(dir.resolve("a.jar")) + " " + Files.readString(dir.resolve("b.jar")));
            // The set collapses the repeated argument, and the CRLF line end leaves no stray '\r'.
            assertEquals(Set.of("--add-opens=a", "--add-opens=b"), AbaMovieNetUtil.getAddOpensJvmArgs(base + "/ok"));
            // Every path under "/bad" is a 404. The jar download then throws
            // IllegalStateException, while reading the arguments throws IOException.
            assertThrows(IllegalStateException.class, () -> AbaMovieNetUtil.downloadULCJars(base + "/bad", dir.toFile(), null, false));
            assertThrows(IOException.class, () -> AbaMovieNetUtil.getAddOpensJvmArgs(base + "/bad"));
        } finally {
            srv.stop(0);
        }
        assertTrue(AbaMovieNetUtil.isChromiumErrorPage("<title>localhost</title>This page isn\u2019t working HTTP ERROR 500 The Chromium Authors."));
        // isVaadinErrorPage returns a message string, not a boolean.
        assertEquals("A error page is loaded", AbaMovieNetUtil.isVaadinErrorPage("<body><h2>HTTP ERROR 503</h2>"));
        assertTrue(AbaMovieNetUtil.isAbacusHomePage("<title>Your Abacus platform</title>"));
        // A page carrying the error-template marker is not taken for the home page, even though
        // its title looks alike.
        assertFalse(AbaMovieNetUtil.isAbacusHomePage("<title>ABACUS Research AG</title><!-- origin: error_template.html -->"));
    }

    @Test
    void dialogAndChooser(@TempDir Path dir) throws Exception {
        // The process id makes the preference key unique to this run.
        String pref = "ch_abacus_test_movie_" + ProcessHandle.current().pid();
        // The Swing work runs on the event thread. invokeAndWait blocks until it is done and
        // rethrows a failed assertion wrapped in an exception.
        SwingUtilities.invokeAndWait(() -> {
            AbaMovieConsoleDialog dialog = new AbaMovieConsoleDialog();
            dialog.add("INFO", "Src.java", 12, "hello");
            assertTrue(dialog.getFrame().isVisible());
            dialog.dispose();
            // Adding a message after dispose must not throw. The test only continues.
            dialog.add("INFO", "dropped after dispose");
            AbaMovieFileChooser.storeCurrentDirectory(new AbaMovieFileChooser(dir.toFile()), pref);
            JFileChooser other = new JFileChooser();
            AbaMovieFileChooser.loadCurrentDirectory(other, pref);
            assertEquals(dir.toFile(), other.getCurrentDirectory());
        });
        // Removing the stored key leaves no preference behind, and afterwards getStoredDirectory
        // returns null.
        java.util.prefs.Preferences.userRoot().remove(pref);
        assertNull(AbaMovieFileChooser.getStoredDirectory(pref));
    }
}
