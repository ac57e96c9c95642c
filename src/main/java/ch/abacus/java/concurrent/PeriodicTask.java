package ch.abacus.java.concurrent;

/**
 * Returning 0 stops rescheduling. Other values below the executor's minimum delay throw.
 */
public interface PeriodicTask
		extends Task
{
	/**
	 * @return the number of milliseconds after which next run should happen
	 */
	long rescheduleAfterMs()
			throws Exception;
}
