package ch.abacus.java.io;

import ch.abacus.java.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 * <p>
 * A lazy output stream that writes into a file. It is lazy as creation of the
 * {@linkplain FileOutputStream} is done only at demand - i.e., with the first
 * write operation to this instance.
 * </p>
 * 
 */
public class LazyFileOutputStream extends LazyOutputStream
{
	private final File mFile;
	private final boolean mAppend;
	private int mBufferSize;
	private boolean mOpened;

	public LazyFileOutputStream(String name)
	{
		this(name != null ? new File(name) : null, false);
	}

	public LazyFileOutputStream(String name, boolean append)
	{
		this(name != null ? new File(name) : null, append);
	}

	public LazyFileOutputStream(File file)
	{
		this(file, false);
	}

	public LazyFileOutputStream(File file, boolean append)
	{
		mFile = file;
		mAppend = append;
	}

	@Override
	protected OutputStream createOutputStream() throws IOException
	{
		// Parent directories are created before the file is opened.
		FileUtil.mkdirsParent(mFile);
		// Any opening after the first one appends, so earlier written bytes are kept.
		FileOutputStream fileOut = new FileOutputStream(mFile, mAppend || mOpened);
		mOpened = true;
		// A buffer size of 0 or less opens a plain FileOutputStream; anything larger wraps it in a
		// buffered stream.
		return mBufferSize > 0 ? new BufferedOutputStream(fileOut, mBufferSize) : fileOut;
	}

	public File getFile()
	{
		return mFile;
	}

	public int getBufferSize()
	{
		return mBufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		mBufferSize = bufferSize;
	}

	public LazyFileOutputStream bufferSize(int bufferSize)
	{
		setBufferSize(bufferSize);
		return this;
	}

	public void writeByteBuffer(@Nullable ByteBuffer nioByteBuffer) throws IOException
	{
		if (nioByteBuffer != null && nioByteBuffer.remaining() > 0)
		{
			OutputStream out = peekOut();
			if (out == null)
			{
				// Forced to 0 so createOutputStream returns a plain FileOutputStream, which the
				// cast below needs. The setting stays 0 for any later opening.
				setBufferSize(0);
				// This stream is closed after this one write and is not kept; peekOut() stays
				// null.
				try (FileOutputStream fout = (FileOutputStream) createOutputStream())
				{
					// The read-only view has its own position, so the caller's buffer is not
					// advanced.
					fout.getChannel().write(nioByteBuffer.asReadOnlyBuffer());
				}
			}
			else if (out instanceof FileOutputStream fout)
			{
				// for standard file outputs use a more advanced write.
				fout.getChannel().write(nioByteBuffer.asReadOnlyBuffer());
			}
			else
			{
				// A read-only view, so get() below leaves the caller's position untouched.
				ByteBuffer bb = nioByteBuffer.asReadOnlyBuffer();
				if (bb.hasArray())
				{
					write(bb.array());
				}
				else
				{
					// no direct array access - copy the remaining bytes into a byte array and write that.
					byte[] buffer = new byte[bb.remaining()];
					bb.get(buffer);
					write(buffer);
				}
			}
		}
	}
}
