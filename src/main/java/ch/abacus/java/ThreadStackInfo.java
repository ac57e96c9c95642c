/*
 * Pairs a captured stack trace with per-depth log info so a stack dump can show, next to each
 * frame, the text recorded for it. Element records a thread id, a stack depth taken when it was
 * created and a shortened one-line log text; its close hands it back to LogUtil, so it can be used
 * in try-with-resources. getInfo turns a top-based frame index into the depth key of the map, and
 * toString formatting is delegated to ExceptionUtil with this object supplying the per-frame info.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.NonEmpty;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ThreadStackInfo implements StackInfoProvider
{
	private final IntMap<Element> mInfos;
	private final StackTraceElement[] mStackTraceElements;

	public static class Element implements AutoCloseable
	{
		private final long mThreadId;
		private final int mStackIndex;
		private final String mLogInfo;

		private Element(long threadId, int stackIndex, String logInfo)
		{
			mThreadId = threadId;
			mStackIndex = stackIndex;
			if (logInfo != null)
			{
				// Text longer than 500 characters is cut to 500 and marked with " ..."; newlines
				// then become backslashes so the info stays on one line.
				if (logInfo.length() > 500)
					logInfo = logInfo.substring(0, 500) + " ...";
				logInfo = logInfo.replace('\n', '\\');
			}
			mLogInfo = logInfo;
		}

		public int getStackIndex()
		{
			return mStackIndex;
		}

		public String getLogInfo()
		{
			return mLogInfo;
		}

		public long getThreadId()
		{
			return mThreadId;
		}

		@Override
		public void close()
		{
			LogUtil.releaseInternalStackInfo(this);
		}
	}

	/**
	 * Shared placeholder whose close does nothing, for callers that need an Element but recorded
	 * no info.
	 */
	final static Element EMPTY_ELEMENT = new Element(-1, 0, null)
	{
		@Override
		public void close()
		{
		}
	};

	ThreadStackInfo(IntMap<Element> infos, StackTraceElement[] stackTraceElements)
	{
		mInfos = infos;
		mStackTraceElements = stackTraceElements;
	}

	@Override @Nullable
	public String getInfo(int stackIndex)
	{
		if (mInfos != null)
		{
			// infos are keyed by stack depth counted from the bottom of the stack
			Element element = mInfos.get(mStackTraceElements.length + 1 - stackIndex);
			return element == null ? null : element.getLogInfo();
		}
		return null;
	}

	@Override public String toString()
	{
		return ExceptionUtil.stackTrace(mStackTraceElements, this);
	}

	public void toStringBuilder(@Nonnull StringBuilder stringBuilder)
	{
		ExceptionUtil.stackTrace(mStackTraceElements, stringBuilder, this);
	}

	/**
	 * Depth is the current stack length minus stackOffset, so with 12 frames and offset 2 the
	 * element is stored at depth 10; an empty or missing stack yields null.
	 */
	@Nullable
	static Element getElement(@Nonnull Thread thread, @Nonnull @NonEmpty String logInfo, int stackOffset)
	{
		StackTraceElement[] stackElements = thread.getStackTrace();
		return stackElements != null && stackElements.length > 0
				? new Element(thread.getId(), stackElements.length - stackOffset, logInfo)
				: null;
	}

	/**
	 * Compares every frame element by element; null is never equal.
	 */
	public boolean allStackElementsEqual(@Nullable ThreadStackInfo other)
	{
		return other != null && Arrays.equals(mStackTraceElements, other.mStackTraceElements);
	}
}
