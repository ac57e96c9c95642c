/*
 * Collects printed output in an in-memory byte buffer and decodes it back into a string. Decoding
 * uses the charset given at construction, or another one on request. The constructor passes the
 * same charset to PrintStream, so text printed and read back with toString round-trips. Autoflush
 * is off.
 */
package ch.abacus.java.io;

import ch.abacus.java.ExceptionUtil;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Wrapper class for PrintStream that allows to get this
 * stream into a string. Charsets always have to be provided!
 */
public class StringPrintStream extends PrintStream {

    private final Charset mCharset;

    public StringPrintStream(@Nonnull Charset charset) {
        super(new ByteArrayOutputStream(), false, charset);
        mCharset = charset;
    }

    public Charset getCharset() {
        return mCharset;
    }

    public ByteArrayOutputStream getOutputStream() {
        // The buffer handed to super in the constructor is reached through the inherited out
        // field, so the cast holds as long as out is not replaced.
        return (ByteArrayOutputStream) super.out;
    }

    @Override
    public String toString() {
        // Overrides Object.toString to return the collected text, decoded with the construction
        // charset.
        return getOutputStream().toString(mCharset);
    }

    @Nonnull
    public String toString(String charsetName) {
        try {
            return getOutputStream().toString(charsetName);
        } catch (UnsupportedEncodingException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    @Nonnull
    public String toString(@Nonnull Charset charset) {
        return getOutputStream().toString(charset);
    }

    public String toStringUTF8() {
        return toString(StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object obj) {
        // Two streams are equal when their buffered bytes are equal, whatever their charsets.
        return (obj instanceof StringPrintStream) && getOutputStream().isBinaryEqual(((StringPrintStream) obj).getOutputStream());
    }

    public void clear() {
        // Resets the shared buffer; the stream and its charset remain usable for further printing.
        getOutputStream().reset();
    }

    public boolean isEmpty() {
        return getOutputStream().size() == 0;
    }

    //// W O R K I N G  S E T U P //////////////////////////////////////////////////////////////////////////////

    public static StringPrintStream createUTF8() {
        return new StringPrintStream(StandardCharsets.UTF_8);
    }
}
