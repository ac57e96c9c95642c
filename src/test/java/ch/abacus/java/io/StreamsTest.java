/*
 * Tests for the io helpers, fed with short literals. They cover file streams that open on first
 * write, plus counting, forking, limiting and spying wrappers. They check the matchers that find a
 * byte or char pattern across writes or split a stream at a boundary. They also check the write
 * and read round trip of data providers through one shared buffer.
 */
package ch.abacus.java.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lazy, tee and filter streams, searchers, string streams and data providers. */
class StreamsTest {

    @Test
    void lazyForkedAndLimitedStreams(@TempDir Path dir) throws IOException {
        List<File> created = new ArrayList<>();
        // The override records which files really get created.
        FilePrintStreams streams = new FilePrintStreams(dir.toFile(), "log_", ".txt") {
            @Override
            protected void onFileCreated(File f) {
                created.add(f);
            }
        };
        // The name "a/b" becomes the file log_a_b.txt. Asking again for the same name returns the
        // same stream.
        PrintStream a = streams.get("a/b");
        assertSame(a, streams.get("a/b"));
        // A stream that is asked for but never written creates no file, so only log_a_b.txt is
        // recorded.
        streams.get("unused");
        a.print("x");
        streams.close();
        assertEquals(List.of(dir.resolve("log_a_b.txt").toFile()), created);   // unused name: no file
        // The writer opens its file only on the first write, so the missing parent directory fails
        // at write and not at construction.
        assertThrows(IOException.class, () -> new LazyFileWriter(dir.resolve("no/dir/f.txt").toFile()).write("y"));
        LazyFileOutputStream lazy = new LazyFileOutputStream(dir.resolve("lazy.bin").toFile());
        lazy.writeByteBuffer(java.nio.ByteBuffer.wrap("ab".getBytes()));
        lazy.write("cd".getBytes());   // opens again: must not truncate "ab"
        lazy.close();
        assertEquals("abcd", Files.readString(dir.resolve("lazy.bin")));

        java.io.ByteArrayOutputStream one = new java.io.ByteArrayOutputStream();
        CountingOutputStream counting = new CountingOutputStream(one);
        File f = dir.resolve("fork.txt").toFile();
        // addFile adds the file as a second target. Closing the fork flushes both targets, so the
        // count, the in-memory copy and the file all hold the three bytes.
        ForkedOutputStream fork = new ForkedOutputStream(counting).addFile(f);
        fork.write("tee".getBytes());
        fork.close();
        assertEquals("tee", one.toString());
        assertEquals(3, counting.getWritten());
        assertEquals("tee", Files.readString(f.toPath()));

        // With a limit of 10 over 20 bytes, a 64-byte read returns 10. The next read gives -1, and
        // isOverflow reports that the source held more.
        LimitedInputStream limited = new LimitedInputStream(new java.io.ByteArrayInputStream(new byte[20]), 10);
        assertEquals(10, limited.read(new byte[64]));
        assertEquals(-1, limited.read());
        assertTrue(limited.isOverflow());
        java.io.ByteArrayOutputStream spy = new java.io.ByteArrayOutputStream();
        // includeSkipped(true) copies skipped bytes to the spy as well. Reading 2 bytes gives
        // "01", skipping 3 gives "234" and reading 1 gives "5", so the spy holds "012345".
        SpyingInputStream in = new SpyingInputStream(new java.io.ByteArrayInputStream("0123456789".getBytes()), spy).includeSkipped(true);
        in.read(new byte[2]);
        in.skip(3);
        in.read();
        assertEquals("012345", spy.toString());
        java.io.StringWriter copy = new java.io.StringWriter();
        // The spy receives the raw chars, line ends included. readLine takes "one\r\n", skip takes
        // "tw", readLine takes "o\n" and readAll takes the rest, so the copy equals the whole
        // input.
        SpyingBufferedReader reader = new SpyingBufferedReader(new java.io.StringReader("one\r\ntwo\nthree"));
        reader.setSpy(copy);
        assertEquals("one", reader.readLine());
        reader.skip(2);
        assertEquals("o", reader.readLine());
        reader.readAll();
        assertEquals("one\r\ntwo\nthree", copy.toString());
    }

    /** A found() that turns matching off ends the check of the rest of that write. */
    @Test
    void filterTurnedOffInFound() throws IOException {
        StringWriter out = new StringWriter();
        int[] found = {0};
        // found() counts each match and then clears the filter.
        FilteredWriter fw = new FilteredWriter(out) {
            @Override
            protected void found() {
                found[0]++;
                setFilterString(null);
            }
        };
        fw.setFilterString("END");
        // The first END calls found(), which switches matching off, so the second END is not
        // counted. The text still passes through unchanged.
        fw.write("xxENDyyEND");
        assertEquals(1, found[0]);
        assertEquals("xxENDyyEND", out.toString());
        fw.setFilterString("END");   // the rest of the earlier write is not checked later
        fw.write("x");
        assertEquals(1, found[0]);
    }

    /**
     * FilterHandler and FilteredWriter missed a match right after a partial one or in a filter that overlaps itself;
     * FilteredWriter also matched across a non-matching char and dropped what followed a match in the same write;
     * ByteArraySearcher never re-checked the byte that broke a match.
     */
    @Test
    void filtersAndSearchers() throws IOException {
        List<Integer> hits = new ArrayList<>();
        FilterHandler fh = new FilterHandler("ab".getBytes(), h -> hits.add(h.getCount()));
        // In "aab-xab" the second 'a' breaks the partial match and also starts a new one. So
        // matches end at index 2 and index 6, and getCount reports 1, then 2.
        fh.write("aab-xab".getBytes());
        assertEquals(List.of(1, 2), hits);
        FilterHandler overlapping = new FilterHandler("aab".getBytes(), h -> { });
        // "aaab" holds "aab" once at its end, and " aab" adds a second, giving 2.
        overlapping.write("xaaab aab".getBytes());
        assertEquals(2, overlapping.getCount());
        int[] found = {0};
        FilteredWriter fw = new FilteredWriter(new StringWriter()) {
            @Override
            protected void found() {
                found[0]++;
            }
        };
        fw.setFilterString("ab");
        // A 'b' with no 'a' before it never completes "ab", so nothing is found.
        fw.write("xb");
        fw.write("b");
        assertEquals(0, found[0]);
        // The partial "a" from this write carries over, and the next write's "b" completes the
        // match.
        fw.write("aa");
        fw.write("b");
        assertEquals(1, found[0]);
        fw.setFilterString("aab");
        // This gives the same two matches as the FilterHandler case above, so the total rises from
        // 1 to 3.
        fw.write("xaaab aab");
        assertEquals(3, found[0]);
        fw.setFilterString("END");
        // In "ENEND" the second 'E' ends the partial "EN" and starts a new match. Both ENDs count,
        // and the total rises from 3 to 5.
        fw.write("xxENENDyyEND");   // two matches in one write
        assertEquals(5, found[0]);

        List<String> matched = new ArrayList<>();
        // A handler's return value decides whether readAll goes on. List.add returns true, so
        // reading continues past "k=1" and "k=2", while the STOP handler returns false. "skip"
        // matches no pattern, and "k=3" is left for the next readLine.
        RegexFilterReader rfr = new RegexFilterReader().reader(new StringReader("k=1\nskip\nk=2\nSTOP\nk=3"))
                .add("k=(\\d)", (p, line, m) -> matched.add(m.group(1)))
                .add("STOP", (p, line, m) -> false);
        rfr.readAll();
        assertEquals(List.of("1", "2"), matched);
        assertEquals("k=3", rfr.readLine());

        // Bytes up to the boundary "--B" are returned. The first '-' starts a partial match that
        // 'x' breaks, so "a-x" is kept whole.
        BoundarySplitStream split = new BoundarySplitStream(new java.io.ByteArrayInputStream("a-x--B-rest".getBytes()), "--B".getBytes());
        assertEquals("a-x", new String(split.readAllBytes()));
        // With no boundary in the input, every byte is returned, including a trailing '-' that
        // looked like the start of one.
        assertEquals("ab-", new String(new BoundarySplitStream(new java.io.ByteArrayInputStream("ab-".getBytes()), "--B".getBytes()).readAllBytes()));
        // An empty boundary is rejected.
        assertThrows(RuntimeException.class, () -> new BoundarySplitStream(InputStream.nullInputStream(), new byte[0]));
        ByteArraySearcher searcher = new ByteArraySearcher("END".getBytes());
        searcher.update("xxE".getBytes(), 0, 3);
        searcher.update("NDyy".getBytes(), 0, 4);   // pattern split over two updates
        assertTrue(searcher.isFound());
        ByteArraySearcher ab = new ByteArraySearcher("ab".getBytes());
        // The second 'a' breaks the partial match and restarts it, so "ab" is still found.
        ab.update("aab".getBytes(), 0, 3);
        assertTrue(ab.isFound());
        ab.updateAvailable(new java.io.ByteArrayInputStream("aab".getBytes()));   // starts over, as it was found
        assertTrue(ab.isFound());
    }

    @Test
    void stringStreamsAndDataProviders() {
        // Printed text is encoded as UTF-8 and decoded again by toString, so the euro sign
        // survives.
        StringPrintStream sps = StringPrintStream.createUTF8();
        sps.print("\u20ac1");
        assertEquals("\u20ac1", sps.toString());
        // The unqualified ByteArrayOutputStream and ByteArrayInputStream here are this package's
        // own classes, unlike the java.io ones named in full above. getInputStream reads back what
        // was written.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StringDataProvider("text \u00e9").writeData(out);
        new ByteArrayDataProvider(new byte[] {1, 2, 3}, 100).writeData(out);
        new ByteArrayDataProvider(null, 100).writeData(out);
        new ByteArrayDataProviderCompressed(new byte[300], 1000).writeData(out);
        ByteArrayInputStream in = out.getInputStream();
        StringDataProvider s = new StringDataProvider();
        // The providers share one stream, so they must read in the order they wrote.
        s.readData(in);
        ByteArrayDataProvider b = new ByteArrayDataProvider(null, 100);
        b.readData(in);
        ByteArrayDataProvider none = new ByteArrayDataProvider(new byte[1], 100);
        none.readData(in);   // a null buffer reads back as null, the next provider still reads its own bytes
        ByteArrayDataProviderCompressed c = new ByteArrayDataProviderCompressed(null, 1000);
        c.readData(in);
        assertEquals("text \u00e9", s.getValue());
        assertArrayEquals(new byte[] {1, 2, 3}, b.getBuffer());
        assertNull(none.getBuffer());
        assertArrayEquals(new byte[300], c.getBuffer());
        // Each provider read exactly what it wrote, so nothing is left over.
        assertEquals(-1, in.read());
        assertThrows(IllegalArgumentException.class, () -> new ByteArrayDataProvider(new byte[101], 100).writeData(out));
    }
}
