/*
 * Allocates unique empty files in a directory tree, where each InfiniteId maps to nested
 * directories named by its leading segments and a file named by its last segment plus a fixed
 * suffix. createNextFile first reuses ids released through freeId, which are kept in an ordered
 * in-memory map, and otherwise walks forward from the last known id, which is found once by
 * scanning the directory for the greatest valid segments. A shared periodic task appends released
 * ids to rolling log files. DiskCleanupTask either reloads a bounded batch of those ids or, when
 * the lock file is older than ten minutes, compacts the logs in place. Both take a file lock on
 * the log directory, and instances are cached per directory through weak references so that
 * callers of create share one instance.
 */
package ch.abacus.java.id;

import ch.abacus.java.CollectionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.concurrent.PeriodicTaskExecutor;
import ch.abacus.java.concurrent.Task;
import ch.abacus.java.io.AbaFileLock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class InfiniteFileStore
{
	/**
	 * Maps each store directory to its instance; weak references let unused stores be collected,
	 * and the periodic task below drops entries whose instance is gone.
	 */
	private static final ConcurrentHashMap<File, WeakReference<InfiniteFileStore>> mCache = new ConcurrentHashMap<File, WeakReference<InfiniteFileStore>>();
	/**
	 * Once the cache holds this many directories, create returns new instances without caching
	 * them.
	 */
	private static final int MAX_CACHE_SIZE = 3000;

	/**
	 * Pause between runs of the shared task that writes released ids to the logs.
	 */
	public static final int DELETED_COLLECTOR_PERIOD_MEMORY = 5000;
	/**
	 * Ten minutes in milliseconds: DiskCleanupTask compacts the logs only when the lock file was
	 * last modified longer ago than this.
	 */
	public static final int DELETED_COLLECTOR_PERIOD_FILE = 10 * 60000;
	private static final int ROLLING_FILE_SIZE = 1 * 1024 * 1024; // 1 MB
	/**
	 * Once mDeleted holds more than this many ids, DiskCleanupTask stops reloading ids from the
	 * logs.
	 */
	private static final int MAX_DELETED_LIST_SIZE = 1000;

	/**
	 * Direction flags for the segment searches: FWD keeps the greatest segment, BWD the smallest.
	 */
	private static final boolean FWD = true;
	private static final boolean BWD = false;

	private final File mDirectory;
	private final FileUtil.RollingFiles mDeletedLogs;
	private final String mFileSuffix;
	private final InfiniteStrategy mStrategy;
	private final InfiniteId mFirst;
	/**
	 * Next id to try when no released id is available; null means unknown, so getLast rescans the
	 * disk.
	 */
	private final AtomicReference<InfiniteId> mLast = new AtomicReference<>();
	/**
	 * Released ids in InfiniteId order, shorter paths first; the value is false until the id has
	 * been appended to a log, and true once it is in a log or was loaded from one.
	 */
	private final ConcurrentSkipListMap<InfiniteId, Boolean> mDeleted = new ConcurrentSkipListMap<>();

	static
	{
		// One task shared by every instance: for each cached store, it appends released ids whose
		// file is still absent to the current log, one id per line in ISO-8859-1, and marks them
		// as logged.
		PeriodicTaskExecutor.global().repeatWithPause(DELETED_COLLECTOR_PERIOD_MEMORY, new Task()
		{
			@Override
			public void run() throws Exception
			{
				// Iterates over a snapshot of the keys, so directories added or removed meanwhile
				// are handled on a later run.
				final ArrayList<File> files = new ArrayList<File>(mCache.keySet());
				for (final File f : files)
				{
					if (!mCache.containsKey(f)) continue;
					final WeakReference<InfiniteFileStore> wri = mCache.get(f);
					if (wri == null)
					{
						mCache.remove(f, null);
						continue;
					}
					final InfiniteFileStore ifs = wri.get();
					// The instance was collected, so its entry is removed only if it still holds
					// this same reference.
					if (ifs == null)
					{
						mCache.remove(f, wri);
						continue;
					}

					if (ifs.mDeleted.size() > 0)
					{
						final ArrayList<InfiniteId> toDeleted = new ArrayList<InfiniteId>();
						for (final Map.Entry<InfiniteId, Boolean> me : ifs.mDeleted.entrySet())
						{
							// Only unlogged ids are written; an id whose file exists again stays
							// unlogged and is skipped.
							if (!me.getValue() && !ifs.getFile(me.getKey()).exists())
							{
								toDeleted.add(me.getKey());
							}
						}
						if (toDeleted.size() > 0)
						{
							// The writer here and DiskCleanupTask take the same lock on the log
							// directory, so appends never interleave with an in-place compaction.
							final AbaFileLock lock = ifs.getDeletedLock();
							try
							{
								final File rollingFile = ifs.mDeletedLogs.getCurrentFile();
								FileUtil.mkdirsParent(rollingFile);
								final BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(rollingFile, true));
								try
								{
									for (final InfiniteId id : toDeleted)
									{
										bout.write(StringUtil.toISO_8859_1(id.toString() + "\n"));
										// An id is marked only after its line was handed to the
										// stream, so a failure leaves the remaining ids false for
										// the next run.
										ifs.mDeleted.put(id, true);
									}
								}
								finally
								{
									StreamUtil.close(bout);
								}
							}
							finally
							{
								lock.release();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Reconciles the logs with the disk under the log lock: it either compacts the log files in
	 * place or reloads a batch of still-free ids into mDeleted.
	 */
	private class DiskCleanupTask implements Task
	{
		@Override
		public void run() throws Exception
		{
			if (!mDirectory.exists()) return;

			boolean touchWhenDone = false;
			final AbaFileLock lock = getDeletedLock();
			try
			{
				// The lock file's modification time serves as the last compaction time, because it
				// is touched after a compaction that found any log file.
				if (System.currentTimeMillis() - getDeletedLockFile().lastModified() > DELETED_COLLECTOR_PERIOD_FILE)
				{
					// Holds ids already kept across all log files, so a repeated id is dropped;
					// only the first 2000 kept ids are tracked, so later repeats can survive.
					final HashSet<String> duplicateCheck = new HashSet<>();
					for (File f : mDeletedLogs)
					{
						if (!f.exists()) continue;

						touchWhenDone = true;

						// Compacts the file in place: lines for ids whose file exists or that were
						// already kept are skipped, and kept lines are moved down to writePos.
						final RandomAccessFile raf = new RandomAccessFile(f, "rw");
						long writePos = 0;
						try
						{
							long readPos = 0;
							for (String id = raf.readLine(); id != null; id = raf.readLine())
							{
								long newReadPos = raf.getFilePointer();
								final File file = getFile(InfiniteId.fromString(id));
								if (!file.exists() && !duplicateCheck.contains(id))
								{
									// While nothing has been dropped, the line is already in
									// place, so both positions just move past it; e.g. after
									// dropping a 4-byte first line, a kept 3-byte line is
									// rewritten at offset 0, writePos becomes 3 and readPos 7.
									if (writePos == readPos)
									{
										readPos = newReadPos;
										writePos = newReadPos;
									}
									else
									{
										raf.seek(writePos);
										raf.write(StringUtil.toISO_8859_1(id + "\n"));
										writePos = raf.getFilePointer();
										readPos = newReadPos;
										// Returns to the reading position, since the write moved
										// the file pointer back.
										raf.seek(readPos);
									}
									if (duplicateCheck.size() < 1000 * 2)
									{
										duplicateCheck.add(id);
									}
								}
								else
								{
									readPos = newReadPos;
								}
							}
							// Truncates the leftover tail; a file with no kept line (writePos 0)
							// is left untouched here and deleted after closing.
							if (writePos > 0)
							{
								raf.setLength(writePos);
							}
						}
						finally
						{
							raf.close();
						}
						if (writePos <= 0)
						{
							FileUtil.delete(f);
						}
					}
				}
				else
				{
					// Reload branch: ids read from the logs whose file is absent are put as
					// already logged, so the periodic task does not write them again.
					for (File f : mDeletedLogs)
					{
						if (!f.exists()) continue;

						final FileInputStream fin = new FileInputStream(f);
						try
						{
							for (String line : StreamUtil.lines(fin, "ISO-8859-1"))
							{
								final InfiniteId id = InfiniteId.fromString(line);
								if (!getFile(id).exists())
								{
									mDeleted.put(id, true);
								}
								// Stops reading once more than MAX_DELETED_LIST_SIZE ids are held,
								// leaving the rest in the logs for a later reload.
								if (mDeleted.size() > MAX_DELETED_LIST_SIZE) break;
							}
						}
						finally
						{
							fin.close();
						}
						if (mDeleted.size() > MAX_DELETED_LIST_SIZE) break;
					}
				}
			}
			finally
			{
				lock.release();
			}

			// Touched after the lock is released, restarting the ten-minute wait before the next
			// compaction; a reload, or a compaction that found no log file, does not touch it.
			if (touchWhenDone) FileUtil.touch(getDeletedLockFile());
		}
	}

	/**
	 * Private: instances come from create, which shares one per directory.
	 */
	private InfiniteFileStore(final @Nonnull File dir, final @Nonnull String fileSuffix, final @Nonnull InfiniteStrategy strategy)
	{
		mDirectory = dir;
		mDeletedLogs = FileUtil.rollingFiles(getDeletedLogDir(mDirectory), "", "", 10, ROLLING_FILE_SIZE);

		if (StringUtil.isEmpty(fileSuffix)) throw new IllegalArgumentException("fileSuffix must not be empty");
		mFileSuffix = fileSuffix;
		mStrategy = strategy;

		// The id used when the directory holds no valid file, built from the strategy's first
		// segment.
		mFirst = InfiniteId.fromString(mStrategy.first());

		// clean up the deleted lists once, shortly after creation
		if (mDirectory.exists())
		{
			// Only an existing directory can hold logs from earlier runs to reload or compact.
			PeriodicTaskExecutor.global().onceAfter(5 * 60, new DiskCleanupTask());
		}
	}

	/**
	 * Deletes every valid file (suffix match, regular file) whose File.lastModified is before
	 * olderThan.
	 */
	public void deleteAll(final long olderThan)
	{
		FileUtil.deleteRecursive(new FileFilter()
				{
					@Override
					public boolean accept(File pathname)
					{
						return isValidFile(pathname) && pathname.lastModified() < olderThan;
					}
				}, getDirectory()
		);
		// Released ids may point to deleted paths and the last id may be stale, so both are
		// dropped: getLast rescans on the next allocation and the cleanup task rereads the logs.
		mDeleted.clear();
		mLast.set(null);
		PeriodicTaskExecutor.global().onceAfter(100, new DiskCleanupTask());
	}

	public static File getDeletedLogDir(final File dir)
	{
		return new File(dir, "deleted.log");
	}

	public File getDirectory()
	{
		return mDirectory;
	}

	public InfiniteStrategy getStrategy()
	{
		return mStrategy;
	}

	public File getDeletedLockFile()
	{
		return AbaFileLock.getLockFileForFile(mDeletedLogs.getDir());
	}

	private AbaFileLock getDeletedLock()
	{
		return AbaFileLock.lockForFile(mDeletedLogs.getDir(), false);
	}

	/**
	 * Returns a newly created empty file; File.createNewFile creates atomically, so two callers
	 * never both succeed for the same path.
	 */
	public File createNextFile() throws IOException
	{
		if (!mDeleted.isEmpty())
		{
			// Tries released ids smallest first; each is removed before its file is tried, so it
			// is used at most once even when its file exists or another caller created it first.
			final Iterator<InfiniteId> it = mDeleted.keySet().iterator();
			while (it.hasNext())
			{
				final InfiniteId id = it.next();
				it.remove();
				final File f = getFile(id);
				if (!f.exists())
				{
					FileUtil.mkdirsParent(f);
					if (f.createNewFile())
					{
						return f;
					}
				}
			}
		}

		// With no usable released id, walks forward from the last known id until a file is
		// created.
		InfiniteId id = getLast();
		File f = getFile(id);
		File result = null;
		while (result == null)
		{
			if (!f.exists())
			{
				FileUtil.mkdirsParent(f);
				if (f.createNewFile())
				{
					result = f;
				}
			}
			// The id advances even after success, so mLast ends one past the created file and the
			// next call starts there.
			id = id.next(mStrategy);
			if (result == null)
			{
				f = getFile(id);
			}
			// Stores the advanced id unless another thread changed mLast in between, then
			// continues from whatever mLast holds.
			mLast.compareAndSet(mLast.get(), id);
			id = mLast.get();
		}
		return result;
	}

	/**
	 * Uses the cached mLast or, on the first call or after deleteAll, scans the disk with
	 * findLast; returns the id after the last file found, or mFirst when none is found. The scan
	 * result is not stored here; createNextFile stores its advanced id.
	 */
	private InfiniteId getLast()
	{
		InfiniteId result = mLast.get();
		if (result != null) return result;

		result = InfiniteId.create(findLast());

		return result != null ? result.next(mStrategy) : mFirst;
	}

	/**
	 * Exhaustive search: descends along the greatest directory segment at each level, records the
	 * file path found at the deepest level (a later path of equal depth wins), then advances the
	 * path with nextStackElement until it runs out; returns null if no valid file is found.
	 */
	@Nullable
	public Collection<String> findLastBrute()
	{
		final ArrayList<String> stack = new ArrayList<String>();
		ArrayList<String> deepest = null;
		while (true)
		{
			File[] files = getDirectory(stack).listFiles();
			String s = getDirSegment(files, null, FWD);
			if (s == null)
			{
				s = getFileSegment(files, null, FWD);
				if (s == null)
				{
					if (nextStackElement(stack)) continue;
				}
				else
				{
					if (deepest == null || stack.size() + 1 >= deepest.size())
					{
						deepest = new ArrayList<String>(stack);
						deepest.add(s);
					}
					if (nextStackElement(stack)) continue;
				}
				return deepest;
			}
			stack.add(s);
		}
	}

	/**
	 * Returns true if the stack could be advanced, false if it reached the end of
	 * the iteration.
	 */
	public boolean nextStackElement(final ArrayList<String> stack)
	{
		String s = null;
		while (s == null)
		{
			if (stack.size() == 0) return false;

			// Replaces the last segment with its successor; when it has none, that level is popped
			// and the level above advances, like a carry.
			s = mStrategy.next(CollectionUtil.pop(stack));
			if (s != null)
			{
				stack.add(s);
			}
		}
		return true;
	}

	/**
	 * Descends along the greatest valid directory segment at each level, then probes whether
	 * successors of those segments exist as directories before taking the greatest file there.
	 * Returns an empty list rather than null when nothing valid is found, and InfiniteId.create
	 * then yields null.
	 */
	@Nullable
	public Collection<String> findLast()
	{
		final ArrayList<String> stackLower = new ArrayList<String>();
		while (true)
		{
			File[] files = getDirectory(stackLower).listFiles();
			String s = getDirSegment(files, null, FWD);
			if (s == null)
			{
				final ArrayList<String> stackFinder = new ArrayList<String>(stackLower);
				if (stackFinder.size() > 0)
				{
					// Starting at the top level, a segment moves to its strategy successor while
					// that directory exists; the first missing successor restores the segment and
					// moves the probe one level deeper, ending past the last level or when the
					// last level has no successor.
					int level = 0;
					while (true)
					{
						final String last = stackFinder.get(level);
						final String s2 = mStrategy.next(last);
						if (s2 != null)
						{
							stackFinder.set(level, s2);
							if (!getDirectory(stackFinder).exists())
							{
								stackFinder.set(level++, last);
								if (level >= stackFinder.size()) break;
							}
						}
						else
						{
							if (level < stackLower.size() - 1)
							{
								level++;
							}
							else
							{
								break;
							}
						}
					}
				}

				// A missing directory lists as null, which the segment search treats as no file,
				// so the path is then returned without a file segment.
				final File[] files2 = getDirectory(stackFinder).listFiles();
				s = getFileSegment(files2, null, FWD);
				if (s != null)
				{
					stackFinder.add(s);
				}
				return stackFinder;
			}
			stackLower.add(s);
		}
	}

	@Nonnull
	private File getDirectory(final @Nonnull Iterable<String> stack)
	{
		File result = mDirectory;
		for (String s : stack)
		{
			result = new File(result, s);
		}
		return result;
	}

	/**
	 * Only regular files ending in the suffix count: the suffix is stripped and the name is kept
	 * only if the strategy accepts it as a segment; initSegment, if given, is the starting
	 * candidate.
	 */
	@Nullable
	private String getFileSegment(final @Nullable File[] files, final @Nullable String initSegment, boolean forward)
	{
		return getFileSegment(files, mStrategy, mFileSuffix, initSegment, forward);
	}

	@Nullable
	private String getDirSegment(final @Nullable File[] files, final @Nullable String initSegment, boolean forward)
	{
		return getDirSegment(files, mStrategy, mFileSuffix, initSegment, forward);
	}

	@Nullable
	private static String getFileSegment(final @Nullable File[] files, final @Nonnull InfiniteStrategy strategy, final @Nonnull String suffix, final @Nullable String initSegment, final boolean forward)
	{
		if (files == null) return null;
		return forward ? getFileSegmentForward(files, strategy, suffix, initSegment) : getFileSegmentBackward(files, strategy, suffix, initSegment);
	}

	@Nullable
	private static String getFileSegmentForward(final @Nonnull File[] files, final @Nonnull InfiniteStrategy strategy, final @Nonnull String suffix, final @Nullable String initSegment)
	{
		String segment;
		String result = initSegment;
		for (File f : files)
		{
			segment = f.getName();
			if (f.isFile() && segment.endsWith(suffix))
			{
				segment = segment.substring(0, segment.length() - suffix.length());
				if (strategy.isValidSegment(segment))
				{
					if (result == null)
					{
						result = segment;
					}
					else if (strategy.compareSegments(segment, result) > 0)
					{
						result = segment;
					}
				}
			}
		}
		return result;
	}

	@Nullable
	private static String getFileSegmentBackward(final @Nonnull File[] files, final @Nonnull InfiniteStrategy strategy, final @Nonnull String suffix, final @Nullable String initSegment)
	{
		String segment;
		String result = initSegment;
		for (File f : files)
		{
			segment = f.getName();
			if (f.isFile() && segment.endsWith(suffix))
			{
				segment = segment.substring(0, segment.length() - suffix.length());
				if (strategy.isValidSegment(segment))
				{
					if (result == null)
					{
						result = segment;
					}
					else if (strategy.compareSegments(segment, result) < 0)
					{
						result = segment;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same search over directories, whose names are compared without stripping a suffix.
	 */
	@Nullable
	private static String getDirSegment(final @Nullable File[] files, final @Nonnull InfiniteStrategy strategy, final @Nonnull String suffix, final @Nullable String initSegment, final boolean forward)
	{
		if (files == null) return null;
		return forward ? getDirSegmentForward(files, strategy, suffix, initSegment) : getDirSegmentBackward(files, strategy, suffix, initSegment);
	}

	@Nullable
	private static String getDirSegmentForward(final @Nonnull File[] files, final @Nonnull InfiniteStrategy strategy, final @Nonnull String suffix, final @Nullable String initSegment)
	{
		String segment;
		String result = initSegment;
		for (File f : files)
		{
			segment = f.getName();
			if (f.isDirectory() && strategy.isValidSegment(segment))
			{
				if (result == null)
				{
					result = segment;
				}
				else if (strategy.compareSegments(segment, result) > 0)
				{
					result = segment;
				}
			}
		}
		return result;
	}

	@Nullable
	private static String getDirSegmentBackward(final @Nonnull File[] files, final @Nonnull InfiniteStrategy strategy, final @Nonnull String suffix, final @Nullable String initSegment)
	{
		String segment;
		String result = initSegment;
		for (File f : files)
		{
			segment = f.getName();
			if (f.isDirectory() && strategy.isValidSegment(segment))
			{
				if (result == null)
				{
					result = segment;
				}
				else if (strategy.compareSegments(segment, result) < 0)
				{
					result = segment;
				}
			}
		}
		return result;
	}

	public File getFile(InfiniteId id)
	{
		return getFile(mDirectory, id, mFileSuffix);
	}

	public @Nonnull InfiniteId getFromFile(File file)
	{
		return getFromFile(mDirectory, file, mFileSuffix);
	}

	public boolean isValidFile(File file)
	{
		return isValidFile(mDirectory, file, mFileSuffix);
	}

	public void freeId(final @Nonnull String s)
	{
		freeId(InfiniteId.fromString(s));
	}

	/**
	 * Records the id as released and unlogged whatever FileUtil.delete did; putIfAbsent leaves an
	 * entry already present, logged or not, unchanged.
	 */
	public void freeId(final InfiniteId id)
	{
		final File deleteFile = getFile(id);
		FileUtil.delete(deleteFile);
		mDeleted.putIfAbsent(id, false);
	}

	/**
	 * Maps an id to its path: every segment becomes a directory and the last one a file with the
	 * suffix appended, e.g. id a.b.c with suffix .dat gives dir/a/b/c.dat.
	 */
	public static File getFile(final File dir, final InfiniteId id, final @Nonnull String suffix)
	{
		if (StringUtil.isEmpty(suffix)) throw new IllegalArgumentException("suffix must not be empty");
		File result = dir;
		for (String s : id)
		{
			result = new File(result, s);
		}
		result = new File(result.getParent(), result.getName() + suffix);
		return result;
	}

	/**
	 * Inverse of getFile: strips the suffix from the path relative to dir and turns slashes into
	 * dots, so dir/a/b/c.dat with suffix .dat gives a.b.c.
	 */
	public static @Nonnull InfiniteId getFromFile(final File dir, final File file, final @Nonnull String suffix)
	{
		if (StringUtil.isEmpty(suffix)) throw new IllegalArgumentException("suffix must not be empty");

		String rel = FileUtil.getRelative(dir, file);
		if (!rel.endsWith(suffix)) throw new IllegalArgumentException("suffix does not match file: " + file);
		rel = rel.substring(0, rel.length() - suffix.length());
		rel = rel.replace('/', '.');
		return InfiniteId.fromString(rel);
	}

	/**
	 * Checks only the suffix and that the path is a regular file; the segments are not validated
	 * against the strategy.
	 */
	public static boolean isValidFile(final File dir, final File file, final @Nonnull String suffix)
	{
		if (StringUtil.isEmpty(suffix)) return false;

		String rel = FileUtil.getRelative(dir, file);

		return rel.endsWith(suffix) && file.isFile();
	}

	/**
	 * Create new instance of InfiniteFileStore at a specific directory with a given file suffix and a InfiniteStrategy.
	 *
	 * This method is idempotent. Only the first call will actually create a new instance. All
	 * subsequent calls will return the same instance. Clients should repeatedly call this method
	 * for a particular directory in order to prevent having several instances of
	 * InfiniteFileStores managing the same file path.
	 * A IllegalArgumentException is thrown in the event that another InfiniteFileStore
	 * implementation tries to manage the same directory.
	 */
	public static InfiniteFileStore create(final @Nonnull File dir, final @Nonnull String fileSuffix, final @Nonnull InfiniteStrategy strategy)
	{
		// A live cached instance skips creation and goes straight to the suffix and strategy check
		// at the end.
		WeakReference<InfiniteFileStore> wr = mCache.get(dir);
		InfiniteFileStore result = wr != null ? wr.get() : null;
		if (result == null)
		{
			// Built before the cache is updated, so a losing racer's instance is discarded, though
			// its constructor may already have scheduled a cleanup task.
			result = new InfiniteFileStore(dir, fileSuffix, strategy);
			// With a full cache the new instance is returned uncached, so a later call for this
			// directory builds another one.
			if (mCache.size() < MAX_CACHE_SIZE)
			{
				// no InfiniteFileStore found for this directory yet, set it up
				// we have no synchronization here but that is no harm because the first one winning will be kept inside the running instances
				// and losing instances will be discarded
				if (wr != null)
				{
					// Replaces an entry whose instance was collected, then recurses to return
					// whatever instance the cache now holds.
					mCache.put(dir, new WeakReference<InfiniteFileStore>(result));
					return create(dir, fileSuffix, strategy);
				}
				else
				{
					// When this instance was installed, the recursion finds it, since this frame
					// still holds it strongly, and returns it.
					wr = mCache.putIfAbsent(dir, new WeakReference<InfiniteFileStore>(result));
					if (wr == null)
					{
						return create(dir, fileSuffix, strategy);
					}
					else
					{
						InfiniteFileStore fromList = wr.get();
						// If the other entry's instance was collected, keeps trying to install
						// this one until a live instance or a free slot is found.
						while (fromList == null)
						{
							wr = mCache.putIfAbsent(dir, new WeakReference<InfiniteFileStore>(result));
							if (wr == null)
							{
								return create(dir, fileSuffix, strategy);
							}
							fromList = wr.get();
						}
						result = fromList;
					}
				}
			}
		}

		// A second registration for the same directory must use an equal suffix and strategy.
		if (!fileSuffix.equals(result.mFileSuffix) ||
			!strategy.equals(result.mStrategy))
		{
			throw new IllegalArgumentException("A different InfiniteFileStore is alread registered with '" + dir + "'");
		}
		return result;
	}

	/**
	 * Stores dropped from the cache are no longer visited by the periodic task, so their released
	 * ids stop being logged.
	 */
	public static void clearCache()
	{
		mCache.clear();
	}
}
