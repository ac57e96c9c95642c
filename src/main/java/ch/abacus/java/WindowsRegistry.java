/*
 * Runs reg query once for each opened key and keeps its whole text output in a Key. Later reads
 * parse value lines out of that text with a regular expression, so they never call reg again and
 * see the values as they were when the key was opened. openUserKeyRead must come first, and
 * readString fails with an IOException after close. All keys lie below HKEY_CURRENT_USER.
 */
package ch.abacus.java;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Read access to the Windows registry through the {@code reg query} command, which every Windows
 * has. Other systems have no registry: there every method throws UnsupportedOperationException.
 * <p>
 * reg prints its output in the code page of the console, so characters outside ASCII may be
 * decoded wrongly when that code page differs from the JVM's standard output encoding.
 */
public final class WindowsRegistry {

    /**
     * A value line of {@code reg query}: four spaces, the name, four spaces, the type and, unless
     * the value is empty, four spaces and the data.
     */
    private static final Pattern VALUE_LINE = Pattern.compile("^ {4}(.*?) {4}(REG_\\w+)(?: {4}(.*))?$");

    private WindowsRegistry() {
    }

    /**
     * An opened key: the values that the key held when it was opened. Closing drops them.
     */
    public static final class Key implements AutoCloseable {

        /** The full name of the key, e.g. "HKEY_CURRENT_USER\Software\Vendor". */
        private final String mName;

        /** The output of reg query for the key; null once closed. */
        private volatile String mValues;

        /**
         * Only openUserKeyRead creates keys, passing the full key name and reg's complete decoded
         * output.
         */
        private Key(@Nonnull String name, @Nonnull String values) {
            mName = name;
            mValues = values;
        }

        @Override
        public void close() {
            // Dropping the text makes every later readString fail; the field is volatile so a
            // close on one thread is seen by readers on others.
            mValues = null;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Opens a key of HKEY_CURRENT_USER for reading.
     *
     * @param subKey the path below HKEY_CURRENT_USER, e.g. "Software\\Vendor"
     * @return the open key, to be closed by the caller
     * @throws FileNotFoundException if the key does not exist
     * @throws IOException           if reg cannot be run or fails
     */
    @Nonnull
    public static Key openUserKeyRead(@Nonnull String subKey) throws IOException {
        if (!OSUtil.isWindows()) {
            throw new UnsupportedOperationException("No Windows registry on " + System.getProperty("os.name"));
        }
        final String name = "HKEY_CURRENT_USER\\" + subKey;
        // Error output is merged into standard output so that reg's message becomes the text of
        // the FileNotFoundException, and only one pipe has to be drained.
        final Process process = new ProcessBuilder("reg", "query", name).redirectErrorStream(true).start();
        final String output;
        // The whole output is read before waitFor, because a process whose output pipe is full
        // would otherwise never end.
        try (InputStream in = process.getInputStream()) {
            output = new String(in.readAllBytes(), outputCharset());
        }
        try {
            // reg ends with 1 when the key is missing (or on any other error).
            if (process.waitFor() != 0) {
                throw new FileNotFoundException(name + ": " + output.trim());
            }
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for callers further up.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while reading " + name, e);
        }
        return new Key(name, output);
    }

    /**
     * Reads a string value (REG_SZ or REG_EXPAND_SZ, the latter not expanded) of an open key.
     *
     * @param key          the key from openUserKeyRead, not yet closed
     * @param name         the name of the value
     * @param defaultValue returned if the key has no string value of that name
     * @return the value, or defaultValue
     * @throws IOException if the key is closed
     */
    @Nullable
    public static String readString(@Nonnull Key key, @Nonnull String name, @Nullable String defaultValue) throws IOException {
        // Read once into a local so that a close on another thread cannot null the text halfway
        // through the loop.
        final String values = key.mValues;
        if (values == null) {
            throw new IOException("Key closed: " + key);
        }
        // \R matches \r\n as well as \n, so either line ending splits correctly.
        for (String line : values.split("\\R")) {
            // Lines not indented are key names: the first is the key itself, the others subkeys,
            // whose values reg does not list.
            final Matcher m = VALUE_LINE.matcher(line);
            // Value names compare ignoring case and the first matching line decides. For example,
            // "    Path    REG_SZ    C:\Tools" gives name "Path", type "REG_SZ" and data
            // "C:\Tools"; the lazy name group stops at the first four spaces followed by a REG_
            // type.
            if (m.matches() && m.group(1).equalsIgnoreCase(name)) {
                final String type = m.group(2);
                // A value of that name with another type, such as REG_DWORD, yields defaultValue
                // rather than its text.
                if (!type.equals("REG_SZ") && !type.equals("REG_EXPAND_SZ")) {
                    return defaultValue;
                }
                // A missing third group means reg printed no data, that is, an empty string value.
                return m.group(3) == null ? "" : m.group(3);
            }
        }
        return defaultValue;
    }

    /**
     * The encoding of the JVM's standard output, which follows the console code page that reg
     * writes in; without a console the platform encoding.
     */
    @Nonnull
    private static Charset outputCharset() {
        // stdout.encoding is tried first, then native.encoding; the default charset is used if
        // neither is set or the named charset is not supported by this JVM.
        final String encoding = System.getProperty("stdout.encoding", System.getProperty("native.encoding"));
        return encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : Charset.defaultCharset();
    }
}
