/*
 * Locks a path by locking a separate lock file: lockForFile opens that file for reading and
 * writing, asks an IntraVMFileLocks locker for the lock in blocking or try mode, and bundles
 * locker, handle and lock into an AbaFileLock. release then undoes these steps. An AbaFileLock
 * owns its RandomAccessFile from creation until release, every failure path closes the handle, and
 * IOExceptions leave as unchecked exceptions.
 */
package ch.abacus.java.io;

import ch.abacus.java.ExceptionUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.annotation.Nonnull;

/**
 * An exclusive lock for a file or directory, held on a lock file beside it, between the threads of
 * this VM and between processes (see {@link IntraVMFileLocks}). The file itself is not locked, so
 * it can be rewritten while the lock is held. The lock file stays after release, so its
 * modification time can be used as a marker.
 */
public final class AbaFileLock {

    private static final String LOCK_FILE_SUFFIX = ".lock";

    /**
     * Held so the locker, which the registry keeps only weakly, lives as long as the lock.
     */
    private final IntraVMFileLocks.Locker mLocker;
    /**
     * The open lock file, which stays open for as long as the lock is held.
     */
    private final RandomAccessFile mHandle;
    private final IntraVMFileLocks.Lock mLock;

    private AbaFileLock(@Nonnull IntraVMFileLocks.Locker locker, @Nonnull RandomAccessFile handle, @Nonnull IntraVMFileLocks.Lock lock) {
        mLocker = locker;
        mHandle = handle;
        mLock = lock;
    }

    /**
     * The lock file of a file or directory: the same path with ".lock" appended, e.g. "a/b.ini.lock"
     * for "a/b.ini".
     */
    @Nonnull
    public static File getLockFileForFile(@Nonnull File file) {
        return new File(file.getPath() + LOCK_FILE_SUFFIX);
    }

    /**
     * Locks the file, creating its lock file and missing parent directories.
     *
     * @param file the file or directory to lock
     * @param tryOnly false waits until the lock is free; true returns null at once if another
     *                thread or process holds it
     * @return the lock, to be released with {@link #release()}; null only with tryOnly
     */
    public static AbaFileLock lockForFile(@Nonnull File file, boolean tryOnly) {
        // Made absolute so getParentFile is not null for a bare name such as "data", whose lock
        // file "data.lock" has no parent in relative form.
        File lockFile = getLockFileForFile(file).getAbsoluteFile();
        // The result of mkdirs is not checked; if the directory is still missing, opening the file
        // below throws an IOException.
        lockFile.getParentFile().mkdirs();
        IntraVMFileLocks.Locker locker = IntraVMFileLocks.lockerFor(lockFile);
        RandomAccessFile handle = null;
        try {
            // Mode "rw" creates the lock file when it does not exist.
            handle = new RandomAccessFile(lockFile, "rw");
            IntraVMFileLocks.Lock lock = tryOnly ? locker.tryLock(handle) : locker.lock(handle);
            if (lock == null) {
                // When tryLock gives up, no AbaFileLock takes over the handle, so it is closed
                // here.
                handle.close();
                return null;
            }
            return new AbaFileLock(locker, handle, lock);
        } catch (IOException e) {
            // handle is null when the RandomAccessFile could not be opened; otherwise it is closed
            // before the exception leaves.
            if (handle != null) {
                try {
                    handle.close();
                } catch (IOException ignored) {
                    // the lock failed already
                }
            }
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    /**
     * Releases the lock and closes the lock file; an IOException is rethrown unchecked.
     */
    public void release() {
        // The lock is released before its handle is closed, and the finally closes the handle even
        // if release throws; if both throw, the exception from close is the one rethrown.
        try {
            try {
                mLock.release();
            } finally {
                mHandle.close();
            }
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }
}
