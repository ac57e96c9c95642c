/*
 * Wraps java.util.Base64's basic encoder and decoder to turn bytes, or the UTF-8 bytes of a
 * String, into Base64 characters and back. The char[] overloads only convert between char arrays
 * and Strings around the same calls.
 */
package ch.abacus.java;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Base64 coding (RFC 4648 standard alphabet, with '=' padding, no line breaks).
 */
public final class Base64Coder {

    private Base64Coder() {
    }

    /**
     * @return the Base64 characters of all bytes
     */
    @Nonnull
    public static char[] encode(@Nonnull byte[] data) {
        return encode(data, 0, data.length);
    }

    /**
     * @return the Base64 characters of len bytes starting at off
     */
    @Nonnull
    public static char[] encode(@Nonnull byte[] data, int off, int len) {
        // Copies only when a slice is asked for, so a whole-array call encodes data directly.
        // Bounds outside the array make copyOfRange throw.
        byte[] part = off == 0 && len == data.length ? data : Arrays.copyOfRange(data, off, off + len);
        return new String(Base64.getEncoder().encode(part), StandardCharsets.US_ASCII).toCharArray();
    }

    /**
     * @return the Base64 text of the UTF-8 bytes of s
     */
    @Nonnull
    public static String encodeUTF8(@Nonnull String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @throws IllegalArgumentException if s is no valid Base64 text
     */
    @Nonnull
    public static byte[] decode(@Nonnull String s) {
        // The basic decoder accepts no line breaks or other characters outside the alphabet.
        return Base64.getDecoder().decode(s);
    }

    /**
     * @throws IllegalArgumentException if the characters are no valid Base64 text
     */
    @Nonnull
    public static byte[] decode(@Nonnull char[] chars) {
        return decode(new String(chars));
    }
}
