/*
 * Stateless byte-stream helpers, mostly built on InputStream.readAllBytes and readNBytes. These
 * block until the requested bytes or the end of the stream arrive, so a short count always means
 * the stream has ended. Copying, hashing and comparing read in chunks through fresh buffers of
 * BUFFER_SIZE or of the caller's size, while the readFully and loadFully variants hold the whole
 * result in memory. The caller owns every stream passed in: only loadFully closes its input, and
 * createPrintStreamForFile returns a new stream that the caller must close.
 */
package ch.abacus.java;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers for byte streams: copying, reading fully, comparing, line iteration and empty or
 * discarding streams. Unless a method says so, the streams passed in are not closed.
 */
public final class StreamUtil {

    /**
     * 64 KiB, that is 65536 bytes. It is the default chunk for copyStream and the size of both
     * buffers in md5 and firstDiff.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private StreamUtil() {
    }

    /**
     * Closes c, ignoring null and any IOException.
     */
    public static void close(@Nullable Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // closing quietly
            }
        }
    }

    /**
     * Copies all bytes of in to out. A null out reads in to its end and drops the bytes.
     */
    public static void copyStream(@Nonnull InputStream in, @Nullable OutputStream out) throws IOException {
        copyStream(in, out, new byte[BUFFER_SIZE]);
    }

    /**
     * Copies all bytes of in to out through a buffer of bufferSize bytes. A null out drains in.
     */
    public static void copyStream(@Nonnull InputStream in, @Nullable OutputStream out, int bufferSize) throws IOException {
        copyStream(in, out, new byte[bufferSize]);
    }

    /**
     * Copies all bytes of in to out through the given buffer. A null out drains in.
     */
    public static void copyStream(@Nonnull InputStream in, @Nullable OutputStream out, @Nonnull byte[] buffer) throws IOException {
        int len;
        // read may return fewer bytes than the buffer holds, so only the first len bytes are
        // written. The loop ends only at end of stream (-1).
        while ((len = in.read(buffer)) != -1) {
            if (out != null) {
                out.write(buffer, 0, len);
            }
        }
    }

    /**
     * @return all remaining bytes of in
     */
    @Nonnull
    public static byte[] readFully(@Nonnull InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /**
     * Fills the whole buffer from in.
     *
     * @throws EOFException if in ends first
     */
    public static void readFully(@Nonnull InputStream in, @Nonnull byte[] buffer) throws IOException {
        // readNBytes keeps reading until the buffer is full or the stream ends, so a smaller count
        // means end of stream. An empty buffer needs no bytes and never throws.
        if (in.readNBytes(buffer, 0, buffer.length) < buffer.length) {
            throw new EOFException("stream ended before " + buffer.length + " bytes were read");
        }
    }

    /**
     * @return the next len bytes of in
     * @throws EOFException if in ends first
     */
    @Nonnull
    public static byte[] readFully(@Nonnull InputStream in, int len) throws IOException {
        // A negative len makes the allocation throw NegativeArraySizeException before anything is
        // read.
        byte[] result = new byte[len];
        readFully(in, result);
        return result;
    }

    /**
     * Reads all remaining bytes of in and closes it.
     */
    @Nonnull
    public static byte[] loadFully(@Nonnull InputStream in) throws IOException {
        // try-with-resources on the parameter closes in even when readAllBytes throws.
        try (in) {
            return in.readAllBytes();
        }
    }

    /**
     * Reads all remaining bytes of in as UTF-8 text. An IOException is thrown unchecked, so the
     * method can serve static initializers.
     *
     * @return the text, or null if in is null
     */
    @Nullable
    public static String readAllAsUTF8(@Nullable InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The wrapper keeps the IOException as its cause, so callers can still unwrap it.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads a big-endian 4-byte int, as in a class file or DataInputStream.
     *
     * @throws EOFException if in ends first
     */
    public static int readInt(@Nonnull InputStream in) throws IOException {
        // Java evaluates the operands from left to right, so the high half is read first. Example:
        // bytes 00 01 00 02 give (1 << 16) | 2 = 65538.
        return (readUnsignedShort(in) << 16) | readUnsignedShort(in);
    }

    /**
     * Reads a big-endian unsigned 2-byte value, 0..65535.
     *
     * @throws EOFException if in ends first
     */
    public static int readUnsignedShort(@Nonnull InputStream in) throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        // read returns -1 at end of stream and 0..255 otherwise, so OR-ing the two is negative
        // exactly when either read hit the end.
        if ((b1 | b2) < 0) {
            throw new EOFException();
        }
        // Example: the bytes 0x12 and 0x34 give 0x1234, which is 4660.
        return (b1 << 8) | b2;
    }

    /**
     * @return the lines of in, decoded with the platform charset; see {@link #lines(InputStream, String, Runnable)}
     */
    @Nonnull
    public static LineIterator lines(@Nullable InputStream in) {
        return new LineIterator(in);
    }

    /**
     * @return the lines of in, decoded with charset; see {@link #lines(InputStream, String, Runnable)}
     */
    @Nonnull
    public static LineIterator lines(@Nullable InputStream in, @Nullable String charset) {
        return new LineIterator(in, charset);
    }

    /**
     * Iterates the lines of in once. The stream is not closed at the end, so a caller may read on
     * from it (e.g. the next entry of a ZipInputStream); afterEnd runs when the lines are used up.
     * A null in gives no lines.
     */
    @Nonnull
    public static LineIterator lines(@Nullable InputStream in, @Nullable String charset, @Nullable Runnable afterEnd) {
        return new LineIterator(in, charset, afterEnd);
    }

    /**
     * @return true if lines can be read from in, i.e. it is not null
     */
    public static boolean isValid(@Nullable InputStream in) {
        return in != null;
    }

    /**
     * @return the class resource with the given name (resolved like Class.getResourceAsStream), or
     * null if it does not exist
     */
    @Nullable
    public static InputStream getResource(@Nonnull Class<?> cls, @Nonnull String name) {
        return cls.getResourceAsStream(name);
    }

    /**
     * @return the MD5 digest of the remaining bytes of in, as lower-case hex
     */
    @Nonnull
    public static String md5(@Nonnull InputStream in) throws IOException {
        MessageDigest md;
        try {
            // Every Java platform must provide MD5, so this branch is not expected to run. It
            // turns the checked exception into an unchecked one.
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        // Reads until end of stream, so the digest covers everything from the current position
        // onward. in is not closed.
        while ((len = in.read(buffer)) != -1) {
            md.update(buffer, 0, len);
        }
        return HexUtil.bytesToHexString(md.digest());
    }

    /**
     * Tells whether in starts with the zip signature "PK". in must support mark and reset; its
     * position is unchanged afterwards.
     */
    public static boolean isZipStream(@Nonnull InputStream in) throws IOException {
        // A read limit of 2 covers the at most two bytes read below. Because of short-circuit
        // evaluation, the second byte is read only when the first is 'P'.
        in.mark(2);
        try {
            return in.read() == 'P' && in.read() == 'K';
        } finally {
            // Resetting in finally returns the stream to the mark for both answers, so the caller
            // reads the content from its old position.
            in.reset();
        }
    }

    /**
     * Compares the remaining bytes of both streams, reading bufferSize bytes at a time.
     *
     * @return true if both hold the same bytes and end together
     */
    public static boolean equalContent(@Nonnull InputStream in1, @Nonnull InputStream in2, int bufferSize) throws IOException {
        byte[] b1 = new byte[bufferSize];
        byte[] b2 = new byte[bufferSize];
        for (;;) {
            // readNBytes blocks until it has bufferSize bytes or reaches end of stream. Chunks of
            // equal length therefore line up even when the two streams deliver their data in
            // different pieces.
            int len1 = in1.readNBytes(b1, 0, bufferSize);
            int len2 = in2.readNBytes(b2, 0, bufferSize);
            // Different lengths mean that one stream ended first. Example with bufferSize 4 and
            // two equal 8-byte streams: the chunks are 4/4, 4/4 and then 0/0, where len1 < 4 ends
            // with true.
            if (len1 != len2 || !Arrays.equals(b1, 0, len1, b2, 0, len2)) {
                return false;
            }
            // len1 equals len2 at this point, so a short chunk means both streams ended together.
            if (len1 < bufferSize) {
                return true;
            }
        }
    }

    /**
     * Finds the first byte where the remaining contents of the streams differ; a stream that ends
     * first differs at the byte after its end.
     *
     * @return the 1-based position of that byte (the count of bytes read up to and including it),
     * or -1 if both hold the same bytes
     */
    public static long firstDiff(@Nonnull InputStream in1, @Nonnull InputStream in2) throws IOException {
        byte[] b1 = new byte[BUFFER_SIZE];
        byte[] b2 = new byte[BUFFER_SIZE];
        long offset = 0;
        for (;;) {
            int len1 = in1.readNBytes(b1, 0, BUFFER_SIZE);
            int len2 = in2.readNBytes(b2, 0, BUFFER_SIZE);
            // Arrays.mismatch also returns the shorter length when one range is a prefix of the
            // other, which gives the "byte after its end" rule. Example: "abc" against "abd" gives
            // mismatch 2 and result 3, and "ab" against "abc" also gives 3.
            int mismatch = Arrays.mismatch(b1, 0, len1, b2, 0, len2);
            if (mismatch >= 0) {
                return offset + mismatch + 1;
            }
            // No mismatch means len1 == len2, so a short chunk means both streams ended.
            if (len1 < BUFFER_SIZE) {
                return -1;
            }
            // Only full chunks advance offset, so offset is always a multiple of 65536 when it is
            // added to the mismatch.
            offset += len1;
        }
    }

    /**
     * @return a stream that drops everything written to it
     */
    @Nonnull
    public static OutputStream nullOutputStream() {
        return OutputStream.nullOutputStream();
    }

    /**
     * @return a stream without bytes
     */
    @Nonnull
    public static InputStream emptyInputStream() {
        return InputStream.nullInputStream();
    }

    /**
     * @return a reader without characters
     */
    @Nonnull
    public static BufferedReader emptyReader() {
        return new BufferedReader(Reader.nullReader());
    }

    /**
     * @return a writer that drops everything written to it
     */
    @Nonnull
    public static BufferedWriter emptyWriter() {
        return new BufferedWriter(Writer.nullWriter());
    }

    /**
     * Opens a buffered print stream that writes the file anew.
     *
     * @return the stream, or null if fileName is null or empty
     * @throws UncheckedIOException if the file cannot be opened
     */
    @Nullable
    public static PrintStream createPrintStreamForFile(@Nullable String fileName) {
        // An empty name counts like null, so callers can pass an unset option directly.
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        try {
            // FileOutputStream truncates an existing file. The PrintStream has no autoflush and
            // writes through a buffer, so output reaches the file only when the caller flushes or
            // closes it.
            return new PrintStream(new BufferedOutputStream(new FileOutputStream(fileName)));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }
}
