/*
 * Encodes a string to bytes once, at construction, and serves them through the byte-array input
 * stream it extends. A null string gives an empty byte array. Without a charset name,
 * String.getBytes uses the platform default charset.
 */
package ch.abacus.java.io;

import ch.abacus.java.ArrayUtil;
import ch.abacus.java.ExceptionUtil;

import java.io.UnsupportedEncodingException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates an input stream out of a string. Uses default encoding
 * unless a charset name is given.
 */
public class StringInputStream extends ByteArrayInputStream {

    public StringInputStream(@Nullable String str) {
        super((str == null) ? ArrayUtil.emptyByteArray() : str.getBytes());
    }

    public StringInputStream(@Nullable String str, @Nonnull String charsetName) {
        super((str == null) ? ArrayUtil.emptyByteArray() : getBytes(str, charsetName));
    }

    private static byte[] getBytes(@Nonnull String str, @Nonnull String charsetName) {
        try {
            return str.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name becomes an unchecked exception built by ExceptionUtil, which
            // is also given the name.
            throw ExceptionUtil.toUnchecked(e, charsetName);
        }
    }

    public static StringInputStream utf8(@Nullable String str) {
        // The charset is named "utf-8", whatever the platform default is.
        return new StringInputStream(str, "utf-8");
    }
}
