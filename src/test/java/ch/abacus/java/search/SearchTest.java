/*
 * Checks the 0 to 100 score of Search.match. An exact phrase scores 100, and reversed word order
 * scores between 50 and 100. Matching case scores above a different case, a word prefix scores
 * above zero, and "Müller" scores 95 against "Mueller". Absent or blank patterns score 0.
 */
package ch.abacus.java.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Search(text).match(pattern) scores from 0 to 100. */
class SearchTest {

    @Test
    void scoresWordsOrderAndNormalisedForms() {
        Search search = new Search("The quick brown fox jumps over the lazy dog today");
        assertEquals(100, search.match("quick brown"));
        int reversed = search.match("brown quick");
        assertTrue(reversed > 50 && reversed < 100, String.valueOf(reversed));
        assertTrue(search.match("fox") > search.match("Fox"));
        assertTrue(search.match("qui") > 0);
        assertEquals(95, new Search("Hans Mueller").match("Müller"));
    }

    @Test
    void nothingMatchesNothing() {
        assertEquals(0, new Search("The quick brown fox").match("zzz"));
        assertEquals(0, new Search("a b").match("zzz"));
        assertEquals(0, new Search("The quick brown fox").match("  "));
        // Only one of the two words is present, which keeps the score at half or below.
        assertTrue(new Search("lazy dog").match("lazy zzz") <= 50);
    }
}
