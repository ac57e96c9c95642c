package ch.abacus.java.io;

import ch.abacus.java.Creator;
import ch.abacus.java.FileUtil;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Frequently read files need ways to not only cache their contents but most likely also the transformation
 * into more complex data types.<br>
 * This class allows this by caching the {@link #get() result} and monitors the &trackFile; for changes.
 * Once a change is detected, the result is recreated and the new content cached.
 *
 * @param <T> data type of monitored file
 */
public final class FileMonitored<T> implements Supplier<T> {

	/** file to use for change tracking */
	private final File mTrackedFile;
	/** method for loading and/or building the complex data struct */
	private final Creator<T> mCreator;

	/** Atomic tracker variable for keeping track of changes in the &trackedFile;. */
	private final AtomicReference<FileUtil.FileModificationTracker> mTracker = new AtomicReference<>();
	/** Keeping track of current result */
	private final AtomicReference<T> mCachedValue = new AtomicReference<>();
	/** last load time if needed */
	private final AtomicLong mLastLoadTime = new AtomicLong(Long.MIN_VALUE);
	/** check for updates at this interval. If not positive, will take the minimum possible check interval */
	private final int mCheckIntervalSeconds;

	/**
	 * Instances are made only through create(); a non-positive interval selects the tracker's
	 * minimum interval.
	 */
	private FileMonitored(@Nonnull final File file, @Nonnull final Creator<T> creator, int checkIntervalSeconds) {
		mTrackedFile = file;
		mCreator = creator;
		mCheckIntervalSeconds = checkIntervalSeconds;
	}

	/**
	 * @return returns the result T and updates it as soon as any change to the {@link #getTrackedFile() file} occurs.
	 */
	@Override
	@Nonnull
	public T get() {
		T result = mCachedValue.get();
		// Null means not yet loaded or cleared by forceReloadOnNextGet(); a creator returning null
		// is therefore called again on every get(). A value from forcedReload() before the first
		// get() has no tracker yet, so it is loaded here once more along with the tracker.
		if (result == null || mTracker.get() == null) {
			// check/create tracker
			FileUtil.FileModificationTracker tracker = mTracker.get();
			if (tracker == null) {
				// track changes in file
				tracker = FileUtil.trackFileChange(mTrackedFile);
				if (mCheckIntervalSeconds > 0) {
					tracker.setCheckInterval(mCheckIntervalSeconds);
				}
				else {
					tracker.setMinimumCheckInterval();
				}
				// If threads race here, only the first tracker is stored; the others are dropped.
				mTracker.compareAndSet(null, tracker);
			}
			else {
				// The result is discarded; the call is made only for its effect on the tracker
				// before the fresh load below.
				tracker.isChanged();
			}

			// load cache
			result = mCreator.create();
			// Load time is taken after create() returns.
			mLastLoadTime.set(System.currentTimeMillis());
			// cache value
			mCachedValue.set(result);
			return result;
		}
		else {
			// reload if tracked file was changed
			if (mTracker.get().isChanged()) {
				result = mCreator.create();
				// update cache
				mLastLoadTime.set(System.currentTimeMillis());
				// cache created value
				mCachedValue.set(result);
				return result;
			}
		}
		return result;
	}

	/**
	 * @return Long.MIN_VALUE if not loaded or last load time
	 */
	public long getLastLoadTime() {
		return mLastLoadTime.get();
	}

	/**
	 * @return file which is tracked for modifications
	 */
	public File getTrackedFile() {
		return mTrackedFile;
	}

	/**
	 * Forcing a reload from {@link #mCreator creator} method by consciusly disregarding the eventual timestamps or modifications.
	 */
	public void forcedReload() {
		// The tracker is left untouched here.
		mCachedValue.set(mCreator.create());
		mLastLoadTime.set(System.currentTimeMillis());
	}

	/**
	 * Will force one reload from {@link #mCreator creator} method on the next arriving {@link #get()} call. After this call the normal
	 * tracked updates for changes in the {@link #getTrackedFile() file} will be effected again.
	 */
	public void forceReloadOnNextGet() {
		mCachedValue.set(null);
	}

	/**
	 * Interval at which the {@link #getTrackedFile() file} is checked for changes.<br>
	 * Values of zero or less indicate the minimum possible check interval.
	 *
	 * @return see above
	 */
	public int getCheckIntervalSeconds() {
		return mCheckIntervalSeconds;
	}

	/**
	 * Creates a FileMonitored type
	 * @param file the file which will be monitored for changes
	 * @param creator the method which will create the data structure as soon {@link #get()} is called for the first time or &file; is changed
	 * @param <T> the creating type, which this method will 'cache'
	 * @return the {@link FileMonitored} instance
	 */
	@Nonnull
	public static <T> FileMonitored<T> create(@Nonnull final File file, @Nonnull final Creator<T> creator) {
		// Default check interval of 1 second.
		return new FileMonitored<>(file, creator, 1);
	}

	/**
	 * Creates a FileMonitored type
	 * @param file the file which will be monitored for changes
	 * @param creator the method which will create the data structure as soon {@link #get()} is called for the first time or &file; is changed
	 * @param checkIntervalSeconds interval in seconds at which the file is checked for changes
	 * @param <T> the creating type, which this method will 'cache'
	 * @return the {@link FileMonitored} instance
	 */
	public static <T> FileMonitored<T> create(@Nonnull final File file, @Nonnull final Creator<T> creator, final int checkIntervalSeconds) {
		return new FileMonitored<>(file, creator, checkIntervalSeconds);
	}
}
