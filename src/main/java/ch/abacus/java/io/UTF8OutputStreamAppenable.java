/*
 * Adapts an OutputStream to Appendable by encoding each appended char or character sequence as
 * UTF-8 and writing the bytes straight to the stream. The stream can be swapped or set to null at
 * any time; while it is null, appends are dropped but still return this for chaining.
 */
package ch.abacus.java.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 * Appenable which writes to an output stream
 */
public class UTF8OutputStreamAppenable implements Appendable {

    private OutputStream mOutputStream;

    public UTF8OutputStreamAppenable() {
    }

    public UTF8OutputStreamAppenable(@Nullable OutputStream outputStream) {
        mOutputStream = outputStream;
    }

    @Nullable
    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void setOutputStream(@Nullable OutputStream outputStream) {
        mOutputStream = outputStream;
    }

    @Override
    public Appendable append(CharSequence csq) throws IOException {
        // Reading the field once keeps the null check and the write on the same stream if
        // setOutputStream runs concurrently.
        OutputStream out = mOutputStream;
        if (out != null) {
            // A null csq is written as "null", as Appendable specifies.
            out.write(String.valueOf(csq).getBytes(StandardCharsets.UTF_8));
        }
        return this;
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end) throws IOException {
        OutputStream out = mOutputStream;
        if (out != null) {
            // Null becomes "null" before the range is applied, so out-of-range start or end throws
            // from subSequence.
            out.write((csq == null ? "null" : csq).subSequence(start, end).toString().getBytes(StandardCharsets.UTF_8));
        }
        return this;
    }

    @Override
    public Appendable append(char c) throws IOException {
        OutputStream out = mOutputStream;
        if (out != null) {
            out.write(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return this;
    }

}
