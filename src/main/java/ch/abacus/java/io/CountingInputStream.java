package ch.abacus.java.io;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * This simple InputStream enhancer counts read and skipped bytes.
 */
public class CountingInputStream extends InputStream {

	/** Instance of InputStream (Factory-) type that will be delegated */
	protected final InputStream mInputStream;

	/** bytes read from current InputStream instance */
	private long mRead;
	/** bytes skipped from current InputStream instance */
	private long mSkipped;

	/**
	 * @param inputStream = InputStream which will delegate
	 */
	public CountingInputStream(@Nonnull final InputStream inputStream) {
		mInputStream = inputStream;
	}

	@Override
	public int read() throws IOException {
		final int read = mInputStream.read();
		// -1 at end of stream is not counted.
		if (read != -1) {
			mRead++;
		}
		return read;
	}

	@Override
	public int available() throws IOException {
		return mInputStream.available();
	}

	@Override
	public void close() throws IOException {
		mInputStream.close();
	}

	@Override
	public void reset() throws IOException {
		// Counters are not rewound, so bytes read again after reset() are counted twice.
		mInputStream.reset();
	}

	@Override
	public boolean markSupported() {
		return mInputStream.markSupported();
	}

	@Override
	public void mark(final int readlimit) {
		mInputStream.mark(readlimit);
	}

	@Override
	public long skip(final long n) throws IOException {
		long skip = mInputStream.skip(n);
		if (skip > 0) {
			// Skipped bytes also count as read, so getRead() includes getSkipped().
			mRead += skip;
			mSkipped += skip;
		}
		return skip;
	}

	@Override
	public int read(@Nonnull final byte[] b) throws IOException {
		int read = mInputStream.read(b);
		// 0 and -1 leave the count unchanged.
		if (read > 0) {
			mRead += read;
		}
		return read;
	}

	@Override
	public int read(@Nonnull final byte[] b, final int off, final int len) throws IOException {
		int read = mInputStream.read(b, off, len);
		if (read > 0) {
			mRead += read;
		}
		return read;
	}

	/**
	 * @return the amount of bytes read so far
	 */
	public long getRead() {
		return mRead;
	}

	/**
	 * Sets explicitly the read bytes value.<br>
	 * Note, may not correspond exactly to the free reading amount
	 * even if freely adjusted (e.g. use skipping)
	 *
	 * @param read to set
	 */
	public void setRead(final long read) {
		// Only the read count changes; the skipped count keeps its value.
		mRead = read;
	}

	/**
	 * @return the amount of bytes skipped so far
	 */
	public long getSkipped() {
		return mSkipped;
	}

	/**
	 * Resets the values counted for the current InputStream instance.
	 */
	public void resetValues() {
		mRead = 0L;
		mSkipped = 0L;
	}

	/**
	 * @return number of bytes read for the current InputStream instance
	 */
	public long getCount() {
		// Same value as getRead().
		return mRead;
	}
}
