/*
 * Static helpers over java.net.URL: one reads a whole resource as UTF-8 text, the other turns a
 * string into a URL and reports errors as unchecked exceptions.
 */
package ch.abacus.java.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Small helpers for URLs: build one from a string and read a whole resource as text.
 */
public final class URLUtil {

    private URLUtil() {
    }

    /**
     * Reads the resource at the given URL with a GET request and returns its body decoded as UTF-8.
     * An HTTP error status, a refused connection or a malformed URL is thrown as IOException.
     */
    @Nonnull
    @SuppressWarnings("deprecation")
    public static String GET_utf8String(@Nonnull String url) throws IOException {
        // MalformedURLException is an IOException, so a bad URL string leaves through the throws
        // clause; try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            // The whole body is read into memory before it is decoded.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Creates a URL from the string; a malformed one is thrown as IllegalArgumentException.
     */
    @Nonnull
    @SuppressWarnings("deprecation")
    public static URL toURL(@Nonnull String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            // The URL string becomes the message, so the bad input shows in the error.
            throw new IllegalArgumentException(url, e);
        }
    }
}
