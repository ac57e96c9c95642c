/*
 * Counts how often each non-null string is added and keeps track of the most frequent one as it
 * goes. Counts live in a map of MutableInt so repeats increment in place; because the leader only
 * changes on a strictly higher count, ties keep the string that reached that count first.
 */
package ch.abacus.java;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StringsCounter
{
	private final HashMap<String, MutableInt> mStrings = new HashMap<>();
	private int mHighestCount;
	private String mHighestCountString;

	public int add(@Nullable String s)
	{
		if (s == null)
			return 0;

		int result = addIntern(s);

		// Strict comparison: if "a" and then "b" both reach 2, "a" stays the highest-count string.
		if (result > mHighestCount)
		{
			mHighestCount = result;
			mHighestCountString = s;
		}

		return result;
	}

	private int addIntern(@Nonnull String s)
	{
		MutableInt counter = mStrings.get(s);
		if (counter == null)
		{
			counter = new MutableInt(1);
			mStrings.put(s, counter);
		}
		else
			counter.increment();

		return counter.get();
	}

	public int get(@Nullable String s)
	{
		if (s == null)
			return 0;

		MutableInt counter = mStrings.get(s);
		return counter != null ? counter.get() : 0;
	}

	public void reset()
	{
		mStrings.clear();
		mHighestCount = 0;
		mHighestCountString = null;
	}

	public int getHighestCount()
	{
		return mHighestCount;
	}

	@Nullable
	public String getHighestCountString()
	{
		return mHighestCountString;
	}

	/**
	 * A highest count of 0 means nothing has been added since creation or reset, so the default is
	 * returned.
	 */
	public int getHighestCount(int defaultValue)
	{
		return mHighestCount == 0 ? defaultValue : mHighestCount;
	}

	@Nullable
	public String getHighestCountString(@Nullable String defaultValue)
	{
		return mHighestCount == 0 ? defaultValue : mHighestCountString;
	}

	public int size()
	{
		return mStrings.size();
	}

	/**
	 * The returned set is a read-only view of the live keys, so it reflects later adds and resets.
	 */
	public Set<String> set()
	{
		return Collections.unmodifiableSet(mStrings.keySet());
	}
}
