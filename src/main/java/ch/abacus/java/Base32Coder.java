package ch.abacus.java;

import java.security.SecureRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p> Encodes Bytes into Base32. </p>
 * <p>
 * The alphabet used is {@code "0123456789ABCDEFHJKLMNPRSTUVWXYZ"}.
 * </p>
 */
public class Base32Coder {

    /**
     * MASK keeps the five bits of one character; MASKS[k] keeps the low k+1 bits, used when a
     * character straddles two bytes.
     */
    private static final byte MASK = IntUtil.binaryByte("00011111");
    private static final byte[] MASKS = new byte[]{
            IntUtil.binaryByte("00000001"), IntUtil.binaryByte("00000011"),
            IntUtil.binaryByte("00000111"), IntUtil.binaryByte("00001111")};

    /**
     * 32 symbols, so each carries 5 bits. They must stay in ascending char order, because
     * charToBitsNoException starts at c - FIRST_CHAR and walks from there.
     */
    private static final char[] CHARS = "0123456789ABCDEFHJKLMNPRSTUVWXYZ".toCharArray();

    private static final char FIRST_CHAR = CHARS[0];
    private static final char LAST_CHAR = CHARS[CHARS.length - 1];

    private static final SecureRandom SRAND = new SecureRandom();


    /**
     * @return -1 as  an error code
     */
    private static int charToBitsNoException(char c) {
        // Example: 'H' - '0' = 24 and CHARS[24] is 'S', which is greater, so the scan walks down
        // to 16. Characters outside '0'..'Z', including lowercase letters, are rejected.
        if (c >= FIRST_CHAR && c <= LAST_CHAR) {
            int pos = c - FIRST_CHAR;
            // 'Z' - '0' = 42, past the 32 entries, because the alphabet skips letters.
            if (pos >= CHARS.length) {
                pos = CHARS.length - 1;
            }
            if (CHARS[pos] == c) {
                return pos;
            }
            if (c < CHARS[pos]) {
                do {
                    if (--pos < 0) {
                        return -1;
                    }
                } while (CHARS[pos] != c);
                return pos;
            }
            do {
                pos++;
                if (pos >= CHARS.length) {
                    return -1;
                }
            } while (CHARS[pos] != c);
            return pos;
        }
        return -1;
    }

    private static int charToBits(char c) throws IllegalArgumentException {
        int result = charToBitsNoException(c);
        if (result == -1) {
            throw new IllegalArgumentException("Unknown character  '" + c + "'");
        }
        return result;
    }

    /**
     * Encodes the whole buffer to Base32.
     */
    @Nonnull
    public static String encode(@Nonnull byte[] buffer) {
        return encode(buffer, 0, buffer.length);
    }

    /**
     * Encode to Base32.
     *
     * @param buffer no {@code null} check
     * @param off    offset
     * @param len    length
     */
    @Nonnull
    public static String encode(@Nonnull byte[] buffer, int off, int len) {
        // An empty buffer or a zero len yields "".
        if (buffer.length == 0 || len == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // long keeps len * 8 from overflowing. Bits are taken least significant first, 5 per
        // character: 2 bytes = 16 bits gives 4 characters (bitPos 0, 5, 10, 15).
        long maxBitPos = len * 8L;
        for (long bitPos = 0; bitPos < maxBitPos; bitPos += 5) {
            int bytePos = (int) (bitPos / 8);
            int modPos = (int) bitPos % 8;
            // With modPos <= 3 all five bits lie in this byte (3 + 5 = 8). Masking removes the
            // sign extension of the byte.
            if (modPos <= 3) {
                sb.append(CHARS[(buffer[bytePos + off] >>> modPos) & MASK]);
            } else {
                // Example, modPos 5: 3 bits come from this byte (MASKS[2]) and 2 from the next one
                // (MASKS[1]), shifted up by 3.
                if (bytePos + 1 < len) {
                    sb.append(CHARS[
                            (buffer[bytePos + off] >>> modPos & MASKS[7 - modPos]) // bits that are not broken
                                    | ((buffer[bytePos + off + 1] & MASKS[modPos - 4]) << (8 - modPos)) // broken bits from next byte
                            ]);
                } else { // last byte!
                    // The missing high bits are zero: 1 byte gives 2 characters, bits 0-4 and bits
                    // 5-7.
                    sb.append(CHARS[(buffer[bytePos + off] >>> modPos) & MASKS[7 - modPos]]);
                }
            }
        }
        return sb.toString();
    }

    @Nonnull
    public static byte[] decode(@Nonnull CharSequence s) throws IllegalArgumentException {
        if (s.isEmpty()) {
            return ArrayUtil.EMPTY_BYTE_ARRAY;
        }
        // Rounds down and drops the leftover padding bits: 4 characters = 20 bits gives 2 bytes,
        // which matches encode().
        byte[] buffer = new byte[(s.length() * 5) / 8]; // There is no code to test big overflows here...
        decode(s, buffer, 0);
        return buffer;
    }

    /**
     * Decode from Base32.
     *
     * @param s      no {@code null} nor is empty check
     * @param buffer no {@code null} check
     * @param off    offset
     * @throws IllegalArgumentException if there is any illegal character
     */
    public static void decode(@Nonnull CharSequence s, @Nonnull byte[] buffer, int off) throws IllegalArgumentException {
        // Bits are OR-ed in, so the target bytes must be zero beforehand.
        if (off < 0) {
            throw new IllegalArgumentException("off set must be >= 0");
        }

        for (int i = 0; i < s.length(); i++) {
            long bitPos = i * 5L;
            int modPos = (int) bitPos % 8;
            int bytePos = (int) (bitPos / 8);

            // The first illegal character throws, and bytes decoded before it stay written.
            int value = charToBits(s.charAt(i));
            if (modPos <= 3) {
                buffer[bytePos + off] |= value << modPos;
            } else {
                // The compound assignment narrows to byte, so bits above the byte are cut off here
                // and are carried into the next byte instead.
                buffer[bytePos + off] |= value << modPos;
                if (bytePos + off + 1 < buffer.length) {
                    buffer[bytePos + off + 1] |= value >> (8 - modPos);
                }
            }
        }
    }

    @Nonnull
    public static String encodeString(@Nonnull String s) {
        byte[] buffer = StringUtil.toUTF8(s);
        return encode(buffer, 0, buffer.length);
    }

    public static String decodeString(@Nonnull CharSequence s) {
        if (s.isEmpty()) {
            return "";
        }
        byte[] buffer = new byte[(s.length() * 5) / 8]; // There is no code to test big overflows here...
        decode(s, buffer, 0);

        return StringUtil.fromUTF8(buffer);
    }

    /**
     * Removes all characters that are not part of the alphabet.
     *
     * @param s the text to clean
     */
    public static @Nonnull
    String removeInvalidChars(@Nonnull CharSequence s) {
        StringBuilder result = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Keeps the order of the valid characters. Lowercase letters count as invalid.
            if (charToBitsNoException(c) != -1) {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Returns true when every character is part of the alphabet.
     */
    public static boolean isValid(@Nullable CharSequence s) {
        // null is invalid; an empty sequence is valid.
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (charToBitsNoException(s.charAt(i)) == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * @param len positive int
     * @return always a substring of an encoded byte[]
     */
    public static String generateKey(int len) {
        if (len < 1) {
            throw new IllegalArgumentException("len must be positive");
        }
        // One extra byte guarantees enough characters: len 10 gives 7 bytes = 56 bits, which
        // encodes to 12 characters, cut down to 10.
        byte[] buffer = new byte[(len * 5) / 8 + 1];
        SRAND.nextBytes(buffer);
        return encode(buffer).substring(0, len);
    }
}
