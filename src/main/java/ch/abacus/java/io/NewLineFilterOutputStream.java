/*
 * Turns written bytes into text lines for a consumer: bytes collect in mLine until a '\n', then
 * endLine decodes them and empties the buffer. The consumer can be set or replaced at any time and
 * applies from the next finished line on; close emits an unfinished last line.
 */
package ch.abacus.java.io;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Splits what is written to it into lines and hands each line, without its "\n" or "\r\n", to the
 * consumer. The bytes are decoded with the platform default charset. Nothing is stored or
 * forwarded; without a consumer the lines are dropped.
 */
public class NewLineFilterOutputStream extends java.io.OutputStream {

    /**
     * The bytes of the line not yet ended.
     */
    private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();

    @Nullable
    private Consumer<String> mConsumer;

    /**
     * Sets the consumer that gets each line.
     *
     * @return this stream
     */
    @Nonnull
    public NewLineFilterOutputStream consumer(@Nullable Consumer<String> consumer) {
        mConsumer = consumer;
        return this;
    }

    private void endLine() {
        int len = mLine.size();
        // A '\r' right before the '\n' is cut off, so "a\r\n" and "a\n" both give "a"; a '\r'
        // elsewhere in the line stays.
        if (len > 0 && mLine.getByte(len - 1) == '\r') {
            mLine.reset(len - 1);
        }
        // Decoding happens only once the line is complete, so a multi-byte character split across
        // writes is still decoded whole.
        String line = mLine.toString();
        mLine.reset();
        if (mConsumer != null) {
            mConsumer.accept(line);
        }
    }

    @Override
    public void write(int b) {
        if (b == '\n') {
            endLine();
        } else {
            mLine.write(b);
        }
    }

    @Override
    public void write(@Nonnull byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            // Each byte goes through write(int), so a '\n' is found at any position: "x\ny" hands
            // on "x" now and keeps "y" for later.
            write(b[i]);
        }
    }

    /**
     * Hands a last line that has no line end to the consumer.
     */
    @Override
    public void close() {
        // An empty buffer means the data ended with '\n', so no extra empty line is emitted.
        if (mLine.size() > 0) {
            endLine();
        }
    }
}
