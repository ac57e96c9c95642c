/*
 * Tests Base32Coder round trips, key generation, encoding of an array range, and the rejection or
 * removal of invalid characters.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Base32 encode/decode.
 */
class Base32CoderTest {

    @Test
    void roundTrip() {
        assertEquals("Hallo Welt", Base32Coder.decodeString(Base32Coder.encodeString("Hallo Welt")));
        // A fixed seed makes the random bytes the same on every run; lengths 0 to 19 include the
        // empty array.
        Random random = new Random(7);
        for (int len = 0; len < 20; len++) {
            byte[] bytes = new byte[len];
            random.nextBytes(bytes);
            assertArrayEquals(bytes, Base32Coder.decode(Base32Coder.encode(bytes)), "length " + len);
        }
        String key = Base32Coder.generateKey(10);
        assertEquals(10, key.length());
        assertTrue(Base32Coder.isValid(key));
    }

    @Test
    void rangeAndInvalidInput() {
        // Only the given range is encoded; the byte after it must not leak into the last char.
        byte[] buffer = {(byte) 0xFF, 0x01, (byte) 0xFF};
        assertEquals(Base32Coder.encode(new byte[]{1}), Base32Coder.encode(buffer, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> Base32Coder.decode("AbC"));
        // Consistent with removeInvalidChars below, which drops 'I'.
        assertFalse(Base32Coder.isValid("0I"));
        // Only '0' and 'Z' survive; 'a', '-' and 'I' are dropped.
        assertEquals("0Z", Base32Coder.removeInvalidChars("a0-IZ"));
    }
}
