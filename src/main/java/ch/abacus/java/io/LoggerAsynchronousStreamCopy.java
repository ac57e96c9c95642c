/*
 * Reads an input stream and logs its content to a java.util.logging Logger one line at a time,
 * each message led by the optional prefix and a space. Bytes gather in a buffer until a newline
 * arrives or the buffer exceeds 64K. Then the buffer is logged, passed to handleFilterWrite,
 * counted and reset, and the newline itself is not kept. At end of stream any remaining partial
 * line is handled the same way. The loop stops on end of stream, mStop or a thread interrupt, and
 * on every exit sets mStop and, if configured, closes the input.
 */
package ch.abacus.java.io;

import ch.abacus.java.IntUtil;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * Asynchronous copy of an input stream into a logger, line by line.
 * </p>
 * 
 */
public class LoggerAsynchronousStreamCopy extends AsynchronousStreamCopy<InputStream, OutputStream>
{
	private final String mPrefix;
	private final Logger mLogger;
	private final Level mLevel;

	public LoggerAsynchronousStreamCopy(@Nullable String prefix, @Nonnull InputStream in, boolean closeInputStreamWhenFinished, @Nonnull Logger logger, @Nonnull Level level, boolean immediateStart)
	{
		super(in, closeInputStreamWhenFinished, null, false);
		// When StringUtil.is(prefix) is false, messages get no leading text; a prefix "cmd" gives
		// messages such as "cmd hello".
		mPrefix = StringUtil.is(prefix) ? prefix + " " : "";
		mLogger = logger;
		mLevel = level;
		if (immediateStart)
		{
			start();
		}
	}

	@Override
	protected void copy() throws IOException
	{
		ByteArrayOutputStream copyBuffer;
		try
		{
			copyBuffer = new ByteArrayOutputStream();
			try
			{
				byte[] buffer = new byte[8192];
				while (true)
				{
					if (mStop)
					{
						return;
					}
					int read;
					read = mIn.read(buffer);
					if (read == -1)
					{
						byte[] tempBuffer = copyBuffer.toByteArray();
						if (tempBuffer.length > 0)
						{
							// new String decodes with the platform default charset, so multi-byte
							// text depends on that setting.
							mLogger.log(mLevel, mPrefix + new String(tempBuffer));
							handleFilterWrite(tempBuffer, 0, tempBuffer.length);
							incBytesCopied(tempBuffer.length);
						}
						break;
					}
					if (read > 0)
					{
						for (int i = 0; i < read; i++)
						{
							// log a line on each newline or once the line buffer exceeds 64K
							if (buffer[i] == '\n' || copyBuffer.size() > IntUtil.kilo(64))
							{
								byte[] tempBuffer = copyBuffer.toByteArray();
								if (tempBuffer.length > 0)
								{
									mLogger.log(mLevel, mPrefix + new String(tempBuffer));
									handleFilterWrite(tempBuffer, 0, tempBuffer.length);
									incBytesCopied(tempBuffer.length);
								}
								copyBuffer.reset();
								continue;
							}
							copyBuffer.write(buffer[i]);
						}
					}
					Thread.yield();
					// Thread.interrupted also clears the interrupt flag, and the partial line
					// still in copyBuffer is not logged on this path.
					if (Thread.interrupted())
					{
						break;
					}
				}
			} finally
			{
				if (copyBuffer != null)
				{
					copyBuffer.close();
				}
			}
		} finally
		{
			mStop = true;
			if (mCloseInputStreamWhenFinished)
			{
				StreamUtil.close(mIn);
			}
		}
	}
}
