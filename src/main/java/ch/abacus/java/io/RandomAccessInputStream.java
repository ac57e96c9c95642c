package ch.abacus.java.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An InputStream wrapper for a RandomAccessFile. The current implementation only uses a RandomAccessFile for read operations
 * and writing on the file from other sources. However, the wrapper allows swapping the underlying resource.
 */
public class RandomAccessInputStream extends InputStream {
    
    /**
     * May be null. Every read then reports end of stream, and skip and available report 0.
     */
    private RandomAccessFile mRandomAccessFile;
    
    public RandomAccessInputStream(RandomAccessFile randomAccessFile) {
        mRandomAccessFile = randomAccessFile;
    }
    
    public RandomAccessFile getRandomAccessFile() {
        return mRandomAccessFile;
    }
    
    /**
     * Replace the current location of the underlying file. Count must start with the start of the new file (globally reposition the count)
     */
    public void setRandomAccessFile(RandomAccessFile randomAccessFile) {
        // Reading continues from the new file's current pointer. No position is carried over from
        // the old one.
        mRandomAccessFile = randomAccessFile;
    }
    
    @Override
    public int read(byte[] b) throws IOException {
        RandomAccessFile raf = mRandomAccessFile;
        if (raf == null) {
            return -1;
        }
        return raf.read(b);
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        RandomAccessFile raf = mRandomAccessFile;
        if (raf == null) {
            return -1;
        }
        return raf.read(b, off, len);
    }
    
    @Override
    public long skip(long n) throws IOException {
        RandomAccessFile raf = mRandomAccessFile;
        if (raf == null) {
            return 0;
        }
        return raf.skipBytes((int) n);
    }
    
    /**
     * The owner of the RandomAccessFile must close it, and this wrapper stays usable after close.
     */
    @Override
    public void close() {
        // Does not close the underlying file.
    }
    
    @Override
    public int available() throws IOException {
        long pos;
        RandomAccessFile raf = mRandomAccessFile;
        if (raf == null) {
            return 0;
        }
        pos = raf.getFilePointer();
        long len = raf.length();
        // Bytes left after the file pointer, or 0 once it is at or past the end.
        return ((pos < len) ? (int) (len - pos) : 0);
    }
    
    @Override
    public void mark(int readlimit) {
        // No-op
    }
    
    @Override
    public void reset() {
        // No-op
    }
    
    /**
     * mark and reset do nothing, so callers must not rely on reset.
     */
    @Override
    public boolean markSupported() {
        return false;
    }
    
    @Override
    public int read() throws IOException {
        RandomAccessFile raf = mRandomAccessFile;
        if (raf == null) {
            return -1;
        }
        return raf.read();
    }
}
