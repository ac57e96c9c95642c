/*
 * Immutable dotted path of string segments used as an ordered, hashable key; its successor is
 * computed by incrementing segments with a strategy like an odometer, and the path grows when
 * every segment overflows.
 */
package ch.abacus.java.id;

import ch.abacus.java.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * InfiniteId implements immutable IDs consisting of string keys that must
 * obey a given InfiniteStrategy.
 *
 */
public final class InfiniteId implements Iterable<String>, Comparable<InfiniteId>
{
	/**
	 * Never empty; holds the array passed to the constructor.
	 */
	private final String[] mPath;

	private InfiniteId(final @Nonnull String... path)
	{
		if (path.length == 0) throw new IllegalArgumentException("empty array is not allowed");
		mPath = path;
	}

	@Override
	public Iterator<String> iterator()
	{
		return Arrays.asList(mPath).iterator();
	}

	@Override
	public String toString()
	{
		if (mPath.length == 1) return mPath[0];
		final StringBuilder sb = new StringBuilder();
		for (String s : mPath)
		{
			if (sb.length() > 0) sb.append('.');
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * Increments the last segment; a segment with no successor resets to strategy.first() and
	 * carries left, and when every segment overflows a first() segment is prepended. With segments
	 * a to z: a.z gives b.a, z.z gives a.a.a.
	 */
	public InfiniteId next(final InfiniteStrategy strategy)
	{
		final String[] newPath = Arrays.copyOf(mPath, mPath.length);
		int pos = newPath.length - 1;
		String s = strategy.next(newPath[pos]);
		while (s == null)
		{
			newPath[pos] = strategy.first();
			if (--pos < 0)
			{
				final String[] extPath = new String[newPath.length + 1];
				System.arraycopy(newPath, 0, extPath, 1, newPath.length);
				extPath[0] = strategy.first();
				return new InfiniteId(extPath);
			}
			s = strategy.next(newPath[pos]);
		}
		newPath[pos] = s;
		return new InfiniteId(newPath);
	}

	public static @Nonnull InfiniteId fromString(@Nonnull final String s)
	{
		return new InfiniteId(StringUtil.splitToArray(s, '.'));
	}

	public static @Nullable InfiniteId create(@Nullable Collection<String> path)
	{
		// Null or empty input yields null rather than an exception.
		return path != null && path.size() > 0 ? new InfiniteId(path.toArray(new String[path.size()])) : null;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final InfiniteId other = (InfiniteId)o;

		return Arrays.equals(mPath, other.mPath);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(mPath);
	}

	/**
	 * Shorter paths sort first, then segments compare as plain strings, not by the strategy, so z
	 * comes before a.a.
	 */
	@Override
	public int compareTo(InfiniteId o)
	{
		int res = mPath.length - o.mPath.length;
		if (res != 0) return res;

		for (int i = 0; i < mPath.length; i++)
		{
			res = mPath[i].compareTo(o.mPath[i]);
			if (res != 0) return res;
		}
		return 0;
	}
}
