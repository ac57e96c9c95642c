/*
 * Wraps an input stream and copies every byte read from it to an optional output stream while
 * spying is on, which it is from construction. The output stream can be swapped at any time, and
 * setOutputStream returns the previous one for the caller to close. Skipped bytes are copied only
 * when include-skipped is set; they are then read rather than skipped. close flushes and closes
 * the output, except System.out, and then closes the input.
 */
package ch.abacus.java.io;

import ch.abacus.java.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

/**
 * Input stream that can hold and aggregate an output stream.
 * Data read from input stream is written (at the same time!) to the output stream.
 * Output can be switched on an off.
 */
public class SpyingInputStream extends InputStream {
    
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private boolean mSpyingOn;
    /**
     * False unless set, so skip normally delegates to the wrapped stream and the skipped bytes
     * never reach the output.
     */
    private boolean mIncludeSkipped;

    public SpyingInputStream(InputStream inputStream, @Nullable OutputStream outputStream) {
        mInputStream = inputStream;
        mOutputStream = outputStream;
        mSpyingOn = true;
    }
    
    @Nullable
    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    /**
     * Set new output stream.
     * @param newOut the new output stream
     * @return previous stream that should be closed.
     */
    public OutputStream setOutputStream(OutputStream newOut) {
        OutputStream old = mOutputStream;
        mOutputStream = newOut;
        return old;
    }

    public boolean isSpyingOn() {
        return mSpyingOn;
    }

    public void setSpyingOn(boolean spyingOn) {
        mSpyingOn = spyingOn;
    }

    @Override
    public int read() throws IOException {
        int res = mInputStream.read();
        // -1 marks end of stream and is not written; otherwise write(int) receives the single byte
        // value read.
        if (mSpyingOn && (res != -1) && (mOutputStream != null)) {
            mOutputStream.write(res);
        }
        return res;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int res = mInputStream.read(b);
        // Only the res bytes actually read are copied; a result of 0 or -1 copies nothing.
        if (mSpyingOn && (res > 0) && (mOutputStream != null)) {
            mOutputStream.write(b, 0, res);
        }
        return res;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int res = mInputStream.read(b, off, len);
        if (mSpyingOn && (res > 0) && (mOutputStream != null)) {
            mOutputStream.write(b, off, res);
        }
        return res;
    }

    @Override
    public long skip(long n) throws IOException {
        // The bytes are read instead of skipped so that they can also be written to the output.
        if (mIncludeSkipped && mSpyingOn && (mOutputStream != null)) {
            // Read actually
            long result = n;
            byte[] buffer = new byte[1024*64];
            // Reads in chunks of 65536 bytes; for n = 100000 one full chunk is copied, then
            // readFully fetches the remaining 34464. The requested n is returned as is, not a
            // count reported by the stream.
            while (n > buffer.length) {
                StreamUtil.readFully(mInputStream, buffer);
                mOutputStream.write(buffer);
                n = n - buffer.length;
            }
            if (n > 0) {
                mOutputStream.write(StreamUtil.readFully(mInputStream, (int) n));
            }
            return result;
        } else {
            return mInputStream.skip(n);
        }
    }

    @Override public int available() throws IOException {
        return mInputStream.available();
    }

    @Override
    public void close() throws IOException {
        if (mOutputStream != null) {
            mOutputStream.flush();
            // System.out is flushed but left open so the process can keep printing to it.
            if (mOutputStream != System.out) {
                mOutputStream.close();
            }
        }
        mInputStream.close();
    }

    public boolean isIncludeSkipped() {
        return mIncludeSkipped;
    }

    public void setIncludeSkipped(boolean includeSkipped) {
        mIncludeSkipped = includeSkipped;
    }

    public SpyingInputStream includeSkipped(boolean includeSkipped) {
        mIncludeSkipped = includeSkipped;
        return this;
    }
}
