/*
 * Tests TempFile: a temporary directory, the backup and restore of outside files on cleanup, and a
 * fixed directory whose automatic cleanup can be turned off. It also covers
 * LazyTempFileOutputStream, FileUtil.logged, and BackedTempFileOutputStream moving from memory to
 * a backing file once a size threshold is passed. The assertions after each try block or close
 * check what cleanup did.
 */
package ch.abacus.java.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import ch.abacus.java.FileUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TempFile, LazyTempFileOutputStream, BackedOutputStream/BackedTempFileOutputStream. */
class TempStreamsTest {

    @Test
    void tempFileBackupRestoreCleanup(@TempDir Path dir) throws IOException {
        Path conf = Files.writeString(dir.resolve("app.conf"), "original");
        Path kept;
        // try-with-resources makes close run the cleanup whose effects are asserted after the
        // block.
        try (TempFile tmp = TempFile.dir("tf_")) {
            kept = tmp.getPath();
            assertTrue(Files.isDirectory(kept));
            // Relative names resolve inside the temp directory, and the write into the missing
            // "sub" succeeds and reads back.
            tmp.writeStringToFileUTF8("sub/a.txt", "\u00e9");
            assertEquals("\u00e9", tmp.readStringFromFileUTF8("sub/a.txt"));
            // A missing file reads as null instead of throwing.
            assertNull(tmp.readStringFromFileUTF8("missing.txt"));
            Path bak = tmp.backup(conf);
            assertEquals("app.conf.bak", bak.getFileName().toString());
            Files.writeString(conf, "changed");
            // A file that does not exist cannot be backed up, and a file that was never backed up
            // cannot be restored.
            assertThrows(IllegalArgumentException.class, () -> tmp.backup(dir.resolve("nope")));
            assertThrows(IllegalArgumentException.class, () -> tmp.restore(conf));   // not a backup
            Path other = Files.writeString(dir.resolve("b.conf"), "b0");
            Files.writeString(dir.resolve("b.conf.bak"), "foreign");
            // "b.conf.bak" already belongs to another file, so the backup takes the free name with
            // the suffix "_1" instead of overwriting it.
            assertEquals("b.conf.bak_1", tmp.backup(other).getFileName().toString());
            Files.writeString(other, "b1");
        }
        assertEquals("b0", Files.readString(dir.resolve("b.conf")));   // mended: a numbered backup was never restored
        assertFalse(Files.exists(kept));                       // dir and content removed
        assertEquals("original", Files.readString(conf));      // backup restored on cleanup
        assertFalse(Files.exists(dir.resolve("app.conf.bak")));

        Path fix = dir.resolve("fix/deep");
        // fixDir uses the given nested path. After autoCleanup(false), close leaves the directory
        // and its content in place, and only the explicit cleanup removes them.
        TempFile fixed = TempFile.fixDir(fix);
        Files.writeString(fixed.resolve("x"), "x");
        fixed.autoCleanup(false).close();
        assertTrue(Files.exists(fix.resolve("x")));
        fixed.cleanup();
        assertFalse(Files.exists(fix));
    }

    @Test
    void lazyTempFileAndLoggedStream(@TempDir Path dir) throws IOException {
        // The directory "sub" does not exist yet. The '*' in "pre_*.bin" is filled with a
        // generated part, which the assertions check by prefix and suffix only.
        LazyTempFileOutputStream lazy = new LazyTempFileOutputStream(dir.resolve("sub").toFile(), "pre_*.bin");
        // An empty write creates no file, so getFile stays null.
        lazy.write(new byte[0]);
        assertNull(lazy.getFile());
        // With a buffer of 4, the six bytes overflow the buffer, and all of them are in the file
        // after close.
        lazy.bufferSize(4).write("abcdef".getBytes());
        lazy.close();
        assertTrue(lazy.getFile().getName().startsWith("pre_") && lazy.getFile().getName().endsWith(".bin"));
        assertEquals("abcdef", Files.readString(lazy.getFile().toPath()));

        File logDir = dir.resolve("logs").toFile();
        // Reading through the logged stream gives the same bytes and also copies them into a
        // single new file in logDir.
        try (InputStream in = FileUtil.logged(logDir, new java.io.ByteArrayInputStream("spied".getBytes()))) {
            assertEquals("spied", new String(in.readAllBytes()));
        }
        File[] logged = logDir.listFiles();
        assertEquals(1, logged.length);
        assertEquals("spied", Files.readString(logged[0].toPath()));
    }

    @Test
    void backedStreamSwitchesToFile(@TempDir Path dir) throws IOException {
        // 10 is the threshold, and 5 bytes stay below it, so nothing is moved to a file.
        BackedTempFileOutputStream small = new BackedTempFileOutputStream(10);
        small.write("12345".getBytes());
        assertFalse(small.isBackuped());
        assertEquals(5, small.getSize());
        File t1 = dir.resolve("t1").toFile();
        small.writeTo(t1);
        assertEquals("12345", Files.readString(t1.toPath()));

        BackedTempFileOutputStream big = new BackedTempFileOutputStream(10);
        java.io.ByteArrayOutputStream gz = new java.io.ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(gz)) {
            g.write("compressed payload".getBytes(StandardCharsets.US_ASCII));
        }
        big.write(gz.toByteArray(), 0, 5);
        big.write(gz.toByteArray(), 5, gz.size() - 5);   // crosses the threshold
        assertTrue(big.isBackuped());
        File back = big.getBackFile();
        // With this flag set, writeTo gunzips the stored bytes and gives back the original text,
        // while getSize still counts the compressed bytes.
        big.setUngzippedWriteTo(true);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        big.writeTo(out);
        assertEquals("compressed payload", out.toString(StandardCharsets.US_ASCII));
        assertEquals(gz.size(), big.getSize());
        // close deletes the backing file and marks the stream closed, so any later write throws
        // IOException.
        big.close();
        assertFalse(back.exists());
        assertTrue(big.isClosed());
        assertThrows(IOException.class, () -> big.write(1));
    }
}
