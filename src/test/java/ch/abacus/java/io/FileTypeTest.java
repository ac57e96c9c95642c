/*
 * Checks that a file's type is recognised from its leading bytes and compared with its extension,
 * that a preview stream replays the bytes it inspected, and that byte-order marks are detected and
 * stripped before decoding. The ZIP and PNG arrays serve as the sample headers for the detection
 * asserts.
 */
package ch.abacus.java.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File type from leading bytes (MagicFileExt); byte-order marks (BOMType, BOMReader). */
class FileTypeTest {

    private static final byte[] ZIP = {0x50, 0x4B, 0x03, 0x04};
    private static final byte[] PNG = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D};

    @Test
    void extensionsOfFilesAndStreams(@TempDir Path dir) throws IOException {
        File zip = Files.write(dir.resolve("a.zip"), ZIP).toFile();
        // PNG content under a .jpg name, used for the mismatch case.
        File png = Files.write(dir.resolve("b.jpg"), PNG).toFile();
        File txt = Files.writeString(dir.resolve("c.txt"), "plain").toFile();
        // A ZIP header allows several extensions, jar among them.
        assertTrue(MagicFileExt.extensions(zip).contains("jar"));
        assertEquals(Set.of("png"), MagicFileExt.extensions(png));
        assertTrue(MagicFileExt.isExtensionValid(zip));
        assertFalse(MagicFileExt.isExtensionValid(png));   // a png named .jpg
        assertTrue(MagicFileExt.isExtensionValid(txt));    // unknown content passes
        // This ten-byte header yields exactly one extension, cr2.
        assertEquals(Set.of("cr2"), MagicFileExt.extensions(new byte[] {0x49, 0x49, 0x2A, 0, 0x10, 0, 0, 0, 0x43, 0x52}));
        assertTrue(MagicFileExt.extensions(new byte[0]).isEmpty());
        // Empty content and a null file both give an empty set.
        assertTrue(MagicFileExt.extensions((File) null).isEmpty());
    }

    /** A stream shorter than the longest pattern was previewed with trailing zero bytes and read as "pdb". */
    @Test
    void previewOfShortStream() throws IOException {
        // A four-byte stream, shorter than the longest pattern, must still be recognised as zip.
        assertTrue(new MagicFileExt.ExtensionPreviewInputStream(new java.io.ByteArrayInputStream(ZIP)).extensions().contains("zip"));
        // The expected type "ZIP" matches in upper case.
        try (InputStream in = MagicFileExt.getValidInputStream(new java.io.ByteArrayInputStream(ZIP), "ZIP")) {
            assertArrayEquals(ZIP, in.readAllBytes());   // preview bytes are replayed
        }
        try (InputStream in = MagicFileExt.getValidInputStream(new java.io.ByteArrayInputStream(PNG), "zip")) {
            assertEquals(-1, in.read());   // wrong type: empty stream
        }
    }

    @Test
    void byteOrderMarks() throws IOException {
        byte[] utf8 = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', (byte) 0xC3, (byte) 0xA9};
        BOMReader r = new BOMReader(new java.io.ByteArrayInputStream(utf8));
        // The three BOM bytes are not returned; the rest decodes as UTF-8 to "hé".
        assertEquals("h\u00e9", readAll(r));
        assertEquals(BOMType.UTF8, r.getBOMType());

        byte[] utf16le = {(byte) 0xFF, (byte) 0xFE, 'a', 0, 'b', 0};
        r = new BOMReader(new java.io.ByteArrayInputStream(utf16le));
        assertEquals("ab", readAll(r));
        assertEquals(BOMType.UTF16LE, r.getBOMType());
        // Two zero bytes after FF FE make it the UTF-32LE mark rather than UTF-16LE, so the longer
        // mark wins.
        assertEquals(BOMType.UTF32LE, BOMType.detect(new byte[] {(byte) 0xFF, (byte) 0xFE, 0, 0, 'a', 0, 0, 0}));

        r = new BOMReader(new java.io.ByteArrayInputStream("\u00e9t\u00e9".getBytes(StandardCharsets.ISO_8859_1)));
        // Without a mark the default charset decodes the stream, and it has to be set before
        // reading starts.
        r.setDefaultCharset(StandardCharsets.ISO_8859_1);
        assertEquals("\u00e9t\u00e9", readAll(r));
        // No mark was found, so the type is null.
        assertNull(r.getBOMType());
        BOMReader started = r;
        // Once reading has started, changing the default charset is refused.
        assertThrows(IllegalStateException.class, () -> started.setDefaultCharset(StandardCharsets.UTF_8));
    }

    private static String readAll(BOMReader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        // read returns -1 at the end, which ends the loop.
        for (int c = r.read(); c >= 0; c = r.read()) {
            sb.append((char) c);
        }
        return sb.toString();
    }
}
