package ch.abacus.java.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Can be used as a bufferedReader. However all characters read will
 * also be given to a spy writer.
 */
public class SpyingBufferedReader extends BufferedReader {
    /**
     * Null means nothing is copied.
     */
    private Writer mSpy;

    public SpyingBufferedReader(Reader in, int sz) {
        super(in, sz);
    }

    public SpyingBufferedReader(Reader in) {
        super(in);
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int read = super.read(cbuf, off, len);
        // Only characters actually read are copied; -1 and zero-length reads copy nothing.
        if ((mSpy != null) && (read > 0)) {
            mSpy.write(cbuf, off, read);
        }
        return read;
    }

    @Override
    public int read() throws IOException {
        int result = super.read();
        if ((mSpy != null) && (result != -1)) {
            mSpy.write(result);
        }
        return result;
    }

    /**
     * Reads through {@link #read()}, so the line and the line break it ends with reach the spy too.
     */
    @Override
    public String readLine() throws IOException {
        int c = read();
        if (c == -1) {
            return null;
        }
        StringBuilder line = new StringBuilder();
        while (c != -1 && c != '\n' && c != '\r') {
            line.append((char) c);
            c = read();
        }
        if (c == '\r') {
            // "\r\n" is one line break: the '\n' is taken only when it follows.
            mark(1);
            if (super.read() != '\n') {
                reset();
            } else if (mSpy != null) {
                mSpy.write('\n');
            }
        }
        return line.toString();
    }

    /**
     * Skipped characters are read through {@link #read(char[], int, int)}, so they reach the spy too.
     */
    @Override
    public long skip(long n) throws IOException {
        if (mSpy == null || n <= 0) {
            return super.skip(n);
        }
        char[] buffer = new char[(int) Math.min(n, 8192)];
        long skipped = 0;
        while (skipped < n) {
            int read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (read == -1) {
                break;
            }
            skipped += read;
        }
        return skipped;
    }

    public Writer getSpy() {
        return mSpy;
    }

    public void setSpy(Writer spy) {
        this.mSpy = spy;
    }

    @Override
    public void close() throws IOException {
        // Closing also closes the spy writer.
        if (mSpy != null) {
            mSpy.close();
        }
        super.close();
    }

    public void readAll() {
        // An IOException ends reading silently, like end of stream.
        try {
            int result = read();
            while (result != -1) {
                result = read();
            }
        } catch (IOException e) {
            // Done
        }
    }
}
