package ch.abacus.java.io;

import ch.abacus.java.StreamUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * <p>
 * A lazy writer that writes into a file. It is lazy as creation of the
 * {@linkplain FileWriter} is done only at demand - i.e., with the first
 * <code>write</code> call to this instance.
 * </p>
 * 
 */
public class LazyFileWriter extends LazyWriter
{
	private final File mFile;
	private final boolean mAppend;
	/**
	 * false by default, so opening errors are thrown unless this is switched on.
	 */
	private boolean mUseNullWriterOnCreationException;

	public LazyFileWriter(String name)
	{
		// A null name is passed on as a null File; nothing fails until the first write opens it.
		this(name != null ? new File(name) : null, false);
	}

	public LazyFileWriter(String name, boolean append)
	{
		this(name != null ? new File(name) : null, append);
	}

	public LazyFileWriter(File file)
	{
		this(file, false);
	}

	public LazyFileWriter(File file, boolean append)
	{
		mFile = file;
		mAppend = append;
	}

	@Override
	protected Writer createWriter() throws IOException
	{
		// With the flag set, a failure to open the file gives StreamUtil.emptyWriter() instead,
		// and the IOException is not passed on.
		if (isUseNullWriterOnCreationException())
		{
			try
			{
				return new FileWriter(mFile, mAppend);
			} catch (IOException e)
			{
				return StreamUtil.emptyWriter();
			}
		}
		return new FileWriter(mFile, mAppend);
	}

	public File getFile()
	{
		return mFile;
	}

	public boolean isUseNullWriterOnCreationException()
	{
		return mUseNullWriterOnCreationException;
	}

	public void setUseNullWriterOnCreationException(boolean useNullWriterOnCreationException)
	{
		mUseNullWriterOnCreationException = useNullWriterOnCreationException;
	}

	public LazyFileWriter useNullWriterOnCreationException(boolean useNullWriterOnCreationException)
	{
		setUseNullWriterOnCreationException(useNullWriterOnCreationException);
		return this;
	}
}
