package ch.abacus.java.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This simple OutputStream enhancer counts the written bytes and delegates the writes to another OutputStream.<br>
 * If an OutputStream was not given in the constructor, no write operation will perform.
 * The given OutputStream may only be set exactly once.
 */
public class CountingOutputStream extends OutputStream {

	/** Instance of OutputStream (Factory-) type that will be delegated */
	private OutputStream mOut;

	/** Counter for the bytes written */
	private long mWritten;

	/** Construct a counting-stream without delegation and without any initial written bytes. */
	public CountingOutputStream() {
		this(null, 0);
	}

	/**
	 * Construct a counting-stream with delegation and without any initial written bytes.
	 *
	 * @param out stream to delegate to
	 */
	public CountingOutputStream(@Nullable final OutputStream out) {
		this(out, 0);
	}

	/**
	 * Construct a counting-stream with an OutputSteam to delegate to and set up the initial written bytes.
	 * If no OutputSteam is given, no delegation will be done.
	 *
	 * @param out stream to delegate to
	 * @param initialWriteCount what's the initially considered number of bytes already written
	 */
	public CountingOutputStream(@Nullable final OutputStream out, final long initialWriteCount) {
		mOut = out;
		mWritten = initialWriteCount;
	}

	@Override
	public void write(final int b) throws IOException {
		if (mOut != null) {
			mOut.write(b);
		}
		// Counted even without a delegate, so the stream can measure output size without writing
		// it.
		incrementWrittenCount(1);
	}

	@Override
	public void write(@Nonnull byte[] buff) throws IOException {
		if (mOut != null) {
			mOut.write(buff);
		}
		// Counted only after the delegate write returns; if it throws, nothing is added.
		incrementWrittenCount(buff.length);
	}

	@Override
	public void write(@Nonnull final byte[] buff, final int off, final int len) throws IOException {
		if (mOut != null) {
			mOut.write(buff, off, len);
		}
		// len is added as given; without a delegate nothing checks it against buff.
		incrementWrittenCount(len);
	}

	@Override
	public void flush() throws IOException {
		if (mOut != null) {
			mOut.flush();
		}
	}

	@Override
	public void close() throws IOException {
		// Without a delegate close does nothing; counting continues afterwards.
		if (mOut != null) {
			mOut.close();
		}
	}

	/**
	 * Every write method funnels its count through here, so a subclass override sees each
	 * increment.
	 */
	protected void incrementWrittenCount(final int value) {
		mWritten += value;
	}

	/**
	 * @return bytes written
	 */
	public long getWritten() {
		return mWritten;
	}
}
