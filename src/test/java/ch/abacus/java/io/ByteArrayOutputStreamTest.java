/*
 * Covers the project's own growable byte buffer: typed big-endian writes that
 * java.io.DataInputStream reads back, hex and Base64 text, a zip round trip, line splitting and an
 * MD5 digest, then search, in-place editing and the exceptions raised for out-of-range arguments.
 * Test data is built with the helper b, so every character maps to exactly one byte and expected
 * indices can be counted straight off the strings.
 */
package ch.abacus.java.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Growable buffer, typed writes, hex/Base64, zip/unzip, search/replace, md5, lines. */
class ByteArrayOutputStreamTest {

    private static byte[] b(String s) {
        // ISO-8859-1 maps each character below 256 to a single byte, keeping string positions and
        // byte positions equal.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    void typedWritesReadBackWithDataInput() throws IOException {
        // An initial capacity of 0 makes the very first write grow the buffer; each typed write
        // returns the stream, which allows the chain.
        ByteArrayOutputStream out = new ByteArrayOutputStream(0);
        // The string holds non-ASCII characters and a NUL; readUTF returning it unchanged shows
        // writeUTF produces the format DataInput expects.
        out.writeBoolean(true).writeShort(0x0102).writeInt(-5).writeLong(1L << 40).writeUTF("a\u00e9\u20ac\0");
        DataInputStream in = new DataInputStream(out.getInputStream());
        assertTrue(in.readBoolean());
        assertEquals(0x0102, in.readShort());
        assertEquals(-5, in.readInt());
        assertEquals(1L << 40, in.readLong());
        assertEquals("a\u00e9\u20ac\0", in.readUTF());
        // -1 proves nothing beyond the written values is in the stream.
        assertEquals(-1, in.read());
        assertEquals("0102", ByteArrayOutputStream.copy(new byte[] {1, 2}).toStringHex().toUpperCase());
        assertEquals("aGk=", ByteArrayOutputStream.copy(b("hi")).toStringBase64());
        // An empty buffer gives an empty hex string rather than null.
        assertEquals("", new ByteArrayOutputStream().toStringHex());
        java.nio.channels.SeekableByteChannel ch = ByteArrayOutputStream.copy(b("hi")).asSeekableByteChannel();
        assertEquals(2, ch.read(java.nio.ByteBuffer.allocate(8)));   // the last byte is read too
        // Positioned at 2, the end of a two-byte buffer, the channel reports end of stream.
        assertEquals(-1, ch.position(2).read(java.nio.ByteBuffer.allocate(8)));
    }

    @Test
    void zipRoundTripLinesAndMd5() {
        ByteArrayOutputStream out = ByteArrayOutputStream.copy(b("one\ntwo\r\nthree\none\ntwo\n"));
        byte[] zipped = out.getZipped();
        ByteArrayOutputStream back = ByteArrayOutputStream.unZipped(zipped);
        // equals compares content, so the unzipped copy equals the original.
        assertEquals(out, back);
        // Both \n and \r\n end a line, terminators are dropped, and the final newline adds no
        // empty line: five entries.
        assertEquals(List.of("one", "two", "three", "one", "two"), back.linesAsList());
        // md5 of "abc"
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ByteArrayOutputStream.copy(b("abc")).md5().toLowerCase());
        assertTrue(ByteArrayOutputStream.unZipped((byte[]) null).isEmpty());
        // truncated input gives what was inflated so far, no exception
        assertTrue(ByteArrayOutputStream.unZipped(zipped, 0, 3).size() < out.size());
    }

    @Test
    void searchEditAndErrors() {
        ByteArrayOutputStream out = ByteArrayOutputStream.copy(b("hello world"));
        // find gives the first match: "lo" in "hello world" starts at 3, and "ld" at 9.
        assertEquals(3, out.find(b("lo")));
        assertEquals(9, out.find(b("ld")));
        assertEquals(-1, out.find(b("lo"), 0, 2, 4));
        assertEquals(-1, out.find(b("xyz")));
        // From index 6 the buffer holds "world", matching all five bytes of the pattern.
        assertTrue(out.equalsBinary(b("world"), 0, 5, 6));
        assertTrue(out.endsWith(b("rld")));
        // Only the slice "rld" of the pattern, from offset 1 with length 3, must match the end.
        assertTrue(out.endsWith(b("xrld"), 1, 3));
        // The last 'l' of "hello world" is at 9.
        assertEquals(9, out.lastIndexOf((byte) 'l'));
        // Trace: "W" replaces the byte at 6, giving "hello World"; inserting "," at 5 gives
        // "hello, World".
        out.replace(b("W"), 0, 1, 6);
        out.insert(5, b(","));
        assertEquals("hello, World", out.toString());
        // Deleting from 0 with 7 removes "hello, " and leaves "World".
        out.delete(0, 7);
        assertEquals("World", out.toString());
        out.delete(3, 10);   // range past the end is trimmed
        assertEquals("Wor", out.toString());
        out.insert(5, b("!")); // past the end: the gap becomes data
        // Three bytes of data, two gap bytes and "!" make six.
        assertEquals(6, out.size());
        assertEquals("Wor", out.copy(0, 3).toString());
        // "a b \n\t" is trimmed to "a b", which has one space, so count plus one is 2.
        assertEquals(2, ByteArrayOutputStream.copy(b("a b \n\t")).deleteWhiteSpaceAtEnd().count((byte) ' ') + 1);
        assertTrue(ByteArrayOutputStream.copy(b(" ")).deleteWhiteSpaceAtEnd().isEmpty());
        // Two bytes from offset 1 of a two-byte array run past its end.
        assertThrows(IndexOutOfBoundsException.class, () -> out.write(new byte[2], 1, 2));
        // Index 6 equals the size, one past the last byte.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> out.getByte(6));
        // reset to 7 is beyond the current size of 6 and is refused.
        assertThrows(IllegalArgumentException.class, () -> out.reset(7));
    }
}
