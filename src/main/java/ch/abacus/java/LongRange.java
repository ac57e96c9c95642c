package ch.abacus.java;

import java.util.function.LongConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A simple range defined by a long start (inclusive) and a long end (inclusive)
 */
public class LongRange
	{
	private final long mStart;
	private final long mEnd;

	public LongRange(long pSingle)
		{
		this(pSingle, pSingle);
		}

	/**
	 * Keeps the bounds as given, so an end below the start makes an empty range.
	 */
	private LongRange(boolean pOrdered, long pStart, long pEnd)
		{
		mStart = pStart;
		mEnd = pEnd;
		}

	/**
	 * Bounds given in reverse are swapped: (5, 2) becomes 2..5.
	 */
	public LongRange(long pStart, long pEnd)
		{
		if(pStart > pEnd)
			{
			mStart = pEnd;
			mEnd = pStart;
			}
		else
			{
			mStart = pStart;
			mEnd = pEnd;
			}
		}

	public long getStart()
		{
		return mStart;
		}

	public long getEnd()
		{
		return mEnd;
		}

	public long getLength()
		{
		// Both ends are inclusive, so 10..20 has length 11.
		return mEnd - mStart + 1;
		}

	/**
	 * Parses the range. A range is defined as a String in the following format:
	 * <ul>
	 *     <li>[long] – the single index</li>
	 *     <li>[long] - [long] – from long to long</li>
	 *     <li>-[long] – from index 0 to specified long</li>
	 * </ul>
	 * Invalid formats (no valid parameter) result in null.
	 *
	 * @param pRange The range string.
	 *
	 * @return Either the range or null.
	 */
	@Nullable
	public static LongRange parse(@Nullable String pRange)
		{
		if(pRange == null)
			return null;

		pRange = pRange.trim();

		if(pRange.length() == 0)
			return null;

		int dash = pRange.indexOf('-');

		// A lone leading dash means "from 0": "-5" gives 0..5. With a second dash the first one is
		// a sign: "-3-5" gives -3..5.
		if(dash == 0)
			{
			// leading dash: check if there is another dash
			dash = pRange.indexOf('-', 1);

			if(dash == -1)
				{
				pRange = pRange.substring(1);

				if(!StringUtil.isLong(pRange))
					return null;

				return new LongRange(0, StringUtil.parseLong(pRange, -1));
				}
			}

		if(dash == -1)
			{
			// no dash
			if(!StringUtil.isLong(pRange))
				return null;

			return new LongRange(StringUtil.parseLong(pRange, -1));
			}

		// Splits at the first dash after position 0, so "3--7" gives "3" and "-7", and the swap in
		// the constructor yields -7..3.
		String from = pRange.substring(0, dash).trim();
		String to = pRange.substring(dash + 1).trim();

		if(StringUtil.isLong(from) && StringUtil.isLong(to))
			return new LongRange(StringUtil.parseLong(from, -1), StringUtil.parseLong(to, -1));

		return null;
		}

	@Override
	public String toString()
		{
		// Prints "10-20 (11)" for a range and "5 (1)" for a single value.
		return (getStart() != getEnd() ? (getStart() + "-") : "") + getEnd() + " (" + getLength() + ")";
		}
	
	@Nonnull
	public static LongRange of(long pFrom, long pTo)
	    {
	    return new LongRange(pFrom, pTo);
	    }

	public void forEach(LongConsumer pConsumer)
	    {
	    for(long i = mStart; i <= mEnd; i++)
	        pConsumer.accept(i);
	    }

	/**
	 * Size of the range -1 (!): (end - start).
	 *
	 * @return The delta.
	 */
	public long delta()
	    {
	    return mEnd - mStart;
	    }

	/**
	 * Cut off specified values. For example if the range is [10 to 20] and you call crop(2, 3) the resulting range is [12 to 17].
	 *
	 * @return The cropped LongRange.
	 */
	@Nonnull
	public LongRange crop(long pOffsetStart, long pOffsetEnd)
	    {
	    // Offsets that pass each other are swapped by the constructor: crop(8, 8) on 10..20 gives
	    // 12..18.
	    return new LongRange(mStart + pOffsetStart, mEnd - pOffsetEnd);
	    }

	/**
	 * Similar to {@link #crop(long, long)} but only cuts off the "to" value. For example if the range is [10 --> 20]
	 * and you call exclusiveTo(), the result is [10 --> 19]. Functionality is more or less identical to crop(0, 1).
	 *
	 * @return The cropped LongRange.
	 */
	@Nonnull
	public LongRange exclusiveTo()
	    {
	    // On a single-value range 5..5 the result is the empty range 5..4.
	    return new LongRange(true, mStart, mEnd - 1);
	    }

	/**
	 * Similar to {@link #crop(long, long)} but only cuts off the "from" value. For example if the range is [10 --> 20]
	 * and you call exclusiveFrom(), the result is [11 --> 20]. Functionality is more or less identical to crop(1, 0).
	 *
	 * @return The cropped LongRange.
	 */
	@Nonnull
	public LongRange exclusiveFrom()
	    {
	    return new LongRange(true, mStart + 1, mEnd);
	    }
	
	@Override
	public boolean equals(Object obj)
		{
		return obj instanceof LongRange && equals((LongRange)obj);
		}

	public boolean equals(@Nonnull LongRange pRange)
		{
		return mStart == pRange.mStart && mEnd == pRange.mEnd;
		}

	@Override
	public int hashCode()
		{
		return 31 * Long.hashCode(mStart) + Long.hashCode(mEnd);
		}
	}
