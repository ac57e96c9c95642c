/*
 * Buffers written bytes in memory until a write would exceed the threshold. At that point it asks
 * the subclass for a backup stream via createBackup(), copies the buffered bytes into it and sends
 * all later writes there. Closing closes whichever stream is current and drops both references,
 * after which write and flush throw.
 */
package ch.abacus.java.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class BackedOutputStream extends OutputStream {

    private final int mThreshold;
    private OutputStream mOutputStream;
    private ByteArrayOutputStream mByteArrayOutputStream;

    public BackedOutputStream(int threshold) {
        mThreshold = threshold;
        mByteArrayOutputStream = new ByteArrayOutputStream();
        mOutputStream = mByteArrayOutputStream;
    }

    public int getThreshold() {
        return mThreshold;
    }

    /**
     * Once the bytes have moved to the backup, this reports the threshold rather than the number
     * of bytes actually written.
     */
    public int getUsed() {
        return mByteArrayOutputStream != null ? mByteArrayOutputStream.size() : mThreshold;
    }

    public boolean isBackuped() {
        return mByteArrayOutputStream == null && mOutputStream != null;
    }

    /**
     * True when closed, or while still in memory with nothing buffered; false once the bytes have
     * moved to the backup.
     */
    public boolean isEmpty() {
        return mOutputStream == null || (mByteArrayOutputStream != null && mByteArrayOutputStream.size() ==  0);
    }

    public boolean isClosed() {
        return mOutputStream == null && mByteArrayOutputStream == null;
    }

    public ByteArrayOutputStream getMemoryOutputStream() {
        return mByteArrayOutputStream;
    }

    @Nullable
    public OutputStream getBackupStream() {
        return mByteArrayOutputStream == null ? mOutputStream : null;
    }

    @Override
    public void write(int b) throws IOException {
        if (mOutputStream == null) {
            throw new IOException("stream is closed");
        }
        update(1);
        mOutputStream.write(b);
    }

    @Override
    public void write(@Nonnull byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(@Nonnull byte[] b, int off, int len) throws IOException {
        if (mOutputStream == null) {
            throw new IOException("stream is closed");
        }
        update(len);
        mOutputStream.write(b, off, len);
    }

    /**
     * Closing while still in memory discards the buffered bytes.
     */
    @Override
    public void close() throws IOException {
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } finally {
                clearStreams();
            }
        }
    }

    protected void clearStreams() {
        mOutputStream = null;
        mByteArrayOutputStream = null;
    }

    @Override
    public void flush() throws IOException {
        if (mOutputStream == null) {
            throw new IOException("stream is closed");
        }
        mOutputStream.flush();
    }

    @Nonnull
    protected abstract OutputStream createBackup() throws IOException;

    protected boolean willExceedThreshold(int updateLen) {
        return mByteArrayOutputStream != null && mByteArrayOutputStream.size() + updateLen > mThreshold;
    }

    /**
     * Runs before each write, so buffered bytes reach the backup ahead of the new ones. Example:
     * with threshold 10 and 8 bytes buffered, a 3-byte write gives 11 > 10 and switches to the
     * backup, while a 2-byte write reaches exactly 10 and stays in memory. If createBackup() or
     * writeTo() throws, the stream stays in memory mode and the write is not made.
     */
    protected void update(int updateLen) throws IOException {
        if (willExceedThreshold(updateLen)) {
            OutputStream transfer = createBackup();
            mByteArrayOutputStream.writeTo(transfer);
            mOutputStream = transfer;
            mByteArrayOutputStream = null;
        }
    }
}
