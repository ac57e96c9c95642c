package ch.abacus.java.io;

import ch.abacus.java.WeakRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.Semaphore;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

public class IntraVMFileLocks
{
	/**
	 * <p>
	 * Retrieve exclusive locks for a file within one VM.
	 * </p>
	 * 
	 * @param file
	 *            the file to lock
	 * @return a locker for the given file (which never must be <code>null</code>), protected by an exclusive file access.
	 */
	public static Locker lockerFor(@Nonnull File file)
	{
		// The absolute path is the key, so different File instances for the same file share one
		// locker.
		String absPath = file.getAbsolutePath();
		CombinedLocker locker;
		// find and register happen under one monitor, so two threads asking for the same path
		// never get two lockers.
		synchronized (sPerVMRegistry)
		{
			locker = sPerVMRegistry.find(absPath);
			if (null == locker)
			{
				locker = new CombinedLocker(absPath);
				sPerVMRegistry.register(absPath, locker);
			}
		}
		return locker;
	}

	/**
	 * <p>
	 * Helper which facades the mechanism of {@linkplain Locker} and their locks which are bound to a {@linkplain File}.
	 * </p>
	 */
	public interface Locker
	{
		/**
		 * <p>
		 * Lock the given file for exclusive access within this VM either waiting for any access to be available and/or other locks to be released.
		 * </p>
		 * 
		 * @param handle
		 *            a handle over which access to a file within the VM may be guarded
		 * @return a lock which must be released as soon as it is not needed anymore (at least before the current program ends prematurely)
		 * @throws IOException
		 *             if an I/O-problem occured working this request.
		 */
		@Nonnull
		public Lock lock(@Nonnull RandomAccessFile handle) throws IOException;

		/**
		 * <p>
		 * Tries to lock the file right away (as defined by {@linkplain java.nio.channels.FileChannel#tryLock()}).
		 * </p>
		 * 
		 * @param handle
		 *            a handle over which access to a file within the VM may be guarded
		 * @return a lock guarding access to the given file, protected by an exclusive lock, or <code>null</code> if the lock is currently held elsewhere
		 * @throws IOException
		 *             if an I/O-problem occured working this request.
		 */
		@CheckForNull
		public Lock tryLock(@Nonnull RandomAccessFile handle) throws IOException;
	}

	/**
	 * <p>
	 * Helper needed besides a locker to release locks which were granted.
	 * </p>
	 */
	public interface Lock
	{
		void release() throws IOException;
	}

	/**
	 * <p>
	 * Implementation of a locker of the interface {@linkplain Locker} which is neither a per-VM nor a per-file lock but both, allowing their lock with every {@linkplain Locker#lock(RandomAccessFile)} or {@linkplain Locker#tryLock(RandomAccessFile)} operation.
	 * </p>
	 */
	private final static class CombinedLocker implements Locker
	{
		private final String mAbsPath;
		/**
		 * One permit, so at most one thread in this VM holds a path at a time. Channel locks are
		 * held for the whole VM and cannot keep its own threads apart, so this semaphore does
		 * that.
		 */
		private final Semaphore mLocalLock = new Semaphore(1);

		/**
		 * <p>
		 * Create a locker for a specific file path.
		 * </p>
		 * <p>
		 * Note: we are not storing the {@linkplain File} object here, as access to the same file may create different instances of the {@linkplain File}-class - but those should lead to the same behaviour. So we keep the absolute path as a key and <strong>always</strong> create the absolute path from the {@linkplain File}-instance(s) handed over to {@linkplain IntraVMFileLocks#lockerFor(File)}.
		 * </p>
		 * 
		 * @param absPath
		 *            the absolute path of the file meant to be locked by this helper.
		 */
		public CombinedLocker(String absPath)
		{
			mAbsPath = absPath;
		}

		@Override
		public Lock lock(RandomAccessFile handle) throws IOException
		{
			// Stays true until a CombinedLock owns the permit; the outer finally returns the
			// permit on any failure before that.
			boolean localDangling = true;
			try
			{
				// The permit is taken before the channel lock, so threads of this VM queue here
				// and never ask for overlapping channel locks.
				mLocalLock.acquire();
			} catch (InterruptedException e)
			{
				// Restores the interrupt flag and reports the wait as an InterruptedIOException,
				// since only IOException may leave this method.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
			Lock lock;
			try
			{
				FileLock fileLock = handle.getChannel().lock();
				// If building the CombinedLock fails, the finally below releases the channel lock
				// so it is not left held.
				boolean fileDangling = true;
				try
				{
					lock = new CombinedLock(mLocalLock, fileLock);
					fileDangling = false;
					localDangling = false;
				} finally
				{
					if (fileDangling)
					{
						fileLock.release();
					}
				}
			} finally
			{
				if (localDangling)
				{
					mLocalLock.release();
				}
			}
			return lock;
		}

		@Override
		public Lock tryLock(RandomAccessFile handle) throws IOException
		{
			// Returns null without blocking when another thread of this VM holds the permit.
			if (!mLocalLock.tryAcquire()) return null;
			Lock lock;
			boolean localDangling = true;
			try
			{
				FileLock fileLock = handle.getChannel().tryLock();
				// null means the region is locked elsewhere; localDangling is still true, so the
				// finally returns the permit.
				if (null == fileLock)
				{
					return null;
				}
				boolean fileDangling = true;
				try
				{
					lock = new CombinedLock(mLocalLock, fileLock);
					fileDangling = false;
					localDangling = false;
				} finally
				{
					if (fileDangling)
					{
						fileLock.release();
					}
				}
			} finally
			{
				if (localDangling)
				{
					mLocalLock.release();
				}
			}
			return lock;
		}
	}

	/**
	 * Owns both the permit and the channel lock and frees both in one release().
	 */
	private final static class CombinedLock implements Lock
	{
		private Semaphore mLocalLock;
		private FileLock mFileLock;

		private CombinedLock(Semaphore localLock, FileLock fileLock)
		{
			mLocalLock = localLock;
			mFileLock = fileLock;
		}

		@Override
		public void release() throws IOException
		{
			try
			{
				if (null != mFileLock)
				{
					mFileLock.release();
				}
				// Cleared even if release() above threw, so a second call does not touch the
				// channel lock again.
				mFileLock = null;
			} finally
			{
				if (null != mLocalLock)
				{
					// Runs in finally, so the permit comes back even when releasing the channel
					// lock fails.
					mLocalLock.release();
				}
				// Cleared so a repeated release() cannot add a second permit, which would let two
				// threads in at once.
				mLocalLock = null;
			}
		}
	}

	/**
	 * Gives the registry the same absolute path that lockerFor uses as the key.
	 */
	private static final WeakRegistry.KeyAccessor<String, CombinedLocker> sKeyAccessor = new WeakRegistry.KeyAccessor<String, CombinedLocker>()
	{
		@Override
		public String keyFor(CombinedLocker locker)
		{
			return locker.mAbsPath;
		}
	};

	/**
	 * <p>
	 * Registry holding up a map of absolute paths pointing to lockers designed to protect them from multi-threaded updates.
	 * </p>
	 */
	private final static WeakRegistry<String, CombinedLocker> sPerVMRegistry = new WeakRegistry<>(sKeyAccessor);

}
