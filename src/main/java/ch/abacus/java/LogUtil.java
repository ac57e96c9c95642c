package ch.abacus.java;

import ch.abacus.java.annotation.NonEmpty;
import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.annotation.TestOnly;
import ch.abacus.java.concurrent.CancelableTask;
import ch.abacus.java.concurrent.DefaultThreadFactory;
import ch.abacus.java.concurrent.PeriodicTaskExecutor;
import ch.abacus.java.io.BufferedOutputStream;
import ch.abacus.java.io.ByteArrayOutputStream;
import ch.abacus.java.io.StringInputStream;
import ch.abacus.java.security.CryptUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Various Logging-Helper
 *
 * ONLY LOGGING CODE
 */
@Reviewed("CR-ATK-182")
public final class LogUtil
{
	private static final Logger LOG = Logger.getLogger(LogUtil.class.getSimpleName());

	private static final ConcurrentHashMap<String, Throttle> mThrottles = new ConcurrentHashMap<>();

	/**
	 * The "log" directory inside the parent of the working directory.
	 */
	public static final File ROOT_LOG_DIR = new File(new File(System.getProperty("user.dir")).getParentFile(), "log");

	public static final String STD_LOG_FILE_HANDLER = "ch.abacus.lib.io.LogFileHandler";

	private static final AtomicLong LAST_THREAD_DUMP = new AtomicLong();
	private static final AtomicBoolean DUMP_NEXT = new AtomicBoolean();
	/**
	 * Milliseconds that must pass between two throttled thread dumps.
	 */
	private static final long MAX_THREAD_DUMP_THROTTLE = 10_000;

	private static volatile CancelableTask mPeriodicThreadDump;
	private static volatile int mPeriodicThreadDumpSeconds;

	/**
	 * Declared before the static block so the tracker already exists when the block starts the
	 * watcher; static initializers run in text order.
	 */
	private static final FileUtil.FileModificationTracker mLoggingPropertiesFileChangeTracker = getLoggingPropertiesFileChangeTracker();
	private static final ReentrantLock mLogStackInfosLock = new ReentrantLock();
	/**
	 * Maps a thread id to the stack infos open on that thread, keyed by stack index; only touched
	 * while holding mLogStackInfosLock.
	 */
	private static final HashMap<Long, IntMap<ThreadStackInfo.Element>> mLogStackInfos = new HashMap<>();
	private static final ArrayList<Runnable> mLoggingPropertiesReloadNotifications = new ArrayList<>();
	private static final AtomicReference<Thread> mLoggingPropertiesReloadNotificationThread = new AtomicReference<>();
	/**
	 * Every properties reload calls update() on each entry.
	 */
	private static final List<Updateable> mAllUpdateableLogPropertyProviders = Collections.synchronizedList(new WeakList<>());

	private static final List<String> SENSITIVE_ID_PATTERNS = List.of("password");
	private static final AtomicBoolean mLogVMRunning;

	/*
	 * INITIALIZATION
	 */

	static
	{
		// A missing property counts as true, so the poller, the watcher and instrumentation are on
		// unless a system property switches them off.
		if (StringUtil.parseBoolean(System.getProperty("ch.abacus.LogLiveThreadDump"), true))
		{
			// Polls every 5 seconds for a dump that dumpThreads postponed because of its throttle.
			PeriodicTaskExecutor.global().repeatWithPause(5000, () -> {
				if (DUMP_NEXT.getAndSet(false))
				{
					dumpThreads();
				}
			});
		}

		if (StringUtil.parseBoolean(System.getProperty("ch.abacus.LogWatcher"), true))
		{
			// One delayed check even without a watcher thread, so a change made before startup
			// finished is still picked up.
			PeriodicTaskExecutor.global().onceAfter(5000, LogUtil::checkReloadLoggingProperties);
			if (mLoggingPropertiesFileChangeTracker != null)
			{
				DefaultThreadFactory.createSingleThread("LoggingPropertiesWatcher", () -> {
					Path watchDir = mLoggingPropertiesFileChangeTracker.getFile().toPath().getParent();
					try (WatchService watchService = FileSystems.getDefault().newWatchService())
					{
						WatchKey key;
						watchDir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
							StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.OVERFLOW);
						// take() blocks until a key is signalled, so this loop is left only
						// through the catch below, for example when the thread is interrupted.
						while ((key = watchService.take()) != null)
						{
							for (WatchEvent<?> event : key.pollEvents())
							{
								final Path dir = ((Path)key.watchable()).resolve((Path)event.context());
								// The whole parent directory is watched, so events for other files
								// in it are filtered out by comparing only the file name.
								if (((Path)event.context()).getFileName().equals(mLoggingPropertiesFileChangeTracker.getFile().toPath().getFileName()))
								{
									// The reload runs later on the shared executor, not on this
									// thread. Each matching event schedules its own check, and
									// checkReloadLoggingProperties only acts when the tracker
									// reports a change.
									PeriodicTaskExecutor.global().onceAfter(1000, LogUtil::checkReloadLoggingProperties);
									// One check per signalled key is enough, whatever further
									// events the key holds.
									break;
								}
							}
							// Without reset the key is never signalled again and later changes go
							// unseen.
							key.reset();
						}
					}
					catch (IOException | InterruptedException e)
					{
						// The full stack trace is only written when INFO is enabled; otherwise the
						// exception text is appended to the message.
						if (LOG.isLoggable(Level.INFO))
						{
							LOG.log(Level.WARNING, "FileWatch for '" + mLoggingPropertiesFileChangeTracker.getFile() + "' is not available.", e);
						}
						else
						{
							LOG.log(Level.WARNING, "FileWatch for '" + mLoggingPropertiesFileChangeTracker.getFile() + "' is not available. (" + e + ")");
						}
					}
				}).start();
			}
		}
		if (StringUtil.parseBoolean(System.getProperty("ch.abacus.LogInstrumentation"), true))
		{
			initInstrumentation();
		}

		mLogVMRunning = new AtomicBoolean();
	}

	@Nullable
	private static FileUtil.FileModificationTracker getLoggingPropertiesFileChangeTracker()
	{
		// A null or empty path means no tracker, which disables the watcher thread and makes
		// reload checks do nothing.
		if (StringUtil.isEmpty(getLoggingPropertiesPath()))
		{
			return null;
		}

		File file = getLoggingPropertiesFile();
		if (file == null)
		{
			return null;
		}

		return FileUtil.trackFileChange(file);
	}

	private static void checkReloadLoggingProperties()
	{
		if (mLoggingPropertiesFileChangeTracker != null && mLoggingPropertiesFileChangeTracker.isChanged())
		{
			always(LOG, "Reloading logging properties from '" + mLoggingPropertiesFileChangeTracker.getFile() + "'");
			try
			{
				// readConfiguration resets the LogManager, so every step below that depends on the
				// new properties has to follow it.
				LogManager.getLogManager().readConfiguration();
			}
			catch (IOException e)
			{
				LOG.log(Level.WARNING, mLoggingPropertiesFileChangeTracker.getFile().getPath(), e);
			}

			// -1 when unset; startPeriodicThreadDump only schedules for values above zero.
			final int periodicThreadDumpSeconds = getIntProperty("PeriodicThreadDump", -1);
			// Restarting only on a changed value leaves a running schedule untouched across
			// reloads.
			if (periodicThreadDumpSeconds != mPeriodicThreadDumpSeconds)
			{
				startPeriodicThreadDump(periodicThreadDumpSeconds);
			}

			// Re-applies the levels, resolved with parent property fallback, to every logger the
			// LogManager knows.
			rereadLoggerLevels();

			// Listeners run on their own thread so slow ones don't hold up the executor that
			// called this method.
			DefaultThreadFactory.createSingleThread("LoggingPropertiesReloadNotification", () -> {
				// A copy is iterated so providers registering during the loop don't disturb it.
				for (Updateable provider : new ArrayList<>(mAllUpdateableLogPropertyProviders))
				{
					provider.update();
				}

				// Only one thread at a time runs the registered notifications; the providers above
				// are updated on every reload regardless.
				if (mLoggingPropertiesReloadNotificationThread.compareAndSet(null, Thread.currentThread()))
				{
					initInstrumentation();
					try
					{
						ArrayList<Runnable> notifications;
						synchronized (mLoggingPropertiesReloadNotifications)
						{
							// Cloned under the lock and run outside it, so a notification may
							// register or unregister runners without changing the list being
							// iterated.
							notifications = (ArrayList<Runnable>)mLoggingPropertiesReloadNotifications.clone();
						}
						// A failing notification is logged and the remaining ones still run.
						notifications.forEach((r) -> {
							try
							{
								r.run();
							}
							catch (Exception ex)
							{
								LOG.log(Level.WARNING, "", ex);
							}
						});
					}
					finally
					{
						// Cleared in finally so a later reload can run notifications again, even
						// after one of them threw.
						mLoggingPropertiesReloadNotificationThread.set(null);
					}
				}
				else
				{
					// Another reload still owns the notifications; its current stack is logged and
					// this round's notifications are skipped.
					Thread blockingThread = mLoggingPropertiesReloadNotificationThread.get();
					if (blockingThread != null)
					{
						LOG.log(Level.WARNING, "LoggingPropertiesReloadNotificationThread is hanging at " + ExceptionUtil.stackTrace(blockingThread.getStackTrace()));
					}
				}
			}).start();
		}
	}

	public static void rereadLoggerLevels()
	{
		for (String loggerName : CollectionUtil.asIterable(LogManager.getLogManager().getLoggerNames()))
		{
			Level level = getLevelProperty(loggerName, null);
			if (level != null)
			{
				Logger.getLogger(loggerName).setLevel(level);
			}
		}
	}

	public static synchronized void stopPeriodicThreadDump()
	{
		if (mPeriodicThreadDump != null)
		{
			mPeriodicThreadDump.cancelTask();
			mPeriodicThreadDump = null;
		}
	}

	public static synchronized void startPeriodicThreadDump(int periodicThreadDumpSeconds)
	{
		// Any running schedule is cancelled first, so at most one periodic dump exists; this
		// method and stopPeriodicThreadDump share the class lock.
		if (mPeriodicThreadDump != null)
		{
			mPeriodicThreadDump.cancelTask();
			mPeriodicThreadDump = null;
		}

		// Stored even when zero or negative, so checkReloadLoggingProperties can compare the
		// configured value with the last one.
		mPeriodicThreadDumpSeconds = periodicThreadDumpSeconds;

		if (mPeriodicThreadDumpSeconds > 0)
		{
			// Multiplied as long so large values don't overflow int: 3_000_000 s gives
			// 3_000_000_000 ms, above Integer.MAX_VALUE. The periodic dump calls dumpThreadsNow
			// and so bypasses the 10-second throttle of dumpThreads.
			mPeriodicThreadDump = PeriodicTaskExecutor.global().repeatWithPause(mPeriodicThreadDumpSeconds * 1000L, LogUtil::dumpThreadsNow);
		}
	}

	private static void initInstrumentation()
	{
		// Off unless the logging property instrumentation.start, or one of its parent names,
		// parses as true.
		if (getBooleanProperty("instrumentation.start"))
		{
			// Called by class name, so this class needs no compile-time reference to the
			// instrumentation code.
			ReflectionUtil.callStatic("ch.abacus.lib.instrumentation.LogInstrumentation", "init");
		}
	}

	/*
	 * OPEN API
	 */

	public static void registerLoggingPropertiesReloadNotification(Runnable runner)
	{
		// Null runners are ignored; duplicates are detected with equals.
		if (runner != null)
		{
			synchronized (mLoggingPropertiesReloadNotifications)
			{
				// ignore duplicates
				if (!mLoggingPropertiesReloadNotifications.contains(runner))
				{
					mLoggingPropertiesReloadNotifications.add(runner);
				}
			}
		}
	}

	public static void unregisterLoggingPropertiesReloadNotification(Runnable runner)
	{
		if (runner != null)
		{
			synchronized (mLoggingPropertiesReloadNotifications)
			{
				mLoggingPropertiesReloadNotifications.remove(runner);
			}
		}
	}

	private LogUtil()
	{}

	/**
	 * Has no body; calling it forces class initialization, which runs the static block.
	 */
	public static void init()
	{}

	/**
	 * Returns the abacus logging.properties filename.
	 * this can be provided as java argument:<br>
	 * -Djava.util.logging.config.file="home/application/logging.properties"<p/>
	 *
	 * If the argument is missing, the logging.properties of the java installation (java.home/lib) is used.<p/>
	 *
	 * This method is main-vm secure, it does <b>NOT</b> make a logg-entries because this method could be called from logging-code.<p/>
	 *
	 * @return (Path + ) Filename of the current used logging.properties-File (<code>null</code> if the canonical path of the default file cannot be resolved)
	 */
	@Nullable
	public static String getLoggingPropertiesPath()
	{
		// A path given by the system property is returned as is; only the default path is made
		// canonical.
		String fname = System.getProperty("java.util.logging.config.file");

		// Wenn kein explizites logging.properties-File vorhanden, hole Filename von Java-Std
		if (fname == null)
		{
			fname = System.getProperty("java.home");
			if (fname == null)
			{
				throw new Error("Can't find java.home ??");
			}

			File f = new File(fname, "lib");
			f = new File(f, "logging.properties");

			try
			{
				fname = f.getCanonicalPath();
			}
			catch (IOException e)
			{
				// not logged, this method may be called from logging code
				return null;
			}
		}

		return fname;
	}

	/**
	 * See {@link #getLoggingPropertiesPath()}
	 */
	@Nullable
	public static File getLoggingPropertiesFile()
	{
		String s = getLoggingPropertiesPath();

		return s != null ? new File(s) : null;
	}

	/*
	 * ANONYNOUS LOGGING
	 */

	/**
	 * <em>Special - for <b>anonymous</b> logging information (in general: no exceptions); on Level {@link LogLevel#ALWAYS}</em><p/>
	 *
	 * @param msg
	 *            Log-Message-Text
	 */
	public static void anonymousAlways(String msg)
	{
		LogRecord lr = new LogRecord(LogLevel.ALWAYS, msg);
		ExceptionUtil.fillCallerSource(lr);
		Logger.getAnonymousLogger().log(lr);
	}

	/**
	 * <em>Special - for <b>anonymous</b> logging information (in general: no exceptions); on Level {@link Level#INFO}</em><p/>
	 *
	 * @param msg
	 *            Log-Message-Text
	 */
	public static void anonymousInfo(String msg)
	{
		Logger logger = Logger.getAnonymousLogger();
		if (!logger.isLoggable(Level.INFO))
		{
			return;
		}
		LogRecord lr = new LogRecord(LogLevel.INFO, msg);
		ExceptionUtil.fillCallerSource(lr);
		Logger.getAnonymousLogger().log(lr);
	}

	/**
	 * <em>Special - for <b>anonymous</b> logging <b>warning</b> information (in general: no exceptions); on Level {@link Level#WARNING}</em><p/>
	 *
	 * @param msg
	 *            Log-Message-Text
	 */
	public static void anonymousWarning(String msg)
	{
		Logger logger = Logger.getAnonymousLogger();
		if (!logger.isLoggable(Level.WARNING))
		{
			return;
		}

		LogRecord lr = new LogRecord(LogLevel.WARNING, msg);
		ExceptionUtil.fillCallerSource(lr);
		Logger.getAnonymousLogger().log(lr);
	}

	/**
	 * Logt den Message-Text zusammen mit dem angegebenen Exception-Text als Warning mit einem anonymen Logger
	 *
	 * @param msg
	 *            Message-Text
	 * @param thrown
	 *            WARNING-Exception
	 */
	public static void anonymousWarning(String msg, Throwable thrown)
	{
		Logger logger = Logger.getAnonymousLogger();
		if (!logger.isLoggable(Level.WARNING))
		{
			return;
		}

		LogRecord lr = new LogRecord(LogLevel.WARNING, msg);
		lr.setThrown(thrown);
		ExceptionUtil.fillCallerSource(lr);
		Logger.getAnonymousLogger().log(lr);
	}

	/**
	 * Logt den Message-Text von thrown als Warning mit einem anonymen Logger
	 *
	 * @param thrown
	 *            WARNING-Exception
	 */
	public static void anonymousException(Throwable thrown)
	{
		Logger logger = Logger.getAnonymousLogger();
		if (!logger.isLoggable(Level.WARNING))
		{
			return;
		}

		LogRecord lr = new LogRecord(LogLevel.WARNING, "");
		lr.setThrown(thrown);
		ExceptionUtil.fillCallerSource(lr);
		Logger.getAnonymousLogger().log(lr);
	}

	/*
	 * MIDDLE LOGGING
	 */

	public static void always(@Nonnull Logger logger, String msg)
	{
		LogRecord lr = new LogRecord(LogLevel.ALWAYS, msg);
		ExceptionUtil.fillCallerSource(lr);
		logger.log(lr);
	}

	@Nonnull
	private static String getThrottleId(@Nonnull Logger logger, String msg)
	{
		// The id is the logger name, "_" and the unformatted message: logger "db" with "Retry %s"
		// gives "db_Retry %s". All argument values of one format string therefore share one
		// throttle.
		return logger.getName() + "_" + msg;
	}

	public static void setThrottle(Logger logger, String msg, int allowBatchesOf, long allowBatchEveryMs)
	{
		// Replaces any existing throttle for this id, so its counts start over.
		mThrottles.put(getThrottleId(logger, msg), new Throttle(allowBatchesOf, allowBatchEveryMs));
	}

	@Nonnull
	private static Throttle getThrottle(@Nonnull Logger logger, String msg)
	{
		final String throttleId = getThrottleId(logger, msg);

		Throttle t = mThrottles.get(throttleId);
		if (t == null)
		{
			// Lazily created default: batches of 1 every 10 minutes (600000 ms). Entries are never
			// removed from mThrottles.
			t = CollectionUtil.putIfAbsent(mThrottles, throttleId, new Throttle(1, TimeUnit.MINUTES.toMillis(10)));
		}
		return t;
	}

	/**
	 * @param throttle
	 *            to use
	 *
	 * @return a suffix with the number of throttled logs, or an empty string if none were throttled
	 */
	@Nonnull
	private static String getThrottleInfo(@Nonnull Throttle throttle)
	{
		// The calls rejected since the previous pass: 4 give " (4 throttled logs)", none gives "".
		// Call it only while holding the throttle's lock, after pass().
		final long throttledLogs = throttle.getRejectedBeforeLastPass();

		return throttledLogs > 0 ? " (" + throttledLogs + " throttled logs)" : "";
	}

	/**
	 * Log a throttled message at the given level.
	 *
	 * @param level
	 *            of the log message
	 * @param formatMessage
	 *            message to send to log, accepts formatting entries for data
	 * @param data
	 *            insert data into formatMessage
	 *
	 * @see Logger#log(LogRecord)
	 */
	public static void throttleLog(@Nonnull Logger logger, @Nonnull Level level, @Nonnull String formatMessage, Object... data)
	{
		// Checked before getThrottle so a disabled level neither creates a throttle nor counts
		// towards one.
		if (!logger.isLoggable(level))
		{
			return;
		}
		final Throttle throttle = getThrottle(logger, formatMessage);

		// pass() and the count in the suffix are read under the same lock, so concurrent callers
		// cannot interleave between them.
		synchronized (throttle)
		{
			if (throttle.pass())
			{
				LogRecord lr;
				// Without data the message is used verbatim, so a text like "100% done" is not run
				// through String.format.
				if (data != null && data.length > 0)
				{
					lr = new LogRecord(level, String.format(formatMessage, data) + getThrottleInfo(throttle));
				}
				else
				{
					lr = new LogRecord(level, formatMessage + getThrottleInfo(throttle));
				}
				ExceptionUtil.fillCallerSource(lr);

				logger.log(lr);
			}
		}
	}

	/**
	 * Log a throttled exception with message at the given level.
	 *
	 * @param level
	 *            of the log message
	 * @param msg
	 *            message to send to log
	 * @param t
	 *            included stacktrace
	 *
	 * @see Logger#log(LogRecord)
	 */
	public static void throttleLog(@Nonnull Logger logger, @Nonnull Level level, @Nonnull String msg, @Nonnull Throwable t)
	{
		if (!logger.isLoggable(level))
		{
			return;
		}

		final Throttle throttle = getThrottle(logger, msg);

		synchronized (throttle)
		{
			if (throttle.pass())
			{
				LogRecord lr = new LogRecord(level, msg + getThrottleInfo(throttle));
				ExceptionUtil.fillCallerSource(lr);
				lr.setThrown(t);
				logger.log(lr);
			}
		}
	}

	/**
	 * Log a throttled exception with message at the given level.
	 *
	 * @param level
	 *            of the log message
	 * @param t
	 *            included stacktrace, may be null
	 * @param formatMessage
	 *            message to send to log, accepts formatting entries for data
	 * @param data
	 *            insert data into formatMessage
	 *
	 * @see Logger#log(LogRecord)
	 */
	public static void throttleLog_(@Nonnull Logger logger, @Nonnull Level level, @Nullable Throwable t, @Nonnull String formatMessage, Object... data)
	{
		if (!logger.isLoggable(level))
		{
			return;
		}

		final Throttle throttle = getThrottle(logger, formatMessage);

		synchronized (throttle)
		{
			if (throttle.pass())
			{
				LogRecord lr;
				if (data != null && data.length > 0)
				{
					lr = new LogRecord(level, String.format(formatMessage, data) + getThrottleInfo(throttle));
				}
				else
				{
					lr = new LogRecord(level, formatMessage + getThrottleInfo(throttle));
				}
				ExceptionUtil.fillCallerSource(lr);
				lr.setThrown(t);
				logger.log(lr);
			}
		}
	}

	public static boolean hasThrottle(@Nonnull Logger logger, @Nonnull String message)
	{
		return mThrottles.containsKey(getThrottleId(logger, message));
	}

	public static long getThrottledCount(@Nonnull Logger logger, @Nonnull String message)
	{
		// No entry is ever removed from mThrottles, so the get after containsKey finds one.
		return hasThrottle(logger, message) ? mThrottles.get(getThrottleId(logger, message)).getSeenInThisBatch() : 0;
	}

	/**
	 * Looks up the property, falling back to its parent property names; returns defaultValue if none is set.
	 */
	public static String getStringProperty(@Nonnull String name, @Nullable String defaultValue)
	{
		String val = LogManager.getLogManager().getProperty(name);
		// Walks up through StringUtil.getParentPropertyName until a value is found or no parent is
		// left; a found value is trimmed, defaultValue is returned as given.
		while (val == null)
		{
			name = StringUtil.getParentPropertyName(name);
			if (name == null)
				return defaultValue;

			val = LogManager.getLogManager().getProperty(name);
		}

		return val.trim();
	}

	/**
	 * Access property value <b>without inheritance</b>
	 *
	 * @see #getStringProperty(String, String)
	 *
	 */
	public static String getStringPropertyDirect(@Nonnull String name, @Nullable String defaultValue)
	{
		final String val = LogManager.getLogManager().getProperty(name);

		return val != null ? val.trim() : defaultValue;
	}

	/**
	 * @param propertyName
	 *            name of the immutable property
	 * @param checkValue
	 *            for example the value to log
	 *
	 * @return true if the given value can be found inside the property expressed as "like statement"
	 */
	public static boolean likeInStringProperty(@Nonnull String propertyName, @Nonnull String checkValue)
	{
		String patterns = getStringProperty(propertyName, null);

		if (StringUtil.isEmpty(patterns))
		{
			return false;
		}

		for (String pat : StringUtil.split(patterns, ','))
		{
			if (StringUtil.strLike(checkValue, pat, false))
			{
				return true;
			}
		}

		return false;
	}

	public static boolean getBooleanProperty(@Nonnull String name)
	{
		return getBooleanProperty(name, false);
	}

	public static boolean getBooleanProperty(@Nonnull String name, boolean defaultValue)
	{
		final String val = getStringProperty(name, null);

		if (val == null)
		{
			return defaultValue;
		}

		return StringUtil.parseBoolean(val.trim(), defaultValue);
	}

	/**
	 * @param nameSupplier
	 *            for a sub-name of the logging.property name
	 */
	public static BooleanSupplier getSuppliedBooleanProperty(@Nonnull Supplier<String> nameSupplier)
	{
		return new BooleanLoggingPropertySupplier(nameSupplier, false);
	}

	/**
	 * @param name
	 *            for a sub-name of the logging.property name
	 */
	public static BooleanSupplier getSuppliedBooleanProperty(@Nonnull String name)
	{
		return new BooleanLoggingPropertySupplier(() -> name, false);
	}

	/**
	 * @param name
	 *            for a sub-name of the logging.property name
	 */
	public static BooleanSupplier getSuppliedBooleanProperty(@Nonnull String name, boolean defaultValue)
	{
		return new BooleanLoggingPropertySupplier(() -> name, defaultValue);
	}

	public static <T> Supplier<T> getSuppliedProperty(@Nonnull String name, T defaultValue, @Nonnull Converter<String, T> converter)
	{
		return new LoggingPropertySupplier<>(() -> name, defaultValue, converter);
	}

	/**
	 * Log a message at {@link Level#INFO INFO} for the calling class, by default at most once every 30 seconds.
	 *
	 * @param msg
	 *            message to send to log, accepts formatting entries for data
	 * @param data
	 *            insert data into msg
	 */
	public static void throttleInfo(String msg, Object... data)
	{
		String name = ExceptionUtil.getCallerSourceClassName();
		Logger logger;
		if (StringUtil.is(name))
		{
			logger = Logger.getLogger(name);
		}
		else
		{
			logger = Logger.getAnonymousLogger();
		}

		if (!logger.isLoggable(Level.INFO))
		{
			return;
		}

		// Installs the 30-second throttle only the first time; a throttle set earlier with
		// setThrottle is kept.
		if (!hasThrottle(logger, msg))
		{
			setThrottle(logger, msg, 1, 30000);
		}

		final Throttle throttle = getThrottle(logger, msg);

		synchronized (throttle)
		{
			if (throttle.pass())
			{
				LogRecord lr;
				if (data != null && data.length > 0)
				{
					lr = new LogRecord(Level.INFO, String.format(msg, data) + getThrottleInfo(throttle));
				}
				else
				{
					lr = new LogRecord(Level.INFO, msg + getThrottleInfo(throttle));
				}
				ExceptionUtil.fillCallerSource(lr);
				logger.log(lr);
			}
		}
	}

	private static final class BooleanLoggingPropertySupplier implements BooleanSupplier, Updateable
	{
		private final Supplier<String> mPropertyNameSupplier;
		private final boolean mDefaultValue;

		private volatile boolean mValue;

		private BooleanLoggingPropertySupplier(@Nonnull Supplier<String> propertyNameSupplier, boolean defaultValue)
		{
			mPropertyNameSupplier = propertyNameSupplier;
			mDefaultValue = defaultValue;

			// Registered so every properties reload calls update(); the first value is read right
			// away.
			mAllUpdateableLogPropertyProviders.add(this);

			update();
		}

		@Override
		public void update()
		{
			this.mValue = getBooleanProperty(mPropertyNameSupplier.get(), mDefaultValue);
		}

		@Override
		public boolean getAsBoolean()
		{
			return this.mValue;
		}
	}

	private static final class LoggingPropertySupplier<T> implements Supplier<T>, Updateable
	{
		private final Supplier<String> mPropertyNameSupplier;
		private final T mDefaultValue;
		private final Converter<String, T> mConverter;
		private final AtomicBoolean mInitialized;

		private volatile T mValue;

		private LoggingPropertySupplier(@Nonnull Supplier<String> propertyNameSupplier, T defaultValue, @Nonnull Converter<String, T> converter)
		{
			mInitialized = new AtomicBoolean();

			mPropertyNameSupplier = propertyNameSupplier;
			mDefaultValue = defaultValue;

			// Unlike the boolean supplier, the value is only read on the first get().
			mAllUpdateableLogPropertyProviders.add(this);

			mConverter = converter;
		}

		@Override
		public void update()
		{
			final String s = getStringProperty(mPropertyNameSupplier.get(), null);
			if (s == null)
			{
				mValue = mDefaultValue;
			}
			else
			{
				try
				{
					mValue = mConverter.convert(s);
					// A converter returning null or throwing falls back to the default; a throw is
					// also logged as severe.
					if (mValue == null)
					{
						mValue = mDefaultValue;
					}
				}
				catch (Throwable t)
				{
					severe(t);
					mValue = mDefaultValue;
				}
			}
		}

		@Override
		public T get()
		{
			if (mInitialized.compareAndSet(false, true))
			{
				update();
			}
			return this.mValue;
		}
	}

	public static int getIntProperty(@Nonnull String name, int defaultValue)
	{
		String val = getStringProperty(name, null);

		if (val == null)
		{
			return defaultValue;
		}

		return StringUtil.parseInt(val.trim(), defaultValue);
	}

	public static Level getLevelProperty(@Nonnull String name, @Nullable Level defaultValue)
	{
		// ".level" is appended unless already present: "a.b" looks up "a.b.level".
		return parseLevel(getStringProperty(name.endsWith(".level") ? name : name + ".level", null), defaultValue);
	}

	public static Level getLevelPropertyDirect(@Nonnull String name, @Nullable Level defaultValue)
	{
		return parseLevel(getStringPropertyDirect(name.endsWith(".level") ? name : name + ".level", null), defaultValue);
	}

	/**
	 * Converts a string to a level
	 *
	 * @param level
	 *            string-representation of level
	 * @param defaultValue
	 *            default-value on null or IllegalArgumentException
	 * @return converted level, defaultValue otherwise
	 */
	@Nullable
	public static Level parseLevel(@Nullable String level, @Nullable Level defaultValue)
	{
		if (StringUtil.isEmpty(level))
		{
			return defaultValue;
		}

		try
		{
			// Level names (LogLevel's included, as LogLevel.parseLevel loads them) and integer
			// values; unknown text gives defaultValue instead of an exception.
			return LogLevel.parseLevel(level.trim());
		}
		catch (IllegalArgumentException e)
		{
			return defaultValue;
		}
	}

	public static Filter getFilterProperty(@Nonnull String name, @Nullable Filter defaultValue)
	{
		String val = getStringProperty(name, null);

		try
		{
			if (val == null)
			{
				return defaultValue;
			}

			@SuppressWarnings("rawtypes")
			Class clz = ClassLoader.getSystemClassLoader().loadClass(val);

			return (Filter)clz.getDeclaredConstructor().newInstance();
		}
		catch (Exception ex)
		{
			return defaultValue;
		}
	}

	public static Formatter getFormatterProperty(String name, Formatter defaultValue)
	{
		String val = getStringProperty(name, null);

		try
		{
			if (val == null)
			{
				return defaultValue;
			}

			@SuppressWarnings("rawtypes")
			Class clz = ClassLoader.getSystemClassLoader().loadClass(val);

			return (Formatter)clz.getDeclaredConstructor().newInstance();
		}
		catch (Exception ex)
		{
			return defaultValue;
		}
	}

	/*
	 * SPECIAL LOGGING
	 */

	/**
	 * <em>Special - for logging of mal-(logic-)state(s) (for a real error use {@link #severe(Throwable)} instead); always on Level {@link Level#SEVERE}</em><p/>
	 *
	 * @param throwable
	 *            The passed Throwable is logged in the corresponding log file
	 */
	public static void strange(@Nonnull Throwable throwable)
	{
		LogRecord lr = new LogRecord(Level.SEVERE, "Strange");
		ExceptionUtil.fillCallerSource(lr);
		lr.setThrown(throwable);
		Logger.getAnonymousLogger().log(lr);
	}

	/**
	 * <em>Special - for logging of mal-(logic-)state(s) (for a real error use {@link #severe(Throwable)} instead); always on Level {@link Level#SEVERE}</em><p/>
	 *
	 * @param throwable
	 *            The passed Throwable is logged in the corresponding log file
	 */
	public static void strange(@Nonnull Throwable throwable, String msg)
	{
		LogRecord lr = new LogRecord(Level.SEVERE, "Strange: " + msg);
		ExceptionUtil.fillCallerSource(lr);
		lr.setThrown(throwable);
		Logger.getAnonymousLogger().log(lr);
	}

	/**
	 * <em>Special - for logging of real errors; always on Level {@link Level#SEVERE}</em><p/>
	 *
	 * @param throwable
	 *            The passed Throwable is logged in the corresponding log file
	 */
	public static void severe(@Nonnull Throwable throwable)
	{
		LogRecord lr = new LogRecord(Level.SEVERE, "");
		ExceptionUtil.fillCallerSource(lr);
		lr.setThrown(throwable);
		Logger.getAnonymousLogger().log(lr);
	}

	/*
	 * LOGGER EXTENSIONS
	 */

	public static void setForceLevel(@Nonnull Logger logger, @Nonnull final Level level)
	{
		logger.setLevel(level);

		Logger current = logger;
		while (current != null)
		{
			// Handlers of every ancestor, including the root, get the level too, which affects all
			// other loggers writing through them.
			for (java.util.logging.Handler handler : current.getHandlers())
			{
				handler.setLevel(level);
			}

			current = current.getParent();
		}
	}

	/**
	 * Gets the logging property ch.abacus.lib.io.LogFileHandler.subdir if it exists, otherwise "client-" followed by
	 * the java system property "ch.abacus.abajvm.vmgroup".
	 * If neither is set, the name depends on the current environment:
	 * "unknown_service", "testing", "idea" or "unkown_client".
	 * <p/>
	 *
	 * @see #STD_LOG_FILE_HANDLER
	 * @see #getAbacStdLogDir()
	 *
	 * @return the name of the log subdirectory
	 */
	public static String getSubDirName()
	{
		String subDir = getStringProperty(STD_LOG_FILE_HANDLER + ".subdir", null);

		// Fallback order: vmgroup system property, then service, testing and IDE detection, then
		// the fixed fallback name.
		if (subDir == null)
		{
			String vmGroup = System.getProperty("ch.abacus.abajvm.vmgroup", null);

			if (!StringUtil.isEmpty(vmGroup))
			{
				subDir = "client-" + vmGroup;
			}
			else if (IDEUtil.isInAbacusServiceRunning())
			{
				subDir = "unknown_service";
			}
			else if (IDEUtil.isInAbaTesting())
			{
				subDir = "testing";
			}
			else if (IDEUtil.isInIdeaRunning())
			{
				subDir = "idea";
			}
			else
			{
				// fallback if no environment could be detected
				subDir = "unkown_client";
			}
		}
		return subDir;
	}

	/**
	 * @see #getSubDirName()
	 *
	 * @return the path to the current logging directory
	 */
	public static File getAbacStdLogDir()
	{
		return new File(ROOT_LOG_DIR, getSubDirName());
	}

	/**
	 * Dumps all threads, at most once per throttle interval; a request within the interval is postponed.
	 *
	 * @return the dump file, or null if the dump was postponed
	 */
	public static File dumpThreads()
	{
		long last = LAST_THREAD_DUMP.get();
		// Within 10 seconds of the last dump the request is only flagged; the 5-second poller from
		// the static block retries it, if ch.abacus.LogLiveThreadDump leaves the poller on.
		if (System.currentTimeMillis() - last < MAX_THREAD_DUMP_THROTTLE)
		{
			DUMP_NEXT.set(true);
			return null;
		}
		LAST_THREAD_DUMP.set(System.currentTimeMillis());
		return dumpThreadsNow();
	}

	private static File dumpThreadsNow()
	{
		File dumpDirectory = new File(getAbacStdLogDir(), "dumps");
		FileUtil.mkdirs(dumpDirectory);
		String name = "Java_threads_dump";
		// With load balancing number 3 the name becomes "Java_threads_dump_3_" followed by the
		// timestamp and ".txt".
		String lbId = IDEUtil.isNewLB() ? Integer.toString(PropertiesUtil.getLoadBalancingNumber()) : System.getProperty("ch.abacus.loadbalancing.instance", null);

		if (!StringUtil.isEmpty(lbId))
		{
			name += ("_" + lbId);
		}
		name = name + "_" + SystemUtil.getTimeStamp() + ".txt";

		File dumpFile = new File(dumpDirectory, name);
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dumpFile)))
		{
			ThreadUtil.dumpThreads(out);
		}
		catch (IOException e)
		{
			LOG.log(Level.WARNING, dumpFile.getPath(), e);
		}
		// Returned even when writing failed; the warning above is then the only sign of it.
		return dumpFile;
	}

	/**
	 * Length and hex content of the array, shortened to the first 40 bytes.
	 */
	@Nonnull
	public static String toString(@Nullable byte[] byteArray)
	{
		if (byteArray == null)
		{
			return "null";
		}
		else
		{
			// 50 bytes give "[50:" followed by the hex of the first 40 bytes and "...]".
			if (byteArray.length > 40)
			{
				return "[" + byteArray.length + ":" + HexUtil.bytesToHexString(byteArray, 0, 40) + "...]";
			}
			else
			{
				return "[" + byteArray.length + ":" + HexUtil.bytesToHexString(byteArray) + "]";
			}
		}
	}

	/**
	 * @see #stackInfo(String)
	 */
	public static void stackInfo(@Nonnull @NonEmpty String info, @Nonnull Runnable runnable)
	{
		ThreadStackInfo.Element element = ThreadStackInfo.getElement(Thread.currentThread(), info, 0);
		if (element != null)
		{
			// Registered before running and released in finally, so the entry never outlives the
			// call, even if the runnable throws.
			setInternalStackInfo(element);
			try
			{
				runnable.run();
			}
			finally
			{
				releaseInternalStackInfo(element);
			}
		}
		else
		{
			// Without an element the runnable still runs, only without stack info.
			LOG.warning("Missing stack trace: " + ExceptionUtil.getCallerSourceLocation());
			runnable.run();
		}
	}

	/**
	 * Needs a single stackInfo(x) { and a final } for each stack info.
	 *
	 * <pre>
	 * stackInfo("here");
	 * try
	 * {...}
	 * finally
	 * {...}
	 *
	 * stackInfo("there", () ->
	 * {
	 * try
	 * {...}
	 * finally
	 * {...}
	 * });
	 * }
	 * </pre>
	 */
	@Nonnull
	public static ThreadStackInfo.Element stackInfo(@Nonnull @NonEmpty String info)
	{
		final ThreadStackInfo.Element element = ThreadStackInfo.getElement(Thread.currentThread(), info, 2);
		if (element == null)
		{
			// When no element could be created, nothing is registered and EMPTY_ELEMENT is
			// returned.
			return ThreadStackInfo.EMPTY_ELEMENT;
		}

		// The caller must release this element when the block ends, or it stays in mLogStackInfos
		// for this thread.
		setInternalStackInfo(element);

		return element;
	}

	static void releaseInternalStackInfo(ThreadStackInfo.Element element)
	{
		mLogStackInfosLock.lock();
		try
		{
			IntMap<ThreadStackInfo.Element> map = mLogStackInfos.get(element.getThreadId());
			if (map != null)
			{
				map.remove(element.getStackIndex());
				// Empty per-thread maps are dropped so mLogStackInfos holds only threads with open
				// stack infos.
				if (map.size() == 0)
				{
					mLogStackInfos.remove(element.getThreadId());
				}
			}
		}
		finally
		{
			mLogStackInfosLock.unlock();
		}
	}

	private static void setInternalStackInfo(ThreadStackInfo.Element element)
	{
		mLogStackInfosLock.lock();
		try
		{
			IntMap<ThreadStackInfo.Element> map = mLogStackInfos.get(element.getThreadId());
			if (map == null)
			{
				map = new IntMap<>();
				mLogStackInfos.put(element.getThreadId(), map);
			}
			map.put(element.getStackIndex(), element);
		}
		finally
		{
			mLogStackInfosLock.unlock();
		}
	}

	/**
	 * Creates a stack trace and a map of the helpful stack information.
	 *
	 * @param thread
	 *            to check
	 * @return helpful stack info
	 */
	@Nullable
	public static ThreadStackInfo getThreadStackInfo(@Nullable Thread thread)
	{
		if (thread == null)
		{
			return null;
		}

		mLogStackInfosLock.lock();
		try
		{
			final IntMap<ThreadStackInfo.Element> map = mLogStackInfos.get(thread.getId());
			try
			{
				// Read under the lock; for a thread without open stack infos the map passed is
				// null.
				return new ThreadStackInfo(map != null ? map.clone() : null, thread.getStackTrace());
			}
			catch (CloneNotSupportedException e)
			{
				throw ExceptionUtil.toUnchecked(e);
			}
		}
		finally
		{
			mLogStackInfosLock.unlock();
		}
	}

	/**
	 * Creates a stack trace and a map of the helpful stack information.
	 *
	 * @param stackTraceElements
	 *            to check
	 * @return helpful stack info
	 */
	@Nonnull
	public static ThreadStackInfo getThreadStackInfo(long threadId, StackTraceElement[] stackTraceElements)
	{
		mLogStackInfosLock.lock();
		try
		{
			final IntMap<ThreadStackInfo.Element> map = mLogStackInfos.get(threadId);
			try
			{
				return new ThreadStackInfo(map != null ? map.clone() : null, stackTraceElements);
			}
			catch (CloneNotSupportedException e)
			{
				throw ExceptionUtil.toUnchecked(e);
			}
		}
		finally
		{
			mLogStackInfosLock.unlock();
		}
	}

	public static Properties getLogManagerProperties()
	{
		// Reads the private "props" field of LogManager; if access is refused, an empty Properties
		// is returned.
		Field f = ReflectionUtil.getAccessibleField(LogManager.class, "props");

		Properties p;
		try
		{
			p = (Properties)f.get(LogManager.getLogManager());
		}
		catch (IllegalAccessException e)
		{
			return new Properties();
		}

		// Returns a clone so callers can change it without touching the live configuration.
		return (Properties)p.clone();
	}

	public static OutputStream getLoggerOutputStream(@Nonnull final Logger logger, @Nonnull final Level level, @Nonnull final String prefix)
	{
		return new OutputStream()
		{
			final byte[] buffer = new byte[200];
			int bufferPos;

			private void out()
			{
				if (bufferPos > 0)
				{
					// Bytes are decoded with the platform default charset.
					logger.log(level, prefix + new String(buffer, 0, bufferPos));
					bufferPos = 0;
				}
			}

			@Override
			public void write(int b)
			{
				// Each '\n' ends a record and is not stored. A line longer than 200 bytes becomes
				// several records, and bytes after the last '\n' wait in the buffer until more
				// arrive.
				if (b == '\n')
				{
					out();
				}
				else
				{
					buffer[bufferPos++] = (byte)b;
					if (bufferPos >= buffer.length)
					{
						out();
					}
				}
			}
		};
	}

	/**
	 * Log that the operation starts and ends. Logging the time in between.
	 *
	 * @param logger
	 *            non-null logger
	 * @param level
	 *            to use for the log
	 * @param message
	 *            to use for this log
	 * @return {@link Finishable finishable}
	 *
	 * @see StringUtil#timeToStringShort(long)
	 * @see Finishable#finish()
	 */
	@Nonnull
	public static Finishable time(@Nonnull Logger logger, @Nonnull final Level level, @Nonnull @NonEmpty final String message)
	{
		if (!logger.isLoggable(level))
		{
			// When the level is off, nothing is logged at start or at finish.
			return Finishable.NOP;
		}

		final LogRecord lrStart = new LogRecord(level, "Starting '" + message + "'");
		ExceptionUtil.fillCallerSource(lrStart);

		logger.log(lrStart);

		final long startMS = System.currentTimeMillis();

		return new Finishable()
		{
			boolean finished = false;

			@Override
			public void finish()
			{
				// finish() logs at most once; later calls do nothing.
				if (!finished)
				{
					finished = true;
					LogRecord lrEnd = new LogRecord(level, "Finished '" + message + "' after " + StringUtil.timeToStringShort(System.currentTimeMillis() - startMS));
					// The end record copies the start record's source, so both name the same
					// caller.
					lrEnd.setSourceClassName(lrStart.getSourceClassName());
					lrEnd.setSourceMethodName(lrStart.getSourceMethodName());
					logger.log(lrEnd);
				}
			}
		};
	}

	/**
	 * Log that the operation starts and ends. Logging the time in between.
	 *
	 * @param logger
	 *            non-null logger
	 * @param level
	 *            to use for the log
	 * @param message
	 *            to use for this log
	 * @param runner
	 *            Calls a lambda expression
	 *
	 * @see StringUtil#timeToStringShort(long)
	 * @see Finishable#finish()
	 */
	public static void time(@Nonnull Logger logger, @Nonnull final Level level, @Nonnull @NonEmpty final String message, @Nullable Runnable runner)
	{
		Finishable f = time(logger, level, message);
		try
		{
			if (runner != null)
			{
				runner.run();
			}
		}
		finally
		{
			// In finally so the end record is written even if the runner throws.
			f.finish();
		}
	}

	public static void setLogManagerProperties(Properties p)
	{
		LOG.info("Reloading logging properties:\n" + PropertiesUtil.toString(p));
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();

			// store writes ISO-8859-1 with escapes, which is what readConfiguration reads back, so
			// other characters arrive as their escapes.
			p.store(bout, "MemoryTemp");
			LogManager.getLogManager().readConfiguration(bout.getInputStream());
		}
		catch (IOException e)
		{
			LOG.log(Level.WARNING, "", e);
		}
	}

	public static void setLogManagerProperties(String string)
	{
		LOG.info("Reloading logging properties:\n" + string);
		try
		{
			LogManager.getLogManager().readConfiguration(StringInputStream.utf8(string));
		}
		catch (IOException e)
		{
			LOG.log(Level.WARNING, "", e);
		}
	}

	@RestrictedTo("ch.abacus.server.logmanager.LogHelper")
	public static void setLoggingOff()
	{
		try
		{
			// readConfiguration resets all loggers and handlers first, so afterwards only the root
			// level OFF is configured.
			LogManager.getLogManager().readConfiguration(StringInputStream.utf8(".level=OFF"));
		}
		catch (IOException e)
		{
			LOG.log(Level.WARNING, "", e);
		}
	}

	/**
	 * Creates a dump file of the given data, if the data is not empty.
	 *
	 * @return dump file, if data is not empty, null otherwise
	 */
	@Nullable
	public static File logDump(String id, byte[] data)
	{
		// Null or empty data writes nothing and returns null.
		if (data == null || data.length == 0)
		{
			return null;
		}

		File dumpFile = null;
		try
		{
			dumpFile = FileUtil.createDumpFile(LogUtil.getAbacStdLogDir(), id, ".log");
			FileUtil.writeFile(dumpFile, data);
		}
		catch (IOException e)
		{
			// dumpFile is still null here if createDumpFile threw; the file is returned even when
			// writing it failed.
			LOG.log(Level.WARNING, String.valueOf(dumpFile), e);
		}

		return dumpFile;
	}

	/**
	 * @param logger
	 *            non-null logger
	 *
	 * @param maxTime
	 *            of this operation in ms
	 * @param method
	 *            to call
	 */
	public static void logLongTask(@Nonnull Logger logger, int maxTime, @Nonnull Runnable method)
	{
		if (!logger.isLoggable(Level.WARNING))
		{
			method.run();
			return;
		}

		TimeKeeper tk = TimeKeeper.fromNow();

		try
		{
			method.run();
		}
		finally
		{
			// Checked in finally so a task that throws is reported as well when it ran too long.
			if (tk.getAge() > maxTime)
			{
				LogRecord lr = new LogRecord(Level.WARNING, "Long task! (limit " + maxTime + "ms): " + tk);
				ExceptionUtil.fillCallerSource(lr);

				logger.log(lr);
			}
		}
	}

	/**
	 * Check if logging is active or not
	 *
	 * @param logger
	 *            can be null
	 * @return Returns true if logging with the given logger is active (enabled), else false
	 */
	public static boolean isActive(@Nullable Logger logger)
	{
		if (logger == null)
		{
			return false;
		}

		Level level = null;
		Logger parentLogger = logger;
		// Walks up to the first ancestor with an explicit level; if none has one, the ".level"
		// property decides below.
		while (level == null)
		{
			level = parentLogger.getLevel();
			parentLogger = parentLogger.getParent();
			if (parentLogger == null)
				break;
		}
		if (level != null && logger.isLoggable(level))
		{
			return true;
		}

		String sl = LogManager.getLogManager().getProperty(".level");
		if (StringUtil.isEmpty(sl))
			return false;

		try
		{
			return logger.isLoggable(Level.parse(sl));
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}
	}

	public static void logVMRunningTime()
	{
		// this can be called when a server is started to capture restarting situations
		if (mLogVMRunning.compareAndSet(false, true))
		{
			// Reached only by the first call per VM, which logs the start and schedules the stop
			// message with the uptime.
			final long startTime = System.currentTimeMillis();
			anonymousAlways("Abacus VM Start");
			Cleanups.afterShutdown().add(() -> anonymousAlways("Abacus VM Stop after " + StringUtil.timeToStringShort(System.currentTimeMillis() - startTime)));
		}
	}

	public static <T> T log(T value)
	{
		anonymousAlways(String.valueOf(value));
		return value;
	}

	public static void logSystemProperties()
	{
		logSystemProperties(LogLevel.ALWAYS);
	}

	public static void logSystemProperties(Level level)
	{
		if (LOG.isLoggable(level))
		{
			StringBuilder result = new StringBuilder();

			result.append("SystemProperties\n");
			ArrayList<String> keys = new ArrayList<>(System.getProperties().stringPropertyNames());
			// Sorted so the output order is the same between runs.
			Collections.sort(keys);
			for (String key : keys)
			{
				result.append(key).append(" = ").append(System.getProperty(key)).append("\n");
			}
			LOG.log(level, result.toString());
		}
	}

	public static void errTitle(String title)
	{
		System.err.println(StringUtil.rightPad("--- " + title + " ", '-', 120));
	}

	public static void outTitle(String title)
	{
		System.out.println(StringUtil.rightPad("--- " + title + " ", '-', 120));
	}

	public static void infoTitle(Logger logger, String title)
	{
		logger.info("\n" + StringUtil.rightPad("--- " + title + " ", '-', 120));
	}

	public static void initJavaResourceLoggingProperties(@Nonnull final Class<?> cls, @Nonnull final String resourceName)
	{
		InputStream in = cls.getResourceAsStream(resourceName);

		if (in != null)
		{
			try
			{
				LogManager.getLogManager().readConfiguration(in);
			}
			catch (IOException e)
			{
				LOG.log(Level.WARNING, cls.getName() + " -> " + resourceName, e);
			}
		}
		else
		{
			LOG.warning(resourceName + " not found for " + cls.getName());
		}
	}

	@Nonnull
	public static Logger getLogger()
	{
		String name = ExceptionUtil.getCallerSourceClassName();
		return getLogger(name);
	}

	@Nonnull
	public static Logger getLogger(@Nullable final String name)
	{
		if (StringUtil.isEmpty(name))
		{
			return Logger.getAnonymousLogger();
		}
		return Logger.getLogger(name);
	}

	public static Logger getLogger(@Nonnull Object name)
	{
		// Uses the runtime class name of the object, not its string value.
		return getLogger(name.getClass().getName());
	}

	public static void showJUnitFileHandlerLogDir()
	{
		FileHandler fh;
		try
		{
			// FileHandler replaces %u with a number that keeps the file name unique.
			fh = new FileHandler("junit_java%u.log", Integer.MAX_VALUE, 1);
		}
		catch (IOException e)
		{
			anonymousWarning("", e);
			return;
		}
		try
		{
			// Reads FileHandler's private "files" field.
			Field f = ReflectionUtil.getAccessibleField(FileHandler.class, "files");
			File[] files = (File[])ReflectionUtil.getFieldValue(fh, f);
			if (files != null && files.length > 0)
			{
				File logFile = files[0];
				anonymousAlways("Logfiles in " + logFile.getAbsoluteFile().getAbsolutePath());
			}
			else
			{
				anonymousAlways("No files in " + FileHandler.class.getName() + ".files");
			}
		}
		finally
		{
			// the handler was only opened to find the log directory
			fh.close();
		}
	}

	public static void debugInfo(@Nonnull Logger logger, String msg)
	{
		LogRecord lr = new LogRecord(LogLevel.DEBUG_INFO, msg);
		ExceptionUtil.fillCallerSource(lr);
		logger.log(lr);
	}

	public static void debugInfo(@Nonnull Logger logger, Object msg)
	{
		LogRecord lr = new LogRecord(LogLevel.DEBUG_INFO, String.valueOf(msg));
		ExceptionUtil.fillCallerSource(lr);
		logger.log(lr);
	}

	public static void debugInfo(String msg)
	{
		LogRecord lr = new LogRecord(LogLevel.DEBUG_INFO, msg);
		ExceptionUtil.fillCallerSource(lr);
		// The logger is chosen by the record's source class name, set by fillCallerSource.
		Logger logger = Logger.getLogger(lr.getSourceClassName());
		logger.log(lr);
	}

	public static void debugInfo(String msg, Throwable throwable)
	{
		LogRecord lr = new LogRecord(LogLevel.DEBUG_INFO, msg);
		if (throwable != null)
		{
			lr.setThrown(throwable);
		}
		ExceptionUtil.fillCallerSource(lr);
		Logger logger = Logger.getLogger(lr.getSourceClassName());
		logger.log(lr);
	}

	/**
	 * Log at level {@link Level#FINE}
	 */
	public static void fine(String msg)
	{
		LogRecord lr = new LogRecord(Level.FINE, msg);
		ExceptionUtil.fillCallerSource(lr);
		Logger logger = Logger.getLogger(lr.getSourceClassName());
		logger.log(lr);
	}

	public static void info(String msg)
	{
		LogRecord lr = new LogRecord(Level.INFO, msg);
		ExceptionUtil.fillCallerSource(lr);
		Logger logger = Logger.getLogger(lr.getSourceClassName());
		logger.log(lr);
	}

	public static void warning(String msg)
	{
		LogRecord lr = new LogRecord(Level.WARNING, msg);
		ExceptionUtil.fillCallerSource(lr);
		Logger logger = Logger.getLogger(lr.getSourceClassName());
		logger.log(lr);
	}

	/**
	 * Logt den msg mit der angegebenen Exception auf <b>Warning</b>
	 *
	 * @param msg
	 *            Word
	 * @param throwable
	 *            Exception
	 *
	 * @see Logger#log(Level,String)
	 */
	public static void warning(String msg, Throwable throwable)
	{
		LogRecord lr = new LogRecord(Level.WARNING, msg);
		if (throwable != null)
			lr.setThrown(throwable);
		ExceptionUtil.fillCallerSource(lr);
		Logger logger = Logger.getLogger(lr.getSourceClassName());
		logger.log(lr);
	}

	/**
	 * Check if the pathToSearch should be logged to a custom handler. This handler is defined as follows:
	 *
	 * <pre>
	 * <logger.name>.filter=pathToSearch
	 * </pre>
	 *
	 * In this line, pathToSearch can be a wildcard:<br>
	 *
	 * <pre>
	 * <logger.name>.filter=Sql.*
	 * </pre>
	 *
	 * The same wildcard implementation is used as by like in sql.<br>
	 * If the filter property is not found, the method returns true (log is allowed)
	 *
	 * @param log
	 *            the Logger which should be checked
	 * @param path
	 *            the relative filename, or something else that the log is
	 * @return true if no filter exists or pathToSearch matches
	 */
	public static boolean isLoggablePath(@Nonnull Logger log, String path)
	{
		// An empty path is always loggable; the ".filter" property is read directly, without
		// parent fallback.
		if (StringUtil.isEmpty(path))
		{
			return true;
		}

		String filter = LogManager.getLogManager().getProperty(log.getName() + ".filter");
		// If there is no filter set, the request is loggable
		if (StringUtil.is(filter))
		{
			List<String> patterns = StringUtil.split(filter, ',');

			for (String pattern : patterns)
			{
				if (StringUtil.strLike(path, pattern, true))
				{
					return true;
				}
			}
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * @param id
	 *            to check for sensitivity
	 * @return true if the id matches one of the sensitive patterns
	 */
	public static boolean isSensitiveId(String id)
	{
		if (StringUtil.isEmpty(id))
		{
			return false;
		}

		for (String pattern : SENSITIVE_ID_PATTERNS)
		{
			if (StringUtil.strLike(id, pattern, true))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * @param s
	 *            to check
	 * @return true for ULC session termination messages
	 */
	public static boolean isULCSessionTerminationLogMessage(String s)
	{
		// The first form is a case-sensitive prefix test; the second is matched with strLike,
		// where '*' stands for the session id.
		return StringUtil.is(s)
			&& (s.startsWith("unable to get ulc session (session already terminated)")
				|| StringUtil.strLike(s, "Unable to get ULC session with id '*' (session already terminated).", false));
	}

	private static boolean isULCSessionTerminationException(@Nullable Throwable e, @Nonnull HashSet<Throwable> overFlowCheck)
	{
		if (e == null)
		{
			return false;
		}

		if (LogUtil.isULCSessionTerminationLogMessage(e.getMessage()))
		{
			return true;
		}

		// Visited throwables end the recursion when a cause chain loops back on itself.
		if (overFlowCheck.contains(e))
		{
			return false;
		}

		overFlowCheck.add(e);

		return isULCSessionTerminationException(e.getCause(), overFlowCheck);
	}

	/**
	 * @param e
	 *            to check
	 * @return true if the exception or one of its causes has a ULC session termination message
	 */
	public static boolean isULCSessionTerminationException(@Nullable Throwable e)
	{
		if (e == null)
		{
			return false;
		}

		if (isULCSessionTerminationLogMessage(e.getMessage()))
		{
			return true;
		}

		HashSet<Throwable> overFlowCheck = new HashSet<>();
		overFlowCheck.add(e);

		return isULCSessionTerminationException(e.getCause(), overFlowCheck);
	}

	/**
	 * Logs deadlocks
	 */
	public static void logDeadlocks()
	{
		String s = ThreadUtil.getDeadlocksAsString();

		if (StringUtil.is(s))
		{
			LogUtil.anonymousAlways(s);
		}
	}

	@TestOnly
	public static void junitLog(Object o)
	{
		LogRecord lr = new LogRecord(LogLevel.JUNIT, String.valueOf(o));
		ExceptionUtil.fillCallerSource(lr);
		Logger logger = Logger.getLogger(lr.getSourceClassName());
		logger.log(lr);
	}

	@Nonnull
	public static String format(String msg, Object... args)
	{
		// A null msg is formatted as "null".
		msg = String.valueOf(msg);
		String braces = "{}";
		StringBuilder builder = new StringBuilder();
		int start = 0;
		for (Object arg : args)
		{
			// Placeholders are only "{}" in msg, never inside inserted values. format("a {} b {}",
			// 1) gives "a 1 b {}"; format("x {}", 1, 2) gives "x 1 2".
			int bracesIndex = msg.indexOf(braces, start);
			if (bracesIndex < 0)
			{
				// No more {} found in the string -> append rest of the string with additional arguments
				builder.append(msg.substring(start));
				builder.append(" ");
				builder.append(arg);
				// Set start to length of msg so the loop is not entered if more args are found
				start = msg.length();
			}
			else
			{
				// {} found in msg, so format.
				builder.append(msg, start, bracesIndex);
				builder.append(arg);
				start = bracesIndex + braces.length();
			}
		}
		builder.append(msg.substring(start));
		return builder.toString();
	}

	public static void debugInfo(String msg, Object... args)
	{
		LogRecord lr = new LogRecord(LogLevel.DEBUG_INFO, format(msg, args));
		ExceptionUtil.fillCallerSource(lr);
		Logger logger = Logger.getLogger(lr.getSourceClassName());
		logger.log(lr);
	}

	/**
	 * @return null, if line is not key=value or "key: value", otherwise key-value pair
	 */
	@Nullable
	public static KeyValuePair<String, String> parseHeaderLogLine(@Nullable String line)
	{
		if (StringUtil.isEmpty(line))
			return null;
		int ep = line.indexOf('=');
		int cp = line.indexOf(':');
		// Splits at whichever of '=' and ':' comes first: "Host: a=b" gives ("Host", "a=b"),
		// "a=b:c" gives ("a", "b:c"); a line with neither gives null.
		if (ep >= 0 && (cp < 0 || ep < cp))
		{
			return new KeyValuePair<>(StringUtil.substring(line, 0, ep).trim(), StringUtil.substring(line, ep + 1).trim());
		}
		if (cp >= 0 && (ep < 0 || cp < ep))
		{
			return new KeyValuePair<>(StringUtil.substring(line, 0, cp).trim(), StringUtil.substring(line, cp + 1).trim());
		}
		return null;
	}

	private static void copy(File src, File dst) throws IOException
	{
		FileUtil.copy(src, dst);
	}

	public static void splitSessionLogs(File logDir, File targetDir) throws IOException
	{
		final HashSet<String> noSessionPrefixes = new HashSet<>();
		final HashSet<String> sessionPrefixes = new HashSet<>();
		// First pass: copies request and response logs that carry a session id into
		// targetDir/<session>/ and records which file prefixes have none.
		for (File f : FileUtil.listFiles(logDir))
		{
			// matches() applies a regex to the whole name, so the '.' before "log" matches any
			// character.
			if (f.getName().matches(".*_Request.log"))
			{
				String sessionId = null;
				String resentCount = null;
				for (String line : FileUtil.lines(f))
				{
					KeyValuePair<String, String> h = parseHeaderLogLine(line);
					if (h != null)
					{
						if ("Cookie".equalsIgnoreCase(h.getKey()))
						{
							List<String> cl = StringUtil.split(h.getValue(), ';');
							for (String cs : cl)
							{
								KeyValuePair<String, String> c = parseHeaderLogLine(cs);
								// The last cookie whose name ends with "_SESSION" wins; its value
								// becomes a directory name after path separators are replaced.
								if (c != null && c.getKey().endsWith("_SESSION"))
								{
									sessionId = FileUtil.replacePathSeparators(c.getValue());
								}
							}
						}
						else if ("x-abacus-client-request-resent-count".equalsIgnoreCase(h.getKey()))
						{
							resentCount = h.getValue();
						}
					}
				}
				// Strips "_Request.log" (12 characters): "0001_Request.log" gives prefix "0001".
				final String fn = StringUtil.rightTrim(f.getName(), REQUEST_FILE_POSTFIX.length());
				if (StringUtil.is(sessionId))
				{
					// The resent count becomes part of the target name: "0001(_)_Request.log" when
					// the header is missing, "0001(2)_Request.log" for a count of 2.
					if (resentCount == null)
						resentCount = "(_)";
					else
						resentCount = "(" + resentCount + ")";
					copy(f, new File(targetDir, sessionId + "/" + fn + resentCount + REQUEST_POSTFIX + ".log"));
					for (File rf : FileUtil.files(logDir, fn + "_*"))
					{
						if (!rf.getName().endsWith(REQUEST_POSTFIX + ".log"))
						{
							copy(rf, new File(targetDir, sessionId + "/" + fn + resentCount + rf.getName().substring(fn.length())));
						}
					}
					sessionPrefixes.add(fn);
					// A prefix with a session id in either its request or its response log never
					// ends up in NO_SESSION, whichever file is seen first.
					noSessionPrefixes.remove(fn);
				}
				else
				{
					if (!sessionPrefixes.contains(fn))
						noSessionPrefixes.add(fn);
				}
			}
			else if (f.getName().matches(".*_Response.log"))
			{
				String sessionId = null;
				for (String line : FileUtil.lines(f))
				{
					KeyValuePair<String, String> h = parseHeaderLogLine(line);
					if (h != null && "Set-Cookie".equalsIgnoreCase(h.getKey()))
					{
						// The Set-Cookie value is parsed once more: "X_SESSION=abc; Path=/" gives
						// session id "abc".
						KeyValuePair<String, String> sc = parseHeaderLogLine(h.getValue());
						if (sc != null && sc.getKey().endsWith("_SESSION"))
						{
							List<String> cl = StringUtil.split(sc.getValue(), ';');
							if (cl.size() > 0)
							{
								sessionId = FileUtil.replacePathSeparators(cl.get(0));
							}
						}
					}
				}
				final String fn = StringUtil.rightTrim(f.getName(), RESPONSE_FILE_POSTFIX.length());
				if (StringUtil.is(sessionId))
				{
					copy(f, new File(targetDir, sessionId + "/" + fn + RESPONSE_POSTFIX + ".log"));
					for (File rf : FileUtil.files(logDir, fn + "_*"))
					{
						if (!rf.getName().endsWith(RESPONSE_POSTFIX + ".log"))
						{
							copy(rf, new File(targetDir, sessionId + "/" + fn + rf.getName().substring(fn.length())));
						}
					}
					sessionPrefixes.add(fn);
					noSessionPrefixes.remove(fn);
				}
				else
				{
					if (!sessionPrefixes.contains(fn))
						noSessionPrefixes.add(fn);
				}
			}
		}
		// Runs only after the first pass has completed both sets; files of prefixes without any
		// session id go to targetDir/NO_SESSION/.
		for (File f : FileUtil.listFiles(logDir))
		{
			if (f.getName().matches(".*_Request.log"))
			{
				final String fn = StringUtil.rightTrim(f.getName(), REQUEST_FILE_POSTFIX.length());
				if (noSessionPrefixes.contains(fn))
				{
					for (File rf : FileUtil.files(logDir, fn + "*" + REQUEST_POSTFIX + ".*"))
					{
						copy(rf, new File(targetDir, "NO_SESSION/" + fn + rf.getName().substring(fn.length())));
					}
				}
			}
			else if (f.getName().matches(".*_Response.log"))
			{
				final String fn = StringUtil.rightTrim(f.getName(), RESPONSE_FILE_POSTFIX.length());
				if (noSessionPrefixes.contains(fn))
				{
					for (File rf : FileUtil.files(logDir, fn + "*" + RESPONSE_POSTFIX + ".*"))
					{
						copy(rf, new File(targetDir, "NO_SESSION/" + fn + rf.getName().substring(fn.length())));
					}
				}
			}
		}
	}

	/**
	 * All four are compile-time constants, so declaring them after splitSessionLogs makes no
	 * difference.
	 */
	private static final String REQUEST_POSTFIX = "_Request";
	private static final String RESPONSE_POSTFIX = "_Response";
	private static final String REQUEST_FILE_POSTFIX = REQUEST_POSTFIX + ".log";
	private static final String RESPONSE_FILE_POSTFIX = RESPONSE_POSTFIX + ".log";

	public static void collectStackLog()
	{
		collectStackLogIntern(null);
	}

	public static void collectStackLog(@Nullable String message)
	{
		collectStackLogIntern(message);
	}

	private static void collectStackLogIntern(@Nullable String message)
	{
		String stack = ExceptionUtil.stackTraceFromHere();
		String loc = System.getProperty("ch.abacus.location");

		File dir = new File(new File(Objects.requireNonNullElse(loc, "")), "log/stacklog");

		stack = StringUtil.removeLine(stack, 1, 4);

		String firstLine = StringUtil.lines(stack).iterator().next().trim();

		firstLine = FileUtil.replaceInvalidFileNameChars(firstLine, '_');
		File dd = StringUtil.is(firstLine) ? new File(dir, firstLine) : dir;

		// One file per distinct stack text, named by its Base64 MD5 with invalid file name
		// characters replaced, inside a subdirectory named after the first remaining stack line.
		File file = new File(dd, FileUtil.replaceInvalidFileNameChars(CryptUtil.md5Base64Encoded(stack), '_') + ".log");

		if (message == null)
		{
			message = "";
		}
		else
		{
			message = StringUtil.replaceNewLinesWithSpaces(message);
		}

		// The first occurrence writes the stack followed by a timestamp line; later ones only
		// append a timestamp line, and newlines in message were replaced so each stays a single
		// line.
		if (file.exists())
		{
			FileUtil.appendLine(file, SystemUtil.getTimeStamp() + " " + message);
		}
		else
		{
			FileUtil.appendString(file, stack + SystemUtil.getTimeStamp() + " " + message + "\n");
		}
	}

	public static void warningFmt(@Nonnull final Logger logger, String msg, final Object... objects)
	{
		// msg always goes through String.format, even without objects, so a literal '%' must be
		// written as "%%".
		LogRecord lr = new LogRecord(Level.WARNING, String.format(msg, objects));
		ExceptionUtil.fillCallerSource(lr);
		logger.log(lr);
	}

	/**
	 * Logt den msg mit der angegebenen Exception auf <b>Warning</b>
	 *
	 * @param msg
	 *            Word
	 * @param throwable
	 *            Exception
	 *
	 * @see Logger#log(Level,String)
	 */
	public static void warning(@Nonnull final Logger logger, String msg, Throwable throwable)
	{
		LogRecord lr = new LogRecord(Level.WARNING, msg);
		if (throwable != null)
			lr.setThrown(throwable);
		ExceptionUtil.fillCallerSource(lr);
		logger.log(lr);
	}

}
