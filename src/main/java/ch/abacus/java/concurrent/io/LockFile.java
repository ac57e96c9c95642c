package ch.abacus.java.concurrent.io;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.ThreadUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Allow to lock processes across VMs. */
public final class LockFile
{
    @Nonnull
    private final File lockFile;

    @Nonnull
    private final RandomAccessFile accessFile;

    @Nonnull
    private final FileLock lock;

    /**
     * The caller owns the lock and must call release(), which also deletes the file and closes it.
     */
    private LockFile(@Nonnull final File pLockFile,
                     @Nonnull final RandomAccessFile pAccessFile,
                     @Nonnull final FileLock pLock)
    {
        lockFile = pLockFile;
        accessFile = pAccessFile;
        lock = pLock;
    }

    public void release()
    {
        try
        {
            // The file is deleted while it is still locked, so a waiter that gets the lock next
            // sees that its file no longer stands under this name (see lock()). The finally block
            // still closes the file if release() throws.
            FileUtil.delete(lockFile);
            lock.release();
        }
        catch (IOException e)
        {
            throw ExceptionUtil.toUnchecked(e);
        }
        finally
        {
            try
            {
                accessFile.close();
            }
            catch (IOException e)
            {
                Logger.getLogger(LockFile.class.getName()).log(Level.INFO, ("Could not close " + lockFile), e);
            }
        }
    }

    @Override
    public String toString()
    {
        return "[" + lockFile + ", valid=" + lock.isValid() + "]";
    }

    @Nonnull
    private static RandomAccessFile createRandomAccessFile(@Nonnull final File pLockFile)
    {
        try
        {
            return new RandomAccessFile(pLockFile, "rw");
        }
        catch (FileNotFoundException e)
        {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    @Nullable //on timeout or interruption
    public static LockFile lock(@Nonnull final File pLockFile, final long pTimeout, @Nonnull final TimeUnit pUnit)
    {
        // The file must exist before it is opened for locking.
        if (!checkLockFile(pLockFile)) throw new IllegalStateException("Could not create lock accessFile " + pLockFile);

        final RandomAccessFile accessFile = createRandomAccessFile(pLockFile);

        try
        {
            final Object fileKey = fileKey(pLockFile);
            final long startNanos = System.nanoTime();

            // isInterrupted() does not clear the flag, so the caller still sees the interrupt
            // after null is returned.
            while (!Thread.currentThread().isInterrupted())
            {
                final FileLock lock = tryLockImpl(accessFile);

                if (lock != null)
                {
                    if (fileKey == null || fileKey.equals(fileKey(pLockFile))) return new LockFile(pLockFile, accessFile, lock);

                    // The holder deleted the file before releasing it, and a lock on it locks
                    // nothing: start again on the file that now stands under this name.
                    lock.release();
                    FileUtil.close(pLockFile, accessFile);
                    return lock(pLockFile, pUnit.toNanos(pTimeout) - (System.nanoTime() - startNanos), TimeUnit.NANOSECONDS);
                }
                //else locked

                //check timing
                final long durationNanos = System.nanoTime() - startNanos;
                // With a timeout of 0, only one attempt is made.
                if (durationNanos > pUnit.toNanos(pTimeout)) break;

                ThreadUtil.sleep(32);
            }

            FileUtil.close(pLockFile, accessFile); //timeout or interrupted -> release the file
            return null;
        }
        catch (Throwable e)
        {
            // Closes the file on any failure so the handle is not leaked.
            FileUtil.close(pLockFile, accessFile); //release the file
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    @Nullable
    private static FileLock tryLockImpl(@Nonnull final RandomAccessFile pFile)
            throws IOException
    {
        try
        {
            // Returns null if another process holds the lock. A lock already held in this VM
            // throws instead, and it is treated the same way, so callers within one VM wait as
            // well.
            return pFile.getChannel().tryLock();
        }
        catch (OverlappingFileLockException e)
        {
            return null;
        }
    }

    /** The identity of the file under this name; null where the file system has none or the file is gone. */
    @Nullable
    private static Object fileKey(@Nonnull final File pLockFile)
    {
        try
        {
            return Files.readAttributes(pLockFile.toPath(), BasicFileAttributes.class).fileKey();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private static boolean checkLockFile(@Nonnull final File pLockFile)
    {
        if (!pLockFile.exists())
        {
            try
            {
                if (pLockFile.createNewFile()) return true;
            }
            catch (IOException e)
            {
                //existence is checked below
            }

            // Another process may have created the file concurrently, so it is the file's
            // existence that matters here, not the result of createNewFile().
            return pLockFile.exists();
        }
        else return true;
    }

}
