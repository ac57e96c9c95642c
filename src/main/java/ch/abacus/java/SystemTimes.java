/*
 * Immutable sample of CPU time counters (idle, kernel, user, nice) whose diff against an earlier
 * sample gives the time spent in between.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;

@Reviewed("false positive")
public class SystemTimes
{
	public static final SystemTimes EMPTY = new SystemTimes(0, 0, 0, 0);
	public final long Idle;
	public final long Kernel;
	public final long User;
	public final long Nice;

	public SystemTimes(long idle, long kernel, long user)
	{
		this(idle, kernel, user, 0);
	}

	public SystemTimes(long idle, long kernel, long user, long nice)
	{
		Idle = idle;
		Kernel = kernel;
		User = user;
		Nice = nice;
	}

	public SystemTimes diff(SystemTimes value)
	{
		return new SystemTimes(Idle - value.Idle, Kernel - value.Kernel, User - value.User, Nice - value.Nice);
	}

	public long getSystemTime()
	{
		return Kernel + User;
	}

	/**
	 * Busy share of kernel plus user time, with idle subtracted: idle 20, kernel 30, user 70 gives
	 * (100 - 20) * 100 / 100 = 80; -1 when kernel plus user is not positive.
	 */
	public int getCPUUsage()
	{
		long sysTime = getSystemTime();
		return sysTime > 0 ? (int) ((sysTime - Idle) * 100 / sysTime) : -1;
	}

	/**
	 * Unlike getSystemTime, this sum includes idle and nice time.
	 */
	public long getTotal()
	{
		return Idle + Kernel + User + Nice;
	}

	@Override
	public String toString()
	{
		return "idle " + Idle + " kernel " + Kernel + " user " + User + " nice " + Nice;
	}
}
