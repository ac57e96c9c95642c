/*
 * Binds the base HTML-to-text conversion to a Reader and a Writer, routing the base class's read,
 * writeString and writeChar hooks straight to these streams.
 */
package ch.abacus.java;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * A HTML -> Text converter
 */
class HTML2TextConverter extends BaseHTML2TextConverter {
    private final Reader mIn;
    private final Writer mOut;

    public HTML2TextConverter(Reader in, Writer out, boolean showMarks, boolean textOnly) {
        super(showMarks, textOnly);
        mIn = in;
        mOut = out;
    }

    public HTML2TextConverter(Reader in, Writer out) {
        // Defaults showMarks and textOnly to false.
        this(in, out, false, false);
    }

    @Override
    protected int read() throws IOException {
        return mIn.read();
    }

    @Override
    protected void writeString(String str) throws IOException {
        mOut.write(str);
    }

    @Override
    protected void writeChar(char c) throws IOException {
        mOut.write(c);
    }

}
