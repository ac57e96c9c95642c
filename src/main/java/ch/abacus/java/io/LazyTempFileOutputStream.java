package ch.abacus.java.io;

import ch.abacus.java.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>
 * A lazy output stream that writes into a temp file. It is lazy as creation of
 * the {@linkplain FileOutputStream} is done only at demand - i.e., with the
 * first write operation to this instance.
 * </p>
 * 
 */
public class LazyTempFileOutputStream extends LazyOutputStream
{
	private final File mDir;
	private final String mPattern;
	private File mFile;
	private int mBufferSize;

	public LazyTempFileOutputStream(File dir, String pattern)
	{
		mDir = dir;
		mPattern = pattern;
	}

	@Override
	protected OutputStream createOutputStream() throws IOException
	{
		// The directory must exist before the temp file is created in it.
		FileUtil.mkdirs(mDir);
		// The file name is only known from here on; getFile() returns null before the first write.
		mFile = FileUtil.createTempFile(mPattern, mDir);
		// A buffer size of 0 or less opens a plain FileOutputStream; anything larger wraps it in a
		// buffered stream.
		return mBufferSize > 0 ? new BufferedOutputStream(new FileOutputStream(mFile), mBufferSize) : new FileOutputStream(mFile);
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

	public LazyTempFileOutputStream bufferSize(int bufferSize)
	{
		setBufferSize(bufferSize);
		return this;
	}
}
