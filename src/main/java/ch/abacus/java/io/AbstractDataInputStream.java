/*
 * Builds DataInput's typed reads on the subclass's single-byte read(). The private next() turns
 * each byte into 0..255 or throws at the end, and the multi-byte reads combine several next()
 * calls high byte first. readFully instead uses read(byte[], int, int), which a subclass may
 * override. When the data ends partway through a typed read, the bytes already taken are consumed
 * all the same.
 */
package ch.abacus.java.io;

import ch.abacus.java.ExceptionUtil;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An input stream that also reads typed values, big-endian as {@link DataWriter} and
 * {@link java.io.DataOutput} write them. All typed reads go through {@link #read()}. They throw no
 * checked exception: the end of the data gives an {@link EOFRuntimeException}, and an IOException
 * of read() is rethrown unchecked.
 */
public abstract class AbstractDataInputStream extends InputStream implements DataReader, DataInput {

    /**
     * The next byte as 0..255, or an {@link EOFRuntimeException} at the end of the data.
     */
    private int next() {
        int b;
        try {
            b = read();
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
        // read() marks the end with a negative value; throwing here means no typed read can fold
        // -1 into its bits.
        if (b < 0) {
            throw new EOFRuntimeException();
        }
        return b;
    }

    @Override
    public void readFully(@Nonnull byte[] bytes) {
        readFully(bytes, 0, bytes.length);
    }

    @Override
    public void readFully(@Nonnull byte[] bytes, int off, int len) {
        // read may return fewer bytes than asked, so this loops until len bytes are in, and len 0
        // returns at once. At the end of the data, bytes already copied stay in the array and the
        // exception is still thrown.
        int n = 0;
        while (n < len) {
            int read;
            try {
                read = read(bytes, off + n, len - n);
            } catch (IOException e) {
                throw ExceptionUtil.toUnchecked(e);
            }
            if (read < 0) {
                throw new EOFRuntimeException();
            }
            n += read;
        }
    }

    /**
     * Skips up to n bytes; fewer only at the end of the data.
     */
    @Override
    public int skipBytes(int n) {
        int skipped = 0;
        try {
            // Skips one byte at a time through read(), so the cost grows with n; n of zero or less
            // skips nothing and returns 0.
            while (skipped < n && read() >= 0) {
                skipped++;
            }
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
        return skipped;
    }

    @Override
    public boolean readBoolean() {
        // Any non-zero byte is true, not just 1.
        return next() != 0;
    }

    @Override
    public byte readByte() {
        // The byte 0xFF gives -1 here but 255 from readUnsignedByte.
        return (byte) next();
    }

    @Override
    public int readUnsignedByte() {
        return next();
    }

    @Override
    public short readShort() {
        // The cast keeps the sign: FF FE gives 0xFFFE, which becomes -2.
        return (short) readUnsignedShort();
    }

    @Override
    public int readUnsignedShort() {
        // Big-endian, high byte first: 01 02 gives 0x0102.
        return (next() << 8) | next();
    }

    @Override
    public char readChar() {
        // A char is unsigned, so FF FE gives the char value 65534 rather than -2.
        return (char) readUnsignedShort();
    }

    @Override
    public int readInt() {
        // Java evaluates operands left to right, so the first byte read lands in bits 24..31. A
        // first byte of 0x80 or more makes the int negative, so FF FF FF FE gives -2.
        return (next() << 24) | (next() << 16) | (next() << 8) | next();
    }

    @Override
    public long readLong() {
        // The low half is masked because a negative int would sign-extend and set all 32 upper
        // bits; a low half of FFFFFFFF must add 0xFFFFFFFF, not -1.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    @Override
    public float readFloat() {
        // The same four bytes as readInt, reinterpreted as IEEE 754 float bits.
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads bytes up to the next '\n' as ISO-8859-1 chars; a '\r' before it is dropped. Returns null
     * at the end of the data when no byte was read.
     */
    @Override
    @Nullable
    public String readLine() {
        StringBuilder sb = new StringBuilder();
        int b;
        try {
            // Each byte becomes one char unchanged, so bytes above 127 are not decoded as UTF-8.
            while ((b = read()) >= 0 && b != '\n') {
                sb.append((char) b);
            }
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
        // An empty line ("\n") gives "" rather than null; null comes only when the data ended
        // before any byte was read.
        if (b < 0 && sb.length() == 0) {
            return null;
        }
        int len = sb.length();
        // Only a '\r' right before the line end is dropped, and this also applies to a last line
        // without '\n'. A '\r' elsewhere stays, so "a\rb\n" gives "a\rb".
        if (len > 0 && sb.charAt(len - 1) == '\r') {
            sb.setLength(len - 1);
        }
        return sb.toString();
    }

    @Override
    @Nonnull
    public String readUTF() {
        try {
            // DataInputStream decodes the modified UTF-8 form through this stream's own reads.
            return DataInputStream.readUTF(this);
        } catch (IOException e) {
            // Malformed data makes DataInputStream throw UTFDataFormatException, an IOException,
            // which is rethrown here unchecked.
            throw ExceptionUtil.toUnchecked(e);
        }
    }
}
