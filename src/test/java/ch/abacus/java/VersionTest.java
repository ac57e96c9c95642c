/*
 * Tests Version parsing, the shared constants, numeric ordering, picking a version out of free
 * text, and the Adapter round trip. Input that matches 1 or 2 gives the constants ONE and TWO, so
 * those checks use assertSame; malformed text becomes EMPTY instead of throwing, while the Adapter
 * throws on it.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Version parse, compare and find.
 */
class VersionTest {

    @Test
    void parseAndCompare() {
        assertEquals("1.10.2", Run.mainArgString("ch.abacus.java.Version.parse", "1.10.2"));
        // Parsed through Run, EMPTY shows as empty text.
        assertEquals("", Run.mainArgString("ch.abacus.java.Version.parse", "1.x"));
        assertSame(Version.ONE, Version.parse("1"));
        assertSame(Version.EMPTY, Version.parse("1.x"));
        assertSame(Version.EMPTY, Version.parse(""));
        assertSame(Version.EMPTY, Version.of((String) null));
        // parsePathSegment accepts only a lower-case v prefix: v2 gives TWO and V2 gives EMPTY.
        assertSame(Version.TWO, Version.parsePathSegment("v2"));
        assertSame(Version.EMPTY, Version.parsePathSegment("V2"));
        // A missing part counts as 0, so 1.2 equals 1.2.0; getText shows the third number as Build
        // 4.
        assertEquals(new Version(1, 2, 0), Version.parse("1.2"));
        assertEquals("3.1 Build 4", Version.parse("3.1.4").getText());

        // Parts compare as numbers, not as text: 1.10 is greater than 1.9, and 2 is greater than
        // 1.99.99.
        assertTrue(Version.parse("1.10").isGreater(Version.parse("1.9")));
        assertTrue(Version.parse("2").isGreaterOrEqual(Version.parse("1.99.99")));
        assertTrue(Version.parse("1.2.3").isLess(Version.parse("1.2.4")));
        List<Version> versions = new ArrayList<>(List.of(Version.parse("2.0.1"), Version.parse("1.10"), Version.parse("1.9.5")));
        Collections.sort(versions);
        // toString leaves out a zero third part, so 1.10 prints without .0, while the zero in
        // 2.0.1 stays.
        assertEquals("[1.9.5, 1.10, 2.0.1]", versions.toString());
    }

    @Test
    void findAndAdapter() throws Exception {
        // At most three numbers are taken.
        assertEquals(new Version(2, 3, 4), Version.findVersion("app-2.3.4.5-final"));
        // v12.0 gives Version(12, 0), and text without any digits gives null.
        assertEquals(new Version(12, 0), Version.findVersion("v12.0 beta"));
        assertNull(Version.findVersion("none"));

        Version.Adapter adapter = new Version.Adapter();
        // marshal(null) read back with unmarshal gives EMPTY; non-numeric text makes unmarshal
        // throw IllegalArgumentException.
        assertSame(Version.EMPTY, adapter.unmarshal(adapter.marshal(null)));
        assertEquals(new Version(1, 2, 3), adapter.unmarshal(adapter.marshal(new Version(1, 2, 3))));
        assertThrows(IllegalArgumentException.class, () -> adapter.unmarshal("x.y"));
    }
}
