/*
 * Reads text lines lazily from an input stream and is its own Iterable, so one instance serves a
 * single for-each pass. hasNext reads ahead one line into mCurrentLine, creating the reader on
 * first use, and next hands that line out and clears it. When a read yields no line or fails,
 * finish marks the iterator finished, optionally closes the stream and runs the after-end
 * callback. The polling methods wait for a slowly growing stream by sleeping and asking again.
 */
package ch.abacus.java;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;

public class LineIterator implements Iterable<String>, Iterator<String>
{
	private static final Logger LOG = Logger.getLogger(LineIterator.class.getName());
	public static final LineIterator EMPTY = new LineIterator(null, null, null);

	private final InputStream mInputStream;
	private final String mCharset;
	private final Runnable mRunnableAfterEnd;

	private BufferedReader mReader;
	private String mCurrentLine;
	private boolean mAutoTrim;
	private boolean mSkipEmptyLines;
	private boolean mCloseStreamOnFinish;
	private boolean mFinished;

	public LineIterator(@Nullable InputStream inputStream)
	{
		this(inputStream, Charset.defaultCharset().name(), null);
	}

	public LineIterator(@Nullable InputStream inputStream, @Nullable String charset)
	{
		this(inputStream, charset, null);
	}

	public LineIterator(@Nullable InputStream inputStream, @Nullable String charset, @Nullable Runnable runnableAfterEnd)
	{
		mInputStream = inputStream;
		mCharset = charset;
		mRunnableAfterEnd = runnableAfterEnd;
	}

	public boolean isAutoTrim()
	{
		return mAutoTrim;
	}

	public void setAutoTrim(boolean autoTrim)
	{
		mAutoTrim = autoTrim;
	}

	public boolean isSkipEmptyLines()
	{
		return mSkipEmptyLines;
	}

	public void setSkipEmptyLines(boolean skipEmptyLines)
	{
		mSkipEmptyLines = skipEmptyLines;
	}

	public boolean isCloseStreamOnFinish()
	{
		return mCloseStreamOnFinish;
	}

	public void setCloseStreamOnFinish(boolean closeStreamOnFinish)
	{
		mCloseStreamOnFinish = closeStreamOnFinish;
	}

	@Override
	public boolean hasNext()
	{
		if (isSkipEmptyLines())
		{
			if (hasNextIntern() == false)
			{
				return false;
			}

			// Empty lines are consumed here rather than in next, so after a true result the
			// buffered line is known to be non-empty.
			while (StringUtil.isEmpty(mCurrentLine))
			{
				next();
				if (hasNextIntern() == false)
				{
					return false;
				}
			}

			return true;
		}
		else
		{
			return hasNextIntern();
		}
	}

	private boolean hasNextIntern()
	{
		if (StreamUtil.isValid(mInputStream) == false)
		{
			return false;
		}

		try
		{
			if (mReader == null)
			{
				// A null charset falls back to the platform default; the reader uses a 256 KiB
				// buffer.
				mReader = new BufferedReader(mCharset != null ? new InputStreamReader(mInputStream, mCharset) : new InputStreamReader(mInputStream), 256 * 1024);
				mCurrentLine = mReader.readLine();
			}
			else if (mCurrentLine == null)
			{
				// Only reads when next has cleared the buffered line, so repeated hasNext calls
				// never skip a line.
				mCurrentLine = mReader.readLine();
			}
		}
		catch (IOException e)
		{
			// Errors after finish, for instance because finish closed the stream, are not logged.
			if (mFinished == false)
			{
				LOG.log(Level.WARNING, String.valueOf(mInputStream), e);
			}
			mCurrentLine = null;
		}

		if (mCurrentLine == null)
		{
			// Runs on each call that finds no line, so after the end every further hasNext repeats
			// the close and the callback.
			finish();
		}

		return mCurrentLine != null;
	}

	@Override
	public String next()
	{
		String line = mCurrentLine;

		if (line == null)
		{
			throw new IllegalStateException();
		}

		// Calling next twice without hasNext in between throws IllegalStateException, because the
		// buffered line is gone.
		mCurrentLine = null;

		return isAutoTrim() ? line.trim() : line;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException("Not modifiable!");
	}

	@Override
	public Iterator<String> iterator()
	{
		return this;
	}

	public void finish()
	{
		mFinished = true;
		if (isCloseStreamOnFinish())
		{
			StreamUtil.close(mInputStream);
		}

		if (mRunnableAfterEnd != null)
		{
			mRunnableAfterEnd.run();
		}
	}

	/**
	 * Blocks until a line matches, with no time limit; every line read while waiting is consumed,
	 * including the matching one.
	 */
	public void waitForLinePattern(String pattern, boolean ignoreCase, int pollSeconds)
	{
		if (pollSeconds <= 0)
		{
			throw new IllegalArgumentException("pollSeconds must be greater than 0");
		}

		boolean waiting = false;

		for (;;)
		{
			if (hasNext())
			{
				waiting = false;

				String line = next();
				if (StringUtil.strLike(line, pattern, ignoreCase))
				{
					return;
				}
			}
			else
			{
				if (waiting == false)
				{
					waiting = true;
				}

				ThreadUtil.sleepSafe(pollSeconds * 1000);
			}
		}
	}

	public String pollNext(int pollSeconds)
	{
		if (pollSeconds <= 0)
		{
			throw new IllegalArgumentException("pollSeconds must be greater than 0");
		}

		boolean waiting = false;

		while (hasNext() == false)
		{
			if (waiting == false)
			{
				waiting = true;
			}

			ThreadUtil.sleepSafe(pollSeconds * 1000);
		}

		return next();
	}

	/**
	 * Collects only the lines not yet consumed, leaving the iterator exhausted.
	 */
	public ArrayList<String> toArrayList()
	{
		ArrayList<String> result = new ArrayList<>();
		for (String string : this)
		{
			result.add(string);
		}
		return result;
	}

	public void toCollection(@Nullable Collection<String> collection)
	{
		if (collection != null)
		{
			for (String string : this)
			{
				collection.add(string);
			}
		}
	}
}
