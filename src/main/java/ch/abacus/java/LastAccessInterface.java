/*
 * Records a last-access time; isStaleSafe treats a future timestamp, or an age beyond the absolute
 * staleTime, as stale.
 */
package ch.abacus.java;

public interface LastAccessInterface
{

	public void updateLastAccessTime();

	public long getLastAccessTime();

	public default boolean isStaleSafe(long currentTime, long staleTime)
	{
		final long delta = currentTime - getLastAccessTime();
		return (delta < 0) || (delta > Math.abs(staleTime));
	}

}
