package ch.abacus.java.io;

import ch.abacus.java.Checks;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.New;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A svn-like properties with comments file. Can be read and written without touching not changed lines.
 */
public final class PropertyFile {

    private static final Charset US_ASCII = StandardCharsets.US_ASCII;

    @Nonnull private final List<Line> lines = New.arrayList();
    /**
     * Used for writing when nothing was read, or when the read content held no line break.
     */
    private byte[] lineBreak = System.getProperty("line.separator").getBytes(US_ASCII);
    
    public void clear() {
        lines.clear();
    }
    
    public void safeRead(@Nonnull InputStream input) {
        try {
            read(input);
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }
    
    /**
     * Load the property file. The kind of line-break found is kept for writing.
     *
     * @param inputStream must be US-ASCII
     * @throws IOException if stream cannot be read
     */
    public void read(@Nonnull InputStream inputStream) throws IOException {
        // Cleared before reading, so a failed read (I/O error or non-ASCII byte) leaves this file
        // empty.
        clear();
        
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        StreamUtil.copyStream(inputStream, out);
        
        byte[] input = out.toByteArray();
        // Java bytes are signed, so any byte above 0x7F is negative. The whole input is checked
        // before anything is parsed.
        for (byte b : input) {
            if (b < 0) {
                throw new IllegalArgumentException("PropertyFile file must be US-ASCII");
            }
        }
        
        // CRLF must be tested before LF, since content containing \r\n also contains \n. With
        // mixed breaks, CRLF wins if it appears anywhere.
        String content = new String(input, US_ASCII);
        
        // Check, if input had line-breaks and which kind?
        if (content.contains("\r\n")) {
            lineBreak = "\r\n".getBytes(US_ASCII);
        } else if (content.contains("\n")) {
            lineBreak = "\n".getBytes(US_ASCII);
        } else if (content.contains("\r")) {
            lineBreak = "\r".getBytes(US_ASCII);
        } else {
            // The input has no break, so the platform separator is used.
            lineBreak = System.getProperty("line.separator").getBytes(US_ASCII);
        }
        
        // Replace by single "\n".
        content = content.replace("\r\n", "\n").replace("\r", "\n");
        // Empty input gives no lines, so write then produces nothing.
        if (content.length() != 0) {
            for (String line : StringUtil.lines(content)) {
                lines.add(parseLine(line));
            }
            // write puts a break only between lines, so this empty last line makes the output end
            // with a break, as the input did.
            if (content.endsWith("\n")) {
                lines.add(new TextLine(""));
            }
        }
    }
    
    public void safeWrite(@Nonnull OutputStream output) {
        try {
            write(output);
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }
    
    public void safeWrite(@Nonnull File file) {
        try {
            write(file);
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }
    
    /**
     * Write the property file. Thereby inputStream's "line-breaks" are kept.
     *
     * @throws IOException if cannot write to ouput
     */
    public void write(@Nonnull File file) throws IOException {
        // An existing file is truncated. The stream is closed even if writing fails.
        FileOutputStream out = new FileOutputStream(file);
        try {
            write(out);
        } finally {
            StreamUtil.close(out);
        }
    }
    
    /**
     * Write the property file. Thereby inputStream's "line-breaks" are kept.
     *
     * @param output receives US-ASCII bytes
     * @throws IOException if cannot write to ouput
     */
    public void write(@Nonnull OutputStream output) throws IOException {
        // Breaks go between lines only, never after the last one. Nothing is flushed or closed
        // here; the caller owns output.
        boolean first = true;
        for (Line line : lines) {
            if (first) {
                first = false;
            } else {
                output.write(lineBreak);
            }
            line.write(output);
        }
    }
    
    /**
     * Set a value, even non-existent. A new value is inserted at most preferred location.
     * 
     * @param key Key must be US-ASCII
     * @param value Value must be US-ASCII
     */
    public void set(@Nonnull String key, @Nonnull String value) {
        // Only the first line with this key changes. Its stored key text, spaces included, is
        // written back unchanged.
        for (Line line : lines) {
            if (line.isKey(key)) {
                line.asKeyValue().value = value;
                return;
            }
        }
        
        // Add new key-value pair
        int addAt = bestInsetIndexOf(key);
        // addAt is the 1-based position of a similar line, so the new line lands right after it.
        // lines.size() appends at the end.
        lines.add(addAt, new KeyValueLine(key, value));
    }
    
    public boolean remove(@Nonnull String key) {
        for (Line line : lines) {
            if (line.isKey(key)) {
                // Only the first match is removed. A duplicate key stays, and get then returns its
                // value.
                lines.remove(line);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * @param key Key must be US-ASCII
     * @return Value or null
     */
    @Nullable
    public String get(@Nonnull String key) {
        // When a key repeats, the first matching line wins.
        for (Line line : lines) {
            if (line.isKey(key)) {
                return line.asKeyValue().value;
            }
        }
        
        return null;
    }
    
    //// H E L P E R  S //////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Determine where, in relation to all the other key-value pair comments,
     * the key of most interest best belongs (counting starting from 1).
     */
    private int bestInsetIndexOf(@Nonnull String key) {
        // Letters only, so my.key, my_key and my-key all compare as mykey.
        String nKey = removeNonAlphas(key);
        
        int locEquals = -1;
        int locForwards = -1;
        int locBackwards = -1;

        // We compare with full names (ex. root.abc.myCmp.someKey)
        int ix = 0;
        for (Line line : lines) {
            ix++;
            if (line.isKeyValue()) {
                String xKey = removeNonAlphas(line.asKeyValue().key);

                // Equal apart from non-alphabetic chars
                if (xKey.equals(nKey)) {
                    // This keeps being overwritten, so the last such line decides.
                    locEquals = ix;
                }
            }
        }
        if (locEquals != -1) {
            return locEquals;
        }
        if (locForwards != -1) {
            return locForwards;
        }
        if (locBackwards != -1) {
            return locBackwards;
        }
        
        // Try by first character
        int locLike = -1;
        int charEqualsCount = 0;
        {
            ix = 0;
            for (Line line : lines) {
                ix++;
                if (line.isKeyValue()) {
                    String xKey = line.asKeyValue().key;
                    // Example: key a.b.x against a.b.y gives keyLength 5. i runs 1..4 and prefixes
                    // up to a.b. match, so charEqualsCount becomes 4. The full shorter length is
                    // never compared, and a one-character key never matches here.
                    int keyLength = Math.min(key.length(), xKey.length());
                    if (keyLength > 0) {
                        // Check if it can be found at first place
                        for (int i = 1; i < keyLength; i++) {
                            if (!key.substring(0, i).equals(xKey.substring(0, i))) {
                                break;
                            }
                            // The test is strictly greater, so among lines sharing the longest
                            // prefix the earliest one is chosen.
                            if ((locLike == -1) || (i > charEqualsCount)) {
                                // First find or some similarity
                                charEqualsCount = i;
                                locLike = ix;
                            }
                        }
                    }
                }
            }
        }
        if (locLike != -1) {
            return locLike;
        }
        
        // Nothing is similar, so the line is appended at the end.
        return lines.size();
    }
    
    @Nonnull
    private static Line parseLine(@Nonnull String line) {
        // A pair needs an '=' anywhere, at least three characters, and a first character accepted
        // by isFirstCharValid. So a=b is a pair but a= is text, and lines starting with # or a
        // space stay text even with an '='.
        int pos = line.indexOf('=');
        if ((pos != -1) && (line.length() > 2) && isFirstCharValid(line.charAt(0))) {
            // It looks like a key valud pair
            String key = line.substring(0, pos);
            String value = line.substring(pos + 1);
            return new KeyValueLine(key, value);
        } else {
            // Everything else is text
            return new TextLine(line);
        }
    }

    /**
     * Super simple civilised check.
     */
    private static boolean isFirstCharValid(char c) {
        // a-z
        return (((c >= 'a') && (c <= 'z')) ||
                // A-Z
                ((c >= 'A') && (c <= 'Z')) ||
                // .
                (c == '.') ||
                // -
                (c == '-'));
    }

    //// H E L P E R  C L A S S E S //////////////////////////////////////////////////////////////////////////////
    
    private static abstract class Line {
        /**
         * Writes itself
         * @param output Target stream
         */
        abstract void write(@Nonnull OutputStream output) throws IOException;
        abstract boolean isKeyValue();
        @Nonnull abstract KeyValueLine asKeyValue();
        abstract boolean isKey(@Nonnull String key);
    }
    
    private static class KeyValueLine extends Line {
        /**
         * US-ASCII
         */
        @Nonnull private final String key;
        /**
         * US-ASCII
         */
        @Nonnull private String value;
        
        KeyValueLine(@Nonnull String key, @Nonnull String value) {
            this.key = key;
            this.value = value;
        }
        
        @Override
        void write(@Nonnull OutputStream output) throws IOException {
            writeUS_ASCII(output, key);
            output.write('=');
            ch.abacus.java.io.PropertyFile.writeUS_ASCII(output, value);
        }
        
        @Override
        boolean isKeyValue() {
            return true;
        }
        
        @Nonnull
        @Override
        KeyValueLine asKeyValue() {
            return this;
        }
        
        @Override
        boolean isKey(@Nonnull String key) {
            // Only the stored key is trimmed, so the key passed in must already be trimmed to
            // match.
            return key.equals(this.key.trim());
        }
        
        @Override
        public String toString() {
            return "KEYVALUE: " + key + "=" + value;
        }
    }
    
    private static class TextLine extends Line {
        @Nonnull private final String text;
        
        TextLine(@Nonnull String text) {
            this.text = text;
        }
        
        @Override
        void write(@Nonnull OutputStream output) throws IOException {
            writeUS_ASCII(output, text);
        }
        
        @Override
        boolean isKeyValue() {
            return false;
        }
        
        @Nonnull
        @Override
        KeyValueLine asKeyValue() {
            // Callers must check isKeyValue first.
            throw new UnsupportedOperationException();
        }
        
        @Override
        boolean isKey(@Nonnull String key) {
            return false;
        }
        
        @Override
        public String toString() {
            return "TEXTLINE: " + text;
        }
    }

    /**
     * String.getBytes replaces characters outside US-ASCII with '?', so such keys or values are
     * not written back intact.
     */
    private static void writeUS_ASCII(@Nonnull OutputStream output, @Nonnull String string) throws IOException {
        output.write(string.getBytes(US_ASCII));
    }

    //// S T A T I C  U T I L S  /////////////////////////////////////////////////////////////////////////////////
    
    @Nonnull
    public static PropertyFile safeRead(@Nonnull File file) {
        Checks.checkNotNull(file, "No file");

        try {
            // The stream is closed whether or not read succeeds. IOException comes out unchecked.
            FileInputStream in = new FileInputStream(file);
            try {
                PropertyFile props = new PropertyFile();
                props.read(in);
                return props;
            } finally {
                StreamUtil.close(in);
            }
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }
    
    public static void safeWrite(@Nonnull PropertyFile propertyFile, @Nonnull File file) {
        Checks.checkNotNull(propertyFile, "No property file ");
        Checks.checkNotNull(file, "No file");
        
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                propertyFile.write(out);
            } finally {
                StreamUtil.close(out);
            }
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }
    
    //// G E T T E R S  &  S E T T E R S /////////////////////////////////////////////////////////////////////////

    @Nonnull
    public Map<String, String> asMap() {
        // Order follows the file. For a repeated key the later value wins, but the key keeps its
        // first position.
        Map<String, String> ret = New.linkedHashMap();
        for (Line line : lines) {
            if (line.isKeyValue()) {
                KeyValueLine keyValue = line.asKeyValue();
                ret.put(keyValue.key.trim(), keyValue.value);
            }
        }
        return ret;
    }
    
    @Nonnull
    private static String removeNonAlphas(@Nonnull String value) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Alphabetical chars only
            if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))) {
                ret.append(c);
            }
        }
        return ret.toString();
    }
    
}
