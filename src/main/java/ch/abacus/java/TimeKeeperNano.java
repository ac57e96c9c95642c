/*
 * Measures elapsed nanoseconds from a start point. The start point is System.nanoTime() plus an
 * optional offset, and the age is rendered through StringUtil or as BigDecimal milliseconds. reset
 * moves the start point, and every query reads the clock afresh. The static helpers build
 * nanosecond ages from calendar-style parts for use with compareTo.
 */
package ch.abacus.java;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class TimeKeeperNano
{
	private static final long BASE_TO_SECONDS = 1_000_000_000; //NANOSECONDS

	private volatile long mStartTime; // from System.nanoTime(), plus the given offset

	public TimeKeeperNano()
	{
		this(0);
	}

	public TimeKeeperNano(long timeOffset)
	{
		// A positive offset places the start in the future, so getAge is smaller and can be
		// negative until the clock passes it.
		mStartTime = System.nanoTime() + timeOffset;
	}

	public void reset(long timeOffset)
	{
		mStartTime = System.nanoTime() + timeOffset;
	}

	public void reset()
	{
		reset(0);
	}

	public long getStartTime()
	{
		return mStartTime;
	}

	public long getAge()
	{
		return System.nanoTime() - mStartTime;
	}

	private static final long[] POWERS = {604_800_000_000_000L, 86_400_000_000_000L, 3_600_000_000_000L, 60_000_000_000L, 1_000_000_000L, 1_000_000L, 1L};

	@Override
	public String toString()
	{
		return StringUtil.nanosecondsToString(getAge());
	}

	public String toStringSmall()
	{
		return StringUtil.nanosecondsToSmallString(getAge());
	}

	public String toStringSeconds()
	{
		return StringUtil.nanosecondsToSecondsStringPrecise(getAge());
	}

	private static final BigDecimal NANOSECONDS_DIVISOR = BigDecimal.valueOf(1_000_000);

	public String toStringMilliSeconds(int decimals)
	{
		// Scaling comes first because divide keeps the dividend's scale: 1_234_567 ns with 4
		// decimals becomes 1234567.0000 / 1000000, rounded to 1.2346ms.
		return BigDecimal.valueOf(getAge()).setScale(decimals, RoundingMode.HALF_UP).divide(NANOSECONDS_DIVISOR, RoundingMode.HALF_UP).toPlainString() + "ms";
	}

	public String toStringMilliSeconds()
	{
		return toStringMilliSeconds(4);
	}

	public static long toAge(int weeks, int days, int hours, int minutes, int seconds, int milliseconds, int nanoseconds)
	{
		return weeks * POWERS[0] + days * POWERS[1] + hours * POWERS[2] + minutes * POWERS[3] + seconds * POWERS[4] + milliseconds * POWERS[5] + nanoseconds;
	}

	public static long hoursToAge(int hours, int minutes)
	{
		// Each int is multiplied by a long POWERS entry, so the arithmetic is done in long:
		// hoursToAge(1, 30) gives 3_600_000_000_000 + 1_800_000_000_000 = 5_400_000_000_000.
		return hours * POWERS[2] + minutes * POWERS[3];
	}

	public static long hoursToAge(int hours)
	{
		return hours * POWERS[2];
	}

	public int compareTo(long age)
	{
		return Long.compare(this.getAge(), age);
	}

	public static TimeKeeperNano fromNow()
	{
		return new TimeKeeperNano();
	}
}
