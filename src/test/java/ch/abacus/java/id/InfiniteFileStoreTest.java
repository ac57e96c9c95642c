/*
 * Checks multi-segment ids that advance like an odometer under a strategy written by the caller,
 * and a store that hands out those ids as files in a directory, caches one store per directory and
 * resumes from the files it finds. Digits(3) keeps the sequences short: single segments 0 to 2,
 * then two-segment ids. The store cache is static, so every test clears it afterwards.
 */
package ch.abacus.java.id;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** InfiniteFileStore and InfiniteId with a strategy written by the caller. */
class InfiniteFileStoreTest {

    /** Segments are the decimal numbers 0 to max-1. */
    record Digits(int max) implements InfiniteStrategy {
        public String first() {
            return "0";
        }

        public String next(String s) {
            // Returning null for the last segment is what makes the id carry; next("2") with max 3
            // fails 3 < 3 and gives null.
            return Integer.parseInt(s) + 1 < max ? String.valueOf(Integer.parseInt(s) + 1) : null;
        }

        public boolean isValidSegment(String s) {
            return s.matches("\\d+") && Integer.parseInt(s) < max;
        }

        public int compareSegments(String a, String b) {
            return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
        }
    }

    @AfterEach
    void tearDown() {
        // Without this, a store cached by one test would be returned to the next one for the same
        // directory.
        InfiniteFileStore.clearCache();
    }

    @Test
    void idsCarryLikeAnOdometer() {
        InfiniteId id = InfiniteId.fromString("1");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Trace: "1" becomes "2"; "2" has no successor, so the id grows to "0.0", then "0.1",
            // "0.2" and, after another carry, "1.0".
            id = id.next(new Digits(3));
            ids.add(id.toString());
        }
        assertEquals(List.of("2", "0.0", "0.1", "0.2", "1.0"), ids);
        // A shorter id orders before a longer one regardless of its digits.
        assertTrue(InfiniteId.fromString("2").compareTo(InfiniteId.fromString("0.0")) < 0);
        assertNull(InfiniteId.create(List.of()));
    }

    @Test
    void storeCreatesReusesAndContinues(@TempDir Path dir) throws Exception {
        InfiniteFileStore store = InfiniteFileStore.create(dir.toFile(), ".x", new Digits(3));
        // Same directory, extension and an equal strategy return the cached instance itself.
        assertSame(store, InfiniteFileStore.create(dir.toFile(), ".x", new Digits(3)));
        List<String> made = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            made.add(store.getFromFile(store.createNextFile()).toString());
        }
        assertEquals(List.of("0", "1", "2", "0.0", "0.1"), made);
        store.freeId("1");
        // After freeId("1") the freed id is handed out again before the sequence continues.
        assertEquals("1", store.getFromFile(store.createNextFile()).toString());

        InfiniteFileStore.clearCache();
        InfiniteFileStore again = InfiniteFileStore.create(dir.toFile(), ".x", new Digits(3));
        assertNotSame(store, again);
        // With the cache cleared, a new store scans the directory; the highest id present is
        // "0.1", so the next one is "0.2".
        assertEquals("0.2", again.getFromFile(again.createNextFile()).toString());

        // A cached directory asked for with a different strategy is refused, and so is an empty
        // extension.
        assertThrows(IllegalArgumentException.class, () -> InfiniteFileStore.create(dir.toFile(), ".x", new Digits(4)));
        assertThrows(IllegalArgumentException.class, () -> InfiniteFileStore.create(dir.resolve("other").toFile(), "", new Digits(3)));
        again.deleteAll(Long.MAX_VALUE);
        // After deleteAll with Long.MAX_VALUE, numbering starts again at "0".
        assertEquals("0", again.getFromFile(again.createNextFile()).toString());
    }
}
