package ch.abacus.java.io;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * <p>
 * Lazy writer that simplifies wrapping anther writer on demand. It is lazy as
 * creation of the {@linkplain Writer} is done only at demand - i.e., with the
 * first <code>write</code> call to this instance.
 * </p>
 * 
 */
public abstract class LazyWriter extends Writer
{
	private Writer mWriter;
	private boolean mIsOpen;

	protected abstract Writer createWriter() throws IOException;

	/**
	 * Runs under the instance monitor, so only one writer is ever created.
	 */
	private synchronized Writer getWriter() throws IOException
	{
		if (mWriter == null)
		{
			mWriter = createWriter();
			mIsOpen = true;
		}
		return mWriter;
	}

	@Override
	public synchronized void write(@Nonnull char[] cbuf, int off, int len) throws IOException
	{
		// A zero length does not create the writer. A null array throws here instead of being
		// ignored.
		if (cbuf.length == 0 || len == 0)
		{
			return;
		}
		getWriter().write(cbuf, off, len);
	}

	@Override
	public synchronized void flush() throws IOException
	{
		// Before the first write there is nothing to flush, and flushing does not create the
		// writer.
		if (mWriter != null)
		{
			mWriter.flush();
		}
	}

	@Override
	public synchronized void close() throws IOException
	{
		// If nothing was written, close does nothing and isOpen() stays false.
		if (mWriter != null)
		{
			mWriter.close();
			mIsOpen = false;
		}
	}

	public synchronized boolean isOpen()
	{
		return mIsOpen;
	}
}
