package ch.abacus.java.io;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers that build a new heap ByteBuffer; whenever a new buffer is built, the given ByteBuffer
 * is read to its limit, moving its position.
 */
public class ByteBufferUtil {
	/**
	 * Copies (from 0) len bytes from the end of b to the begin of bb.<br>
	 * In other words: Copies the bytes starting from off with len bytes to the beginning of a ByteBuffer.
	 *
	 * @param b buffer with data to transfer
	 * @param off offset of first (and then len-many) bytes to transfer
	 * @param len number of bytes to transfer
	 * @param bb ByteBuffer to concat with
	 * @return a ByteBuffer which starts (after a reset) with the len bytes starting from off and continues
	 * with the data of the &bb; which will change the ByteBuffers current position.
	 */
	public static ByteBuffer concat(@Nonnull final byte[] b, final int off, int len, @Nonnull final ByteBuffer bb) {
		// check method arguments
		if (off < 0) {
			throw new IllegalArgumentException("off must not be negative");
		}
		// off must point into b, so an empty array always throws.
		if (off >= b.length) {
			throw new IllegalArgumentException("off exceeds array length");
		}
		if (len < 1) {
			throw new IllegalArgumentException("len must be greater than 0");
		}
		// A len past the end of b is cut, e.g. length 10, off 8, len 5 copies 2 bytes.
		if (off + len > b.length) {
			len = b.length - off;
		}

		// create new buffer and copy (=concat sort of) to it
		final byte[] buffer = new byte[len + bb.remaining()];
		System.arraycopy(b, off, buffer, 0, len);
		bb.get(buffer, len, bb.remaining());
		// create a new wrapping ByteBuffer and return it
		return ByteBuffer.wrap(buffer);
	}

	/**
	 * Appends len bytes of b starting from off to the remaining bytes of bb.
	 *
	 * @param bb ByteBuffer to concat with
	 * @param b buffer with data to transfer
	 * @param off offset of first (and then len-many) bytes to transfer
	 * @param len number of bytes to transfer
	 * @return a ByteBuffer which starts (after a reset) with the remaining data of the &bb; and continues
	 * with the len bytes starting from off; the ByteBuffers current position will change.
	 */
	public static ByteBuffer concat(@Nonnull final ByteBuffer bb, @Nonnull final byte[] b, final int off, int len) {
		// check method arguments
		if (off < 0) {
			throw new IllegalArgumentException("off must not be negative");
		}
		if (off >= b.length) {
			throw new IllegalArgumentException("off exceeds array length");
		}
		if (len < 1) {
			throw new IllegalArgumentException("len must be greater than 0");
		}
		if (off + len > b.length) {
			len = b.length - off;
		}

		// create new buffer and copy (=concat sort of) to it
		final int remaining = bb.remaining();
		final byte[] buffer = new byte[remaining + len];
		bb.get(buffer, 0, remaining);
		System.arraycopy(b, off, buffer, remaining, len);
		// create a new wrapping ByteBuffer and return it
		return ByteBuffer.wrap(buffer);
	}

	/**
	 * Inserts len-many bytes from byte array source at offset sourceOff at the targetOff into the given
	 * ByteBuffer bb. Note that this method creates a new ByteBuffer which may lead to performance impacts.
	 *
	 * @param bb buffer to insert bytes into
	 * @param targetOff offset at which the bytes will be inserted
	 * @param source where from the bytes will be read
	 * @param sourceOff offset at which the source-bytes will be read
	 * @param len number of bytes to transfer
	 * @return bb if nothing could be changed or a newly created ByteBuffer which contains the additional bytes
	 */
	public static ByteBuffer insert(@Nonnull final ByteBuffer bb, final int targetOff, @Nullable byte[] source, final int sourceOff, int len) {
		// Returns the same instance with its position untouched.
		if (source == null || len == 0) {
			return bb;
		}
		// targetOff counts from bb's current position, e.g. position 3 and limit 10 allow 0 to 7.
		if (targetOff > bb.remaining()) {
			throw new IllegalArgumentException("targetOff exceeds length of target");
		}
		if (len < 0) {
			throw new IllegalArgumentException("len must not be negative");
		}
		// An empty source therefore always throws here when len is not 0.
		if (sourceOff >= source.length) {
			throw new IllegalArgumentException("sourceOff exceeds length of source");
		}
		if (sourceOff + len > source.length) {
			len = source.length - sourceOff;
		}

		// create result byte buffer
		byte[] b = new byte[bb.remaining() + len];

		if (targetOff == 0) {
			// first copy the new bytes from the source-byte array and then copy the remaining bytes from the ByteBuffer
			System.arraycopy(source, sourceOff, b, 0, len);
			bb.get(b, len, bb.remaining());
		}
		else if (targetOff == bb.remaining()) {
			// first copy the bytes from the ByteBuffer and then the new bytes from the source
			int bbremaining = bb.remaining();
			bb.get(b, 0, bbremaining);
			System.arraycopy(source, sourceOff, b, bbremaining, len);
		}
		else {
			// first copy the bytes from the ByteBuffer and before and after the new bytes from the source byte array
			bb.get(b, 0, targetOff);

			// bb's position has already moved by targetOff, so the next get copies only the tail.
			// E.g. 10 remaining, targetOff 4, len 3: 13 bytes holding bb[0..4), the 3 source
			// bytes, then bb[4..10).
			System.arraycopy(source, sourceOff, b, targetOff, len);

			// copy remaining
			bb.get(b, targetOff + len, bb.remaining());
		}

		// wrap the result byte array
		return ByteBuffer.wrap(b);
	}
}
