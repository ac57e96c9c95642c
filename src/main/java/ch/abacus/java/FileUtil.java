package ch.abacus.java;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.io.BufferedOutputStream;
import ch.abacus.java.io.LazyFileOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jetbrains.annotations.Contract;

@Reviewed("dp")
public final class FileUtil {
    /**
     * The "log" directory beside the working directory's parent. Example: user.dir /opt/app/bin
     * gives /opt/app/log. At a filesystem root the parent is null, and the result is the relative
     * path "log".
     */
    public static final File LOG_DIR = new File(new File(System.getProperty("user.dir")).getParentFile(), "log");

    private static final LinkOption[] NO_FOLLOW_LINKS = {LinkOption.NOFOLLOW_LINKS};

    private static final Logger LOG = Logger.getLogger(FileUtil.class.getName());
    private static final int TEMP_DIR_ATTEMPTS = 10000;

    public static final File[] EMPTY_FILE_ARRAY = new File[0];
    public static final Path[] EMPTY_PATH_ARRAY = new Path[0];

    public static final String VF_DISPLAY_STRING_PREFIX = "abacus://";
    public static final String VF_DISPLAY_HOME_PREFIX = "~";
    public static final FileFilter DIRECTORY_FILE_FILTER = File::isDirectory;
    public static final FilenameFilter ACCEPT_ALL = (dir, name) -> true;

    private static final AtomicInteger mStaticLoggedCounter = new AtomicInteger();

    public static final String WIN_FOLDER_NAME_NETWORK = "ShellFolder: 0x12";
    public static final String WIN_FOLDER_NAME_COMPUTER = "ShellFolder: 0x11";

    private static final String PATHTRAVERSAL_SECURITY_THROW_EXCEPTION = "ch.abacus.FileUtil.concat.exception";
    private static final String PATHTRAVERSAL_CONCAT_FALLBACK = "ch.abacus.FileUtil.concat.fallback";

    public static final int FILE_MOD_TRACKER_MIN_CHECK_INTERVAL_MS = 300;

    private FileUtil() {
    }

    public static boolean deleteRecursive(File... files) {
        if(files == null) {
            return false;
        }
        boolean result = true;
        for(File file : files) {
            if(file != null && file.exists()) {
                // The directory's own delete is still attempted when a child failed. It then fails
                // and logs. A null from listFiles counts as failure through the null-array branch.
                if(file.isDirectory() && !deleteRecursive(file.listFiles())) {
                    result = false;
                }

                if(!file.delete()) {
                    result = false;
                    LOG.log(LogLevel.DEBUG_INFO, "Could not deleteRecursive: " + file + " @ " + ExceptionUtil.getFirstStackTraceElementOutsideThis());
                }
            }
        }
        return result;
    }

    public static boolean deleteRecursive(@Nullable Collection<File> files) {
        return files != null && deleteRecursive(files.toArray(EMPTY_FILE_ARRAY));
    }

    @Nonnull
    public static FileFilter createOlderThanFilter(@Nonnull final TimeUnit unit, final int time) {
        // Age is measured at each accept call, not when the filter is created. Example: MINUTES
        // and 5 accept files last modified more than 300000 ms ago. lastModified is 0 for a
        // missing file, so such a file always counts as old.
        return file -> System.currentTimeMillis() - file.lastModified() > unit.toMillis(time);
    }

    /**
     * The filter decides only for plain files. A directory is removed only when everything under
     * it was removed, so one rejected file keeps all of its ancestors and makes the result false.
     */
    public static boolean deleteRecursive(@Nonnull FileFilter deleteFilter, File... files) {
        if(files == null) {
            return false;
        }
        boolean result = true;
        for(File file : files) {
            if(file.exists()) {
                if(file.isDirectory()) {
                    if(deleteRecursive(deleteFilter, file.listFiles())) {
                        if(!file.delete()) {
                            result = false;
                            LOG.log(LogLevel.DEBUG_INFO, "Could not deleteRecursive: " + file + " @ " + ExceptionUtil.getFirstStackTraceElementOutsideThis());
                        }
                    } else {
                        result = false;
                    }
                } else {
                    if(deleteFilter.accept(file)) {
                        if(!file.delete()) {
                            result = false;
                            LOG.log(LogLevel.DEBUG_INFO, "Could not deleteRecursive: " + file + " @ " + ExceptionUtil.getFirstStackTraceElementOutsideThis());
                        }
                    } else {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    public static void deleteRecursivelySafe(File directory) throws IOException {
        if(OSUtil.isWindows()) {
            // Returns without deleting anything when the canonical path differs from the absolute
            // one. This keeps symbolic links and "." or ".." segments from leading the deletion
            // outside the tree. Windows paths are compared ignoring case, because the canonical
            // form may change the letter case.
            if(!directory.getCanonicalPath().equalsIgnoreCase(directory.getAbsolutePath())) {
                return;
            }
        } else if(!directory.getCanonicalPath().equals(directory.getAbsolutePath())) {
            return;
        }
        // listFiles returns null on an I/O error or for a non-directory. Here that is raised,
        // where the lenient variants only log.
        File[] files = directory.listFiles();
        if(files == null) {
            throw new IOException("Error listing files for " + directory);
        }
        for(File f : files) {
            if(f.isDirectory()) {
                deleteRecursivelySafe(f);
            } else {
                if(!f.delete()) {
                    throw new IOException("Could not delete: " + f.getPath());
                }
            }
        }
        if(!directory.delete()) {
            throw new IOException("Could not delete: " + directory.getPath());
        }
    }

    public static void deleteContent(@Nonnull File path) {
        File[] files = path.listFiles();
        if(files != null) {
            deleteRecursive(files);
        }
    }

    public static void deleteContent(@Nonnull Path path) {
        FileUtil.deleteContent(path, false);
    }

    public static void deleteContent(@Nonnull Path path, final boolean strict) {
        try {
            // A missing path or a non-directory is a silent no-op.
            if(!Files.isDirectory(Objects.requireNonNull(path))) {
                return;
            }

            // walkFileTree does not follow symbolic links by default, so a link is visited as a
            // file and only the link is deleted.
            Files.walkFileTree(path, new FileVisitor<>() {
                @Nonnull
                @Override
                public FileVisitResult preVisitDirectory(Path dir, @Nonnull BasicFileAttributes attrs) {
                    return FileVisitResult.CONTINUE;
                }

                @Nonnull
                @Override
                public FileVisitResult visitFile(Path file, @Nonnull BasicFileAttributes attrs) {
                    if(!file.toFile().delete()) {
                        if(strict) {
                            // In strict mode, a failed delete is raised only when the entry still
                            // exists. An entry removed concurrently by someone else is accepted.
                            if(file.toFile().exists()) {
                                // The unchecked exception leaves walkFileTree and ends the walk.
                                // Entries not yet visited stay.
                                throw ExceptionUtil.toUnchecked(new IOException("Could not delete: " + file + " @ " + ExceptionUtil.getFirstStackTraceElementOutsideThis()));
                            }
                        } else {
                            FileUtil.LOG.log(LogLevel.DEBUG_INFO, "Could not delete: " + file + " @ " + ExceptionUtil.getFirstStackTraceElementOutsideThis());
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Nonnull
                @Override
                public FileVisitResult visitFileFailed(Path file, @Nonnull IOException exc) {
                    LogUtil.throttleLog_(FileUtil.LOG, LogLevel.DEBUG_INFO, exc, "Could not visit file %s", file);
                    return FileVisitResult.CONTINUE;
                }

                @Nonnull
                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    // The starting directory itself is kept; only what lies under it is removed.
                    if(path.equals(dir)) {
                        return FileVisitResult.CONTINUE;
                    }
                    if(!dir.toFile().delete()) {
                        if(strict) {
                            if(dir.toFile().exists()) {
                                throw ExceptionUtil.toUnchecked(new IOException("Could not delete: " + dir + " @ " + ExceptionUtil.getFirstStackTraceElementOutsideThis()));
                            }
                        } else {
                            FileUtil.LOG.log(LogLevel.DEBUG_INFO, "Could not delete: " + dir + " @ " + ExceptionUtil.getFirstStackTraceElementOutsideThis());
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch(IOException e) {
            throw ExceptionUtil.toUnchecked(e, path.toFile());
        }
    }

    /**
     * With FINE enabled, delete failures are raised to WARNING and carry a full stack trace;
     * otherwise they carry a single caller frame.
     */
    private static Level dynLevel() {
        return LOG.isLoggable(Level.FINE) ? Level.WARNING : LogLevel.DEBUG_INFO;
    }

    private static String dynStack() {
        // The frame offsets assume a call from delete(File). Calling this from elsewhere reports a
        // different frame.
        return LOG.isLoggable(Level.FINE) ? "\n" + ExceptionUtil.stackTraceFromHere(3) : " @ " + ExceptionUtil.getStackTraceElement(2);
    }

    public static void delete(@Nonnull File file) {
        if(file.exists() && !file.delete()) {
            LOG.log(dynLevel(), "Could not delete: " + file + dynStack());
        }
    }

    public static void deleteDir(@Nonnull File dir) {
        deleteContent(dir);
        delete(dir);
    }

    public static void deleteEmptyDirectories(@Nullable Path root) {
        if(root == null) {
            return;
        }
        try {
            // Post-order visiting deletes children before their parent. A directory emptied by
            // those deletions is removed in the same walk, including root itself. Files.delete
            // throws on failure, which aborts the walk.
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Nonnull
                @Override
                public FileVisitResult postVisitDirectory(@Nonnull Path dir, IOException exc) throws IOException {
                    if(isEmpty(dir)) {
                        Files.delete(dir);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch(IOException e) {
            throw ExceptionUtil.toUnchecked(e, root);
        }
    }

    /**
     * A missing path counts as empty and a regular file as not empty. A listing error answers
     * false, so an unreadable directory is never treated as deletable.
     */
    public static boolean isEmpty(@Nonnull Path dir) {
        if(!Files.exists(dir)) {
            return true;
        }
        if(!Files.isDirectory(dir)) {
            return false;
        }
        try(Stream<Path> files = Files.list(dir)) {
            return files.findAny().isEmpty();
        } catch(IOException e) {
            return false;
        }
    }

    public static void createNewFile(File file) {
        if(!file.exists()) {
            try {
                if(!file.createNewFile()) {
                    LOG.log(LogLevel.DEBUG_INFO, "Could not create: " + file + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
                }
            } catch(IOException e) {
                LOG.log(LogLevel.DEBUG_INFO, "Could not create: " + file, e);
            }
        }
    }

    /**
     * An existing regular file is accepted as is; only an existing directory is an error.
     */
    public static void createNewFileSafe(File file) throws IOException {
        if(file.exists()) {
            if(file.isDirectory()) {
                throw new IOException(file + " already exists as directory");
            }
            return;
        }

        if(!file.createNewFile()) {
            throw new IOException("Could not create: " + file);
        }
    }

    public static void mkdir(@Nonnull File directory) {
        if(directory.exists()) {
            if(!directory.isDirectory()) {
                LOG.log(LogLevel.DEBUG_INFO, "Cannot create directory over existing file " + directory + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
            }
            return;
        }
        // mkdir returns false when another thread created the directory first, so existence is
        // rechecked before logging a failure.
        if(!directory.mkdir() && (!directory.exists() || !directory.isDirectory())) {
            LOG.log(LogLevel.DEBUG_INFO, "Could not create: " + directory + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
        }
    }

    /**
     * A path that does not exist is neither file nor directory and is left alone.
     */
    public static void mkdirsLenient(@Nullable File file) {
        if(file != null) {
            if(file.isFile()) {
                FileUtil.mkdirsParent(file);
            } else if(file.isDirectory()) {
                FileUtil.mkdirs(file);
            }
        }
    }

    @Nonnull
    public static File mkdirs(@Nonnull File directory) {
        if(directory.exists()) {
            if(!directory.isDirectory()) {
                LOG.log(LogLevel.DEBUG_INFO, "Cannot create directory over existing file " + directory + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
            }
            return directory;
        }
        if(!directory.mkdirs() && (!directory.exists() || !directory.isDirectory())) {
            LOG.log(LogLevel.DEBUG_INFO, "Could not create: " + directory + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
        }
        return directory;
    }

    @Nullable
    @Contract("null -> null; !null -> !null")
    public static File mkdirsParent(@Nullable File file) {
        if(file == null) {
            return null;
        }
        File parent = file.getParentFile();
        if(parent != null) {
            if(parent.exists()) {
                if(!parent.isDirectory()) {
                    LOG.log(LogLevel.DEBUG_INFO, "Cannot create directory over existing file " + parent + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
                }

                return file;
            }

            if(!parent.mkdirs() && (!parent.exists() || !parent.isDirectory())) {
                LOG.log(LogLevel.DEBUG_INFO, "Could not create: " + parent + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
            }
        }
        return file;
    }

    public static void mkdirsAndCheck(@Nonnull File dir) throws IOException {
        if(dir.isDirectory()) {
            return;
        }

        if(dir.exists()) {
            throw new IOException("Cannot create dir over existing file " + dir);
        }

        // The return value is ignored on purpose; the isDirectory check below decides. A directory
        // created concurrently therefore passes.
        dir.mkdirs();

        if(!dir.isDirectory()) {
            throw new IOException("Failed to create directory " + dir);
        }
    }

    public static boolean renameTo(File src, File dst) {
        if(!src.exists()) {
            LOG.log(LogLevel.DEBUG_INFO, src + " does not exist; could not rename to " + dst + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
            return false;
        }

        if(!src.renameTo(dst)) {
            LOG.log(LogLevel.DEBUG_INFO, "Could not rename: " + src + " to " + dst + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
            return false;
        }

        return true;
    }

    public static void moveTo(File src, File destinationDirectory) {
        // The entry keeps the source's name inside destinationDirectory.
        File dst = new File(destinationDirectory, src.getName());
        if(!src.exists()) {
            LOG.log(LogLevel.DEBUG_INFO, src + " does not exist; could not move to " + destinationDirectory + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
            return;
        }
        if(!destinationDirectory.exists()) {
            if(!destinationDirectory.mkdirs() && !destinationDirectory.exists()) {
                LOG.log(LogLevel.DEBUG_INFO, "Could not create " + destinationDirectory + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
                return;
            }
        } else if(!destinationDirectory.isDirectory()) {
            LOG.log(LogLevel.DEBUG_INFO, "Could not move " + src + " to " + destinationDirectory + " because target is a file @ " + ExceptionUtil.getStackTraceElement(1).toString());
        }
        if(!src.renameTo(dst)) {
            LOG.log(LogLevel.DEBUG_INFO, "Could not move " + src + " to " + dst + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
        }
    }

    /**
     * Returns the copied file, or null on any failure, after logging it.
     */
    public static File copyTo(File src, File destinationDirectory) {
        File dst = new File(destinationDirectory, src.getName());
        if(!src.exists()) {
            LOG.log(LogLevel.DEBUG_INFO, src + " does not exist; could not move to " + destinationDirectory + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
            return null;
        }
        if(!destinationDirectory.exists()) {
            if(!destinationDirectory.mkdirs() && !destinationDirectory.exists()) {
                LOG.log(LogLevel.DEBUG_INFO, "Could not create " + destinationDirectory + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
                return null;
            }
        } else if(!destinationDirectory.isDirectory()) {
            LOG.log(LogLevel.DEBUG_INFO, "Could not move " + src + " to " + destinationDirectory + " because target is a file @ " + ExceptionUtil.getStackTraceElement(1).toString());
        }

        try {
            copy(src, dst);
            return dst;
        } catch(IOException e) {
            LOG.log(LogLevel.DEBUG_INFO, e.getMessage() + " copy " + src + " to " + dst + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
            return null;
        }
    }

    public static void renameToOverwrite(File src, File dst) {
        // dst is removed before src is checked, so a missing src still leaves dst deleted.
        if(dst.exists() && !dst.delete()) {
            LOG.log(LogLevel.DEBUG_INFO, "Could not delete: " + dst + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
        }
        if(!src.exists()) {
            LOG.log(LogLevel.DEBUG_INFO, src + " does not exist; could not rename to " + dst + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
            return;
        }

        if(!src.renameTo(dst)) {
            LOG.log(LogLevel.DEBUG_INFO, "Could not rename: " + src + " to " + dst + " @ " + ExceptionUtil.getStackTraceElement(1).toString());
        }
    }

    public static void deleteSafe(File file) throws IOException {
        if(!file.delete()) {
            throw new IOException("Could not delete: " + file);
        }
    }

    public static void deleteSafeCheck(File file) throws IOException {
        if(!file.delete()) {
            throw new IOException("Failed to delete: " + file);
        }
        // Checks existence after delete as well, so a delete that reports success but leaves the
        // file is still raised.
        if(file.exists()) {
            throw new IOException("Could not delete: " + file);
        }
    }

    public static void mkdirSafe(File file) throws IOException {
        if(!file.mkdir()) {
            throw new IOException("Could not create: " + file);
        }
    }

    public static void mkdirsSafe(File file) throws IOException {
        if(!file.mkdirs()) {
            throw new IOException("Could not create: " + file);
        }
    }

    public static void renameToSafe(File src, File dst) throws IOException {
        if(!src.renameTo(dst)) {
            throw new IOException("Could not rename: " + src + " to " + dst);
        }
    }

    public static void renameToOverwriteSafe(File src, File dst) throws IOException {
        if(dst.exists()) {
            // A failed delete is only logged here; the rename below then fails and throws.
            delete(dst);
        }
        if(!src.renameTo(dst)) {
            throw new IOException("Could not rename: " + src + " to " + dst);
        }
    }

    public static void touch(@Nonnull File f) {
        if(!f.setLastModified(System.currentTimeMillis())) {
            LOG.log(LogLevel.DEBUG_INFO, "Could not set lastModified on " + f.getPath());
        }
    }

    public static void touch(@Nonnull File f, long time) {
        if(!f.setLastModified(time)) {
            LOG.log(LogLevel.DEBUG_INFO, "Could not set lastModified on " + f.getPath());
        }
    }

    public static void touchLenient(@Nullable File f) {
        if(f != null && f.exists() && !f.setLastModified(System.currentTimeMillis())) {
            LOG.log(LogLevel.DEBUG_INFO, "Could not set lastModified on " + f.getPath());
        }
    }

    public static void printAppend(@Nullable File file, @Nonnull Consumer<PrintStream> printer) {
        if(file != null) {
            // Opened in append mode, so earlier content is kept. A null file is a no-op.
            try(PrintStream ps = new PrintStream(new BufferedOutputStream(new LazyFileOutputStream(file, true)))) {
                printer.accept(ps);
            }
        }
    }

    public static boolean endsWith(@Nullable File logFile, @Nonnull String endMarker, Charset charset) {
        if(logFile == null) {
            return false;
        }
        byte[] markerBytes = endMarker.getBytes(charset);
        // An empty marker would make the zero-length tail compare equal for every file.
        if(markerBytes.length == 0) {
            throw new IllegalArgumentException("Cannot check for empty marker");
        }
        // Reads only the last markerBytes.length bytes. Example: a 10-byte file with a 3-byte
        // marker skips 7 bytes and compares bytes 7 to 9.
        byte[] buffer = new byte[markerBytes.length];
        try(FileInputStream fin = new FileInputStream(logFile)) {
            // When the file is shorter than the marker, the skip count is negative and skipNBytes
            // skips nothing.
            fin.skipNBytes(logFile.length() - buffer.length);
            StreamUtil.readFully(fin, buffer);
            return Arrays.equals(markerBytes, buffer);
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * Holds the RandomAccessFile open for as long as the lock lives; release() frees the lock and
     * closes the file.
     */
    public static class Lock {
        private final RandomAccessFile mRandomAccessFile;
        private final FileLock mLock;
        private final File mFile;

        public Lock(File f, boolean shared) {
            this(f, shared, false);
        }

        public Lock(File f, boolean shared, boolean tryLock) {
            mFile = f;
            RandomAccessFile file;
            FileLock lock;

            try {
                file = new RandomAccessFile(f, "rw");
                lock = null;
            } catch(IOException e) {
                throw ExceptionUtil.toUnchecked(e, f);
            }

            try {
                if(tryLock) {
                    // The region 0 to Long.MAX_VALUE covers the whole file, including bytes
                    // written after locking. tryLock returns null when another process holds a
                    // conflicting lock. That is not an error: the Lock is still built, with
                    // hasLock() false.
                    lock = file.getChannel().tryLock(0, Long.MAX_VALUE, shared);
                } else {
                    lock = file.getChannel().lock(0, Long.MAX_VALUE, shared);
                }
            } catch(IOException e) {
                FileUtil.close(mFile, file);
                throw ExceptionUtil.toUnchecked(e, f);
            } finally {
                // Runs on every path. When no lock was obtained, the file is closed and dropped
                // here, so a Lock without a lock holds no open handle, and release() does nothing
                // for it.
                if(lock == null) {
                    FileUtil.close(f, file);
                    file = null;
                }
            }

            // early stop because thread is /interrupt/ed while acquiring file lock
            if(lock == null && Thread.currentThread().isInterrupted()) {
                throw new ThreadUtil.InterruptedRuntimeException("Thread interrupt while channel lock.");
            }

            mRandomAccessFile = file;
            mLock = lock;
        }

        public boolean hasLock() {
            return mLock != null;
        }

        public File getFile() {
            return mFile;
        }

        public void release() {
            if(hasLock()) {
                try {
                    mLock.release();
                } catch(IOException e) {
                    throw ExceptionUtil.toUnchecked(e, mFile);
                } finally {
                    // The file is closed even when releasing the lock throws.
                    FileUtil.close(mFile, mRandomAccessFile);
                }
            }
        }
    }

    /**
     * Returns a shared lock, or null if it could not be had. Only OverlappingFileLockException and
     * NonReadableChannelException are retried; any other failure propagates. A null from the
     * channel (another process holds the lock) ends the loop at once and also yields null.
     */
    @Nullable
    public static Lock tryLock(File file) {
        Lock result = null;
        int count = 0;
        while(result == null) {
            try {
                result = new Lock(file, true, true);
            } catch(UncheckedException e) {
                if(e.getCause() instanceof OverlappingFileLockException || e.getCause() instanceof NonReadableChannelException) {
                    // The check runs before count++, so the lock is tried up to 101 times. With
                    // random sleeps of 10 to 100 ms, the whole wait is roughly 1 to 10 seconds.
                    if(count >= 100) {
                        return null;
                    }
                    ThreadUtil.sleepRandomlyMS(10, 100);
                } else {
                    throw e;
                }
            }
            count++;
        }

        return result.hasLock() ? result : null;
    }

    /**
     * Probes with an exclusive tryLock and releases it at once. Returns true only when another
     * holder blocks it. Opening in "rw" mode creates the file if it is absent. An open or lock
     * IOException reads as "not locked".
     */
    public static boolean isLocked(File f) {
        RandomAccessFile file;
        try {
            file = new RandomAccessFile(f, "rw");
        } catch(IOException e) {
            return false;
        }
        try {
            FileLock lock = file.getChannel().tryLock(0, Long.MAX_VALUE, false);
            if(lock != null) {
                lock.release();
                return false;
            } else {
                return true;
            }
        } catch(IOException e) {
            return false;
        } finally {
            close(f, file);
        }
    }

    public static class ANDFilenameFilter implements FilenameFilter {
        private final List<FilenameFilter> mFilters;

        public ANDFilenameFilter(FilenameFilter... filters) {
            this(Arrays.asList(filters));
        }

        /**
         * The list is kept by reference, not copied. The varargs form wraps the caller's array.
         */
        public ANDFilenameFilter(List<FilenameFilter> filters) {
            mFilters = filters;
        }

        @Override
        public boolean accept(File dir, String name) {
            // Null filters are skipped, and an empty list accepts every name.
            for(FilenameFilter filter : mFilters) {
                if(filter == null) {
                    continue;
                }
                if(!filter.accept(dir, name)) {
                    return false;
                }
            }
            return true;
        }
    }
}
