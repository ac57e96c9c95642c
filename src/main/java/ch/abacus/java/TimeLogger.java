/*
 * Measures the time between log calls and writes it to an optional java.util.logging Logger at a
 * configurable level, prefixed by an optional message. The keeper starts at construction and
 * restarts on each log call.
 */
package ch.abacus.java;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps track of execution time and logs it to a logger
 *
 */
public class TimeLogger
{
	private Logger    mLogger;
	private Level     mLevel;
	private String    mMessage;
	private TimeUnit  mTimeUnit;
	private final TimeKeeperNano mTimeKeeper = TimeKeeperNano.fromNow();

	@Nullable
	public Logger getLogger()
	{
		return mLogger;
	}

	@Nonnull
	public TimeKeeperNano getTimeKeeper()
	{
		return mTimeKeeper;
	}

	public void setLogger(@Nullable Logger logger)
	{
		mLogger = logger;
	}

	@Nonnull
	public Level getLevel()
	{
		// A null level falls back to INFO.
		return mLevel != null ? mLevel : Level.INFO;
	}

	public void setLevel(@Nullable Level level)
	{
		mLevel = level;
	}

	@Nullable
	public String getMessage()
	{
		return mMessage;
	}

	public void setMessage(@Nullable String message)
	{
		mMessage = message;
	}

	public void log()
	{
		if (mLogger != null) {
			if (StringUtil.isEmpty(mMessage)) {
				mLogger.log(getLevel(), mTimeKeeper.toStringSmall());
			} else {
				mLogger.log(getLevel(), mMessage + " " + mTimeKeeper.toStringSmall());
			}
		}
		// The reset runs even without a logger, so each log reports only the span since the
		// previous log.
		mTimeKeeper.reset();
	}

	@Nonnull
	public static TimeLogger create(@Nonnull Logger logger)
	{
		TimeLogger result = new TimeLogger();
		result.setLogger(logger);
		return result;
	}
}
