package ch.abacus.java.io;

import ch.abacus.java.IntUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * <p>
 * Wraps around an input stream stopping the handing out read information from the wrapped input stream once a pre-set limit is reached.
 * </p>
 * 
 */
public class LimitedInputStream extends CountingInputStream
{
	private final long mLimit;
	private boolean mLimitReached;
	private boolean mEOF;

	public LimitedInputStream(InputStream sourceInputStream, long limit)
	{
		super(sourceInputStream);
		// A limit of 0 is allowed; every read then returns -1 right away.
		if (limit < 0L) throw new IllegalArgumentException("Limit must not be negative");
		mLimit = limit;
	}

	private int checkEOF(int read)
	{
		if (read == -1) mEOF = true;
		return read;
	}

	@Override
	public int read() throws IOException
	{
		if (getRead() < mLimit)
		{
			return checkEOF(super.read());
		}
		// Set only when a read is attempted at the limit. Reading exactly up to the limit leaves
		// it false until the next call.
		if (!mLimitReached)
		{
			mLimitReached = true;
		}
		return -1;
	}

	@Override
	public int read(@Nonnull byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	@Override
	public int read(@Nonnull byte[] b, int off, int len) throws IOException
	{
		long read = getRead();
		if (read < mLimit)
		{
			// For example, with a limit of 100, 40 bytes read and len 8192, at most 60 bytes are
			// requested.
			int available = IntUtil.diffLong(mLimit, read);
			if (len > available)
			{
				return checkEOF(super.read(b, off, available));
			}
			return checkEOF(super.read(b, off, len));
		}
		if (!mLimitReached)
		{
			mLimitReached = true;
		}
		return -1;
	}

	@Override
	public long skip(long n) throws IOException
	{
		long read = getRead();
		if (read < mLimit)
		{
			int available = IntUtil.diffLong(mLimit, read);
			if (n > available)
			{
				return super.skip(available);
			}
			return super.skip(n);
		}
		if (!mLimitReached)
		{
			mLimitReached = true;
		}
		// Returns -1 rather than 0 once the limit is used up.
		return -1;
	}

	@Override
	public int available() throws IOException
	{
		long read = getRead();
		// For example, with a limit of 100, 40 bytes read and 500 bytes available below, this
		// reports 60.
		return Math.min(read > mLimit ? 0 : IntUtil.diffLong(mLimit, read), super.available());
	}

	/**
	 * <p>
	 * Get the remaining bytes that may be read according to the configured limit.
	 * </p>
	 * <p>
	 * Note: if more bytes than the given limit - as configured by {@linkplain #getLimit()} - have already been read this method will return 0 (zero), not a negative value.
	 * </p>
	 * 
	 * @return the remaining bytes on the stream - may be zero, but no negative value.
	 */
	public int remaining()
	{
		// A read count beyond the limit gives a negative difference, which is clamped to 0.
		int result = IntUtil.diffLong(mLimit, getRead());
		return result < 0 ? 0 : result;
	}

	/**
	 * <p>
	 * Get the remaining bytes that may be read according to the configured limit.
	 * </p>
	 * <p>
	 * Note: if more bytes than the given limit - as configured by {@linkplain #getLimit()} - have already been read this method will return 0 (zero), not a negative value.
	 * </p>
	 * 
	 * @return the remaining bytes on the stream - may be zero, but no negative value.
	 */
	public long remainingLong()
	{
		// Same as remaining() but without the int range, for limits above Integer.MAX_VALUE.
		long result = mLimit - getRead();
		return result < 0 ? 0 : result;
	}

	/**
	 * <p>
	 * Function hidden - though descending from a closable - to avoid this closing the underlying input stream.
	 * </p>
	 */
	@Override
	public void close()
	{
		/*
		 * this input stream should not close the underlying one.
		 */
	}

	/**
	 * <p>
	 * Reset all values which are relevant for the counters kept by us - as well as the relevant for the {@link #isLimitReached()}-result.
	 * </p>
	 */
	@Override
	public void resetValues()
	{
		mLimitReached = false;
		mEOF = false;
		// Clears both flags together with the inherited counters, so the limit applies afresh from
		// here.
		super.resetValues();
	}

	/**
	 * <p>
	 * Gets if the limit has been reached. To quantify this limit see {@link #getLimit()}.
	 * </p>
	 * 
	 * @return <code>true</code> if a read or skip was attempted after the limit had been reached.
	 */
	public boolean isLimitReached()
	{
		return mLimitReached;
	}

	/**
	 * <p>
	 * Tests if the end of the underlying stream has been reached.
	 * </p>
	 * 
	 * @return <code>true</code> if the underlying stream reported its end ("end of file"/"end of stream", EOF).
	 */
	public boolean isEOF()
	{
		return mEOF;
	}

	public long getLimit()
	{
		return mLimit;
	}

	/**
	 * <p>
	 * Check if the limit has been reached while the underlying stream did not report its end (EOF).
	 * </p>
	 * 
	 * @return <code>true</code> if the limit has been reached and the underlying stream has not reported an EOF.
	 */
	public boolean isOverflow()
	{
		// For example, with a limit of 10 on a 20-byte source, reading 10 bytes and then calling
		// read once more makes this true.
		return mLimitReached && !mEOF;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " (" + getRead() + "/" + mLimit + ")";
	}
}
