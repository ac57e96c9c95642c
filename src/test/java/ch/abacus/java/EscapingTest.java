/*
 * Round-trips text through Escaper, HStore and PropertiesSerializer and checks IntAmount parsing.
 * Each test asserts the exact encoded form, then checks that decoding gives back the input or that
 * malformed text is rejected.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Escaper, HStore, PropertiesSerializer and IntAmount.
 */
class EscapingTest {

    @Test
    void escaper() {
        // The arguments are the escape character, the characters to escape, and their replacement
        // letters by position: newline to n, tab to t, and | to !.
        Escaper escaper = new Escaper('\\', "\n\t|", "nt!");
        String raw = "a|b\tc\nd\\e";
        String escaped = escaper.escape(raw);
        // The escape character is escaped too, mapped to itself.
        assertEquals("a\\!b\\tc\\nd\\\\e", escaped);
        assertEquals(raw, escaper.unescape(escaped));
        String plain = "plain";
        // Text needing no change comes back as the same instance in both directions.
        assertSame(plain, escaper.escape(plain));
        assertSame(plain, escaper.unescape(plain));
    }

    @Test
    void hstore() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("a", "1");
        map.put("b", null);
        map.put("c\"q", "v\\w");
        String text = HStore.toString(map);
        // Keys and values are quoted, with quotes and backslashes inside escaped by a backslash. A
        // null value is written as bare NULL, and pairs are joined by ", ".
        assertEquals("\"a\"=>\"1\", \"b\"=>NULL, \"c\\\"q\"=>\"v\\\\w\"", text);
        assertEquals(map, HStore.fromString(text));
        // Text after the last pair is ignored.
        assertEquals(map, assertTimeoutPreemptively(Duration.ofSeconds(2), () -> HStore.fromString(text + " ")));
        assertEquals(Map.of(), HStore.fromString(""));
        assertEquals("", HStore.toString(Map.of()));
        assertNull(HStore.toString(null));
    }

    @Test
    void propertiesSerializer() {
        PropertiesSerializer writer = new PropertiesSerializer();
        writer.add("k1", "a=b;c&d").add("k2", null).add(null, "ignored");
        // The null key is skipped and the null value is written empty. '=', ';' and '&' inside a
        // value get a ';' before them, so "a=b;c&d" becomes "a;=b;;c;&d", and pairs are joined by
        // '&'.
        assertEquals("k1=a;=b;;c;&d&k2=", writer.toString());
        // The null value comes back as an empty value, also as the last pair.
        Map<String, String> read = new LinkedHashMap<>();
        new PropertiesSerializer().parse(writer.toString(), read::put);
        assertEquals(Map.of("k1", "a=b;c&d", "k2", ""), read);

        // A value ending in a lone ';', or a ';' before an ordinary letter, is rejected.
        assertThrows(IllegalArgumentException.class, () -> new PropertiesSerializer().parse("a=1;x", new HashMap<String, String>()::put));
        assertThrows(IllegalArgumentException.class, () -> new PropertiesSerializer().parse("a=1;", new HashMap<String, String>()::put));
    }

    @Test
    void intAmount() {
        // A number followed by an optional unit, with or without a space between; a missing unit
        // gives "".
        IntAmount kg = IntAmount.valueOf("12kg");
        assertEquals(12, kg.getValue());
        assertEquals("kg", kg.getUnit());
        assertEquals("5m", IntAmount.valueOf("5 m").toString());
        assertEquals("", IntAmount.valueOf("7").getUnit());
        assertSame(IntAmount.EMPTY, IntAmount.valueOf("12 3"));
        assertSame(IntAmount.EMPTY, IntAmount.valueOf(null));
        // The constructor refuses this unit text, which starts with a space and a digit.
        assertThrows(IllegalArgumentException.class, () -> new IntAmount(1, " 2kg"));
    }
}
