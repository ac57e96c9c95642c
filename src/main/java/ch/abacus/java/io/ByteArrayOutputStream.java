/*
 * Collects bytes in a growable array and serves them back in several ways: as an OutputStream
 * target, as a DataWriter of big-endian primitives and modified UTF-8 strings, and as an editable
 * buffer with search, insert, delete and replace. All state is the pair buf and count. Bytes below
 * count are the content, the rest is spare capacity, and growth either doubles the capacity or
 * jumps straight to the needed size. Static factories fill fresh instances from streams, channels,
 * files and arrays, turning IOException into unchecked exceptions. Content leaves through
 * independent copies (byte arrays, strings, copy, compression) or through views sharing buf
 * (asByteBuffer, asSeekableByteChannel), which see later edits only until a growth step replaces
 * the array.
 */
package ch.abacus.java.io;

import ch.abacus.java.ArrayUtil;
import ch.abacus.java.Base64Coder;
import ch.abacus.java.Emptyable;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.HexUtil;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;

import java.io.DataOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class implements an output stream in which the data is written into a byte array. The buffer automatically
 * grows as data is written to it. The data can be retrieved using toByteArray() and toString().
 * <p>
 * Closing a ByteArrayOutputStream has no effect. The methods in this class can be called after the stream has been
 * closed without generating an IOException.
 * <p>
 * This implementation don't throw IOExceptions. I could be casted to a ByteArrayOutputStream for performance.
 */
public class ByteArrayOutputStream extends OutputStream implements Cloneable, DataWriter<ByteArrayOutputStream>,
        Emptyable {

    /**
     * Backing array; only indexes below count hold data, and the tail is spare capacity that reset
     * keeps so later writes can reuse it.
     */
    byte[] buf;
    /**
     * Number of valid bytes at the front of buf; readers, searches and exports bound themselves by
     * this rather than by buf.length.
     */
    int count;

    public ByteArrayOutputStream() {
        this(32);
    }

    /**
     * A size of 0 is allowed; the first write then grows to max(0, needed), which is exactly the
     * needed length.
     */
    public ByteArrayOutputStream(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: " + size);
        }
        buf = new byte[size];
    }

    @Override
    public void write(int b) {
        // Growth rule used across the class: new capacity is the larger of twice the current
        // length and the required count. With length 32 and count 32 the next byte grows it to 64,
        // while length 0 grows to 1.
        int newcount = count + 1;
        if (newcount > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(buf.length << 1, newcount));
        }

        // Only the low 8 bits of b are stored, so write(300) stores 44.
        buf[count] = (byte) b;
        count = newcount;
    }

    @Override
    public void write(@Nonnull byte[] b, int off, int len) {

        // The off + len < 0 test catches int overflow when both are large positives, which would
        // otherwise slip past the off + len > b.length test.
        if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException("[" + b.length + "], " + off + ", " + len);
        }
        else if (len == 0) {
            // Empty writes return before any growth, so a zero-capacity buffer stays unallocated.
            return;
        }

        int newcount = count + len;
        if (newcount > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(buf.length << 1, newcount));
        }

        System.arraycopy(b, off, buf, count, len);
        count = newcount;
    }

    @Override
    public void write(@Nonnull byte[] b) {
        write(b, 0, b.length);
    }

    /**
     * An empty buffer makes no call on out at all.
     */
    public void writeTo(OutputStream out) throws IOException {
        if (count > 0) {
            out.write(buf, 0, count);
        }
    }

    /**
     * Unlike the OutputStream overload this always calls write; an empty source reaches the len ==
     * 0 early return there.
     */
    public void writeTo(ByteArrayOutputStream out) {
        out.write(buf, 0, count);
    }

    /**
     * Only count is cleared; buf keeps its capacity and old bytes, which later writes overwrite.
     */
    public void reset() {
        count = 0;
    }

    /**
     * Truncates to the first newcount bytes; newcount equal to count changes nothing, and growing
     * is refused because bytes past count are not data.
     */
    public void reset(int newcount) {
        if (newcount < 0) {
            throw new IllegalArgumentException("newCount must be positive");
        }

        if (newcount > count) {
            throw new IllegalArgumentException("cannot set newCount beyond existing data");
        }

        count = newcount;
    }

    /**
     * Returns a new array of exactly count bytes, detached from this buffer.
     */
    public byte[] toByteArray() {
        return Arrays.copyOf(buf, count);
    }

    public int size() {
        return count;
    }

    @Override
    public String toString() {
        // Decodes with the platform default charset.
        return new String(buf, 0, count);
    }

    @Nonnull
    public String toString(String charsetName) throws UnsupportedEncodingException {
        return new String(buf, 0, count, charsetName);
    }

    @Nonnull
    public String toString(@Nonnull Charset charset) {
        return new String(buf, 0, count, charset);
    }

    @Nonnull
    public String toStringUTF8() {
        return toString(StandardCharsets.UTF_8);
    }

    /**
     * An empty or unallocated buffer yields an empty string without calling the hex helper.
     */
    public String toStringHex() {
        if (buf != null && count > 0) {
            return HexUtil.bytesToHexString(buf, 0, count);
        }
        else {
            return "";
        }
    }

    public String toStringBase64() {
        if (buf != null && count > 0) {
            return new String(Base64Coder.encode(buf, 0, count));
        }
        else {
            return "";
        }
    }

    /**
     * Closing a {@code ByteArrayOutputStream} has no effect. The methods in this class can be called after the stream
     * has been closed without generating an {@code IOException}.
     */
    @Override
    public void close() {}

    /**
     * Reads up to len bytes from in straight into buf after growing once for the whole amount, and
     * returns how many arrived. A zero-byte read does not end the loop: the thread yields and
     * retries, so only end of stream or reaching len stops it.
     */
    public int writeFrom(InputStream in, int len) throws IOException {
        if (len < 0) {
            throw new IllegalArgumentException("len must be positive!");
        }

        int oldCount = count;
        int newcount = count + len;
        if (newcount > buf.length) {
            byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
            System.arraycopy(buf, 0, newbuf, 0, count);
            buf = newbuf;
        }

        int read = in.read(buf, count, len);
        while (count < newcount) {
            if (read > 0) {
                count += read;
            }
            else if (read == -1) {
                // End of stream stops early; bytes already read stay and count reflects them.
                break;
            }
            else {
                Thread.yield();
            }
            read = in.read(buf, count, newcount - count);
        }
        // Example: count 10, len 100, the stream delivers 40 and then -1, so count becomes 50 and
        // 40 is returned.
        return count - oldCount;
    }

    public void writeTo(DataOutput out) throws IOException {
        out.write(buf, 0, count);
    }

    @Nonnull
    public ByteArrayInputStream getInputStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }

    @Override
    public ByteArrayOutputStream writeBoolean(boolean v) {
        // true is stored as 1 and false as 0, one byte each.
        write(v ? 1 : 0);
        return this;
    }

    @Override
    public ByteArrayOutputStream writeByte(int v) {
        write(v);
        return this;
    }

    @Override
    public ByteArrayOutputStream writeShort(int v) {
        // Big-endian, high byte first: writeShort(0x1234) appends 0x12 then 0x34, and bits above
        // 16 are dropped. writeChar below uses the same layout.
        write(v >>> 8 & 0xFF);
        write(v & 0xFF);
        return this;
    }

    @Override
    public ByteArrayOutputStream writeChar(int v) {
        write(v >>> 8 & 0xFF);
        write(v & 0xFF);
        return this;
    }

    /**
     * Four bytes, most significant first; writeInt(1) appends 00 00 00 01.
     */
    @Override
    public ByteArrayOutputStream writeInt(int v) {
        write(v >>> 24 & 0xFF);
        write(v >>> 16 & 0xFF);
        write(v >>> 8 & 0xFF);
        write(v & 0xFF);
        return this;
    }

    @Override
    public ByteArrayOutputStream writeLong(long v) {
        // Eight bytes big-endian; the byte cast keeps the low 8 bits of each shifted value, the
        // same as masking with 0xFF.
        write((byte) (v >>> 56));
        write((byte) (v >>> 48));
        write((byte) (v >>> 40));
        write((byte) (v >>> 32));
        write((byte) (v >>> 24));
        write((byte) (v >>> 16));
        write((byte) (v >>> 8));
        write((byte) v);
        return this;
    }

    /**
     * Writes a two-byte big-endian character count, then the bytes from StringUtil.toISO_8859_1;
     * the 65535 limit is the most a two-byte prefix can hold.
     */
    public ByteArrayOutputStream writeISO_8859_1(@Nonnull String str) {
        int strlen = str.length();

        if (strlen > 65535) {
            throw new IllegalArgumentException("encoded string too long: " + strlen + " bytes");
        }
        writeShort(strlen);
        write(StringUtil.toISO_8859_1(str));
        return this;
    }

    /**
     * Builds the DataOutput modified UTF-8 layout: a two-byte big-endian byte length, then each
     * char as one to three bytes. Everything goes into a local array appended with one write, so a
     * string that is too long leaves the buffer untouched.
     */
    @Override
    public ByteArrayOutputStream writeUTF(@Nonnull String str) {
        int strlen = str.length();
        int utflen = 0;
        int c;
        // This local count shadows the field and indexes byteArr; the field changes only in the
        // final write.
        int count = 0;

        // use charAt instead of copying String to char array
        for (int i = 0; i < strlen; i++) {
            c = str.charAt(i);
            // Char 0 is kept out of the one-byte range, so it is counted as two bytes and the
            // output has no zero byte for it.
            if (c >= 0x1 && c <= 0x7f) {
                utflen++;
            }
            else if (c > 0x7ff) {
                // Chars above 0x7FF, including each half of a surrogate pair, take three bytes.
                utflen += 3;
            }
            else {
                utflen += 2;
            }
        }

        // More than 65535 encoded bytes cannot fit the prefix; for example 30000 chars in the
        // range 0x800..0xFFFF need 90000 bytes and are rejected.
        if (utflen > 65535) {
            throw new IllegalArgumentException("encoded string too long: " + utflen + " bytes");
        }

        byte[] byteArr = new byte[utflen + 2];
        byteArr[count++] = (byte) (utflen >>> 8 & 0xFF);
        byteArr[count++] = (byte) (utflen & 0xFF);

        int i;
        // Fast path copies the leading run of plain ASCII one byte per char and stops at the first
        // char needing the general encoding.
        for (i = 0; i < strlen; i++) {
            c = str.charAt(i);
            if (c < 0x1 || c > 0x7f) {
                break;
            }
            byteArr[count++] = (byte) c;
        }

        for (; i < strlen; i++) {
            c = str.charAt(i);
            if (c >= 0x1 && c <= 0x7f) {
                byteArr[count++] = (byte) c;

            }
            else if (c > 0x7ff) {
                // Three-byte form 1110xxxx 10xxxxxx 10xxxxxx from bits 15-12, 11-6 and 5-0; 0x20AC
                // becomes E2 82 AC.
                byteArr[count++] = (byte) (0xE0 | c >> 12 & 0xF);
                byteArr[count++] = (byte) (0x80 | c >> 6 & 0x3F);
                byteArr[count++] = (byte) (0x80 | c & 0x3F);
            }
            else {
                // Two-byte form 110xxxxx 10xxxxxx; 0xE9 becomes C3 A9, and char 0 becomes C0 80.
                byteArr[count++] = (byte) (0xC0 | c >> 6 & 0x1F);
                byteArr[count++] = (byte) (0x80 | c & 0x3F);
            }
        }
        write(byteArr, 0, utflen + 2);
        return this;
    }

    public byte getByte(int idx) {
        // Bounds are checked against count, so spare capacity past the data is never returned.
        if ((idx < 0) || (idx >= count)) {
            throw new ArrayIndexOutOfBoundsException(idx);
        }
        return buf[idx];
    }

    @Override
    public final ByteArrayOutputStream clone() throws CloneNotSupportedException {
        // super.clone copies count and the buf reference; buf is then cloned so the copy and the
        // original do not share an array.
        ByteArrayOutputStream result = (ByteArrayOutputStream) super.clone();
        result.buf = buf.clone();
        return result;
    }

    /**
     * Copies bytes from din until the byte bTag is read; the tag is consumed but not stored. End
     * of stream first throws EOFException, keeping the bytes read so far.
     */
    public void readUntil(InputStream din, int bTag) throws IOException {
        for (int bRead = din.read(); bRead != bTag; bRead = din.read()) {
            if (bRead < 0) {
                throw new java.io.EOFException();
            }
            write(bRead);
        }
    }

    @Override
    public ByteArrayOutputStream writeBytes(@Nonnull byte[] b) {
        write(b);
        return this;
    }

    @Override
    public ByteArrayOutputStream writeBytes(@Nonnull byte[] b, int off, int len) {
        write(b, off, len);
        return this;
    }

    /**
     * Compares only the valid bytes, so buffers with different capacities but the same content are
     * equal.
     */
    public boolean isBinaryEqual(@Nonnull ByteArrayOutputStream other) {
        if (size() != other.size()) {
            return false;
        }
        else {
            for (int i = 0; i < count; i++) {
                if (buf[i] != other.buf[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns the first index below this buffer's count where the bytes differ, or -1; other.buf
     * is read at the same indexes up to this count, not up to the other's count.
     */
    public int firstDiff(@Nonnull ByteArrayOutputStream other) {
        for (int i = 0; i < count; i++) {
            if (buf[i] != other.buf[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts how many bytes of searchBuffer from off match buf from bufOff in a row, stopping at
     * the first mismatch, after len bytes or at count; data "abcx" against "abcd" at 0 gives 3.
     */
    public int search(byte[] searchBuffer, int off, int len, int bufOff) {
        int result = 0;
        for (int i = 0; i < len && bufOff + i < count; i++) {
            if (searchBuffer[off + i] == buf[bufOff + i]) {
                result++;
            }
            else {
                break;
            }
        }
        return result;
    }

    /**
     * A negative length means to the end, so this copies from off to count.
     */
    public ByteArrayOutputStream copy(int off) {
        return copy(off, -1);
    }

    /**
     * Returns a new independent buffer: negative off becomes 0, len 0 gives an empty buffer, and a
     * negative or too long len is cut to count - off. With count 10, copy(4, 100) copies 6 bytes.
     */
    @Nonnull
    public ByteArrayOutputStream copy(int off, int len) {
        if (off < 0) {
            off = 0;
        }
        if (len == 0) {
            return new ByteArrayOutputStream(0);
        }
        if (len < 0 || len > count - off) {
            len = count - off;
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream(len);
        result.write(buf, off, len);
        return result;
    }

    /**
     * Takes at most max bytes, and only as many as in.available() reports, so it does not wait for
     * data beyond that. The return value is the clamped available figure, while count grows by
     * what read actually returned.
     */
    public int readAvailable(InputStream din, int max) throws IOException {
        int available = din.available();
        if (available > 0) {
            if (available > max) {
                available = max;
            }

            int newcount = count + available;
            if (newcount > buf.length) {
                buf = Arrays.copyOf(buf, Math.max(buf.length << 1, newcount));
            }
            int read = din.read(buf, count, available);
            if (read > 0) {
                count += read;
            }
        }
        return available;
    }

    /**
     * Scans backwards from the last valid byte; idx is decremented inside the test, so idx + 1
     * restores the matching index.
     */
    public int lastIndexOf(byte b) {
        int idx = count - 1;
        while (idx >= 0) {
            if (buf[idx--] == b) {
                return idx + 1;
            }
        }
        return -1;
    }

    public String toString(int bytesCount) {
        // bytesCount above count is clamped to count; decoding uses the default charset.
        return new String(buf, 0, Math.min(bytesCount, count));
    }

    /**
     * remove n bytes from start position
     */
    public void remove(int len) {
        // Drops the first len bytes by shifting the rest to index 0; len at or above count clears
        // everything, and zero or negative len does nothing. "abcdef" with remove(2) leaves
        // "cdef".
        if (len > 0) {
            if (len >= count) {
                reset();
            }
            else {
                System.arraycopy(buf, len, buf, 0, count - len);
                count -= len;
            }
        }
    }

    public boolean is(int index, byte b) {
        // An out-of-range index returns false instead of throwing.
        return index >= 0 && index < count && buf[index] == b;
    }

    // ------------------------------------------------------------------------------------------------------------
    // R e s t
    // ------------------------------------------------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing getClass means a subclass instance never equals a plain instance, even with
        // identical bytes.
        if (o == null || getClass() != o.getClass())
            return false;

        ByteArrayOutputStream that = (ByteArrayOutputStream) o;

        return isBinaryEqual(that);

    }

    @Override
    public int hashCode() {
        if (buf == null) {
            return 0;
        }
        // Combines the valid bytes with the 31-multiplier list formula and then mixes in count, so
        // equal content gives equal hashes whatever the capacity.
        int result = 1;
        for (int i = 0; i < count; i++) {
            result = 31 * result + buf[i];
        }
        result = 31 * result + count;
        return result;
    }

    /**
     * Appends the file's bytes after any existing content; a null file does nothing, and
     * try-with-resources closes the stream even when copying fails.
     */
    public void load(@Nullable File file) throws IOException {
        if (file != null) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                StreamUtil.copyStream(in, this);
            }
        }
    }

    @Nonnull
    public static ByteArrayOutputStream copy(@Nullable InputStream in) {
        // Reads the stream through StreamUtil into a new buffer; IOException is rethrown unchecked
        // via ExceptionUtil, and a null stream gives an empty buffer.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        if (in != null) {
            try {
                StreamUtil.copyStream(in, result);
            } catch (IOException e) {
                throw ExceptionUtil.toUnchecked(e);
            }
        }
        return result;
    }

    @Nonnull
    public static ByteArrayOutputStream copyAvailable(@Nullable InputStream in) {
        // Takes only what in.available() reports at call time, so the result can be empty even
        // when more data will arrive later.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        if (in != null) {
            try {
                result.readAvailable(in, Integer.MAX_VALUE);
            } catch (IOException e) {
                throw ExceptionUtil.toUnchecked(e);
            }
        }
        return result;
    }

    @Nonnull
    public static ByteArrayOutputStream copyAmount(@Nullable InputStream in, int size) {
        // Fills a buffer of capacity size with one read call, so fewer than size bytes may be
        // taken; -1 at end of stream becomes an empty result through max(read, 0).
        if (in != null && size > 0) {
            ByteArrayOutputStream result = new ByteArrayOutputStream(size);
            try {
                result.count = Math.max(in.read(result.buf), 0);
                return result;
            } catch (IOException e) {
                throw ExceptionUtil.toUnchecked(e);
            }
        }
        return new ByteArrayOutputStream(0);
    }

    @Nonnull
    public static ByteArrayOutputStream copy(@Nullable ReadableByteChannel in) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        if (in != null) {
            // 4096-byte staging buffer; rewind puts the position back to 0 after each copy so the
            // next read fills from the start. The loop ends when read returns 0 or -1.
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            try {
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    result.write(buffer.array(), 0, read);
                    buffer.rewind();
                }
            } catch (IOException e) {
                throw ExceptionUtil.toUnchecked(e);
            }
        }
        return result;
    }

    @Nonnull
    public static ByteArrayOutputStream copy(@Nullable byte[] buffer) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        if (buffer != null && buffer.length > 0) {
            result.write(buffer);
        }
        return result;
    }

    @Nonnull
    public static ByteArrayOutputStream copyFile(@Nullable String fileName) {
        // StringUtil.is decides whether the name is used at all; otherwise the result is an empty
        // buffer.
        return StringUtil.is(fileName) ? copy(new File(fileName)) : new ByteArrayOutputStream();
    }

    @Nonnull
    public static ByteArrayOutputStream copy(@Nullable File file) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // A missing file gives an empty buffer rather than an error; read failures become
        // unchecked with the file passed to ExceptionUtil.
        if (file != null && file.exists()) {
            try {
                result.load(file);
            } catch (IOException e) {
                throw ExceptionUtil.toUnchecked(e, file);
            }
        }
        return result;
    }

    @Nonnull
    public static ByteArrayOutputStream copy(@Nullable Path file) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        if (file != null && Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                StreamUtil.copyStream(in, result);
            } catch (IOException e) {
                throw ExceptionUtil.toUnchecked(e, file);
            }
        }
        return result;
    }

    @Nonnull
    public static ByteArrayOutputStream copy(@Nullable InputStream in, int bufferSize) {
        // Like copy(InputStream) but hands the chunk size to StreamUtil.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        if (in != null) {
            try {
                StreamUtil.copyStream(in, result, bufferSize);
            } catch (IOException e) {
                throw ExceptionUtil.toUnchecked(e);
            }
        }
        return result;
    }

    /**
     * Bytes handed to out are removed from the front of this buffer. When out is null, the front
     * bytes are dropped without being written anywhere.
     */
    public void moveTo(@Nullable OutputStream out, int maxLen) throws IOException {
        // maxLen at or above count moves everything and clears; otherwise the first maxLen bytes
        // go to out and the rest shift down. With count 10 and maxLen 4, 4 bytes are written and 6
        // remain at index 0. Non-positive maxLen does nothing.
        if (maxLen > 0) {
            if (maxLen >= count) {
                if (out != null) {
                    writeTo(out);
                }
                reset();
            }
            else {
                if (out != null) {
                    out.write(buf, 0, maxLen);
                }
                System.arraycopy(buf, maxLen, buf, 0, count - maxLen);
                count -= maxLen;
            }
        }
    }

    public void moveTo(@Nullable ByteArrayOutputStream out, int maxLen) {
        // Unlike the OutputStream overload, a null target leaves this buffer unchanged instead of
        // dropping bytes.
        if (maxLen > 0 && out != null) {
            if (maxLen >= count) {
                writeTo(out);
                reset();
            }
            else {
                out.write(buf, 0, maxLen);
                System.arraycopy(buf, maxLen, buf, 0, count - maxLen);
                count -= maxLen;
            }
        }
    }

    public byte[] toByteArray(int offset, int len) {
        // Copies len bytes starting at offset into a new array.
        byte[] result = new byte[len];
        System.arraycopy(buf, offset, result, 0, len);
        return result;
    }

    public int find(@Nullable byte[] searchBuff) {
        if (searchBuff == null || searchBuff.length == 0) {
            return -1;
        }
        else {
            return find(searchBuff, 0, searchBuff.length, 0);
        }
    }

    /**
     * Searches for searchBuff[off, off + len) in the data from bufOff and returns the first match
     * index or -1. len is cut to what searchBuff holds after off, and a pattern longer than the
     * remaining data returns -1 at once. Data "xxabc" and pattern "ab" from 0 gives 2.
     */
    public int find(@Nullable byte[] searchBuff, int off, int len, int bufOff) {
        if (searchBuff == null || searchBuff.length == 0) {
            return -1;
        }
        if (len > searchBuff.length - off) {
            len = searchBuff.length - off;
        }
        if (len > count - bufOff) {
            return -1;
        }
        // The last start tried is count - len, so the inner comparison stops at count.
        for (int i = bufOff; i <= count - len; i++) {
            int k;
            for (k = 0; k < len; k++) {
                if (searchBuff[off + k] != buf[i + k]) {
                    break;
                }
            }
            if (k == len) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only when len bytes of searchBuff from off match buf at bufOff; a null or empty
     * searchBuff is false, as is a pattern running past count.
     */
    public boolean equalsBinary(@Nullable byte[] searchBuff, int off, int len, int bufOff) {
        if (searchBuff == null || searchBuff.length == 0) {
            return false;
        }
        if (len > searchBuff.length - off) {
            len = searchBuff.length - off;
        }
        if (len > count - bufOff) {
            return false;
        }
        int i;
        for (i = 0; i < len; i++) {
            if (searchBuff[off + i] != buf[bufOff + i]) {
                break;
            }
        }
        return i == len;
    }

    public void replace(@Nonnull byte[] replaceBuffer, int off, int len, int bufOff) {
        // Overwrites bytes in place; count is not changed.
        System.arraycopy(replaceBuffer, off, buf, bufOff, len);
    }

    public static ByteArrayOutputStream allBytesCopy() {
        // Holds each byte value 0..255 once, in ascending order.
        ByteArrayOutputStream result = new ByteArrayOutputStream(256);
        for (int i = 0; i < 256; i++) {
            result.write(i);
        }
        return result;
    }

    /**
     * Removes len bytes at off by shifting the tail left; a range reaching past count is cut at
     * count, and an off outside the data or a non-positive len leaves the buffer as is. With count
     * 10, delete(7, 5) removes 3 bytes and count becomes 7.
     */
    public ByteArrayOutputStream delete(int off, int len) {
        if (len > 0 && off >= 0 && off < count) {
            if (off == 0 && len >= count) {
                reset();
            }
            else {
                // A range that reaches the end has no tail to shift; only count shrinks.
                if (off + len < count) {
                    System.arraycopy(buf, off + len, buf, off, count - off - len);
                }
                if (off + len > count) {
                    len -= (off + len - count);
                }
                count -= len;
            }
        }
        return this;
    }

    public boolean endsWith(byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        return endsWith(bytes, 0, bytes.length);
    }

    public boolean endsWith(byte[] bytes, int off, int len) {
        if (bytes == null) {
            return false;
        }
        if (len > count) {
            return false;
        }
        // Compares the last len data bytes with bytes[off, off + len) using the range form of
        // Arrays.equals.
        return Arrays.equals(buf, count - len, count, bytes, off, off + len);
    }

    /**
     * Removes trailing bytes that isWhiteSpace accepts, one at a time from the end, stopping at
     * the first byte it rejects or at an empty buffer.
     */
    public ByteArrayOutputStream deleteWhiteSpaceAtEnd() {
        int lastPos = size() - 1;
        while (lastPos >= 0 && isWhiteSpace(getByte(lastPos))) {
            delete(size() - 1, 1);
            if (--lastPos < 0) {
                break;
            }
        }
        return this;
    }

    private static boolean isWhiteSpace(byte i) {
        // Accepts space and control bytes; byte is signed, so 0x80..0xFF are negative and pass
        // this test too.
        return i <= ' ';
    }

    public void writeFile(String filePath) throws IOException {
        // An empty buffer writes no file at all, so an existing file is left as it was.
        if (count > 0) {
            FileUtil.writeFile(new File(filePath), buf, 0, count);
        }
    }

    /**
     * Inserts buffer at off and moves later data right. With more free capacity than buffer.length
     * and off within the data, the move happens in place; otherwise ArrayUtil.insert builds the
     * new array. count grows by buffer.length, or becomes off + buffer.length when off lies past
     * count.
     */
    public void insert(int off, byte[] buffer) {
        if (off < 0) {
            throw new IllegalArgumentException("off must not be negative");
        }
        if (buffer != null && buffer.length > 0) {
            int len = buffer.length;
            if (buf.length - count > buffer.length && off <= count) {
                if (off == count) {
                    System.arraycopy(buffer, 0, buf, count, len);
                }
                else {
                    System.arraycopy(buf, off, buf, off + len, count - off);
                    System.arraycopy(buffer, 0, buf, off, len);
                }
            }
            else {
                buf = ArrayUtil.insert(buf, off, buffer, 0, buffer.length);
            }
            if (off > count) {
                count = buffer.length + off;
            }
            else {
                count += buffer.length;
            }
        }
    }

    /**
     * Sets bytes [off, off + len) to the low byte of value, growing buf to exactly off + len when
     * short, and extends count to off + len if that passes the end; bytes between the old count
     * and off then count as data with whatever the array held.
     */
    public void fill(int off, int len, int value) {
        if (off < 0) {
            throw new IllegalArgumentException("off must no be negative");
        }
        if (len < 0) {
            throw new IllegalArgumentException("len must no be negative");
        }

        if (buf == null) {
            buf = new byte[off + len];
        }
        else {
            if (buf.length < off + len)
                buf = Arrays.copyOf(buf, off + len);
        }

        for (int i = off; i < off + len; i++) {
            buf[i] = (byte) value;
        }

        if (count < off + len) {
            count = off + len;
        }
    }

    /**
     * Replaces each occurrence of the low byte of value with the low byte of repValue; values
     * 0x141 and 0x41 both match 'A', and equal arguments skip the scan.
     */
    public void replace(int value, int repValue) {
        if (value != repValue) {
            for (int i = 0; i < count; i++) {
                if (buf[i] == (byte) value) {
                    buf[i] = (byte) repValue;
                }
            }
        }
    }

    public int count(byte b) {
        int result = 0;
        for (int i = 0; i < count; i++) {
            if (buf[i] == b) {
                result++;
            }
        }
        return result;
    }

    /**
     * Channel view over the same buf and count with its own position starting at 0, so writes
     * through it show in every other method and the reverse holds too; close does nothing and
     * isOpen always returns true.
     */
    public SeekableByteChannel asSeekableByteChannel() {
        return new SeekableByteChannel() {

            int pos = 0;

            @Override
            public int read(ByteBuffer dst) {
                // A position at or past the end reports end of stream with -1.
                if (pos >= ByteArrayOutputStream.this.size()) {
                    return -1;
                }
                else {
                    // Copies as much as both dst and the remaining data allow.
                    int n = Math.min(dst.remaining(), ByteArrayOutputStream.this.size() - pos);
                    dst.put(buf, pos, n);
                    pos += n;
                    return n;
                }
            }

            @Override
            public int write(ByteBuffer src) {
                int len = src.remaining();
                // Writing at pos overwrites existing bytes and extends count only when passing the
                // end; with count 10, pos 4 and 3 bytes, count stays 10.
                int newcount = Math.max(count, pos + len);
                if (newcount > buf.length) {
                    buf = Arrays.copyOf(buf, Math.max(buf.length << 1, newcount));
                }
                src.get(buf, pos, len);
                count = newcount;
                pos += len;
                return len;
            }

            @Override
            public long position() {
                return pos;
            }

            @Override
            public SeekableByteChannel position(long newPosition) {
                // The position is held as int, so values at or above Integer.MAX_VALUE are
                // rejected; a position past the end is clamped to the size.
                if (newPosition < 0 || newPosition >= Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("Illegal position " + pos);
                }
                else {
                    pos = Math.min((int) newPosition, ByteArrayOutputStream.this.size());
                }
                return this;
            }

            @Override
            public long size() {
                return ByteArrayOutputStream.this.size();
            }

            @Override
            public SeekableByteChannel truncate(long size) {
                // A size above the current size does nothing; otherwise every byte from size to
                // the end is deleted through delete.
                if (size > size()) {
                    return this;
                }
                else {
                    ByteArrayOutputStream.this.delete((int) size, ByteArrayOutputStream.this.size() - (int) size);
                }
                return this;
            }

            @Override
            public boolean isOpen() {
                return true;
            }

            @Override
            public void close() {}
        };
    }

    public void writeTo(Path path) throws IOException {
        // Files.newOutputStream with no options creates or truncates the file; an empty buffer
        // skips this, so an existing file keeps its content.
        if (count > 0) {
            try (OutputStream out = Files.newOutputStream(path)) {
                out.write(buf, 0, count);
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------------
    // Z i p p e d
    // ------------------------------------------------------------------------------------------------------------

    @Nonnull
    public byte[] getZipped() {
        // Deflater holds native memory, so end runs in finally whether compression succeeds or
        // fails.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            return getZipped(deflater);
        } finally {
            deflater.end();
        }
    }

    /**
     * Compresses the valid bytes with the given deflater, which stays the caller's to end; finish
     * flushes the remaining compressed data and the trailer before the result is copied out.
     */
    @Nonnull
    public byte[] getZipped(@Nonnull Deflater deflater) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(out, deflater);
        try {
            deflaterOutputStream.write(buf, 0, count);
            deflaterOutputStream.finish();
            deflaterOutputStream.flush();
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
        return out.toByteArray();
    }

    @Nonnull
    public static ByteArrayOutputStream unZipped(@Nullable byte[] buffer) {
        return buffer != null ? unZipped(buffer, 0, buffer.length) : new ByteArrayOutputStream();
    }

    @Nonnull
    public static ByteArrayOutputStream unZipped(@Nullable byte[] buffer, int off, int len) {
        // The inflater is created here and ended in finally to release its native memory.
        Inflater inflater = new Inflater();
        try {
            return unZipped(buffer, off, len, inflater);
        } finally {
            inflater.end();
        }
    }

    @Nonnull
    public static ByteArrayOutputStream unZipped(@Nullable byte[] buffer, @Nonnull Inflater inflater) {
        return buffer != null ? unZipped(buffer, 0, buffer.length, inflater) : new ByteArrayOutputStream();
    }

    /**
     * Inflates in 512-byte chunks until the inflater reports the end of the stream. A call
     * yielding 0 bytes, as with truncated input or input needing a dictionary, returns what was
     * decoded so far instead of looping; malformed data becomes an unchecked exception.
     */
    @Nonnull
    public static ByteArrayOutputStream unZipped(@Nullable byte[] buffer, int off, int len, @Nonnull Inflater inflater) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        if (buffer == null) {
            return result;
        }
        inflater.setInput(buffer, off, len);
        byte[] copyBuffer = new byte[512];
        while (!inflater.finished()) {
            int clen;
            try {
                clen = inflater.inflate(copyBuffer);
            } catch (DataFormatException e) {
                throw ExceptionUtil.toUnchecked(e);
            }
            if (clen == 0) {
                return result;
            }
            result.write(copyBuffer, 0, clen);
        }
        return result;
    }

    public List<String> linesAsList() {
        // Splits the content into lines through StreamUtil, reading via getInputStream.
        return StreamUtil.lines(getInputStream()).toArrayList();
    }

    public List<String> linesAsList(@Nonnull Charset charset) {
        return StreamUtil.lines(getInputStream(), charset.name()).toArrayList();
    }

    @Override
    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Polls in until margin shows up in data added after this call began, returning true, or until
     * timeMS passes, returning false. The search starts at the size at entry, so a margin already
     * present is ignored, and each pass reads at most margin.length available bytes without
     * sleeping. A negative timeMS becomes 0, which still usually allows one read.
     */
    public boolean readUntilNonblocking(InputStream in, byte[] margin, int timeMS) throws IOException {
        int off = size();
        long startTime = System.currentTimeMillis();
        if (timeMS < 0) {
            timeMS = 0;
        }

        for (int find = -1; find == -1; find = find(margin, 0, margin.length, off)) {
            if (System.currentTimeMillis() - startTime > timeMS) {
                return false;
            }
            else {
                readAvailable(in, margin.length);
            }
        }
        return true;
    }

    public ByteBuffer asByteBufferCopy() {
        // Independent copy; after put the position sits at count, so flip or rewind it before
        // reading.
        ByteBuffer result = ByteBuffer.allocate(count);
        result.put(buf, 0, count);
        return result;
    }

    public ByteBuffer asByteBuffer() {
        // Wraps the live array with position 0, limit count and capacity buf.length; edits show on
        // both sides until growth replaces buf.
        return ByteBuffer.wrap(buf, 0, count);
    }

    public String md5() {
        // I/O failures give an empty string instead of an exception.
        try {
            return StreamUtil.md5(getInputStream());
        } catch (IOException e) {
            return "";
        }
    }
}
