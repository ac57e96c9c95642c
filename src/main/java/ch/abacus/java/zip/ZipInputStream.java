/*
 * Thin subclass that only passes the stream on to java.util.zip.ZipInputStream, whose charset for
 * entry names is UTF-8.
 */
package ch.abacus.java.zip;

import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * A {@link java.util.zip.ZipInputStream} that reads entry names as UTF-8. Closing it closes the
 * given stream.
 */
public class ZipInputStream extends java.util.zip.ZipInputStream {

    public ZipInputStream(@Nonnull InputStream in) {
        super(in);
    }
}
