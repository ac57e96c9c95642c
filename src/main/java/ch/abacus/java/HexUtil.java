/*
 * Turns bytes and ints into hex by indexing the DIGITS or DIGITS_UPPER table four bits at a time.
 * Hex text is parsed back through hexCharToByteNoException, which reports a bad digit as -1
 * instead of throwing. hexStringToBytes signals any invalid input with null, and bytes turns that
 * null into an IllegalArgumentException.
 */
package ch.abacus.java;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Conversions between bytes and hexadecimal text. Output is lower case unless the method says
 * otherwise; input accepts both cases.
 */
public final class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();
    private static final char[] DIGITS_UPPER = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    /**
     * @return the two hex digits of the byte, e.g. "0f"
     */
    @Nonnull
    public static String byteToHex(byte b) {
        // The mask after the shift drops the sign bits: (byte)0xAF is -81, -81 >> 4 is -6, and -6
        // & 0xF is 10, so the result is "af".
        return new String(new char[]{DIGITS[(b >> 4) & 0xF], DIGITS[b & 0xF]});
    }

    /**
     * @return the int as 8 hex digits, zero-padded, e.g. "0000ff0a"
     */
    @Nonnull
    public static String intToHex(int value) {
        char[] result = new char[8];
        for (int i = 7; i >= 0; i--) {
            // Fills from the last digit backwards. The unsigned shift makes negative values end
            // after eight digits, e.g. -1 gives "ffffffff".
            result[i] = DIGITS[value & 0xF];
            value >>>= 4;
        }
        return new String(result);
    }

    /**
     * @return the hex digits of all bytes, two per byte
     */
    @Nonnull
    public static String bytesToHexString(@Nonnull byte[] bytes) {
        return bytesToHexString(bytes, 0, bytes.length);
    }

    /**
     * @return the hex digits of len bytes starting at off, two per byte
     */
    @Nonnull
    public static String bytesToHexString(@Nonnull byte[] bytes, int off, int len) {
        return toHex(bytes, off, len, DIGITS);
    }

    /**
     * @return the upper-case hex digits of all bytes, two per byte
     */
    @Nonnull
    public static String bytesToHexStringUpperCase(@Nonnull byte[] bytes) {
        return toHex(bytes, 0, bytes.length, DIGITS_UPPER);
    }

    /**
     * There is no range check: off and len outside the array throw ArrayIndexOutOfBoundsException,
     * a negative len throws NegativeArraySizeException, and len 0 gives "".
     */
    private static String toHex(byte[] bytes, int off, int len, char[] digits) {
        char[] result = new char[len * 2];
        for (int i = 0; i < len; i++) {
            byte b = bytes[off + i];
            result[2 * i] = digits[(b >> 4) & 0xF];
            result[2 * i + 1] = digits[b & 0xF];
        }
        return new String(result);
    }

    /**
     * @return the value 0..15 of the hex digit, or -1 if c is no hex digit
     */
    public static int hexCharToByteNoException(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    /**
     * Parses hex text, two digits per byte, e.g. "FEFF".
     *
     * @throws IllegalArgumentException if the length is odd or a character is no hex digit
     */
    @Nonnull
    public static byte[] bytes(@Nonnull String hex) {
        byte[] result = hexStringToBytes(hex);
        if (result == null) {
            // The message repeats the whole input text.
            throw new IllegalArgumentException("not a hex string: '" + hex + "'");
        }
        return result;
    }

    /**
     * Parses hex text, two digits per byte.
     *
     * @return the bytes, or null if hex is null, of odd length or holds a character that is no
     * hex digit
     */
    @Nullable
    public static byte[] hexStringToBytes(@Nullable String hex) {
        // Odd length is rejected before any parsing, since every byte needs exactly two digits; ""
        // gives an empty array.
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            int high = hexCharToByteNoException(hex.charAt(2 * i));
            int low = hexCharToByteNoException(hex.charAt(2 * i + 1));
            if (high < 0 || low < 0) {
                return null;
            }
            // Example: "FE" gives high 15 and low 14, so 0xFE, stored as (byte) -2.
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * @return the address as upper-case hex pairs separated by ':', e.g. "00:1A:2B:3C:4D:5E";
     * "" for null
     */
    @Nonnull
    public static String toMacAddress(@Nullable byte[] address) {
        if (address == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(address.length * 3);
        for (byte b : address) {
            // A ':' goes before every pair but the first, so there is no trailing separator; an
            // empty array gives "".
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(DIGITS_UPPER[(b >> 4) & 0xF]).append(DIGITS_UPPER[b & 0xF]);
        }
        return sb.toString();
    }
}
