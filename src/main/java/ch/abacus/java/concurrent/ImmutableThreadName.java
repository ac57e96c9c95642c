package ch.abacus.java.concurrent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Threads implementing this interface keep their name when {@link #setThreadName} is called.
 */

public interface ImmutableThreadName
{
	/**
	 * Does nothing for a null thread or for one implementing this interface.
	 */
	static void setThreadName(@Nullable final Thread thread, @Nonnull String name)
	{
		if(thread == null)
			return;
		if(thread instanceof ImmutableThreadName)
			return;
		thread.setName(name);
	}
}
