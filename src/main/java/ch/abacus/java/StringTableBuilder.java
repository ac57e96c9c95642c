/*
 * Lays out appended strings as a text table of fixed column count, filling cells row by row so
 * item i lands in column i % mColumns. Each render first calls buildRowInfo to find the widest
 * item per column, then toString or forEachRow walks the items in order, padding every column
 * except the last and ending each full row with the line delimiter. A dash separator line can
 * follow any zero-based row marked by addLineSeparatorAfter. Converters registered by exact
 * runtime class turn objects into cell text, and empty providers let appendIf(key, value) skip
 * pairs whose value counts as empty.
 */
package ch.abacus.java;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;

public class StringTableBuilder
{
	/**
	 * Column count used as the modulus for every item index; a new row starts after each mColumns
	 * items.
	 */
	private int mColumns = 2;
	private String mLineDelimiter = "\n";
	private int mPadWidth = 1;
	/**
	 * Created lazily by items(); null and an empty list both mean there is nothing to render.
	 */
	private ArrayList<String> mItems;
	/**
	 * Zero-based indices of rows followed by a separator line; stays null until the first
	 * addLineSeparatorAfter call.
	 */
	private IntSet mLineSeparators;
	private boolean mLineSeparatorsWithGap;
	private boolean mShowLineSeparators = true;
	/**
	 * Both provider maps are looked up with getClass(), so only the exact registered class
	 * matches, never a subclass.
	 */
	private final HashMap<Class< ? >, Function<Object, Emptyable>> mEmptyProviders = new HashMap<>();
	private final HashMap<Class< ? >, Function<Object, String>> mToStringProviders = new HashMap<>();

	public int getColumns()
	{
		return mColumns;
	}

	public void setColumns(int value)
	{
		// Zero is rejected because getColumn and buildRowInfo take the item index modulo the
		// column count.
		if (value < 1)
			throw new IllegalArgumentException("must be > 0");
		mColumns = value;
	}

	public boolean isEmpty()
	{
		return mItems == null || mItems.isEmpty();
	}

	public String getLineDelimiter()
	{
		return mLineDelimiter;
	}

	public void setLineDelimiter(@Nonnull String value)
	{
		mLineDelimiter = value;
	}

	public int getPadWidth()
	{
		return mPadWidth;
	}

	public void setPadWidth(int value)
	{
		mPadWidth = value;
	}

	@Nonnull
	private ArrayList<String> items()
	{
		if (mItems == null)
			mItems = new ArrayList<>();
		return mItems;
	}

	@Nonnull
	public StringTableBuilder append()
	{
		// Adds one empty cell, which still occupies a column and shifts later items to the right.
		items().add("");
		return this;
	}

	@Nonnull
	public StringTableBuilder append(Object obj)
	{
		// Goes through toStringIntern so registered converters apply and null becomes an empty
		// cell.
		return append(toStringIntern(obj));
	}

	@Nonnull
	public StringTableBuilder append(String str)
	{
		items().add(str);
		return this;
	}

	@Nonnull
	public StringTableBuilder append(StringBuffer sb)
	{
		items().add(sb.toString());
		return this;
	}

	@Nonnull
	public StringTableBuilder append(CharSequence s)
	{
		items().add(s.toString());
		return this;
	}

	@Nonnull
	public StringTableBuilder append(char str[])
	{
		items().add(new String(str));
		return this;
	}

	@Nonnull
	public StringTableBuilder append(boolean b)
	{
		items().add(String.valueOf(b));
		return this;
	}

	@Nonnull
	public StringTableBuilder append(int i)
	{
		items().add(String.valueOf(i));
		return this;
	}

	@Nonnull
	public StringTableBuilder append(long l)
	{
		items().add(String.valueOf(l));
		return this;
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		toString(result);
		return result.toString();
	}

	/**
	 * Layout snapshot for one render: per-column widths and total width, plus the text and row
	 * index of a single emitted line.
	 */
	public static class RowInfo
	{
		private final StringTableBuilder mOwner;
		private final int[] mColumnWidths;
		private final int mTableWidth;
		private final boolean mVirtual;
		private final String mLine;
		private final int mRow;

		RowInfo(StringTableBuilder owner, int[] columnWidths, int tableWidth, boolean virtual, String line, int row)
		{
			mOwner = owner;
			mColumnWidths = columnWidths;
			mTableWidth = tableWidth;
			mVirtual = virtual;
			mLine = line;
			mRow = row;
		}

		public int getColumnWith(int column)
		{
			return mColumnWidths[column];
		}

		public int getTableWidth()
		{
			return mTableWidth;
		}

		public StringTableBuilder getOwner()
		{
			return mOwner;
		}

		public boolean isVirtual()
		{
			return mVirtual;
		}

		public String getLine()
		{
			return mLine;
		}

		public int getRow()
		{
			return mRow;
		}

		/**
		 * Copies keep the same width array and table width, so all lines of one render share one
		 * layout.
		 */
		public RowInfo update(boolean virtual, String line, int row)
		{
			return new RowInfo(mOwner, mColumnWidths, mTableWidth, virtual, line, row);
		}
	}

	@Nonnull
	public RowInfo buildRowInfo()
	{
		// Widths cover all items at once, so one long cell widens its whole column; null cells
		// count as width 0.
		int[] columnWidths = new int[mColumns];

		// Example with 2 columns and items "a", "bbb", "cc", "d": column 0 gets max(1, 2) = 2,
		// column 1 gets max(3, 1) = 3.
		for (int i = 0; i < mItems.size(); i++)
		{
			int col = i % mColumns;
			String item = mItems.get(i);
			if (item != null && item.length() > columnWidths[col])
				columnWidths[col] = item.length();
		}

		int tableWidth = 0;
		for (int columnWidth : columnWidths)
		{
			tableWidth += columnWidth;
			tableWidth += mPadWidth;
		}
		// The loop adds a gap after every column; removing the last one leaves gaps only between
		// columns, so widths 2 and 3 with pad 1 give 2+1+3 = 6.
		tableWidth -= mPadWidth;
		return new RowInfo(this, columnWidths, tableWidth, false, null, 0);
	}

	public int getColumn(int index)
	{
		return index % mColumns;
	}

	/**
	 * Non-last columns are passed to StringUtil.rightPad with the column width so the next column
	 * lines up; the last column is left as is, and a null cell becomes "" except in the last
	 * column, where StringUtil.pad(width) is used.
	 */
	public String getColumnItem(int column, int index, int width)
	{
		String item = mItems.get(index);
		if (item == null)
		{
			if (column != mColumns - 1)
				item = "";
			else
				item = StringUtil.pad(width);
		}
		else if (column != mColumns - 1)
			item = StringUtil.rightPad(item, ' ', width);

		return item;
	}

	public void toString(StringBuilder result)
	{
		if (mItems == null || mItems.isEmpty())
			return;

		RowInfo rowInfo = buildRowInfo();

		int row = 0;
		// If the item count is not a multiple of the column count, the final partial row ends
		// after its last cell and the gap that follows it, with no delimiter.
		for (int i = 0; i < mItems.size(); i++)
		{
			int col = getColumn(i);

			result.append(getColumnItem(col, i, rowInfo.getColumnWith(col)));

			if (col == mColumns - 1)
			{
				// The delimiter goes only between rows, so the output never ends with one, and a
				// separator after the last row is never drawn.
				if (i != mItems.size() - 1)
				{
					result.append(mLineDelimiter);

					if (showLineSeparators() && mLineSeparators != null && mLineSeparators.contains(row))
					{
						result.append(getLineSeparator(rowInfo));
						result.append(mLineDelimiter);
					}

					// Counting only completed rows keeps row aligned with the zero-based indices
					// passed to addLineSeparatorAfter.
					row++;
				}
			}
			else
				result.append(StringUtil.pad(mPadWidth));
		}
	}

	/**
	 * With the gap style, dash runs match each column width and are joined by the column gap
	 * (widths 2 and 3 give runs of 2 and 3 dashes); otherwise one run spans the full table width,
	 * 6 in that example.
	 */
	private String getLineSeparator(RowInfo rowInfo)
	{
		if (lineSeparatorsWithGap())
		{
			StringBuilder line = new StringBuilder();
			for (int columnIndex = 0; columnIndex < getColumns(); columnIndex++)
			{
				line.append(StringUtil.pad("-", rowInfo.getColumnWith(columnIndex)));
				if (columnIndex != getColumns() - 1)
					line.append(StringUtil.pad(mPadWidth));
			}
			return line.toString();
		}
		else
			return StringUtil.pad("-", rowInfo.getTableWidth());
	}

	/**
	 * Hands each complete row to the consumer as a non-virtual RowInfo, and each separator line as
	 * a virtual one carrying the row it follows; the consumer is called only when a last-column
	 * cell is reached, so a trailing partial row is not passed on.
	 */
	public void forEachRow(@Nonnull Consumer<RowInfo> consumer)
	{
		if (mItems == null || mItems.isEmpty())
			return;

		RowInfo rowInfo = buildRowInfo();

		int row = 0;
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < mItems.size(); i++)
		{
			int col = getColumn(i);

			line.append(getColumnItem(col, i, rowInfo.getColumnWith(col)));

			if (col == mColumns - 1)
			{
				// The row is delivered before its separator, matching the order toString writes
				// them.
				consumer.accept(rowInfo.update(false, line.toString(), row));
				if (i != mItems.size() - 1)
				{
					if (showLineSeparators() && mLineSeparators != null && mLineSeparators.contains(row))
					{
						consumer.accept(rowInfo.update(true, getLineSeparator(rowInfo), row));
					}
					row++;
				}
				// A fresh builder per row keeps a delivered line's text independent of later rows.
				line = new StringBuilder();
			}
			else
				line.append(StringUtil.pad(mPadWidth));
		}
	}

	@Nonnull
	protected String toStringIntern(Object o)
	{
		if (o == null)
			return "";

		// A registered converter that returns null still yields an empty cell rather than null.
		Function<Object, String> converter = mToStringProviders.get(o.getClass());
		if (converter == null)
			return o.toString();
		String s = converter.apply(o);
		return s != null ? s : "";
	}

	/**
	 * Each argument becomes its own cell; a null array adds nothing, while a null element adds an
	 * empty cell.
	 */
	@Nonnull
	public StringTableBuilder append(Object... objects)
	{
		if (objects != null)
		{
			for (Object obj : objects)
			{
				append(toStringIntern(obj));
			}
		}
		return this;
	}

	/**
	 * Same as append(Object...) but only when condition holds.
	 */
	@Nonnull
	public StringTableBuilder appendIf(boolean condition, Object... objects)
	{
		if (condition)
		{
			if (objects != null)
			{
				for (Object obj : objects)
				{
					append(toStringIntern(obj));
				}
			}
		}
		return this;
	}

	/**
	 * Appends key and value as two consecutive cells, or neither, so key/value pairs stay in step
	 * with the columns; a null key or value adds nothing.
	 */
	@Nonnull
	public StringTableBuilder appendIf(String key, Object value)
	{
		if (key == null || value == null)
			return this;

		if (value instanceof CharSequence)
		{
			if (!((CharSequence) value).isEmpty())
			{
				append(key);
				append(value);
			}
		}
		else if (value instanceof Emptyable)
		{
			if (!((Emptyable) value).isEmpty())
			{
				append(key);
				append(value);
			}
		}
		else
		{
			// For other types the emptiness check comes from a provider registered for the exact
			// class; with no provider, or a provider returning null, the pair is always appended.
			Function<Object, Emptyable> emptyProvider = mEmptyProviders.get(value.getClass());
			if (emptyProvider != null)
			{
				Emptyable emptyable = emptyProvider.apply(value);
				if (emptyable != null)
				{
					if (!emptyable.isEmpty())
					{
						append(key);
						append(value);
					}
				}
				else
				{
					append(key);
					append(value);
				}
			}
			else
			{
				append(key);
				append(value);
			}
		}
		return this;
	}

	/**
	 * Row indices are zero-based and the line is drawn after that row, both in toString and
	 * forEachRow.
	 */
	public void addLineSeparatorAfter(int row)
	{
		if (mLineSeparators == null)
			mLineSeparators = new IntSet();
		mLineSeparators.add(row);
	}

	public void removeLineSeparatorAfter(int row)
	{
		if (mLineSeparators != null)
			mLineSeparators.remove(row);
	}

	public boolean lineSeparatorsWithGap()
	{
		return mLineSeparatorsWithGap;
	}

	public void setLineSeparatorsWithGap(boolean value)
	{
		mLineSeparatorsWithGap = value;
	}

	public boolean showLineSeparators()
	{
		return mShowLineSeparators;
	}

	public void setShowLineSeparators(boolean value)
	{
		mShowLineSeparators = value;
	}

	/**
	 * The cast is unchecked; a provider registered again for the same class replaces the earlier
	 * one.
	 */
	public <T> void registerEmptyProvider(@Nonnull Class<? extends T> cls, @Nonnull Function<T, Emptyable> emptyProvider)
	{
		// noinspection unchecked
		mEmptyProviders.put(cls, (Function<Object, Emptyable>) emptyProvider);
	}

	public void unregisterEmptyProvider(@Nonnull Class< ? > cls)
	{
		mEmptyProviders.remove(cls);
	}

	public <T> void registerToStringConverter(@Nonnull Class<? extends T> cls, @Nonnull Function<T, String> converter)
	{
		mToStringProviders.put(cls, (Function<Object, String>) converter);
	}

	public void unregisterToStringConverter(@Nonnull Class< ? > cls)
	{
		mToStringProviders.remove(cls);
	}

	/**
	 * Only the cells are removed; separator rows, providers, converters and layout settings stay
	 * in place for the next content.
	 */
	public void clear()
	{
		if (mItems != null)
			mItems.clear();
	}
}
