/*
 * Wraps a stream so that writes pass straight through while close only flushes, leaving the
 * wrapped stream open for its other users. Writes made after close still reach it.
 */
package ch.abacus.java.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Passes all writes to the given stream, but close() only flushes it. Used to add a shared stream
 * such as System.out where the receiver closes what it gets.
 */
public class NoCloseOutputStream extends FilterOutputStream {

    public NoCloseOutputStream(@Nonnull OutputStream out) {
        super(out);
    }

    /**
     * A stream over System.out as it is at the time of the call.
     */
    @Nonnull
    public static NoCloseOutputStream systemOut() {
        return new NoCloseOutputStream(System.out);
    }

    @Override
    public void write(@Nonnull byte[] b, int off, int len) throws IOException {
        // FilterOutputStream would write byte by byte.
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // Flushing here means buffered data is not lost, since the wrapped stream itself is never
        // closed by this class.
        flush();
    }
}
