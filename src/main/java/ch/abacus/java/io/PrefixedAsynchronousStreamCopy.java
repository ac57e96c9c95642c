/*
 * Copies a stream into a print stream asynchronously and marks each line with a prefix. The
 * superclass performs the copy through getOutputStream. The anonymous stream returned there
 * inserts the prefix before the very first byte and before any byte that follows a '\n', and it
 * keeps that state in mLineStart across writes.
 */
package ch.abacus.java.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * Asynchronous copy of an input stream into a print stream, where each copied line starts with a
 * prefix, e.g. "[MVN] ". The prefix is used as given, in the platform default charset; null means
 * none.
 * </p>
 * Forks and filters get the copied data without the prefix.
 */
public class PrefixedAsynchronousStreamCopy extends AsynchronousStreamCopy<InputStream, PrintStream> {

    private final byte[] mPrefix;

    /**
     * Whether the next byte starts a line. Only the copy thread uses it.
     */
    private boolean mLineStart = true;

    public PrefixedAsynchronousStreamCopy(@Nullable String prefix, @Nonnull InputStream in, boolean closeInputStreamWhenFinished,
                                          @Nonnull PrintStream out, boolean closeOutputStreamWhenFinished) {
        super(in, closeInputStreamWhenFinished, out, closeOutputStreamWhenFinished);
        // An empty array keeps the write loop uniform: with a null prefix, line starts are still
        // tracked but no bytes are added.
        mPrefix = prefix == null ? new byte[0] : prefix.getBytes();
    }

    /**
     * The copy writes through this stream, which puts the prefix in front of each line and passes
     * all on to the given print stream. Closing it closes the given stream.
     */
    @Override
    @Nonnull
    protected PrintStream getOutputStream() {
        // Read once, so the returned stream keeps writing to the print stream held at the time of
        // this call.
        final PrintStream target = mOut;
        // Autoflush is on, so the wrapper flushes through to the target after its writes.
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Routed through the array write so that single bytes get prefixes too.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(@Nonnull byte[] b, int off, int len) {
                // The prefixed chunk goes out in one write, so other writers cannot split a line
                // from its prefix within the chunk.
                ByteArrayOutputStream chunk = new ByteArrayOutputStream(len + mPrefix.length);
                for (int i = off; i < off + len; i++) {
                    // The prefix is added lazily, before the first byte of a line rather than
                    // right after a '\n', so data ending with '\n' leaves no dangling prefix. With
                    // the prefix "[MVN] ", writing "a\nb" gives "[MVN] a\n[MVN] b", and a
                    // following write of "c\n" adds just "c\n".
                    if (mLineStart) {
                        chunk.write(mPrefix);
                        mLineStart = false;
                    }
                    chunk.write(b[i]);
                    if (b[i] == '\n') {
                        mLineStart = true;
                    }
                }
                target.write(chunk.toByteArray(), 0, chunk.size());
            }

            @Override
            public void flush() {
                target.flush();
            }

            @Override
            public void close() {
                target.close();
            }
        }, true);
    }
}
