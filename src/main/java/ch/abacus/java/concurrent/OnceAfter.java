package ch.abacus.java.concurrent;

import javax.annotation.Nonnull;

/**
 * Schedules a task to run once after a delay.
 */

@FunctionalInterface
public interface OnceAfter
{
	/**
	 * Sets a task to be run once in a certain period of time.
	 * @param delayMs the delay (in milliseconds) before task is to be executed.
	 * @param task the task that is scheduled for later run
	 * @return the {@link CancelableTask} that can be called to cancel further run
	 */
	CancelableTask onceAfter(long delayMs, @Nonnull final Task task);
}
