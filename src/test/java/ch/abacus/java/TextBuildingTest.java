/*
 * Tests StrBuilder's indented output and its Java serialisation, the column layout and row
 * callbacks of StringTableBuilder, the simple diff and loading of Lines, and the trim and skip
 * options of LineIterator. Expected strings are written out in full, so any change in separators,
 * padding or indent width shows up at once.
 */
package ch.abacus.java;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Text building.
 */
class TextBuildingTest {

    @Test
    void strBuilderIndentsAndChecksUnindent() {
        // Config.create takes the line separator, then the indent unit; indent and unindent each
        // start a new line at the new depth: a at 0, b at 1, c at 2, d at 1, e at 0.
        StrBuilder sb = new StrBuilder().setConfig(StrBuilder.Config.create("\n", "  "));
        sb.append("a").indent().append("b").indent().append("c").unindent().append("d").unindent().append("e");
        assertEquals("a\n  b\n    c\n  d\ne", sb.toString());
        // At level 0 unindent only starts a line without indent; below 0 it throws.
        StrBuilder flat = new StrBuilder("x").setConfig(StrBuilder.Config.create("\n", "  ")).unindent();
        assertEquals("x\n", flat.toString());
        assertThrows(IllegalStateException.class, flat::unindent);
    }

    @Test
    void strBuilderSerialisationRoundTrip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // After the round trip the text is kept, the copy still accepts append, and its config
            // is the shared DEFAULT_CONFIG instance.
            out.writeObject(new StrBuilder("hello"));
        }
        StrBuilder copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (StrBuilder) in.readObject();
        }
        assertEquals("hello", copy.toString());
        assertEquals("hello world", copy.append(" world").toString());
        assertSame(StrBuilder.DEFAULT_CONFIG, copy.getConfig());
    }

    @Test
    void stringTableLayout() {
        StringTableBuilder t = new StringTableBuilder();
        // Each cell is padded to its column's widest cell and cells are separated by one space;
        // the last column is not padded, and null prints as empty, so row b ends in the separator
        // space.
        t.setColumns(3);
        t.append("name", "size", "x");
        t.append("alpha", 1, "y");
        t.append("b", 12345, null);
        // The separator after row 0 spans the full width: 5 + 1 + 5 + 1 + 1 gives 13 dashes.
        t.addLineSeparatorAfter(0);
        assertEquals("name  size  x\n-------------\nalpha 1     y\nb     12345 ", t.toString());
        List<String> rows = new ArrayList<>();
        // forEachRow also visits the separator, as a virtual row that carries the number of the
        // row before it.
        t.forEachRow(r -> rows.add(r.getRow() + (r.isVirtual() ? "v" : "") + ":" + r.getLine()));
        assertEquals(List.of("0:name  size  x", "0v:-------------", "1:alpha 1     y", "2:b     12345 "), rows);
        // Zero columns are rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> t.setColumns(0));
    }

    @Test
    void linesDiffAndLineIterator() throws Exception {
        Lines l1 = new Lines("a\nb\nc");
        Lines l2 = new Lines("a\nX\nc\nd");
        // The diff gives the two line counts, then the first differing line, numbered from 1, with
        // both versions indented; the extra line d is not listed.
        assertEquals("LineCount: 3 != 4\n\nDiff@2\n  b\n  X", l1.simpleDiffToString(l2));
        // The copy constructor gives equal lines, so the diff is empty text.
        assertEquals("", l1.simpleDiffToString(new Lines(l1)));
        assertEquals(List.of("a", "b", "c"), Lines.fromString(l1.toString()));
        // A final newline adds no empty last line, so the UTF-8 load equals l1.
        assertEquals(l1, Lines.fromUTF8(new ByteArrayInputStream("a\nb\nc\n".getBytes(StandardCharsets.UTF_8))));

        // With trimming and skipping on, " x " becomes x and the empty line is dropped.
        LineIterator it = new LineIterator(new ByteArrayInputStream(" x \n\n y\n".getBytes(StandardCharsets.UTF_8)), "UTF-8");
        it.setAutoTrim(true);
        it.setSkipEmptyLines(true);
        assertEquals(List.of("x", "y"), it.toArrayList());
    }
}
