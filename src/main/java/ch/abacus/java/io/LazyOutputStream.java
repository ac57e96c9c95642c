/*
 * Defers creating the target stream until the first byte or non-empty array is written: getOut
 * asks the subclass's createOutputStream for it once, stores it, runs the optional before-first
 * hook and only then marks the stream open. Flush and close act only on a created stream, so
 * closing an unused instance opens nothing. Close runs the before-close hook and then closes the
 * target even if the hook throws. The hooks receive this wrapper, so their writes go back through
 * getOut, which returns the stored stream on re-entry because its monitor is reentrant.
 */
package ch.abacus.java.io;

import java.io.IOException;
import java.io.OutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * Lazy output streams have a lazy opening mechanism, i.e. they open the
 * designated stream at demand. They only will open the designated stream if it
 * is really needed i.e. at the first write call.
 * </p>
 * 
 */
public abstract class LazyOutputStream extends OutputStream
{
	private OutputStream mOut;
	private boolean mIsOpen;
	private IOConsumer<OutputStream> mBeforeFirst;
	private IOConsumer<OutputStream> mBeforeClose;

	protected abstract OutputStream createOutputStream() throws IOException;

	@Nonnull
	private synchronized OutputStream getOut() throws IOException
	{
		if (mOut == null)
		{
			mOut = createOutputStream();
			try
			{
				if (mBeforeFirst != null)
				{
					mBeforeFirst.accept(this);
				}
				mIsOpen = true;
			} finally
			{
				// mIsOpen is still false here only when the before-first hook threw, so the
				// freshly created stream is closed while that exception propagates.
				if (!mIsOpen)
				{
					mOut.close();
				}
			}
		}
		return mOut;
	}

	@Nullable
	protected synchronized OutputStream peekOut()
	{
		return mOut;
	}

	@Override
	public void write(int b) throws IOException
	{
		getOut().write(b);
	}

	@Override
	public void write(@Nonnull byte[] b) throws IOException
	{
		// A null or empty array returns before getOut, so it never triggers creation of the target
		// stream.
		if (b == null || b.length == 0)
		{
			return;
		}
		getOut().write(b);
	}

	@Override
	public void write(@Nonnull byte[] b, int off, int len) throws IOException
	{
		if (b == null || b.length == 0 || len == 0)
		{
			return;
		}
		getOut().write(b, off, len);
	}

	@Override
	public synchronized void flush() throws IOException
	{
		if (mOut != null)
		{
			mOut.flush();
		}
	}

	@Override
	public synchronized void close() throws IOException
	{
		if (mOut != null)
		{
			try
			{
				if (mBeforeClose != null)
				{
					mBeforeClose.accept(this);
				}
			} finally
			{
				mOut.close();
				mIsOpen = false;
			}
		}
	}

	public synchronized boolean isOpen()
	{
		return mIsOpen;
	}

	public synchronized IOConsumer<OutputStream> getBeforeFirst()
	{
		return mBeforeFirst;
	}

	public synchronized void setBeforeFirst(IOConsumer<OutputStream> beforeFirst)
	{
		mBeforeFirst = beforeFirst;
	}

	public synchronized IOConsumer<OutputStream> getBeforeClose()
	{
		return mBeforeClose;
	}

	public synchronized void setBeforeClose(IOConsumer<OutputStream> beforeClose)
	{
		mBeforeClose = beforeClose;
	}
}
