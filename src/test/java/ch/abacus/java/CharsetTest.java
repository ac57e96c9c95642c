/*
 * Checks that stored byte arrays are turned into UTF-8 only when they are not already valid UTF-8.
 * It also checks charset validity tests, binary detection, and charset lookup by name or by
 * content type. Each test feeds the shared byte constants, or small literal arrays, to the static
 * helpers and compares the decoded text or the returned flag.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * AbaCharset and AbaCharsetConverter.
 */
class CharsetTest {

    /**
     * The umlauts and ß become single bytes here, which do not form valid UTF-8 sequences, so this
     * array is the case that must be converted and that the UTF-8 check must reject.
     */
    private static final byte[] LATIN = "Grüße aus Zürich".getBytes(StandardCharsets.ISO_8859_1);
    /**
     * Mixes two-, three- and four-byte UTF-8 sequences (ü, € and an emoji), so dropping the last
     * byte leaves an incomplete sequence.
     */
    private static final byte[] UTF8 = "Grüße € 😀".getBytes(StandardCharsets.UTF_8);

    @Test
    void convertLatin1ToUtf8() {
        MutableBoolean converted = new MutableBoolean();
        byte[] result = AbaCharsetConverter.getOldVardataConvertedToUTF8IfNecessary(LATIN, converted);
        assertEquals("Grüße aus Zürich", new String(result, StandardCharsets.UTF_8));
        // The MutableBoolean is an out-parameter written by the converter; reusing it below shows
        // it is set back to false, not merely left alone.
        assertTrue(converted.get());

        // Input that already is UTF-8 comes back as the very same array, not as a new one.
        assertSame(UTF8, AbaCharsetConverter.getOldVardataConvertedToUTF8IfNecessary(UTF8, converted));
        assertFalse(converted.get());
        byte[] cp1252 = "€ 5".getBytes(AbaCharset.WINDOWS_1252.getCharset());
        // With a null flag and an explicit source charset, the bytes are decoded as WINDOWS_1252,
        // where the euro sign is a single byte.
        assertEquals("€ 5", new String(AbaCharsetConverter.getOldVardataConvertedToUTF8IfNecessary(cp1252, null, AbaCharset.WINDOWS_1252), StandardCharsets.UTF_8));
    }

    @Test
    void validity() {
        assertTrue(AbaCharsetConverter.getValidityUsingCharset(UTF8, AbaCharset.UTF_8));
        assertFalse(AbaCharsetConverter.getValidityUsingCharset(LATIN, AbaCharset.UTF_8));
        assertFalse(AbaCharsetConverter.getValidityUsingCharset(Arrays.copyOf(UTF8, UTF8.length - 1), AbaCharset.UTF_8));
        assertTrue(AbaCharsetConverter.getValidityUsingCharset(LATIN, AbaCharset.ISO_8859_1));
        assertFalse(AbaCharsetConverter.getValidityUsingCharset(new byte[]{(byte) 0x85}, AbaCharset.ISO_8859_1));
        assertFalse(AbaCharsetConverter.getValidityUsingCharset(LATIN, AbaCharset.US_ASCII));
        // UTF_16 has no validity check here: the call throws instead of returning false.
        assertThrows(UnsupportedCharsetException.class, () -> AbaCharsetConverter.getValidityUsingCharset(UTF8, AbaCharset.UTF_16));
        // A zero byte marks the data as binary, while CR and LF count as text.
        assertTrue(AbaCharsetConverter.getAreBytesBinary(new byte[]{65, 0, 66}));
        assertFalse(AbaCharsetConverter.getAreBytesBinary("a\r\nb".getBytes(StandardCharsets.US_ASCII)));

        // Only the charset parameter of the content type selects the constant; without one the
        // result is null.
        assertSame(AbaCharset.UTF_8, AbaCharset.getAbaCharsetFromContentType("text/plain; charset=UTF-8"));
        assertNull(AbaCharset.getAbaCharsetFromContentType("text/plain"));
        assertSame(AbaCharset.MAC_ROMAN, AbaCharset.getAbaCharsetFromString("x-MacRoman"));
    }
}
