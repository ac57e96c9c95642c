package ch.abacus.java.io;

import ch.abacus.java.IntUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Class for searching byte buffers or even the available data within an InputStream for a given byte buffer
 * possibly updated with an arbitrary number of consecutive buffers.<br>
 * To search in a stream (or any other object type) which does not offer access to the individual data
 * it is required to provide the data in one or more steps of byte arrays.<br>
 * The destination buffer is not stored, but only the search pattern.
 */
public class ByteArraySearcher {
	/** Buffer with search pattern */
	private final byte[] mSearchBuffer;
	/** Current position within the search buffer: if same as the length then found. */
	private int mSearchPos;

	/**
	 * Constructor
	 *
	 * @param searchBuffer buffer with search pattern, will be copied for use during search
	 */
	public ByteArraySearcher(@Nonnull final byte[] searchBuffer) {
		// The whole array is the pattern; an empty array is rejected by the other constructor.
		this(searchBuffer, 0, searchBuffer.length);
	}

	/**
	 * Constructor for a search for search pattern starting at off up to len
	 *
	 * @param searchBuffer buffer with search pattern, will be copied for use during search
	 * @param off offset of search pattern start
	 * @param len length of search pattern (-1 until end of buffer)
	 * @throws IllegalArgumentException if off negative or empty search buffer
	 */
	public ByteArraySearcher(@Nonnull final byte[] searchBuffer, final int off, int len) {
		// Only a negative offset is rejected here; an off and len reaching past the array end make
		// the copy throw IndexOutOfBoundsException.
		if (off < 0) {
			throw new IllegalArgumentException("offset cannot be negative");
		}
		// -1 stands for the rest of the array from off.
		if (len == -1) {
			len = searchBuffer.length - off;
		}
		if (len < 1) {
			throw new IllegalArgumentException("cannot search for an empty buffer");
		}
		// Copied so later changes to the caller's array do not affect the search.
		mSearchBuffer = new byte[len];
		System.arraycopy(searchBuffer, off, mSearchBuffer, 0, len);
	}

	/**
	 * Update with the given bytes. If the pattern was found before
	 * it will be reset before continuing the search.
	 *
	 * @param buffer buffer with data to search
	 * @param off offset within buffer to start the search
	 * @param len number of bytes to check
	 */
	public void update(@Nonnull final byte[] buffer, final int off, final int len) {
		// Otherwise mSearchPos carries over, so a pattern split across several update calls is
		// still found.
		if (isFound()) {
			reset();
		}
		search(buffer, off, len);
	}

	/**
	 * A negative off is treated as 0 and len is cut at the buffer end; a len of zero or less
	 * checks nothing. The scan stops at the first complete match.
	 */
	private void search(final byte[] buffer, int off, int len) {
		if (len > 0) {
			if (off < 0) {
				off = 0;
			}
			if (len + off > buffer.length) {
				len = (buffer.length - off);
			}
			int i = off;
			while (i < off + len && !isFound()) {
				if (buffer[i] == mSearchBuffer[mSearchPos]) {
					++mSearchPos;
				}
				else {
					mSearchPos = restart(mSearchBuffer, mSearchPos, buffer[i]);
				}
				++i;
			}
		}
	}

	/**
	 * Checks a given InputStream for the pattern. It will be searched for in the available (and readable) bytes
	 * {@link InputStream#available()} and further updates will of course continue with normally returned bytes from it
	 * even if the pattern was already found. I other words: update to the stream only if needed.
	 *
	 * @param inputStream stream to check
	 * @throws IOException forwarded from stream read
	 */
	public void updateAvailable(@Nonnull final InputStream inputStream) throws IOException {
		if (isFound()) {
			reset();
		}
		// Stops when available() reports 0, at end of stream, or right after a complete match;
		// bytes consumed so far are gone from the stream.
		while (inputStream.available() > 0 && !isFound()) {
			final int i = inputStream.read();
			if (i < 0) {
				break;
			}
			// read() returns 0 to 255, so it is turned into a signed byte before comparing with
			// the pattern.
			if (IntUtil.unsignedIntToByte(i) == mSearchBuffer[mSearchPos]) {
				++mSearchPos;
			}
			else {
				mSearchPos = restart(mSearchBuffer, mSearchPos, IntUtil.unsignedIntToByte(i));
			}
		}
	}

	/**
	 * @param pattern the search pattern
	 * @param matched the number of pattern bytes matched before b, which broke the match
	 * @param b the mismatching byte
	 * @return the length of the longest start of the pattern that ends at b, where the match goes on
	 */
	static int restart(final byte[] pattern, final int matched, final byte b) {
		int k = matched;
		while (k > 0 && !(pattern[k - 1] == b && Arrays.equals(pattern, 0, k - 1, pattern, matched + 1 - k, matched))) {
			--k;
		}
		return k;
	}

	/**
	 * @return true if the given search pattern/delimiter ha been found
	 */
	public boolean isFound() {
		return mSearchPos >= mSearchBuffer.length;
	}

	/**
	 * Resets the searcher to the initial state with no found pattern.
	 */
	public void reset() {
		mSearchPos = 0;
	}
}
