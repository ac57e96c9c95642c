/*
 * Extends ArrayList<String> with helpers to build a list from multi-line text, parse and produce
 * joined strings, write and read UTF-8 files, and report a short line-by-line difference.
 */
package ch.abacus.java;

import ch.abacus.java.io.BufferedOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Lines extends ArrayList<String> implements Emptyable
{
	public Lines()
	{

	}

	public Lines(@Nullable Lines lines)
	{
		if (lines != null)
		{
			for (String line : lines)
			{
				addLines(line);
			}
		}
	}

	public Lines(@Nullable String text)
	{
		addLines(text);
	}

	public void addLines(@Nullable String text)
	{
		if (text != null)
		{
			for (String line : StringUtil.lines(text))
			{
				add(line);
			}
		}
	}

	public boolean addNonEmpty(@Nullable String s)
	{
		if (StringUtil.isEmpty(s))
		{
			return false;
		}
		else
		{
			add(s);
			return true;
		}
	}

	@Nonnull
	public static Lines fromString(String string)
	{
		Lines result = new Lines();
		parseLinesString(string, result);
		return result;
	}

	/**
	 * Reverses the format of ArrayList.toString: one leading '[' and one trailing ']' are removed
	 * and the rest is split on ", ", so "[a, b]" yields a and b.
	 */
	public static void parseLinesString(@Nullable String string, @Nonnull Collection<String> result)
	{
		if (StringUtil.isEmpty(string) == false)
		{
			if (string.startsWith("["))
			{
				string = string.substring(1);
			}

			if (string.endsWith("]"))
			{
				string = string.substring(0, string.length() - 1);
			}

			StringUtil.parseTokens(string, ", ", result);
		}
	}

	public String toLinesString()
	{
		return toString("\n");
	}

	public String toString(String lineDelimiter)
	{
		StringBuilder sb = new StringBuilder();

		for (String line : this)
		{
			// The delimiter goes only between lines, so no delimiter trails the last one.
			if (sb.length() > 0)
			{
				sb.append(lineDelimiter);
			}
			sb.append(line);
		}

		return sb.toString();
	}

	public void toFileUTF8(File file) throws IOException
	{
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
		{

			// Unlike toLinesString, every line including the last is followed by '\n'; an existing
			// file is overwritten.
			for (String line : this)
			{
				out.write(StringUtil.toUTF8(line));
				out.write('\n');
			}
		}
	}

	public static Lines fromUTF8(@Nullable InputStream inputStream) throws IOException
	{
		Lines result = new Lines();

		if (inputStream != null)
		{
			for (String line : StreamUtil.lines(inputStream, "utf-8"))
			{
				result.add(line);
			}
		}

		// Shrinks the backing array to the line count, since the list is complete.
		result.trimToSize();

		return result;
	}

	public int lineCount()
	{
		return size();
	}

	public String simpleDiffToString(@Nullable Lines other)
	{
		StringBuilder result = new StringBuilder();

		if (other != null)
		{
			if (lineCount() != other.lineCount())
			{
				result.append("LineCount: ").append(lineCount()).append(" != ").append(other.lineCount()).append("\n");
			}

			int count = 0;
			// Only the common prefix is compared, with positions reported 1-based, so extra
			// trailing lines show up only in the LineCount entry.
			for (int i = 0; i < Math.min(lineCount(), other.lineCount()); i++)
			{
				String l1 = get(i);
				String l2 = other.get(i);

				if (l1.equals(l2) == false)
				{
					if (result.length() > 0)
					{
						result.append("\n");
					}

					result.append("Diff@").append(i + 1).append("\n").
							append("  ").append(l1).append("\n").
							append("  ").append(l2);

					// count reaches 6 on the sixth difference, so at most six differences are
					// listed before "..." is appended and the loop ends.
					if (++count > 5)
					{
						result.append("\n...");
						break;
					}
				}
			}
		}
		else
		{
			result.append("Other = null");
		}

		return result.toString();
	}

	public void sort()
	{
		// String.compareTo orders by UTF-16 code unit, so uppercase comes first: B sorts before a.
		sort(String::compareTo);
	}
}
