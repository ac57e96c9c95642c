package ch.abacus.java;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Utility class for planning and checking continuous activities over a certain period of time. E.g. waiting for an
 * element in an used data structure.
 *
 */
public final class TimeLine
{
	/**
	 * All points in time and durations handled here are nanoseconds.
	 */
	private static final TimeUnit RESOLUTION  = TimeUnit.NANOSECONDS;
	private final        ElapsedTimeProvider mWallClock;
	private final        long                mTime0;

	/**
	 * A {@link TimeLine} based on {@link ElapsedTimeProvider#SYSTEM}
	 */
	public static final TimeLine SYSTEM       = new TimeLine(ElapsedTimeProvider.SYSTEM);
	/**
	 * A {@link TimeLine} based on {@link ElapsedTimeProvider#SYSTEM_NANOS}
	 */
	public static final TimeLine SYSTEM_NANOS = new TimeLine(ElapsedTimeProvider.SYSTEM_NANOS);

	/**
	 * 
	 * @param wallClock
	 *            the clock providing the current time in nanoseconds
	 * @throws NullPointerException
	 *             if {@code wallClock} is {@code null}
	 */
	public TimeLine(ElapsedTimeProvider wallClock)
	{
		mWallClock = wallClock;
		// Creation time, used by toString(long) as the origin. This also dereferences wallClock,
		// giving the documented NullPointerException.
		mTime0 = wallClock.currentTimeNanos();
	}

	/**
	 * Adds the given duration to the given time point.
	 * 
	 * @param pointInTime
	 *            the time point
	 * @param duration
	 *            the duration
	 * @param durationUnit
	 *            the duration unit
	 * @return the resulting time point
	 */
	public long add(long pointInTime, long duration, @Nonnull TimeUnit durationUnit)
	{
		// The duration is converted to nanoseconds before adding, whatever its unit.
		return pointInTime + durationUnit.toNanos(duration);
	}

	/**
	 * Returns a time point beginning from current system time plus the given duration.
	 * 
	 * @param duration
	 *            the duration
	 * @param unit
	 *            the duration unit
	 * @return the new point in time
	 */
	public long fromNow(long duration, @Nonnull TimeUnit unit)
	{
		return add(now(), duration, unit);
	}

	/**
	 * Returns a time point beginning from current system time plus the given duration in milliseconds.
	 * 
	 * @param durationInMillis
	 *            the duration
	 * @return the new point in time
	 */
	public long fromNow(long durationInMillis)
	{
		// The duration is in milliseconds, but the result is still nanoseconds.
		return fromNow(durationInMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * The current system time
	 * 
	 * @return current system time
	 */
	public long now()
	{
		return mWallClock.currentTimeNanos();
	}

	/**
	 * Compare two points in time
	 * 
	 * @param first
	 *            first point in time
	 * @param second
	 *            second point in time
	 * @return -1, 0 or 1, if first is earlier, same or later then second
	 */
	public int compare(long first, long second)
	{
		return Long.compare(first, second);
	}

	/**
	 * 
	 * @return true, if the given point in time is reached by the wall clock
	 */
	public boolean reached(long pointInTime)
	{
		// A point equal to the current clock value counts as reached.
		return compare(pointInTime, mWallClock.currentTimeNanos()) <= 0;
	}

	/**
	 * Calculate time distance between two points in time
	 * 
	 * @param earlierPointInTime
	 *            the earlier point in time
	 * @param laterPointInTime
	 *            the later point in time
	 * @param resultIn
	 *            the result resolution
	 * @return the time distance between the two points in time
	 */
	public long durationBetween(long earlierPointInTime, long laterPointInTime, TimeUnit resultIn)
	{
		// The result is truncated to resultIn, e.g. 1_999_999 nanoseconds is 1 millisecond.
		return resultIn.convert(IntUtil.distanceLong(earlierPointInTime, laterPointInTime), RESOLUTION);
	}

	/**
	 * Calculate the time distance between a point in time and the current system time
	 * 
	 * @param earlierPointInTime
	 *            point in time
	 * @param resultIn
	 *            the result resolution
	 * @return the time distance between the point in time and the current system time
	 */
	public long durationSince(long earlierPointInTime, TimeUnit resultIn)
	{
		return durationBetween(earlierPointInTime, now(), resultIn);
	}

	/**
	 * Calculate the time distance between a point in time and the current system time in milliseconds
	 * 
	 * @param earlierPointInTime
	 *            point in time
	 * @return the time distance between the point in time and the current system time in milliseconds
	 */
	public long durationSince(long earlierPointInTime)
	{
		return durationSince(earlierPointInTime, TimeUnit.MILLISECONDS);
	}

	public String toString(long duration, TimeUnit unit)
	{
		return StringUtil.nanosecondsToString(unit.toNanos(duration));
	}

	/**
	 * The difference to the creation time of this TimeLine-object, formatted as text.
	 * 
	 * @param pointInTime
	 *            point in time
	 * @return the formatted duration since creation
	 */
	public String toString(long pointInTime)
	{
		// Formats the distance from creation, not from the epoch.
		return toString(durationBetween(mTime0, pointInTime, RESOLUTION), RESOLUTION);
	}

	@Override
	public String toString()
	{
		return toString(now());
	}
}
