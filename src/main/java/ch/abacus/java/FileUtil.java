package ch.abacus.java;
import ch.abacus.java.annotation.NonEmpty;
import ch.abacus.java.annotation.RestrictedTo;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.annotation.TestOnly;
import ch.abacus.java.io.BufferedOutputStream;
import ch.abacus.java.io.ByteArrayOutputStream;
import ch.abacus.java.io.CountingOutputStream;
import ch.abacus.java.io.FileState;
import ch.abacus.java.io.LazyFileOutputStream;
import ch.abacus.java.io.LazyFileWriter;
import ch.abacus.java.io.LazyTempFileOutputStream;
import ch.abacus.java.io.SpyingInputStream;
import ch.abacus.java.shell.ShellUtil;
import ch.abacus.java.zip.ZipInputStream;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileTime;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

import org.jetbrains.annotations.Contract;

/**
 * Static helpers for path joining, file name filters, extension handling and file IO. Path joining
 * has a checked mode that rejects "." and ".." segments and a plain mode that keeps them. The
 * system properties ch.abacus.FileUtil.concat.fallback and ch.abacus.FileUtil.concat.exception
 * choose the mode and decide whether a rejected segment throws.
 */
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

  /** empty file array */
    public static final File[] EMPTY_FILE_ARRAY = new File[0];
    public static final Path[] EMPTY_PATH_ARRAY = new Path[0];

    public static final String VF_DISPLAY_STRING_PREFIX = "abacus://";
    public static final String VF_DISPLAY_HOME_PREFIX = "~";
  /** A file filter with only directories. */
    public static final FileFilter DIRECTORY_FILE_FILTER = File::isDirectory;
  /**
   * No file is excluded. This is an alternative to giving null as filter parameter in some
   * methods.
   */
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
                if(file.isDirectory() && !isSymbolicLink(file) && !deleteRecursive(file.listFiles())) {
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
     * The filter decides only for plain files and links, which are not followed. A directory is
     * removed only when everything under it was removed, so one rejected file keeps all of its
     * ancestors and makes the result false.
     */
    public static boolean deleteRecursive(@Nonnull FileFilter deleteFilter, File... files) {
        if(files == null) {
            return false;
        }
        boolean result = true;
        for(File file : files) {
            if(file.exists()) {
                if(file.isDirectory() && !isSymbolicLink(file)) {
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
            } catch(IOException | OverlappingFileLockException e) {
                FileUtil.close(mFile, file);
                throw ExceptionUtil.toUnchecked(e, f.toString());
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
        } catch(OverlappingFileLockException e) {
            return true;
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

    /*---------------------------------------------------------
     * Inner classes
     */

    /**
     * OR filter that combines an unspecified number of filters.
     */
    public static class ORFilenameFilter implements FilenameFilter {

        private final List<FilenameFilter> mFilters;

        /**
         * Constructor for an array of filters.
         *
         * @param filters filters to OR
         */
        public ORFilenameFilter(FilenameFilter... filters) {
            // Arrays.asList gives a view of the passed array, and the List constructor stores the
            // list itself. Later changes to either are therefore seen by accept.
            this(Arrays.asList(filters));
        }

        /**
         * Constructor for List of filters.
         *
         * @param filters List of filters to OR
         */
        public ORFilenameFilter(List<FilenameFilter> filters) {
            super();
            mFilters = filters;
        }

        @Override
        public boolean accept(File dir, String name) {
            for (FilenameFilter filter : mFilters) {
                // Null entries are skipped, and an empty filter list accepts nothing.
                if ((filter != null) && filter.accept(dir, name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /*---------------------------------------------------------
     * Methods
     */

    /**
     * Appends path segment to {@link StringBuilder} with path separator added.
     * @param buffer path segment buffer
     * @param pathSegment
     */
    public static void append(final StringBuilder buffer, final String pathSegment) {
        append(buffer, pathSegment, false);
    }

    /**
     * Appends path segment to {@link StringBuilder} with path separator added.
     * @param buffer path segment buffer
     * @param pathSegment
     */
    public static void append(final StringBuilder buffer, final String pathSegment, boolean relativeSafe) {
        // A null or empty segment leaves the buffer unchanged. Otherwise exactly one separator
        // joins buffer and segment. A trailing File.separatorChar is removed first and added again
        // below, so a buffer holding only the root "/" still gives "/x" for segment "x".
        if (pathSegment != null && !pathSegment.isEmpty()) {
            if (!buffer.isEmpty() && buffer.charAt(buffer.length() - 1) == File.separatorChar) {
                buffer.deleteCharAt(buffer.length() - 1);
            }
            // In relative-safe mode the segment is split on both '/' and '\\', and every part is
            // joined again with File.separatorChar, so "a" plus "b\\c" gives "a/b/c" on Unix. A
            // "." or ".." part throws unless ch.abacus.FileUtil.concat.exception is false. In that
            // case only that part is dropped and the rest is still appended.
            if (relativeSafe) {
                for (String ps : splitPath(pathSegment, new ArrayList<>())) {
                    if (ps.equals("..") || ps.equals(".")) {
                        if (PropertiesUtil.getSystemPropertyBool("ch.abacus.FileUtil.concat.exception", true))
                            throw new IllegalArgumentException("Path Traversal detected: " + buffer + " " + pathSegment);
                    } else {
                        buffer.append(File.separatorChar).append(ps);
                    }
                }
            } else {
                // Plain mode keeps the segment as given, including "..". It adds a separator only
                // when the segment does not already start with File.separatorChar. With an empty
                // buffer the result therefore starts with a separator, so "" plus "x" gives "/x"
                // on Unix. On Windows a segment starting with '/' still gets a '\\' in front.
                if (!StringUtil.startsWith(pathSegment, File.separatorChar))
                    buffer.append(File.separatorChar);
                buffer.append(pathSegment);
            }
        }
    }


    /**
     * Splits a path string into parts and adds the parts (without path separators) to the collection.
     * If the collection is a set, duplicates are removed.
     * <p/>
     * e.g. <code>splitPath(&quot;abc/xyz or cde/def&quot;,new ArrayList&lt;String&gt;);</code>
     * adds "abc", "xyz", "cde" and "def" to the ArrayList.
     *
     * @param path       path
     * @param collection destination collection to add path segments
     * @return given collection
     */
    @Nonnull
    public static <C extends Collection<String>> C splitPath(@Nullable String path, @Nonnull C collection) {
        // Both '\\' and '/' separate parts on every platform, and no other character does, so
        // spaces stay inside a part. Runs of separators, and leading or trailing ones, add no
        // empty parts: "/a//b/" adds "a" and "b".
        if (path != null && !path.isEmpty()) {
            int start = 0;
            int i;
            for (i = 0; i < path.length(); i++) {
                char c = path.charAt(i);

                if ((c == '\\') || (c == '/')) {
                    if (i > start) {
                        collection.add(path.substring(start, i));
                    }
                    start = i + 1;
                }
            }
            if (i > start) {
                collection.add(path.substring(start, i));
            }
        }
        return collection;
    }

    /**
     * Concatenates path with a path segment.
     * This method provides the functionality of the deprecated method <code>concatSafe(path, pathSegment)</code>, and by
     * default does not allow relative escapes. If the system property <code>ch.abacus.FileUtil.concat.fallback</code> is set to
     * <code>true</code>, a fallback to <code>concatUnsafe(path, subpath)</code> is performed, allowing relative paths.
     *
     * @param path    path
     * @param pathSegment path segment e.g. <code>&quot;&quot;, &quot;subpath&quot;</code> or <code>&quot;/&quot;, &quot;&quot;</code>
     * @return fine string, but may contain back slashes
     * @see #toSlashedPath(File)
     */
    @Nonnull
    public static String concat(@Nullable String path, @Nullable String... pathSegment) {
        // The fallback property is read on every call. It defaults to false, so segments normally
        // go through the traversal checks.
        if (PropertiesUtil.getSystemPropertyBool("ch.abacus.FileUtil.concat.fallback", false)) {
            return concatUnsafe(path, pathSegment);
        }

        return concatSafe(path, pathSegment);
    }

    /**
     * Concatenates path with a path segment. This method just
     * concatenates both paths, keeping all '../' in the subpath, which is allowed for relative paths.
     *
     * @param path    path
     * @param subpath path segment e.g. <code>&quot;&quot;, &quot;subpath&quot;</code> or <code>&quot;/&quot;, &quot;&quot;</code>
     * @return fine string, but may contain back slashes
     * @see #toSlashedPath(File)
     */
    @Nonnull
    @RestrictedTo(value = "", comment = "path traversal security, only use this method if relative paths need to possible and no user input is used")
    public static String concatUnsafe(@Nullable String path, @Nullable String... subpath) {
        final StringBuilder sb = path != null && !path.isEmpty() ? new StringBuilder(path) : new StringBuilder();

        if (subpath != null) {
            for (String ps : subpath) {
                append(sb, ps);
            }
        }
        return sb.toString();

    }

    @Deprecated(forRemoval = true)
    @Nonnull
    public static String concatSafe(@Nullable String path, @Nullable String... pathSegment) {
        // A null or empty path starts an empty buffer, so the result begins with a separator, e.g.
        // "x" gives "/x" on Unix. Null entries in pathSegment are skipped by append.
        final StringBuilder sb = path != null && !path.isEmpty() ? new StringBuilder(path) : new StringBuilder();

        if (pathSegment != null) {
            for (String ps : pathSegment) {
                append(sb, ps, true);
            }
        }
        return sb.toString();

    }

    /**
     * Concatenates <code>path</code> with a file <code>pathSegment</code> and creates new File.
     * Depending on the system property <code>ch.abacus.FileUtil.concat.fallback</code> this calls
     * {@link #concatSafe(File, String...)} or {@link #concatUnsafe(File, String[])}.
     *
     * @param path path
     * @param subPath file path segment
     * @return the concatenated file
     * @see #toSlashedPath(File)
     * @see #concat(String, String...)
     */
    @Nonnull
    public static File concat(@Nonnull File path, @Nullable String... subPath) {
        if (PropertiesUtil.getSystemPropertyBool("ch.abacus.FileUtil.concat.fallback", false)) {
            return concatUnsafe(path, subPath);
        }

        return concatSafe(path, subPath);
    }

    /**
     * Concatenates <code>path</code> with a file <code>subPath</code> and creates new File.
     * This method just calls {@link #concatUnsafe(String, String...)} to construct the path, and doesn't check
     * if the resulting path is still a child of the original path (path traversal).
     *
     * @param path path
     * @param subPath file path segment
     * @return the concatenated file
     * @see #toSlashedPath(File)
     * @see #concat(String, String...)
     */
    @Nonnull
    @RestrictedTo(value = "", comment = "path traversal security, only use this method if relative paths need to possible and no user input is used")
    public static File concatUnsafe(@Nonnull File path, @Nullable final String[] subPath) {
        // Joins like concatUnsafe(String, String...), keeping "." and ".." parts. Without segments
        // the given File is returned as it is, not made absolute.
        return subPath != null && subPath.length > 0 ? new File(concatUnsafe(path.getAbsolutePath(), subPath)) : path;
    }


    @Deprecated(forRemoval = true)
    @Nonnull
    public static File concatSafe(@Nonnull File path, @Nullable String... subPath) {
        if (subPath != null && subPath.length > 0) {
            // The joined path is built from the absolute form of path, so a relative path argument
            // gives an absolute result.
            File file = new File(concatSafe(path.getAbsolutePath(), subPath));

            // Only a result that isParentOf places under the original directory is returned.
            // Otherwise an IllegalArgumentException is thrown. When
            // ch.abacus.FileUtil.concat.exception is false, the original path is returned instead
            // of the escaping file.
            if (isParentOf(path.getAbsoluteFile(), file.getAbsoluteFile())) {
                return file;
            }

            if (PropertiesUtil.getSystemPropertyBool("ch.abacus.FileUtil.concat.exception", true))
                throw new IllegalArgumentException("file resides outside of the original parent. Path traversal detected. parent='"
                        + path.getAbsolutePath() + "', file='" + file.getAbsolutePath() + "'");
        }
        return path;
    }

    /**
     * Converts a potential back slashed path, e.g. created by {@link File#File(String)} on Windows, to a forward slashed
     * path.
     *
     * @param path
     * @return good string
     */
    public static String toSlashedPath(File path) {
        // toURI makes the path absolute and uses '/' on every platform. It ends with '/' when the
        // file is an existing directory.
        return StringUtil.leftTrim(path.toURI().getPath(), 1);
    }

    /*---------------------------------------------------------
     * Implementation
     */

    /**
     * Represents a DOS filename filter string like *.*, *.txt, ...
     */
    static class FilterCombination {

        private final String mFilterString;

        private final String mExtensionFilterString;

        /**
         * Constructor for FilterCombination.
         *
         * @param filterString String to store
         */
        public FilterCombination(String filterString) {
            super();
            // The split is at the last dot, so "a.b*.txt" gives name part "a.b*" and extension
            // "txt". A pattern without a dot is matched against the whole file name, extension
            // included. A null filterString throws NullPointerException here.
            int separatorPos = filterString.lastIndexOf(".");
            if (separatorPos != -1) {
                mExtensionFilterString = filterString.substring(separatorPos + 1);
                mFilterString = filterString.substring(0, separatorPos);
            }
            else {
                mExtensionFilterString = null;
                mFilterString = filterString;
            }
        }

        /**
         * Returns true if name matches the filters
         *
         * @param name                  filename
         * @param caseInsensitiveSearch if true, filter is case insensitive
         * @return true on match
         */
        public boolean filter(String name, boolean caseInsensitiveSearch) {
            // A file name without a dot is tested with an empty extension against the extension
            // pattern.
            if (mExtensionFilterString != null) {
                int separatorPos = name.lastIndexOf(".");
                if (separatorPos == -1) {
                    return StringUtil.strLike(name, mFilterString, caseInsensitiveSearch)
                            && StringUtil.strLike("", mExtensionFilterString, caseInsensitiveSearch);
                }
                else {
                    return StringUtil.strLike(name.substring(0, separatorPos), mFilterString, caseInsensitiveSearch)
                            && StringUtil.strLike(name.substring(separatorPos + 1), mExtensionFilterString,
                            caseInsensitiveSearch);
                }
            }
            else {
                return StringUtil.strLike(name, mFilterString, caseInsensitiveSearch);
            }
        }

    }


    /**
     * Java filename filter with DOS pattern support.
     */
    public static class DOSFilenameFilter implements FilenameFilter {

        private final FilterCombination mFilter;

        private final FilterCombination mExcludeFilter;

        private final boolean mIgnoreCase;

        /**
         * Constructor for DOSFilenameFilter. Case insensitive match
         *
         * @param filter String filter e.g.: strange*.txt
         */
        public DOSFilenameFilter(String filter) {
            this(filter, null, true);
        }

        /**
         * Constructor for DOSFilenameFilter.
         *
         * @param filter          String filter e.g.: strange*.txt
         * @param ignoreCaseMatch if true, the match of the file names is case insensitive
         */
        public DOSFilenameFilter(String filter, boolean ignoreCaseMatch) {
            this(filter, null, ignoreCaseMatch);
        }

        /**
         * Constructor for DOSFilenameFilter. Case insensitive match
         *
         * @param filter        String filter e.g.: strange*.txt
         * @param excludeFilter String filter to exclude e.g.: * Copy*
         */
        public DOSFilenameFilter(String filter, String excludeFilter) {
            this(filter, excludeFilter, true);
        }

        /**
         * Constructor for DOSFilenameFilter.
         *
         * @param filter          String filter e.g.: strange*.txt
         * @param excludeFilter   String filter to exclude e.g.: "cache", "img01.png"
         * @param ignoreCaseMatch if true, the match of the file names is case insensitive
         */
        public DOSFilenameFilter(String filter, @Nullable String excludeFilter, boolean ignoreCaseMatch) {
            super();
            mFilter = new FilterCombination(filter);
            if (excludeFilter != null) {
                mExcludeFilter = new FilterCombination(excludeFilter);
            } else {
                mExcludeFilter = null;
            }
            mIgnoreCase = ignoreCaseMatch;
        }

        /**
         * Tests if a specified file should be in the file list.
         * If a file matches for the excluded matches, the method return false.
         *
         * @param dir  file's directory
         * @param name name of file
         * @return true if the name should be in the list, else return false
         */
        @Override
        public boolean accept(File dir, String name) {
            // The exclude pattern is checked only when the include pattern matched, and it uses
            // the same case setting. dir is not used.
            boolean result = mFilter.filter(name, mIgnoreCase);
            if (result && mExcludeFilter != null)
                result = !mExcludeFilter.filter(name, mIgnoreCase);
            return result;
        }
    }

    /*-----------------------------------------------------------------------------
     * File IO
     *-----------------------------------------------------------------------------*/

    /**
     * Reads data from specified file filename and stores them in an array.
     *
     * @param filename filename
     * @return byte array with file data
     * @throws IOException if an I/O error occurs.
     */
    public static byte[] readFile(String filename) throws IOException {
        return readFile(new File(filename));
    }

    /**
     * Reads data from specified {@link File} and stores it in an array.
     *
     * @param f file
     * @return byte array with file data
     * @throws IOException if an I/O error occurs.
     */
    @Nonnull
    public static byte[] readFile(File f) throws IOException {
        // A missing file or a directory gives an empty array rather than an exception.
        if (!f.exists()) return ArrayUtil.emptyByteArray();
        BasicFileAttributes fileAttributes = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
        if (fileAttributes.isDirectory()) return ArrayUtil.emptyByteArray();

        // The array is sized from attributes read before the file is opened. If the file shrinks
        // in between, readFully throws EOFException; if it grows, bytes past the original size are
        // not read.
        byte[] result = new byte[IntUtil.asInt(fileAttributes.size())];
        try (FileInputStream fin = new FileInputStream(f)){
            readFully(fin, result);
        }
        return result;
    }

    /**
     * Convenient method to write a buffer to specified {@link File f}.
     * <p>No exception is thrown if either f or buffer is null. It will do nothing.
     *
     * @param f      file to write to
     * @param buffer data to write
     * @throws IOException if any.
     */
    public static void writeFile(@Nullable File f, @Nullable byte[] buffer) throws IOException {
        // A null file, a null buffer or an empty buffer does nothing: the file is neither created
        // nor truncated.
        if (f != null && buffer != null && buffer.length != 0) {
            // ensure the parent folders exists
            mkdirsParent(f);

            FileOutputStream fout = new FileOutputStream(f);
            try {
                fout.write(buffer);
            }
            finally {
                StreamUtil.close(fout);
            }
        }
    }

    /**
     * Convenient method to write a buffer to specified {@link File f}.
     *
     * @param f      file to write to
     * @param buffer data to write
     * @throws IOException if any.
     */
    public static void writeFile(@Nullable File f, @Nullable byte[] buffer, int off, int len) throws IOException {
        // Same rule as above. In addition, len must be positive and off below buffer.length,
        // otherwise nothing happens.
        if (f != null && buffer != null && buffer.length != 0 && len > 0 && off < buffer.length) {
            // ensure the parent folders exists
            mkdirsParent(f);

            FileOutputStream fout = new FileOutputStream(f);
            try {
                fout.write(buffer, off, len);
            }
            finally {
                StreamUtil.close(fout);
            }
        }
    }

    /**
     * Reads b.length bytes of data from the input stream. This method blocks till the buffer is filled completely.
     * If EOF is reached before that, an {@link EOFException} is thrown.
     *
     * @param in is a data input stream
     * @param b  is the buffer into which the data is read.
     * @throws IOException if an I/O error has occurred
     */
    public static void readFully(InputStream in, byte b[]) throws IOException {
        int count, len = b.length;

        // InputStream.read blocks until at least one byte is available when asked for a nonzero
        // count, so each pass makes progress. An empty b returns at once without reading.
        for (int n = 0; n < len; n += count) {
            if ((count = in.read(b, n, len - n)) < 0) {
                throw new EOFException();
            }
        }
    }

    /**
     * Reads b.length bytes of data from the input stream. The buffer is filled till its length was reached or EOF appeared before that (any
     * subsequent calls to read will return -1). Unlike
     * {@link #readFully(InputStream, byte[])}, this method does
     * <b>not</b> enforce that the buffer is filled completely.
     *
     * @param in is a data input stream
     * @param b  is the buffer into which the data is read.
     * @return the amount of bytes read
     * @throws IOException if an I/O error has occurred
     */
    public static int readFullyUntilEOF(InputStream in, byte b[]) throws IOException {
        int count, len = b.length;
        int n = 0;

        for (n = 0; n < len; n += count) {
            // Returns the count read so far, so a result below b.length always means EOF was
            // reached.
            if ((count = in.read(b, n, len - n)) < 0) {
                return n;
            }
        }
        return n;
    }

    /**
     * Reads data from the input stream into the buffer, starting at offset. The buffer is filled till its end was reached or EOF appeared before that (any
     * subsequent calls to read will return -1).
     *
     * @param in     is a data input stream
     * @param b      is the buffer into which the data is read.
     * @param offset
     * @return the amount of bytes read
     * @throws IOException if an I/O error has occurred
     */
    public static int readFullyUntilEOF(InputStream in, byte[] b, int offset) throws IOException {
        // An offset equal to b.length gives len 0 and returns 0 without reading; a larger offset
        // throws. The count excludes the offset, so offset 4 into a 10-byte array returns at most
        // 6.
        int count, len = b.length - offset;

        if (len < 0) {
            throw new IndexOutOfBoundsException();
        }

        int n = 0;

        for (n = 0; n < len; n += count) {
            if ((count = in.read(b, n + offset, len - n)) < 0) {
                return n;
            }
        }
        return n;
    }

    /**
     * Same as {@link #copy(File,File,long,long)}, default is beginning of the file (0) and file's {@link FileChannel#size()}
     * as defaults.
     *
     * @param source
     * @param destination
     * @return
     * @throws IOException
     */
    public static File copy(File source, File destination) throws IOException {
        return copy(source, destination, 0L, -1L);
    }

    /**
     * Convenient way to copy a file a to file b without any check of file existence! So be aware if the file destination already exists it will be overwritten
     * without question!
     *
     * @param source      file/directory which should be copied
     * @param destination
     * @throws IOException
     */
    public static void copy(String source, String destination) throws IOException {
        copy(new File(source), new File(destination));
    }

    /**
     * Copies from a given file to another one. The bytes copied by transferTo are checked; if there are bytes left to copy
     * it continues. There is no check for existence, an existing destination is overwritten!
     *
     * @param source   File to be copied.
     * @param destination
     * @param position start position in the source file
     * @param length   of bytes to copy. Default should be -1, which then copies all
     * @return destination file
     * @throws IOException ...
     */
    public static File copy(File source, File destination, long position, long length) throws IOException {
        // The source is opened first, so a missing source fails before an existing destination is
        // deleted. An existing destination is deleted before writing, and a missing parent
        // directory is created. A destination given as a bare name has no parent and is placed
        // beside the source.
        try (FileInputStream sourceStream = new FileInputStream(source)) {
            FileChannel sourceChannel = sourceStream.getChannel();

            // A directory destination receives the file under the source's name.
            if (destination.isDirectory()) {
                // destination must be a file!
                destination = new File(destination, source.getName());
            }

            // does destination exists?
            if (destination.exists()) {
                // delete it
                if (!destination.delete()) {
                    // A destination that cannot be removed aborts the copy before anything is
                    // written.
                    throw new java.io.IOException("Could not delete: " + destination);
                }
            }

            // first ensure if we got a complete file. If the destination isnt absolute it doesnt have a parent first of all and its not possible to check the
            // existence.
            if (destination.getParentFile() != null) {
                // ensure parent exists
                if (!destination.getParentFile().exists()) {
                    //noinspection ConstantConditions
                    mkdirsSafe(destination.getParentFile());
                }
            }
            else {
                // no valid parent - use source's one.
                destination = new File(source.getParentFile(), destination.getName());
            }

            // create destination and stream to it
            try (FileOutputStream destinationStream = new FileOutputStream(destination)) {
                // A length of -1 means the rest of the source from position, taken when the copy starts.
                length = length == -1L ? sourceChannel.size() - position : length;
                long copied = 0;
                // transferTo may move fewer bytes than requested, so the loop repeats from the
                // advanced position until length reaches zero. A call that moves nothing throws,
                // so the loop cannot spin forever.
                while (length > 0) {
                    if ((copied = sourceChannel.transferTo(position, length, destinationStream.getChannel())) <= 0L) {
                        throw new IOException("transferTo failed with: " + copied);
                    }
                    length -= copied;
                    position += copied;
                }
            }
            // A failure to copy the timestamp is only logged; the copy still counts as done.
            if (!destination.setLastModified(source.lastModified())) {
                LOG.log(LogLevel.DEBUG_INFO, "Could not set 'LastModified' on " + destination);
            }

            return destination;
        }
    }

    public static String removeExtensionFromName(@Nonnull final String name) {
        // The last dot anywhere in the string counts: "a.tar.gz" gives "a.tar" and ".bashrc" gives
        // "". In a path, a dot in a directory name is cut here too, so "a/b.c/d" gives "a/b".
        int separatorPos = name.lastIndexOf('.');
        return separatorPos != -1 ? name.substring(0, separatorPos) : name;
    }

    @Nonnull
    public static String getExtensionFromName(@Nonnull final String name) {
        int separatorPos = name.lastIndexOf('.');
        // No dot gives ""; "a.tar.gz" gives "gz".
        return separatorPos != -1 ? name.substring(separatorPos + 1) : "";
    }

    @Nonnull
    public static String getExtensionFromFile(@Nonnull final File file) {
        return getExtensionFromName(file.getName());
    }

    public static String addExtensionToName(@Nonnull final String name, final String extension) {
        // A dot on either side means plain concatenation, so "a." plus ".txt" gives "a..txt". The
        // extension is not trimmed: " txt" gives "a. txt". An all-blank extension leaves the name
        // unchanged.
        if (extension == null) {
            return name;
        } else if (name.endsWith(".") || extension.startsWith(".")) {
            return name + extension;
        } else if (!extension.trim().isEmpty()) {
            return name + "." + extension;
        } else {
            return name;
        }
    }

    public static String changeNameExtension(@Nonnull final String name, final String extension) {
        return addExtensionToName(removeExtensionFromName(name), extension);
    }

    public static File removeExtension(@Nonnull final File file) {
        // For a bare name getParentFile is null, and the result stays a relative bare name.
        return new File(file.getParentFile(), removeExtensionFromName(file.getName()));
    }

    public static String removeFileExtensionFromPath(final String fileName, final String separator) {
        // Only the part after the last separator loses its extension, so "dir.v2/file" with "/"
        // stays unchanged.
        int sep = fileName.lastIndexOf(separator);
        if (sep == -1) {
            return removeExtensionFromName(fileName);
        } else {
            return fileName.substring(0, sep) + separator + removeExtensionFromName(fileName.substring(sep + 1));
        }
    }

    public static File changeExtension(@Nonnull final File file, final String newExtension) {
        return new File(file.getParentFile(), addExtensionToName(removeExtensionFromName(file.getName()), newExtension));
    }

    public static File addExtension(@Nonnull final File file, final String newExtension) {
        return new File(file.getParentFile(), addExtensionToName(file.getName(), newExtension));
    }

    /**
     * Check whether a file matches a pattern, ignoring case on Windows.
     */
    public static boolean matchPath(String pattern, String file) {
        return matchPath(pattern, file, OSUtil.isWindows());
    }

    /**
     * Check whether a file matches a pattern
     */
    public static boolean matchPath(String pattern, String file, boolean ignoreCase) {
        // Backslashes become '/' in both pattern and file. StringTokenizer skips empty tokens, so
        // leading, trailing and doubled separators are ignored.
        pattern = pattern.replace('\\', '/');
        file = file.replace('\\', '/');

        StringTokenizer patternTokenizer = new StringTokenizer(pattern, "/");
        StringTokenizer fileTokenizer = new StringTokenizer(file, "/");

        while (patternTokenizer.hasMoreTokens()) {
            String patternToken = patternTokenizer.nextToken();
            if (!fileTokenizer.hasMoreTokens()) {
                // path must end in / or /** i.e. 'pool/acme/update/*'
                return (patternToken.equals("**") || patternToken.equals("*"));
            }
            String fileToken = fileTokenizer.nextToken();
            if (!StringUtil.strLike(fileToken, patternToken, ignoreCase)) {
                return false;
            }
            if (patternToken.equals("**")) {
                if (!patternTokenizer.hasMoreTokens()) {
                    return true;
                }
                // the ** selector matches multiple path components,
                // so skip to the last file token
                patternToken = patternTokenizer.nextToken();
                while (fileTokenizer.hasMoreTokens()) {
                    fileToken = fileTokenizer.nextToken();
                }
                // compare the next pattern token with the last token of the file
                return StringUtil.strLike(fileToken, patternToken, ignoreCase);
            }
            else {
                if (!patternTokenizer.hasMoreTokens()) {
                    if (fileTokenizer.hasMoreTokens()) //
                    {
                        // check if data left: abb/ccd/eee and abb/* -> false
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /*---------------------------------------------------------
     * Directories
     */

    /**
     * Get system's temporary directory.
     *
     * @return directory to tmp folder
     */
    public static File getSystemTempDir() {
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Checks that the name is not null and doesn't contain {@link File#separator} or '/'.
     * @param input File name portion, without any path information.
     * @return if true then file name ok
     */
    private static boolean isValidFileName(final String input) {
        return (null != input) && !input.contains(File.separator) && !input.contains("/");
    }

    /**
     * Creates a new child directory under parent. If the name is taken, a random suffix is added.
     * <p/>
     * Pre-conditions: parent is good, and exists, in this file system.<br/> Post-conditions: parent exists, contains a good [new] child.
     *
     * @param parent existing parent directory
     * @param child  short name w/o file separators.
     * @return child dir or null if couldn't
     */
    public static File mkdirChild(File parent, String child) {
        // parent must be an existing, writable directory, and child, when given, must not contain
        // a file separator. Breaking either rule throws IllegalArgumentException, while running
        // out of free names returns null.
        if (null == parent || !parent.canWrite() || !parent.isDirectory()) {
            throw new IllegalArgumentException("Bad parent: " + parent);
        }

        if (null == child) {
            child = "makeNewChildDir";
        }
        else if (!isValidFileName(child)) {
            throw new IllegalArgumentException("bad child: " + child);
        }
        File result = new File(parent, child);

        //try to make a new unique name if it already exists.
        //add a random base32 string to the file name
        int safety = 1000; //maybe should be a global or argument
        String suffix = Base32Coder.generateKey(8); //use 8 Base32 characters as suffix
        // safety is decremented before the test, so at most 999 other names are tried. The first
        // probe is the plain child name, and each later one appends a fresh 8-character suffix.
        while (0 < --safety && result.exists()) {
            result = new File(parent, child + suffix);
            suffix = Base32Coder.generateKey(8);
        }

        if (result.exists()) {
            LOG.log(LogLevel.DEBUG_INFO, "Too many files for child dir in " + parent);
            return null;
        }

        // Another process can create the name between the exists check and mkdirs. mkdirs then
        // returns false and null is returned.
        return (result.mkdirs() && result.exists()) ? result : null;
    }

    /**
     * creates new directory under system's temporary root
     *
     * @param name semantic name of child directory under temp. must follow same rules as mkdirChild(File.separator,name);
     * @return tmp dir
     */
    public static File getTempDir(@Nonnull final String name) {

        // Unlike mkdirChild, a null or empty name is rejected here rather than given a default.
        if (StringUtil.isEmpty(name) || !isValidFileName(name)) {
            throw new IllegalArgumentException(" invalid: " + name);
        }
        final File parent = getSystemTempDir();
        return cleanupCheck(mkdirChild(parent, name));

    }


    /**
     * @return The system user's current working directory.
     */
    public static File getWorkingDir() {
        return new File(System.getProperty("user.dir"));
    }

    /**
     * @return The user desktop folder.
     */
    public static File getUserDesktop() {
        // The Desktop folder is neither created nor checked for existence here.
        if (OSUtil.isUnixDerivate()) {
            return new File(getUserHome(), "Desktop");
        }
        else {
            return ShellUtil.FILE_SYSTEM_VIEW.getHomeDirectory();
        }
    }

    /*---------------------------------------------------------
     * User home dir
     */

    /**
     * @return the system's user directory. This method will not create directory!
     */
    public static File getUserHome() {
        return new File(System.getProperty("user.home"));
    }

    /**
     * @return the system's user directory as a {@link Path}. This method will not create directory!
     */
    @Nonnull
    public static Path getUserHomePath() {
        return FileSystems.getDefault().getPath(System.getProperty("user.home"));
    }

    /**
     * @return the 'User'/.abacus dir. This method will not create directory!
     */
    public static File getUserHomeAbacus() {
        return new File(getUserHome(), ".abacus");
    }

    /**
     * @return the 'User'/.abacus dir as a {@link Path}. This method will not create directory!
     */
    @Nonnull
    public static Path getUserHomeAbacusPath() {
        return getUserHomePath().resolve(".abacus");
    }

    /**
     * The roaming data folder.
     *
     * @return the Abacus folder under APPDATA on Windows, else {@link #getUserHomeAbacus()}
     */
    public static File getUserRoamingAbacus() {
        if (OSUtil.isWindows()) {
            // An unset APPDATA gives a null parent, which File ignores, leaving the relative path
            // "Abacus".
            return new File(System.getenv("APPDATA"), "Abacus");
        }
        return getUserHomeAbacus();
    }

    /**
     * The local data folder is used to store local data.
     *
     * @return the Abacus folder under LOCALAPPDATA on Windows, else {@link #getUserHomeAbacus()}
     */
    public static File getUserLocalAbacus() {
        if (OSUtil.isWindows()) {
            return new File(System.getenv("LOCALAPPDATA"), "Abacus");
        }
        return getUserHomeAbacus();
    }

    /**
     * @return the .aba/log dir under the system's temporary directory. This method will not create directory!
     */
    public static File getUserLog() {
        return new File(getSystemTempDir(), ".aba/log");
    }

    /**
     * @return The dir pointed by JAVA_HOME system property.
     */
    public static File getJavaHome() {
        return new File(System.getProperty("java.home"));
    }

    /*---------------------------------------------------------
     * streams & pipes , cool things like that
     */

    /**
     * Drops binary data to a new temporary file.
     *
     * @param data bytes to write
     * @return the new temporary file, or null if it could not be created
     */
    public static File writeTempFile(@Nullable byte[] data) {
        final File dir = new File(getSystemTempDir(), ".aba");
        mkdirs(dir);
        // result is assigned before writing, so null comes back only when the file could not be
        // created. A failed write still returns the partly written file. Null or empty data leaves
        // an empty file.
        File result = null;
        try {
            result = File.createTempFile("abaTmp", ".bin", dir);
            try (FileOutputStream fout = new FileOutputStream(result)) {
                if (data != null && data.length > 0)
                    fout.write(data);
            }
        }
        catch (IOException exc) {
            LOG.log(Level.WARNING, "", exc);
        }
        return result;
    }

    /**
     * direct writing to binary file from stream
     *
     * @param fileName
     * @param in
     */
    public static void writeStreamToFile(@Nonnull final String fileName, @Nonnull final InputStream in) throws IOException {
        writeStreamToFile(new File(fileName), in);
    }

    /**
     * direct writing to binary file from stream
     *
     * @param file
     * @param in
     */
    public static void writeStreamToFile(@Nonnull final File file, @Nonnull final InputStream in) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            try {
                StreamUtil.copyStream(in, out);
            }
            catch (IOException e) {
                // Copy errors become unchecked, while failing to open file still throws
                // IOException.
                throw ExceptionUtil.toUnchecked(e, file);
            }
        }
    }

    /**
     * Writes a file to an {@link OutputStream}.
     *
     * @param fileName file name to send
     * @param out      destination stream
     * @throws IOException
     */
    public static void writeFileToStream(String fileName, @Nullable final OutputStream out) throws IOException {
        // create source stream
        try (FileInputStream in = new FileInputStream(fileName)) {
            StreamUtil.copyStream(in, out);
        }
    }

    /*---------------------------------------------------------
     * Creates temp files
     */

    /**
     * Creates a temporary File at the system standard temp directory. Note that you have to call {@link File#deleteOnExit()} to ensure its deletion after your
     * application exit.
     *
     * @return the new empty file
     */
    @Nonnull
    public static File createTempFile() {
        return createTempFile(null);
    }

    @Nonnull
    private static String prefix(@Nullable final String pattern) {
        String prefix = pattern != null ? StringUtil.leftOf(pattern, "*") : null;
        // File.createTempFile rejects prefixes shorter than three characters, so short prefixes
        // are padded. "aa*.txt" gives prefix "aatmp", and an empty prefix gives "tmp".
        return prefix == null ? "tmp" : (prefix.length() < 3 ? prefix + "tmp" : prefix);
    }

    /**
     * Creates a temporary File.
     *
     * @param pattern for the file name portion e.g.: aa*.txt, may be null.
     *                A pattern which starts with '*' will end up with 'tmp' e.g.: tmpusiuzn.txt, '*' has to match at least 1 character for the file name.
     * @return File on tmp directory
     */
    @Nonnull
    public static File createTempFile(@Nullable String pattern) {
        try {
            return cleanupCheck(File.createTempFile(prefix(pattern), StringUtil.rightOf(pattern, "*", "")));
        }
        catch (IOException exc) {
            throw ExceptionUtil.toUnchecked(exc, pattern);
        }
    }

    /**
     * Creates a temporary File which is created at the given directory.
     *
     * @param pattern for the file name portion, may be null
     * @param dir     the File wants to be placed
     * @return File on tmp directory
     */
    @Nonnull
    public static File createTempFile(@Nullable String pattern, File dir) {
        try {
            mkdirs(dir);
            // The directory is created first, so a missing dir does not fail the call.
            return cleanupCheck(File.createTempFile(prefix(pattern), StringUtil.rightOf(pattern, "*", ""), dir));
        }
        catch (IOException exc) {
            throw ExceptionUtil.toUnchecked(exc, dir + "/" + pattern);
        }
    }

    /**
     * Checks whether the name is a temporary file pattern, i.e. contains '*'.
     *
     * @param name
     * @return true on valid file name patter
     * @see #createTempFile(String)
     * @see java.io.File#createTempFile(String, String)
     */
    public static boolean isTempFilePattern(String name) {
        return name != null && name.indexOf('*') != -1;
    }

    /**
     * @return relative path of file within parent. "" if child is null
     */
    @Nonnull
    public static String getRelative(@Nullable File parent, @Nullable File child) {
        if (child == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // File.equals compares path strings without resolving them, so a relative parent never
        // equals an absolute child. Parent "/a" and child "/a/b/c" give "b/c". If parent is never
        // reached, the walk ends at the root, whose name is empty, so child "/x/y" with parent
        // "/a" gives "/x/y". A child equal to parent gives "".
        while (!child.equals(parent)) {
            if (!sb.isEmpty()) {
                sb.insert(0, '/');
            }
            sb.insert(0, child.getName());
            child = child.getParentFile();
            if (child == null)
                break;
        }
        return sb.toString();
    }

    /**
     * @return relative path of file within parent. "" if child is empty
     */
    @Nonnull
    public static String getRelative(@Nullable String parent, @Nullable String child) {
        if (StringUtil.isEmpty(child))
            return "";
        List<String> cs = StringUtil.split(child.replace('\\', '/'), '/');
        List<String> ps = StringUtil.isEmpty(parent) ? CollectionUtil.emptyList() : StringUtil.split(parent.replace('\\', '/'), '/');
        StringBuilder sb = new StringBuilder();
        // Trailing segments are dropped one at a time until the lists match. If they never match,
        // the loop stops at the first segment and returns the whole child joined with '/'. Parent
        // "a/b" and child "a\\b\\c\\d" give "c/d".
        while (!cs.equals(ps)) {
            if (!sb.isEmpty()) {
                sb.insert(0, '/');
            }
            sb.insert(0, CollectionUtil.last(cs));
            if (cs.size() <= 1)
                break;
            cs = cs.subList(0, cs.size() - 1);
        }
        return sb.toString();
    }

    /**
     * Normalize a file extension, e.g., for adding it to a file object. If the extension is null, the extension is the empty string. If the string is not empty
     * and doesn't start with a dot, a dot is put in front. If the string starts with a dot, the string is return unchanged. An extension is not empty if there
     * is a character different from white space in it.
     *
     * @param extension string to normalize
     * @return non null extension
     */
    public static String normalizeExtension(final String extension) {
        // Only the blank check trims, so " txt" becomes ". txt".
        return (extension == null || extension.trim().isEmpty()) ? "" : (extension.startsWith(".") ? extension : "." + extension);
    }

    /**
     * Closes the random access file, logging any {@link IOException}.
     */
    public static void close(File f, RandomAccessFile file) {
        try {
            // An IOException on close is logged at INFO and not rethrown. f only names the file in
            // the log entry.
            file.close();
        }
        catch (IOException e) {
            LOG.log(Level.INFO, f.getPath(), e);
        }
    }

    public static boolean isZipFile(final File file) throws IOException {
        // BufferedInputStream supports mark and reset, which a bare FileInputStream does not.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file), 2)) {
            return StreamUtil.isZipStream(in);
        }
    }

  /**
   * A tracker to check if a file has been changed ({@link FileState#isChanged()}).
   *
   * @see FileUtil#trackFileChange(File)
   */
  @Reviewed("CR-ATK-186")
  @ThreadSafe
  public static class FileModificationTracker {

    private final Supplier<File> mFile;

    private final AtomicBoolean mLastHasChanged = new AtomicBoolean();
    private final AtomicReference<FileState> mFileState = new AtomicReference<>();

    /**
     * Seconds between file checks; 0 checks on every call.
     */
    private final AtomicInteger mCheckInterval = new AtomicInteger();
    /**
     * Time of the last real check in milliseconds; 0 until the first check.
     */
    private final AtomicLong mLastCheckTime = new AtomicLong();

    /**
     * Only used when the interval is 0: checks are then at most every 300 ms.
     */
    private final AtomicBoolean mMinimumCheckInterval = new AtomicBoolean();

    private FileModificationTracker(@Nonnull Supplier<File> file) {
      mFile = file;
      // Starts as true so hasChanged() reports a change before the first check.
      mLastHasChanged.set(true);
    }

    public int getCheckInterval() {
      return mCheckInterval.get();
    }

    public boolean isMinimumCheckInterval() {
      return mMinimumCheckInterval.get();
    }

    public FileModificationTracker setMinimumCheckInterval() {
      mMinimumCheckInterval.set(true);
      return this;
    }

    public FileModificationTracker resetMinimumCheckInterval() {
      mMinimumCheckInterval.set(false);
      return this;
    }

    /**
     * @param intervalSeconds the minimum number of seconds between two file checks. If it is 0
     * every call checks the file, or at most every 300 ms if
     * {@link FileModificationTracker#setMinimumCheckInterval()} has been called. This minimum
     * can be disabled by calling {@link #resetMinimumCheckInterval()}.
     * @return this
     */
    public FileModificationTracker setCheckInterval(int intervalSeconds) {
      // 0 is allowed and means every call checks the file.
      if (intervalSeconds < 0) {
        throw new IllegalArgumentException("Negative interval time (" + intervalSeconds + ") is not allowed");
      }
      mCheckInterval.set(intervalSeconds);
      return this;
    }

    @Nonnull
    public FileState getLastFileState() {
      FileState fs = mFileState.get();
      if (fs != null) {
        return fs;
      }
      File file = mFile.get();
      if (file == null) {
        throw new IllegalStateException("File supplier returned null");
      }
      // If another thread stored a state first, that state wins and is returned below, so all
      // callers see the same instance.
      mFileState.compareAndSet(null, FileState.create(file));
      return mFileState.get();
    }

    public FileModificationTracker initFileState() {
      // Replaces any stored state, so changes made before this call are not reported.
      this.mFileState.set(FileState.create(mFile.get()));
      return this;
    }

    @Nonnull
    public File getFile() {
      return getLastFileState().getFile();
    }

    /**
     * Returns true if the last check has found a change, otherwise checks the file again with
     * {@link #isChanged()}.
     *
     * @return true if the file has been changed.
     */
    @Deprecated
    public boolean hasChanged() {
      return mLastHasChanged.get() || isChanged();
    }

    /**
     * @return Whether the checked file has been changed in the mean time.
     */
    public boolean isChanged() {
      int interval = mCheckInterval.get();
      long checkTime = System.currentTimeMillis();
      long lastCheckTime = mLastCheckTime.get();
      boolean result = true;
      if (interval > 0) {
        // The interval is in seconds and the clock in milliseconds, so the difference is cut down
        // to whole seconds: with an interval of 5, a call 4999 ms after the last check gives 4 and
        // is skipped, while one after 5000 ms gives 5 and checks. A negative difference (clock set
        // back) always forces a check.
        long diffTime = (checkTime - lastCheckTime) / 1000;
        // mLastCheckTime starts at 0, so the first call always passes this test and checks the
        // file.
        if (diffTime >= 0 && diffTime < interval) {
          result = false;
        }
      } else if (isMinimumCheckInterval()) {
        long diffTime = checkTime - lastCheckTime;
        if (diffTime >= 0 && diffTime < FILE_MOD_TRACKER_MIN_CHECK_INTERVAL_MS) {
          result = false;
        }
      }
      FileState fileState = null;
      if (result) {
        mLastCheckTime.set(checkTime);
        fileState = getLastFileState();
        result = fileState.isChanged();
        mLastHasChanged.set(result);
        if (result) {
          // The state is replaced only if no other thread has swapped it since it was read, so two
          // concurrent changes never overwrite a newer state with an older one.
          mFileState.compareAndSet(fileState, fileState.refresh());
        }
      }
      // FINE logs every call, INFO only detected changes. A skipped check has no state, so the
      // file is looked up through getFile().
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("Diff: " + (checkTime - lastCheckTime) + "ms"
                 + (interval != 0 ? " [" + interval + "s]" : "") + "\nNOW:  " + SystemUtil
                .getTimeStamp(checkTime) + "\nLAST: " + SystemUtil.getTimeStamp(lastCheckTime)
                 + (fileState != null ? "\nFileState: " + fileState : "\nFile: " + getFile())
                 + "\n" + result);
      } else if (LOG.isLoggable(Level.INFO)) {
        if (result) {
          LOG.info("Diff: " + (checkTime - lastCheckTime) + "ms"
                   + (interval != 0 ? " [" + interval + "s]" : "") + "\nNOW:  " + SystemUtil
                  .getTimeStamp(checkTime) + "\nLAST: " + SystemUtil.getTimeStamp(lastCheckTime)
                   + "\nFile: " + fileState);
        }
      }
      return result;
    }

    /**
     * @return Whether the checked file exists.
     */
    @Deprecated
    public boolean exists() {
      return getFile().exists();
    }

    @Deprecated
    public FileModificationTracker updatedTracker() {
      // Only the file state is copied; the new tracker starts with interval 0 and no minimum
      // interval, and reports no pending change.
      FileModificationTracker result = new FileModificationTracker(mFile);
      FileState lastFileState = mFileState.get();
      if (lastFileState != null) {
        result.mFileState.set(lastFileState);
      }
      result.mLastHasChanged.set(false);
      return result;
    }

    @Override
    public String toString() {
      String result = getLastFileState().toString();
      int ci = mCheckInterval.get();
      if (ci != 0) {
        result += " (" + ci + "s)";
      }
      return result;
    }
  }

  /**
   * Returns an {@link FileModificationTracker} instance which tracks the modification status of
   * the given file. <p>The tracker is returned already checked once. A tracker can be used
   * together with a {@link Supplier}, see {@link #onFileChange(File, int, Creator)}.</p>
   *
   * @param file the file to track
   * @see FileModificationTracker#isChanged()
   * @see #onFileChange(File, int, Creator)
   */
  @Nonnull
  public static FileModificationTracker trackFileChange(@Nonnull File file) {
    // the first isChanged() call initializes the tracker, so later calls only report
    // changes made after this point
    FileModificationTracker result = new FileModificationTracker(() -> file);
    result.isChanged();
    return result;
  }

  /**
   * Returns a supplier which creates a new object with <code>creator</code> on first use and
   * whenever the file has been changed.
   *
   * @param file the file to check
   * @param checkInterval how many seconds should be gone between checking for a change
   * @param creator provides a new instance if necessary
   * @param <T> the type which is exists for the file and has to be created if necessary
   * @return a supplier of the new or cached instance
   */
  public static <T> Supplier<T> onFileChange(@Nonnull final File file, final int checkInterval,
      final Creator<T> creator) {
    return new Supplier<T>() {
      final FileModificationTracker mTracker =
          new FileModificationTracker(() -> file).setCheckInterval(checkInterval).initFileState();
      final AtomicReference<T> mReference = new AtomicReference<>();

      @Override
      public T get() {
        T result = mReference.get();
        // On the first call the reference is null, so isChanged() is not evaluated and no check is
        // used up. If creator returns null, it is called again on every get. Concurrent callers
        // may each call creator; the last set wins.
        if (result == null || mTracker.isChanged()) {
          result = creator.create();
          mReference.set(result);
        }
        return result;
      }
    };
  }

  /**
   * @see #trackFileChange(File)
   */
  public static FileModificationTracker trackFileChange(@Nonnull Supplier<File> fileSupplier) {
    // Unlike trackFileChange(File), this tracker has not been checked yet.
    return new FileModificationTracker(fileSupplier);
  }

  /**
   * @see #trackFileChange(File)
   */
  public static FileModificationTracker trackFileChange(File directory, String filename) {
    return trackFileChange(new File(directory, filename));
  }

  /**
   * Helper class to use is in a for each loop:
   * 
   * <pre>
   * for (File f : new FileIterator(file, ...)) {
   *   // do something with 'f'
   * }
   * </pre>
   */
  public static class FileIterator implements Iterator<File>, Iterable<File> {
    private final Iterator<File> mIterator;

    /**
     * Creates a new instance.
     *
     * @param files An array of files.
     * @param ignoreDirectories If true then directories are ignored.
     * @param filter If not null then only the files accepted by <code>filter</code> are returned.
     */
    public FileIterator(File[] files, boolean ignoreDirectories, @Nullable FileFilter filter) {
      ArrayList<File> fileArrayList = new ArrayList<>();
      if (files != null) {
        for (File file : files) {
          if (file == null) {
            continue;
          }
          // Null entries and, if requested, directories are dropped before the filter is asked.
          if (file.isDirectory() && ignoreDirectories) {
            continue;
          }
          if (filter != null && !filter.accept(file)) {
            continue;
          }
          fileArrayList.add(file);
        }
      }
      // The files are listed and filtered once, here; later changes on disk are not seen. Since
      // iterator() returns this, an instance can be iterated only once.
      mIterator = fileArrayList.iterator();
    }

    /**
     * Lists the content of a directory. If <code>dir</code> is not a directory, it is returned
     * itself if the filter accepts it.
     *
     * @param dir the directory where to list the content
     * @param ignoreDirectories true if the directories should not returned.
     * @param filter for filtering items
     */
    public FileIterator(@Nonnull File dir, boolean ignoreDirectories, @Nullable FileFilter filter) {
      ArrayList<File> fileArrayList = new ArrayList<>();
      if (dir.isDirectory()) {
        // listFiles returns null on I/O errors; that case gives an empty iteration.
        File[] files = dir.listFiles();
        if (files != null) {
          for (File file : files) {
            if (file == null) {
              continue;
            }
            if (file.isDirectory() && ignoreDirectories) {
              continue;
            }
            if (filter != null && !filter.accept(file)) {
              continue;
            }
            fileArrayList.add(file);
          }
        }
      } else if (filter == null || filter.accept(dir)) {
        fileArrayList.add(dir);
      }
      mIterator = fileArrayList.iterator();
    }

    @Override
    public boolean hasNext() {
      return mIterator.hasNext();
    }

    @Override
    public File next() {
      return mIterator.next();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("remove is not supported!");
    }

    @Nonnull
    @Override
    public Iterator<File> iterator() {
      return this;
    }
  }

  /**
   * Helper class to iterate recursive over the content of a given directory. For simplicity the
   * class implements {@link Iterable} and {@link Iterator}.
   */
  private static class RecursiveFileIterator implements Iterator<File>, Iterable<File> {

    private final ArrayDeque<Iterable<File>> mIteratorStack = new ArrayDeque<>();
    private File mCurrentFile;
    private final FileFilter mFilter;

    /**
     * Creates a new {@link RecursiveFileIterator} which iterates through the content of
     * the directory of <tt>list</tt>.
     *
     * @param list the file list to iterate over
     */
    public RecursiveFileIterator(@Nonnull FileList list) {
      mFilter = list;
      File directory = list.getDir();
      // A missing directory yields an empty iteration. If it is a plain file, that file itself is
      // returned when the filter accepts it.
      if (directory != null && directory.exists()) {
        mIteratorStack.push(new FileIterator(directory, false, mFilter));
      }
    }

    private Iterable<File> getCurrentItem() {
      return mIteratorStack.peek();
    }

    @Override
    public boolean hasNext() {
      if (mCurrentFile != null) {
        return true;
      }
      while (!mIteratorStack.isEmpty()) {
        // getCurrentItem().iterator() returns the FileIterator itself, so each call advances the
        // same cursor and does not start over.
        while (getCurrentItem().iterator().hasNext()) {
          File f = getCurrentItem().iterator().next();
          if (!f.isDirectory()) {
            mCurrentFile = f;
            return true;
          }
          // Directories are never returned, only entered; FileList.accept always accepts
          // directories, so every subdirectory is walked and its files are filtered by the
          // patterns.
          mIteratorStack.push(new FileIterator(f, false, mFilter));
        }
        mIteratorStack.pop();
      }
      return false;
    }

    @Override
    public File next() {
      try {
        // Returns null when exhausted, not NoSuchElementException. The finally clears the
        // look-ahead after its value has been taken, so the next call finds the following file.
        return hasNext() ? mCurrentFile : null;
      } finally {
        mCurrentFile = null;
      }
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("remove is not supported!");
    }

    @Nonnull
    @Override
    public Iterator<File> iterator() {
      return this;
    }
  }

  /**
   * Helper class to control which files are included or excluded.
   */
  public static class FileList implements FileFilter {

    private final File mDir;
    private final ArrayList<String> mIncludes = new ArrayList<>();
    private final ArrayList<String> mExcludes = new ArrayList<>();

    /**
     * Creates a new list for the given directory.
     *
     * @param dir the directory to check.
     */
    public FileList(@Nullable File dir) {
      mDir = dir;
    }

    /**
     * Adds a pattern to the list of includes.
     *
     * @param pattern a pattern which matches some files.
     * @return this
     */
    public FileList include(@Nonnull String pattern) {
      // "**" replaces all other includes. The pattern is also removed from the excludes, so the
      // latest include or exclude of a pattern wins.
      if ("**".equals(pattern)) {
        mIncludes.clear();
      }
      mExcludes.remove(pattern);
      if (!mIncludes.contains(pattern)) {
        mIncludes.add(pattern);
      }
      return this;
    }

    /**
     * Adds a pattern to the list of excludes.
     *
     * @param pattern a pattern which matches some files.
     * @return this
     */
    public FileList exclude(@Nonnull String pattern) {
      // Excluding "**" drops all earlier patterns, which makes isExcludeAll() true.
      if ("**".equals(pattern)) {
        mIncludes.clear();
        mExcludes.clear();
      }
      mIncludes.remove(pattern);
      if (!mExcludes.contains(pattern)) {
        mExcludes.add(pattern);
      }
      return this;
    }

    /**
     * @return true if no includes/excludes set or a single include with "**"
     */
    public boolean isIncludeAll() {
      // A lone "**" include counts as no include at all.
      return mExcludes.isEmpty() && (
          mIncludes.isEmpty() || mIncludes.size() == 1 && mIncludes.getFirst().equals("**"));
    }

    /**
     * @return true if no includes and a single exclude with "**"
     */
    public boolean isExcludeAll() {
      return mIncludes.isEmpty() && mExcludes.size() == 1 && mExcludes.getFirst().equals("**");
    }

    /**
     * @return the directory to search in
     */
    @Nullable
    public File getDir() {
      return mDir;
    }

    /**
     * @return the list of include patterns. A empty list means all files are included.
     */
    public List<String> getIncludes() {
      return mIncludes;
    }

    /**
     * @return the list of exclude patterns. A empty list means no file is excluded.
     */
    public List<String> getExcludes() {
      return mExcludes;
    }

    /**
     * @param s path to check
     * @return true if the path matches any exclude pattern.
     */
    public boolean isExcluded(String s) {
      for (String pattern : mExcludes) {
        if (matchPath(pattern, s)) {
          return true;
        }
      }
      return false;
    }

    /**
     * @param s path to check
     * @return true if the includes list is empty or the path matches any include pattern.
     */
    public boolean isIncluded(String s) {
      if (mIncludes.isEmpty()) {
        // all are included
        return true;
      }
      for (String pattern : mIncludes) {
        if (matchPath(pattern, s)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public boolean accept(File pathname) {
      // Directories are always accepted so the recursive walk can descend into them; patterns
      // apply only to files, matched on the path relative to getDir().
      if (pathname.isDirectory()) {
        return true;
      }
      // Matching uses this path relative to getDir(), not the absolute path.
      String relative = getRelative(getDir(), pathname);
      return isIncluded(relative) && !isExcluded(relative);
    }

    /**
     * Creates a find settings which find only the given file.
     *
     * @param file the file to find
     */
    public static FileList createSingle(@Nonnull String file) {
      return createSingle(new File(file));
    }

    /**
     * Creates a simple find settings which find only the giving file.
     *
     * @param file the file to find
     */
    public static FileList createSingle(@Nonnull File file) {
      // For a bare name the parent is null, so the list has no directory and yields no files.
      return new FileList(file.getParentFile()).include(file.getName());
    }
  }

  public interface ZipItem {

    long lastModified();

    /**
     * @return a relative folder path like 'audio' or null for a file directly in the root, e.g
     * 'index.html' or 'data.txt'.
     */
    @Nullable
    String path();

    /**
     * @return the name of the file, e.g. myTrack.mp3'
     */
    String name();

    /**
     * @return the input stream to read. Null if the item should be ignored.
     */
    @Nullable
    InputStream inputStream() throws IOException;
  }

  /**
   * Filter is called to create/overwrite a file which corresponds to the given zip entry.
   */
  public interface IUnzipFilter {

    /**
     *
     * @param entry the zip entry
     * @param targetDirectory the directory where the files should be located
     * @return null if item should not be copied!
     */
    @Nullable
    File unzipFilter(ZipEntry entry, @Nullable File targetDirectory);
  }

  /**
   * Shared immutable empty iterable for null or exclude-all input.
   */
  private static final Iterable<File> NO_FILES = Collections.<File>emptyList();

  /**
   * Returns an iterable which iterates over all files and recursive in directories.
   *
   * @param fileList the list of files to include
   */
  @Nonnull
  public static Iterable<File> files(FileList fileList) {
    // An exclude-all list returns the shared empty iterable without touching the file system.
    return fileList.isExcludeAll() ? NO_FILES : new RecursiveFileIterator(fileList);
  }

  /**
   * Returns an iterable which iterates over all files and recursive in directories.
   *
   * @param dir the directory to start from
   */
  @Nonnull
  public static Iterable<File> files(@Nullable File dir) {
    return dir == null ? NO_FILES : files(new FileList(dir));
  }

  /**
   * Returns an iterable over the matching files. Empty but not <code>null</code> if the
   * directory is <code>null</code>.
   *
   * @param dir which directory
   * @param pattern which pattern
   */

  @Nonnull
  public static Iterable<File> files(@Nullable File dir, @Nonnull String pattern) {
    if (dir == null) {
      return NO_FILES;
    }
    return files(new FileList(dir).include(pattern));
  }

  public static Iterable<File> filesRel(@Nullable File dir, @Nonnull String pattern) {
    if (dir == null) {
      return NO_FILES;
    }
    if (pattern.contains("/") || pattern.contains("\\")) {
      pattern = pattern.replace("\\", "/");
      int pos = pattern.lastIndexOf('/');
      dir = new File(dir, pattern.substring(0, pos));
      pattern = pattern.substring(pos + 1);
    }
    return files(new FileList(dir).include(pattern));
  }

  /**
   * A null dir will be ignored (VS dir.listFiles() which throws NPE).
   */
  @Nonnull
  public static File[] listFiles(@Nullable File dir, @Nullable FileFilter fileFilter) {
    if (dir == null) {
      return EMPTY_FILE_ARRAY;
    }
    // listFiles returns null for a non-directory or an I/O error; both give the shared empty
    // array.
    File[] result = dir.listFiles(fileFilter);
    if (result == null) {
      return EMPTY_FILE_ARRAY;
    }
    return result;
  }

  /**
   * A null dir will be ignored (VS dir.listFiles() which throws NPE).
   */
  @Nonnull
  public static File[] listFiles(@Nullable File dir) {
    if (dir == null) {
      return EMPTY_FILE_ARRAY;
    }
    File[] result = dir.listFiles(ACCEPT_ALL);
    if (result == null) {
      return EMPTY_FILE_ARRAY;
    }
    return result;
  }

  /**
   * @return The result of <tt>{@link File#list()}</tt>. If <tt>dir</tt> is <tt>null</tt> or
   * <tt>File.list()</tt> returns <tt>null</tt> an empty array is returned.
   */
  @Nonnull
  public static String[] list(@Nullable File dir) {
    if (dir == null) {
      return ArrayUtil.EMPTY_STRING_ARRAY;
    }
    String[] result = dir.list(ACCEPT_ALL);
    if (result == null) {
      return ArrayUtil.EMPTY_STRING_ARRAY;
    }
    return result;
  }

  /**
   * Returns an iterable which iterates over all directories but not recursive in the sub
   * directories.
   *
   * @param dir the directory to list directories from
   */
  public static Iterable<File> directoriesFlat(@Nullable File dir) {
    return dir == null ? NO_FILES : new FileIterator(dir, false, DIRECTORY_FILE_FILTER);
  }

  /**
   * @param dir the directory to check
   * @return true if <code>dir.list()</code> returns <code>null</code> (e.g. for a file) or an
   * empty array.
   */
  public static boolean isEmptyDir(@Nonnull File dir) {
    // Also true for a path that is not a directory or does not exist, since list() then returns
    // null.
    String[] list = dir.list();
    return list == null || list.length == 0;
  }

  /**
   * @param dir the directory to check
   * @return true if the given directory at contains at least one sub directory
   */
  public static boolean hasAnySubDirectory(@Nullable File dir) {
    for (File f : listFiles(dir)) {
      if (f.isDirectory()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Creates a new ZIP file with the files specified by <code>files</code>.
   *
   * @param out where to zip the files. The caller has to close the stream.
   * @param files list of files to zip
   */
  public static void zipFiles(@Nonnull OutputStream out, @Nonnull FileList files) throws IOException {
    File directory = files.getDir();
    if (directory == null) {
      throw new IOException("missing directory");
    }
    ZipOutputStream zout = new ZipOutputStream(out);
    zout.setLevel(Deflater.BEST_COMPRESSION);
    try {
      for (File file : files(files)) {
        // A file may vanish between listing and zipping; such files are skipped.
        if (file.exists()) {
          ZipEntry entry = new ZipEntry(getRelative(directory, file));
          entry.setTime(file.lastModified());
          zout.putNextEntry(entry);
          try (BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file))) {
            StreamUtil.copyStream(bin, zout);
          } catch (IOException e) {
            if (out instanceof IdInterface && !StringUtil.isEmpty(((IdInterface) out).getId())) {
              LOG.log(LogLevel.DEBUG_INFO,
                  "Can't add '" + file.getPath() + "' to '" + ((IdInterface) out).getId()
                      + "' ! (" + e.getMessage() + ")");
            } else {
              LOG.log(LogLevel.DEBUG_INFO,
                  "Can't add '" + file.getPath() + "' to zip! (" + e.getMessage() + ")");
            }
          } finally {
            // The entry is closed even when the copy failed, so the archive stays readable; such
            // an entry may hold only part of the file.
            zout.closeEntry();
          }
        }
      }
    } finally {
      // finish() writes the zip directory without closing out, which stays with the caller.
      zout.finish();
    }
  }

  /**
   * Creates a new ZIP file with the items specified by <code>items</code>.
   *
   * @param out where to zip the items
   * @param items list of items to zip
   */
  public static void zipItems(@Nonnull OutputStream out, Iterable<ZipItem> items) throws IOException {
    ZipOutputStream zout = new ZipOutputStream(out);
    zout.setLevel(Deflater.BEST_COMPRESSION);
    try {
      for (ZipItem zi : items) {
        InputStream in = zi.inputStream();
        // A null stream means the item is skipped and no entry is written.
        if (in != null) {
          String path = StringUtil.concat2WithDelimiter(zi.path(), "/", zi.name());
          ZipEntry entry = new ZipEntry(path);
          entry.setTime(zi.lastModified());
          zout.putNextEntry(entry);
          try {
            try {
              StreamUtil.copyStream(in, zout);
            } catch (IOException e) {
              if (out instanceof IdInterface && !StringUtil.isEmpty(((IdInterface) out).getId())) {
                LOG.log(LogLevel.DEBUG_INFO,
                    "Can't add '" + path + "' to '" + ((IdInterface) out).getId() + "' ! ("
                        + e.getMessage() + ")");
              } else {
                LOG.log(LogLevel.DEBUG_INFO,
                    "Can't add '" + path + "' to zip! (" + e.getMessage() + ")");
              }
            } finally {
              // Each item's stream is closed here after its copy, even on failure.
              in.close();
            }
          } finally {
            zout.closeEntry();
          }
        }
      }
    } finally {
      zout.finish();
    }

  }

  @Nonnull
  public static ZipItem zipItemFromFile(@Nonnull File file) {
    return zipItemFromFile(file, null);
  }

  @Nonnull
  public static ZipItem zipItemFromFile(@Nonnull File file, @Nullable File basePath) {
    // The relative path is computed once, when the item is created; the stream is only opened when
    // inputStream() is called, and each call opens a new one.
    String path = basePath != null ? getRelative(basePath, file.getParentFile()) : null;
    return new ZipItem() {
      @Override
      public long lastModified() {
        return file.lastModified();
      }

      @Nullable
      @Override
      public String path() {
        return path;
      }

      @Override
      public String name() {
        return file.getName();
      }

      @Override
      public InputStream inputStream() throws IOException {
        return new ch.abacus.java.io.BufferedInputStream(new FileInputStream(file));
      }
    };
  }

  /**
   * Creates a new ZIP file with the files specified by <code>files</code>.
   *
   * @param zipFile where to write the files. If the file already exists it is overwritten.
   * @param files list of files to zip
   */
  public static void zipFiles(@Nonnull File zipFile, @Nonnull FileList files) throws IOException {
    if (zipFile.getParentFile() != null) {
      // Creates missing parent folders so the zip file can be opened.
      mkdirs(zipFile.getParentFile());
    }
    // the zip file itself is excluded while zipping, so it is not added to itself
    String tempSelfExcludePattern = null;
    // The zip file could itself match the patterns; it is excluded temporarily so it is not added
    // to itself. This changes the caller's FileList until the finally below.
    if (files.accept(zipFile)) {
      tempSelfExcludePattern = getRelative(files.getDir(), zipFile);
      files.exclude(tempSelfExcludePattern);
    }
    // The id is read in zipFiles(OutputStream, FileList) to name the zip file in failure messages.
    try (BufferedOutputStream bout = new BufferedOutputStream(new LazyFileOutputStream(zipFile), 128 * 1024)) {
      // the id names the zip file in log messages
      bout.setId(zipFile.getPath());
      zipFiles(bout, files);
    } finally {
      if (tempSelfExcludePattern != null) {
        // getExcludes() returns the live list, so this removes the temporary pattern from the
        // caller's FileList.
        files.getExcludes().remove(tempSelfExcludePattern);
      }
    }
  }

  /**
   * Creates a new ZIP file with the files specified by <code>files</code>.
   *
   * @param zipFile where to write the files. If the file already exists it is overwritten.
   * @param directory the directory to zip. The given directory is ignored, only the content is
   * zipped directly into the root of <tt>zipFile</tt>.
   */
  public static void zipDirectory(@Nonnull File zipFile, @Nonnull File directory) throws IOException {
    zipFiles(zipFile, new FileList(directory));
  }

  /**
   * Creates a new ZIP file with the files specified by <code>files</code>.
   *
   * @param zipFile where to write the files. If the file already exists it is overwritten.
   * @param directory the directory to zip. The given directory is ignored, only the content is
   * zipped directly into the root of <tt>zipFile</tt>.
   * @param pattern that matches the files which should be copied
   */
  public static void zipDirectory(@Nonnull File zipFile, @Nonnull File directory, @Nonnull String pattern) throws IOException {
    zipFiles(zipFile, new FileList(directory).include(pattern));
  }

  /**
   * Extracts a zip file into the given directory. Existing files are kept, an extracted file
   * with the same name gets an incremented name.
   *
   * @param zipFile the zip file to extract
   * @param directory the directory where to extract all files
   */
  public static void unzipDirectory(@Nonnull File zipFile, @Nonnull File directory) throws IOException {
    try (FileInputStream fin = new FileInputStream(zipFile)) {
      unzipDirectory(fin, directory, null);
    }
  }

  /**
   * Extracts a zip file into the given directory.
   *
   * @param zipFile the zip file to extract
   * @param directory the directory where to extract all files
   * @param filter tells what to do with each zip entry. If null then each entry is extracted
   * below <tt>directory</tt>.
   */
  public static void unzipDirectory(@Nonnull File zipFile, @Nonnull File directory, @Nullable IUnzipFilter filter) throws IOException {
    try (FileInputStream fin = new FileInputStream(zipFile)) {
      unzipDirectory(fin, directory, filter);
    }
  }

  /**
   * Extracts a zip file into the given directory. Existing files are kept, an extracted file
   * with the same name gets an incremented name.
   *
   * @param inputStream the zip file to extract
   * @param directory the directory where to extract all files
   */
  public static void unzipDirectory(@Nonnull InputStream inputStream, @Nonnull File directory) throws IOException {
    unzipDirectory(inputStream, directory, null);
  }

  /**
   * Filter which deletes existing files so that they are overwritten. Entries which point
   * outside of the target directory (e.g. with "../") are not extracted.
   */
  public static final IUnzipFilter OVERWRITE_UNZIP_FILTER = (entry, targetDirectory) -> {
    File file = new File(targetDirectory, entry.getName());
    if (targetDirectory != null) {
      try {
        // The canonical form resolves "../" and symlinks, so an entry like "../x" ends outside the
        // target and is skipped.
        file = file.getCanonicalFile();
        if (!isParentOf(targetDirectory, file)) {
          LOG.log(LogLevel.DEBUG_INFO, "zip item '" + entry.getName()
              + "' points outside of archive => not extracted");
          return null;
        }
      } catch (IOException e) {
        return null;
      }
    }
    // A failed delete is only logged; the file is still returned and the extraction loop then
    // picks an incremented name.
    if (file.exists() && !file.delete()) {
      LOG.log(LogLevel.DEBUG_INFO, "Could not overwrite: " + file);
    }
    return file;
  };

  /**
   * Extracts a zip file into the given directory.
   *
   * @param inputStream the zip file to extract
   * @param targetDirectory the directory where to extract all files
   * @param filter tells what to do with each zip entry. If null then each entry is extracted
   * below the target directory.
   */
  public static void unzipDirectory(@Nonnull InputStream inputStream, @Nonnull File targetDirectory, @Nullable IUnzipFilter filter) throws IOException {
    // The target is made canonical first, because isParentOf below compares it against canonical
    // entry paths; without this, a symlinked or relative target would reject every entry.
    targetDirectory = targetDirectory.getCanonicalFile();
    try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(inputStream))) {
      // One buffer is reused for all entries.
      byte[] copyBuffer = new byte[128 * 1024];
      ZipEntry ze;
      while ((ze = zin.getNextEntry()) != null) {
        try {
          // Directory entries create nothing here; their folders are made by mkdirsParent when a
          // file inside is extracted, so empty directories are only created by a filter that does
          // so.
          if (ze.isDirectory()) {
            if (filter != null) {
              filter.unzipFilter(ze, targetDirectory); // the filter may handle directory entries
            }
          } else {
            File file;
            if (filter != null) {
              file = filter.unzipFilter(ze, targetDirectory);
            } else {
              try {
                file = new File(targetDirectory, ze.getName()).getCanonicalFile();
              } catch (IOException e) {
                LOG.log(LogLevel.DEBUG_INFO, "Could not extract '" + ze.getName() + "': " + e.getMessage());
                file = null;
              }
            }
            if (file == null) {
              // not an error -> don't log because the filter can decide to skip the entry
            } else if (isParentOf(targetDirectory, file)) {
              mkdirsParent(file);

              // Existing files are never overwritten here; the name is incremented until it is
              // free. A filter that fails to delete the old file therefore leads to an incremented
              // name.
              while (file.exists()) {
                file = increment(file);
              }
              try (FileOutputStream fout = new FileOutputStream(file)) {
                StreamUtil.copyStream(zin, fout, copyBuffer);
              }
            } else {
              LOG.log(LogLevel.DEBUG_INFO, "Could not extract '" + ze.getName() + "': points outside of archive");
            }
          }
        } finally {
          // Runs even when writing fails, so the stream is positioned at the next entry.
          zin.closeEntry();
        }
      }
    }
  }

  /**
   * @param zipFile the file from where to extract <tt>name</tt>.
   * @param name the name of the item to read
   * @return the unzipped file as bytes
   */
  @Nonnull
  public static byte[] unzipFile(@Nonnull File zipFile, @Nonnull String name) throws IOException {
    try (FileInputStream fin = new FileInputStream(zipFile)) {
      return unzipFile(fin, name);
    }
  }

	/**
	 * Entpackt ein Element aus der uebergebenen Zip-Datei
	 *
	 * @param inputStream Zip-Datei
	 * @param name        Name des zu entpackenden Elements
	 */
	@Nonnull
	public static byte[] unzipFile(@Nonnull InputStream inputStream, @Nonnull String name) throws IOException {
		try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(inputStream))) {
			ZipEntry ze = zin.getNextEntry();
			while (ze != null) {
				try {
					if (!ze.isDirectory() && name.equals(ze.getName())) {
						return StreamUtil.readFully(zin);
					}
				} finally {
					// Runs on every path, including the return above.
					zin.closeEntry();
				}
				ze = zin.getNextEntry();
			}
		}
		// A name that is not found yields an empty array, never null; directory entries with a
		// matching name are skipped.
		return ArrayUtil.emptyByteArray();
	}

	public static void listZipEntries(@Nullable File zipFile, @Nonnull Acceptable<ZipEntry> acceptable) throws IOException {
		if (zipFile != null) {
			try (FileInputStream fin = new FileInputStream(zipFile)) {
				listZipEntries(fin, acceptable);
			}
		}
	}

	/**
	 * @param inputStream Zip-Datei
	 * @param acceptable  stop handler, im Fall von {@link Acceptable#accept(Object)} == false wird die
	 *                    Methode umgehend beendet
	 */
	public static void listZipEntries(@Nonnull InputStream inputStream, @Nonnull Acceptable<ZipEntry> acceptable)
			throws IOException {
		try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(inputStream))) {
			ZipEntry ze = zin.getNextEntry();
			while (ze != null) {
				try {
					// Returning false stops the scan at once; later entries are never read.
					if (!acceptable.accept(ze)) {
						return;
					}
				} finally {
					zin.closeEntry();
				}
				ze = zin.getNextEntry();
			}
		}
	}

	/**
	 * Verarbeitet die einzelnen Eintraege einer Zip-Datei
	 *
	 * @param zipFile           Zip-Datei
	 * @param streamConsumer Handler der die Zip-Eintraege verarbeitet.
	 */
	public static void processZipEntries(@Nullable File zipFile,
											   @Nonnull Consumer<Pair<ZipEntry, ZipInputStream>> streamConsumer)
			throws IOException {

		// A null or missing file is treated as an archive with no entries.
		if (zipFile != null && zipFile.exists()) {
			try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
				ZipEntry ze = zin.getNextEntry();
				while (ze != null) {
					try {
						// Every Pair shares the one ZipInputStream, positioned at this entry's
						// data. The consumer must read it inside accept, because the entry is
						// closed right after, and must not close the stream, or the next
						// getNextEntry fails.
						streamConsumer.accept(new Pair<>(ze, zin));
					} finally {
						zin.closeEntry();
					}
					ze = zin.getNextEntry();
				}
			}
		}
	}

	/**
	 * Liest einen String (in vorgegebener Zeichensatzkodierung) aus dem Dateisystem
	 *
	 * @param filename die Datei, aus der gelesen werden soll
	 * @param encoding Zeichensatzkodierung, die verwendet werden soll (z.B. "ISO-8859-1", "UTF-8", "UTF-16BE").
	 *                 Wenn <code>null</code> werden die Standardeinstellungen des Betriebssystems verwendet
	 * @param def      Default-Wert, der zurueckgegeben wird, wenn die Datei nicht gelesen werden konnte
	 * @return Inhalt der Datei als String
	 */
	public static String readStringFromFile(String filename, String encoding, String def) {
		try {
			char[] buffer = new char[65536];
			StringBuilder s = new StringBuilder();
			// Opened outside the resource block so its FileNotFoundException reaches the outer
			// catch and yields def; closing the reader closes this stream too.
			FileInputStream f = new FileInputStream(filename);
			try (InputStreamReader isr = encoding != null
												 ? new InputStreamReader(f, encoding)
												 : new InputStreamReader(f)) {

				int read = isr.read(buffer);
				while (read != -1) {
					if (read > 0) {
						s.append(buffer, 0, read);
					}
					read = isr.read(buffer);
				}
			} catch (IOException e) {
				// An unknown encoding name or a read error is logged at FINE only and returns def,
				// dropping anything read so far.
				LOG.log(Level.FINE, filename, e);
				return def;
			}
			return s.toString();
		} catch (FileNotFoundException e) {
			LOG.fine(filename + " not found!");
			return def;
		}
	}

	/**
	 * Liest einen String aus dem Dateisystem
	 *
	 * @param filename die Datei, aus der gelesen werden soll
	 * @return Inhalt der Datei als String
	 */
	@Nonnull
	public static String readStringFromFile(String filename) {
		// ISO-8859-1 maps every byte to one char, so decoding never fails.
		return readStringFromFile(filename, "ISO-8859-1", "");
	}

	/**
	 * Liest einen String aus dem Dateisystem
	 *
	 * @param file die Datei, aus der gelesen werden soll
	 * @return Inhalt der Datei als String
	 */
	@Nonnull
	public static String readStringFromFile(@Nullable File file) {
		return (file != null) ? readStringFromFile(file.getPath(), "ISO-8859-1", "") : "";
	}

	/**
	 * Liest einen UTF-8 Encoding String aus dem Dateisystem
	 *
	 * @param filename die Datei, aus der gelesen werden soll
	 * @return Inhalt der Datei als String
	 */
	@Nonnull
	public static String readStringFromFileUTF8(String filename) {
		return readStringFromFile(filename, "UTF-8", "");
	}

	public static String extractFileName(String fileName) {
		// Only the platform separator is recognised. Example with '/': "dir/sub/a.txt" gives
		// "a.txt"; a name without separator comes back unchanged.
		int separatorPos = fileName.lastIndexOf(File.separator);
		return separatorPos != -1 ? fileName.substring(separatorPos + 1) : fileName;
	}

	public static void writeStringToFile(String fileName, @Nullable String content) throws IOException {
		// Null or empty content returns before anything is touched: no directories are made and an
		// existing file keeps its old content.
		if (StringUtil.isEmpty(content)) {
			return;
		}
		File file = new File(fileName);
		FileUtil.mkdirsParent(file);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Encodes with the platform default charset.
			out.write(content.getBytes());
		}
	}

	/**
	 * Schreibt eine Datei
	 *
	 * @param fileName Dateiname
	 * @param content  Inhalt
	 * @param encoding Zeichensatzkodierung, die verwendet werden soll (z.B. "ISO-8859-1", "UTF-8", "UTF-16BE")
	 */
	public static void writeStringToFile(String fileName, String content, String encoding) throws IOException {
		// Unlike the two-argument form, this creates no parent directories and writes even empty
		// content, truncating the file.
		try (FileOutputStream out = new FileOutputStream(fileName)) {
			out.write(content.getBytes(encoding));
		}
	}

	/**
	 * Schreibt eine UTF-8 Datei
	 *
	 * @param fileName Dateiname
	 * @param content  Inhalt
	 */
	public static void writeStringToFileUTF8(String fileName, String content) throws IOException {
		writeStringToFile(fileName, content, "UTF-8");
	}

	/**
	 * Letters, digits, space and a few punctuation marks; the path separators, ':', '*', '?', '"',
	 * '<', '>' and '|' are not in it.
	 */
	public static final CharPot RESTRICTED_FILENAME_CHARACTERS =
			new CharPot(" "
								+ "~!#$'()+,-.0123456789;@"
								+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
								+ "[]_"
								+ "abcdefghijklmnopqrstuvwxyz"
								+ "{}"
			);

	/**
	 * Adds U+00C0 to U+00FF except U+00D7.
	 */
	public static final CharPot FILENAME_CHARACTERS =
			new CharPot(FileUtil.RESTRICTED_FILENAME_CHARACTERS
								+ "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf"
								+ "\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d8\u00d9\u00da\u00db\u00dc\u00dd\u00de\u00df"
								+ "\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef"
								+ "\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f7\u00f8\u00f9\u00fa\u00fb\u00fc\u00fd\u00fe\u00ff"
			);

	private static boolean isOnlyDotsOrSpaces(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '.' || c == ' ') {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * Allows up to 254 chars, counted as chars, not bytes; blank names and names of only dots and
	 * spaces, such as "." or ". .", fail.
	 */
	private static boolean isValidFilenameParam(String filename) {
		return filename != null
					   && !filename.trim().isEmpty()
					   && filename.length() < 255
					   && !isOnlyDotsOrSpaces(filename);
	}

	public static boolean isValidFilename(String filename) {
		if (!isValidFilenameParam(filename)) {
			return false;
		}
		for (int i = 0; i < filename.length(); i++) {
			if (!FILENAME_CHARACTERS.contains(filename.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Liefert Filename korrigiert um illegale Zeichen
	 *
	 * @param filename Filename
	 */
	@Nullable
	public static String getValidFilename(@Nullable String filename) {
		if (!isValidFilenameParam(filename)) {
			return null;
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < filename.length(); i++) {
			char c = filename.charAt(i);
			// Invalid characters are dropped, not replaced: "a/b:c.txt" becomes "abc.txt". Null
			// when nothing remains.
			if (FILENAME_CHARACTERS.contains(c)) {
				stringBuilder.append(c);
			}
		}
		if (!stringBuilder.isEmpty()) {
			return stringBuilder.toString();
		}
		return null;
	}

	@Nullable
	public static String replaceInvalidFileNameChars(
			@Nullable String filename, char replacementForInvalidChars) {
		// Checked before the filename, so an illegal replacement throws even for a null name.
		if (!FILENAME_CHARACTERS.contains(replacementForInvalidChars)) {
			throw new IllegalArgumentException("replacement must be a allowed filename character!");
		}
		if (!isValidFilenameParam(filename)) {
			return null;
		}
		return FILENAME_CHARACTERS.replaceMissingCharsTo(filename, replacementForInvalidChars);
	}

	public static boolean isValidRestrictedFilename(String filename) {
		if (!isValidFilenameParam(filename)) {
			return false;
		}
		for (int i = 0; i < filename.length(); i++) {
			if (!RESTRICTED_FILENAME_CHARACTERS.contains(filename.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ladet eine Properties Datei
	 *
	 * @param file Properties Datei
	 */
	public static Properties loadPropertiesFile(File file) {
		return loadPropertiesFile(file, new Properties());
	}

	/**
	 * Ladet eine Properties Datei und nimmt bestehende Properties in die neue Properties auf.
	 * Diese haben aber nachrangigkeit.
	 *
	 * @param file Properties Datei
	 * @param p    rueckgabe Element. Enthaelt nach diesem Aufruf auch wenn keine Datei existiert evtl. bereits bestehende Properties.
	 */
	public static Properties loadPropertiesFile(File file, @Nonnull Properties p) {
		// file must not be null. Values from the file overwrite keys already in p; on a read error
		// p is still returned and the error only logged.
		if (file.exists()) {
			try (FileInputStream fin = new FileInputStream(file)) {
				p.load(fin);
			} catch (IOException e) {
				LOG.log(Level.WARNING, file.getPath(), e);
			}
		}
		return p;
	}

	public static void storePropertiesFile(File file, Properties p) throws IOException {
		try (FileOutputStream fout = new FileOutputStream(file)) {
			// Overwrites the file; Properties.store also writes a timestamp line after this
			// comment.
			p.store(fout, "No Comment");
		}
	}

	/**
	 * Kopiert einen Baum rekursiv an einen anderen Ort
	 *
	 * @param files       Elemente die kopiert werden soll (oder Array mit null)
	 * @param destination Zielordner
	 */
	public static void copyTree(@Nullable File[] files, String destination) throws IOException {
		// A null array, as listFiles returns for a non-directory or on an I/O error, copies
		// nothing.
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					copyTree(file.listFiles(), destination + File.separator + file.getName());
				} else {
					copy(file, destination);
				}
			}
		}
	}

	/**
	 * Kopiert einen Baum rekursiv an einen anderen Ort
	 *
	 * @param path        Ordner, der kopiert werden soll
	 * @param destination Zielordner
	 */
	public static void copyTree(String path, String destination) throws IOException {
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			throw new FileNotFoundException(path);
		}
		copyTree(dir.listFiles(), destination);
	}

	/**
	 * Kopiert einen Baum rekursiv an einen anderen Ort
	 *
	 * @param files          Liste mit Dateien oder Ordner die kopiert werden sollen
	 * @param destination    Zielordner
	 * @param filenameFilter optionaler Filenamefilter, welche Dateien kopiert werden sollen
	 * @param progress       Beobachter, der ueber den Ausgang des Kopiervorganges informiert wird
	 * @param copyBuffer 	 buffer used for copying the file contents
	 * @return Anzahl kopierter Dateien
	 */
	private static int copyTree(File[] files,
								String destination,
								FilenameFilter filenameFilter,
								CopyProgressInterface progress,
								CopyBuffer copyBuffer) throws IOException {
		int fileCount = 0;
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					// The filter is applied at every level, to directories as well as files, so a
					// filter that rejects a directory name skips its whole subtree. When an
					// observer is given, target directory names go through renameDirectory.
					fileCount += copyTree(file.listFiles(filenameFilter),
										  destination + File.separator +
												  (progress != null ? progress.renameDirectory(file.getName())
																	: file.getName()),
										  filenameFilter,
										  progress,
										  copyBuffer
					);
				} else {
					// Only files for which copy reports true are counted; files refused by start,
					// skipped as existing or cancelled are not.
					if (copy(file, destination, progress, copyBuffer)) {
						++fileCount;
					}
				}
				// Asked after every entry, including after a whole subdirectory returns. While it
				// keeps returning false, each enclosing level stops too and returns the count so
				// far.
				if (progress != null && !progress.continueFileCopy()) {
					break;
				}
			}
		}
		return fileCount;
	}


	private static class CopyBuffer {

		private final static AtomicInteger referenceCount = new AtomicInteger();
		private byte[] mBuffer = new byte[65536];

		public CopyBuffer() {
			referenceCount.incrementAndGet();
		}

		public byte[] getBuffer(final int preferredSize) {
			// Sizes the buffer at a quarter of the file size, capped by free heap split across all
			// live CopyBuffer instances, because the count is static and shared. Example: a
			// 1,048,576-byte file asks for 262,144 bytes; with 100,000,000 bytes free and two
			// copies running the cap is 25,000,000, so 262,144 wins. Must not be called after
			// close(), where the count can reach zero and the division would throw.
			int size = Math.min(preferredSize / 4, (int) (Runtime.getRuntime().freeMemory() / (referenceCount.get() * 2)));
			// The buffer only grows. It starts at 65,536 bytes, so files under 262,144 bytes reuse
			// it, and a larger buffer made for one file is kept for the rest of the tree.
			if (mBuffer.length < size) {
				mBuffer = new byte[size];
			}
			return mBuffer;
		}

		public void close() {
			referenceCount.decrementAndGet();
		}
	}

	/**
	 * Kopiert einen Baum rekursiv an einen anderen Ort
	 *
	 * @param directory      Directory das kopiert werden soll
	 * @param destination    Zielordner
	 * @param filenameFilter optionaler Filenamefilter, welche Dateien kopiert werden sollen
	 * @param progress       Beobachter, der ueber den Ausgang des Kopiervorganges informiert wird
	 * @return Anzahl kopierter Dateien
	 */
	public static int copyTree(String directory,
							   String destination,
							   FilenameFilter filenameFilter,
							   @Nullable CopyProgressInterface progress) throws IOException {
		File dir = new File(directory);
		if (!dir.exists()) {
			throw new FileNotFoundException(directory);
		}
		if (!dir.isDirectory()) {
			throw new IOException("path '" + directory + "' must be a directory!");
		}
		// Each CopyBuffer raises the shared count that getBuffer divides by; the finally releases
		// it even when copying throws.
		CopyBuffer cb = new CopyBuffer();
		try {
			return copyTree(dir.listFiles(filenameFilter), destination, filenameFilter, progress, cb);
		} finally {
			cb.close();
		}
	}

	/**
	 * Kopiert eine Datei in ein anderes Verzeichnis
	 *
	 * @param file        Datei
	 * @param destination Zielordner, Zielordner wird angelegt wenn noetig
	 */
	private static boolean copy(@Nonnull File file,
								@Nonnull String destination,
								@Nullable CopyProgressInterface progress,
								@Nonnull CopyBuffer copyBuffer) throws IOException {
		// The source is opened first, so a missing source throws before any target directory is
		// made. Target directories are created here, per file, so a source directory appears in
		// the target only once a file inside reaches this point.
		try (FileInputStream in = new FileInputStream(file)) {
			File dest = new File(destination);
			if (!dest.exists()) {
				if (!dest.mkdirs()) {
					throw new DirectoryCreationException(dest);
				}
			}
			File newFile =
					new File(dest.getAbsoluteFile(), progress != null ? progress.renameFile(file.getName()) :
							file.getName());

			// The name has already gone through renameFile, so start and skipExistingFile see the
			// final target.
			if (progress != null && !progress.start(file, newFile)) {

				// returns false because nothing has been copied

				return false;
			}

			// Consulted only when the target exists; without an observer an existing target is
			// overwritten.
			if (progress != null && newFile.exists() && progress.skipExistingFile(newFile)) {

				// returns false because nothing has been copied

				return false;
			}

			BasicFileAttributes fileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);

			try (FileOutputStream out = new FileOutputStream(newFile)) {

				// read from 'in' then write to 'out'

				byte[] b = copyBuffer.getBuffer(IntUtil.asInt(fileAttributes.size()));
				int read = in.read(b);
				while (read > 0) {
					out.write(b, 0, read);
					// On cancel the bytes written so far stay in the target, and its modification
					// time is not copied.
					if (progress != null && !progress.progress(read)) {

						// returns false because copy has been cancelled

						return false;
					}
					if (read == b.length) {

						// a full buffer means there may be more bytes to read

						read = in.read(b);
					} else {
						break;
					}
				}
			}
			// A failure to copy the modification time is only logged, and the file still counts as
			// copied.
			if (!newFile.setLastModified(fileAttributes.lastModifiedTime().toMillis())) {
				LOG.log(LogLevel.DEBUG_INFO, "Could not set 'LastModified' on " + newFile);
			}
		}
		return true;
	}

	/**
	 * Kopiert eine Datei in ein anderes Verzeichnis
	 *
	 * @param file        Datei
	 * @param destination Zielordner
	 */
	public static void copy(File file, String destination) throws IOException {
		copy(file, new File(destination, file.getName()));
	}

	/**
	 * Exception die geworfen wird, wenn ein Verzeichnis nicht erzeugt werden konnte
	 */
	public static class DirectoryCreationException extends IOException {

		public DirectoryCreationException(File directory) {
			super(directory.getPath());
		}

		public DirectoryCreationException(String message) {
			super(message);
		}
	}


	/**
	 * Observer for the copyTree overload with progress: rename methods map source names to target
	 * names, start and progress can refuse or cancel a file, and continueFileCopy is asked after
	 * each entry.
	 */
	public interface CopyProgressInterface {

		/**
		 * Start the file copy. If the method returns false this file is not copied
		 *
		 * @return continue operation
		 */
		boolean start(File source, File target);

		/**
		 * @param bytesRead progress of copy
		 * @return true if file copy should be continued otherwise false
		 */
		boolean progress(int bytesRead);

		String renameFile(String name);

		String renameDirectory(String name);

		boolean skipExistingFile(File file);

		boolean continueFileCopy();
	}

	/**
	 * Class for rolling files
	 */
	public static class RollingFiles implements Iterable<File> {

		private final File mDir;
		private final String mPrefix;
		private final String mSuffix;
		private final int mRadix;
		private final int mMaxFileSize;

		private RollingFiles(File dir, String prefix, String suffix, int radix, int maxFileSize) {
			this.mDir = dir;
			this.mPrefix = prefix;
			this.mSuffix = suffix;
			this.mRadix = radix;
			this.mMaxFileSize = maxFileSize;
		}

		public File getDir() {
			return mDir;
		}

		public String getPrefix() {
			return mPrefix;
		}

		public String getSuffix() {
			return mSuffix;
		}

		public int getRadix() {
			return mRadix;
		}

		public int getMaxFileSize() {
			return mMaxFileSize;
		}

		/**
		 * Example: prefix "log", suffix ".txt" and i = 3 give "log3.txt" in mDir. The index is
		 * written in mRadix, the radix getFilesSet parses it with.
		 */
		public File getFile(int i) {
			return new File(mDir, mPrefix + Integer.toString(i, mRadix) + mSuffix);
		}

		public File getCurrentFile() {
			IntSet used = getFilesSet();
			int no = used.last(-1);
			// No numbered file yet: start with index 1.
			if (no < 1) {
				return getFile(1);
			} else {
				// Returns the lowest index from 1 up that is missing or below mMaxFileSize, so
				// gaps are filled before a new file is started. Example with max 100: file 1 at
				// 100 bytes, 2 missing, 3 at 100 bytes gives 2; if 1 to 3 are all full, 4.
				for (int i = 1; i <= no; i++) {
					final File file = getFile(i);
					if (!file.exists()) {
						return file;
					}
					if (file.length() < mMaxFileSize) {
						// current rolling-file is not full
						return file;
					}
				}
				return getFile(no + 1);
			}
		}

		private IntSet getFilesSet() {
			IntSet used = new IntSet();
			for (File f : listFiles(mDir)) {
				String name = f.getName();
				// Only names with both prefix and suffix whose middle parses in mRadix to a
				// positive number count; anything else in the directory is ignored.
				if (name.startsWith(mPrefix) && name.endsWith(mSuffix)) {
					int no = StringUtil.parseInt(name.substring(mPrefix.length(),
																name.length() - mSuffix.length()), mRadix, -1);
					if (no > 0) {
						used.add(no);
					}
				}
			}
			return used;
		}

		@Nonnull
		@Override
		public Iterator<File> iterator() {
			return new Iterator<File>() {

				// Snapshot taken when the iterator is made; files added later are not seen.
				private final IntSet mFilesSet = getFilesSet();
				int pos = 0;

				@Override
				public boolean hasNext() {
					return pos < mFilesSet.size();
				}

				@Override
				public File next() {
					// Past the end this returns null instead of throwing.
					if (!hasNext()) {
						return null;
					}
					return getFile(mFilesSet.getByIndex(pos++));
				}

				@Override
				public void remove() {
					delete(getFile(mFilesSet.getByIndex(pos - 1)));
				}
			};
		}
	}

	/**
	 * Create a set of numbered <code>File</code>'s in a directory that persist over system startups.
	 * Useful to store rolling files that do not get deleted automatically.
	 *
	 * @param dir         the path to the files
	 * @param prefix      the prefix of the filename without an index
	 * @param suffix      the suffix of the filename that is appended after the index ( e.g. an extension )
	 * @param radix       the numeric-radix of the index, e.g. 10
	 * @param maxFileSize the max allowed file size. If a file reaches this size the next file is used
	 * @return a persistent collection of files that can be queried and iterated.
	 */
	@Nonnull
	public static RollingFiles rollingFiles(
			@Nonnull File dir, @Nonnull String prefix, @Nonnull String suffix, int radix, int maxFileSize) {
		return new RollingFiles(dir, prefix, suffix, radix, maxFileSize);
	}

	/**
	 * checks the start-mark of a file for equality with a byte array
	 *
	 * @param file          file to check
	 * @param expectedPrefix array to check
	 *
	 * @throws IllegalArgumentException if the start-mark array is empty
	 */
	public static boolean checkFileStartMark(@Nonnull File file,
											 @Nonnull byte[] expectedPrefix) throws IllegalArgumentException {
		// An empty prefix would match every file.
		if (expectedPrefix.length == 0) {
			throw new IllegalArgumentException("empty prefix");
		}
		byte[] buffer = new byte[expectedPrefix.length];
		try {
			FileInputStream fin = new FileInputStream(file);
			try {
				StreamUtil.readFully(fin, buffer);
			} finally {
				StreamUtil.close(fin);
			}
		} catch (IOException e) {
			// Any failure to open or read the file counts as no match.
			return false;
		}
		return Arrays.equals(expectedPrefix, buffer);
	}

	/**
	 * Saves an InputStream to filesystem
	 *
	 * @param in         input-stream to copy
	 * @param targetFile target-file
	 */
	public static boolean streamToFile(@Nullable InputStream in, @Nullable File targetFile) {
		return targetFile != null && streamToFile(in, targetFile.getPath());
	}

	/**
	 * Saves an InputStream to filesystem
	 *
	 * @param in         input-stream to copy
	 * @param targetFile target-filename
	 */
	public static boolean streamToFile(@Nullable InputStream in, @Nullable String targetFile) {
		// Both null checks return before the try, so in those cases the stream is left open. Past
		// them, in is closed on every path, also when the target cannot be opened.
		if (in == null) {
			return false;
		}
		if (targetFile == null) {
			return false;
		}
		try {
			// Creates or truncates the target; its parent directory must already exist.
			FileOutputStream fout = new FileOutputStream(targetFile);
			try {
				StreamUtil.copyStream(in, fout);
				return true;
			} catch (IOException io) {
				LOG.log(Level.WARNING, targetFile, io);
			} finally {
				StreamUtil.close(fout);
			}
		} catch (FileNotFoundException e) {
			LOG.log(Level.WARNING, targetFile, e);
		} finally {
			StreamUtil.close(in);
		}
		return false;
	}

	public static boolean equalContent(@Nonnull File f1, @Nonnull File f2) throws IOException {
		if (f1.isDirectory()) {
			// Holds the files already matched under f1. The second loop maps each file of f2 back
			// to f1 and fails on any that was not matched, so extra files in f2 make the trees
			// unequal. File equality compares path strings, so both loops must build paths the
			// same way.
			HashSet<File> checkedFiles = new HashSet<>();
			for (File f : files(f1)) {
				File targetFile = new File(f2, FileUtil.getRelative(f1, f));
				if (!targetFile.exists()) {
					return false;
				}
				if (!equalContent(f, targetFile, 8192)) {
					return false;
				}
				checkedFiles.add(f);
			}
			for (File f : files(f2)) {
				File targetFile = new File(f1, FileUtil.getRelative(f2, f));
				if (!checkedFiles.contains(targetFile)) {
					return false;
				}
				// files erfolgreich abgeglichen
			}
			return true;
		} else {
			return equalContent(f1, f2, 8192);
		}
	}

	public static boolean equalContent(
			@Nonnull File f1, @Nonnull File f2, int compareBufferSize) throws IOException {
		// ---- file versus file ----
		InputStream in1 = new FileInputStream(f1);
		try {
			// If f2 cannot be opened, the outer finally still closes in1.
			InputStream in2 = new FileInputStream(f2);
			try {
				return StreamUtil.equalContent(in1, in2, compareBufferSize);
			} finally {
				StreamUtil.close(in2);
			}
		} finally {
			StreamUtil.close(in1);
		}
	}

	public static boolean equalContent(
			@Nonnull File f1, @Nonnull InputStream in2) throws IOException {
		return equalContent(f1, in2, 8192);
	}

	/**
	 * compares content of a file and a stream
	 *
	 * @param f1                first file to compare
	 * @param in2               second stream to compare
	 * @param compareBufferSize byte count to keep in buffers. If compared content exceeds this value the
	 *                          content is loaded from the corresponding streams.
	 */
	public static boolean equalContent(
			@Nonnull File f1, @Nonnull InputStream in2, int compareBufferSize) throws IOException {
		// ---- file versus stream ----
		InputStream in1 = new FileInputStream(f1);
		try {
			return StreamUtil.equalContent(in1, in2, compareBufferSize);
		} finally {
			// This overload closes the caller's stream in2 as well.
			StreamUtil.close(in2);
			StreamUtil.close(in1);
		}
	}

	private static final String UP_PATTERN = ".." + File.separator;

	public static boolean isRelativePath(String path) {
		// Absolute means starting with the separator or having ':' at index 1, as in "C:\x"; the
		// drive-letter test applies on every platform.
		return !path.startsWith(File.separator)
					   && (path.length() < 2 || path.charAt(1) != ':');
	}

	/**
	 * @param parent base path to resolve relative paths to.
	 * @param path   the path to an absolute or relative file
	 * @return a new {@link File} @ the path fully resolved
	 */
	public static File toAbsolute(File parent, String path) {

		// Only ".." followed by the separator is resolved; a trailing ".." and "." segments stay
		// in the path. Each match moves the base one level above the part before it. Example with
		// '/': parent "/home/u" and "a/../b.txt" give "/home/u/b.txt"; "../x" gives "/home/x".
		int i = path.indexOf(UP_PATTERN);
		boolean isRel = isRelativePath(path);
		if (i >= 0) {
			do {
				if (isRel) {
					// getParentFile returns null above the root, and new File(null, path) then
					// keeps just path.
					parent = new File(parent, path.substring(0, i)).getParentFile();
				} else {
					parent = new File(path.substring(0, i)).getParentFile();
				}
				path = path.substring(i + UP_PATTERN.length());
				i = path.indexOf(UP_PATTERN);
			} while (i >= 0);
			return new File(parent, path);
		}

		if (isRel) {
			return new File(parent, path);
		}
		return new File(path);
	}

	/**
	 * Return a {@link LineIterator} for all lines in this file. In case the file is null or does not exist an empty
	 * {@link LineIterator} is returned.
	 *
	 * @param file to be used for this iterator. MUST be a file and not a directory.
	 * @return a {@link LineIterator} for all lines in <code>file</code>.
	 */
	public static LineIterator lines(@Nullable String file) {
		return lines(file, null);
	}

	@Nullable
	public static String firstLine(@Nullable Path path) {
		if (path == null) {
			return null;
		}
		// finish() in the finally releases the file even when only the first line is read.
		LineIterator iterator = lines(path.toFile(), null);
		try {
			if (iterator.hasNext()) {
				return iterator.next();
			}
			return null;
		} finally {
			iterator.finish();
		}
	}

	/**
	 * Return a {@link LineIterator} for all lines in this file. In case the file is null or does not exist an empty
	 * {@link LineIterator} is returned.
	 *
	 * @param file to be used for this iterator. MUST be a file and not a directory.
	 * @return a {@link LineIterator} for all lines in <code>file</code>.
	 */
	public static LineIterator lines(@Nullable File file) {
		return lines(file, null);

	}

	public static LineIterator lines(@Nullable String file, @Nullable String charset) {
		if (StringUtil.isEmpty(file)) {
			return LineIterator.EMPTY;
		} else {
			return lines(new File(file), charset);
		}
	}

	public static LineIterator lines(@Nullable File file, @Nullable String charset) {
		// Null or missing files give the shared empty iterator instead of failing.
		if (file == null || !file.exists()) {
			return LineIterator.EMPTY;
		} else {
			try {
				FileInputStream fin = new FileInputStream(file);
				// The file stream is closed through this callback, not here, so callers that stop
				// early should call finish(), as firstLine does.
				return StreamUtil.lines(fin, charset, () -> StreamUtil.close(fin));
			} catch (FileNotFoundException e) {
				return LineIterator.EMPTY;
			}
		}
	}

	public static LineIterator linesUTF8(@Nullable File file) {
		return lines(file, "UTF-8");
	}

	public static ArrayList<File> filesFromRoot(File file) {
		ArrayList<File> result = new ArrayList<>();
		while (file != null) {
			// Root first: "/a/b" gives "/", "/a", "/a/b"; a relative "a/b" gives "a", "a/b".
			result.addFirst(file);
			file = file.getParentFile();
		}
		return result;
	}

	public static PrintStream createFilePrintStream(@Nullable File file) {
		if (file == null) {
			// A null file gives a stream that discards output, so callers need no null check.
			return new PrintStream(StreamUtil.nullOutputStream());
		}
		BufferedOutputStream bos = new BufferedOutputStream(new LazyFileOutputStream(file));
		// Made without autoflush; flush or close it when done.
		return new PrintStream(bos);
	}

	public static PrintStream createFilePrintStream(@Nullable String file) {
		return StringUtil.isEmpty(file) ? new PrintStream(StreamUtil.nullOutputStream()) : createFilePrintStream(new File(file));
	}

  /**
   * @param file nullable
   * @param name not null
   **/
  public static boolean parentEquals(@Nullable File file, @Nonnull String name) {
    if (file == null) {
      return false;
    }
    // Only the last name segment of the parent is compared: /x/logs/a.txt matches "logs".
    file = file.getParentFile();
    return file != null && name.equals(file.getName());
  }

  @GuardedBy("DUMP_FILE_FORMAT")
  private static final SimpleDateFormat DUMP_FILE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");

  @Nonnull
  public static String makeFilename(@Nullable String text) {
    if (text == null) {
      return "null";
    }
    if (text.trim().isEmpty()) {
      return "empty";
    }
    StringBuilder stringBuilder = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Whitelist replacement keeps the length: "a/b:c" becomes "a_b_c". A null input gives
      // "null"; input that is empty or whitespace only gives "empty".
      if (RESTRICTED_FILENAME_CHARACTERS.contains(c)) {
        stringBuilder.append(c);
      } else {
        stringBuilder.append('_');
      }
    }
    return stringBuilder.toString();
  }

  public static File createDumpFile(File dir, String msg, String ext) throws IOException {
    String timeStamp;
    //noinspection GuardedByAccess
    synchronized (DUMP_FILE_FORMAT) {
      timeStamp = DUMP_FILE_FORMAT.format(new Date());
    }
    mkdirs(dir);
    int count = 1;
    File f = new File(dir, timeStamp + "_" + StringUtil.truncate(FileUtil.makeFilename(msg), 40) + ext);
    // createNewFile checks and creates in one step, so two callers never get the same file.
    // Retries append _1, _2 and so on before the extension, after the timestamp and the cleaned
    // message cut to 40 characters.
    while (!f.createNewFile()) {
      f = new File(dir, timeStamp + "_" + StringUtil.truncate(FileUtil.makeFilename(msg), 40) + "_" + count + ext);
      count++;
    }
    return f;
  }

  /**
   * @param file nullable
   * @param encoding not null
   **/
  @Nonnull
  public static BufferedReader getReader(@Nullable File file, @Nonnull String encoding) throws IOException {
    return file == null ? StreamUtil.emptyReader() : new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
  }

  /**
   * @param file nullable
   * @param encoding not null
   **/
  @Nonnull
  public static BufferedReader getReader(@Nullable String file, @Nonnull String encoding) throws IOException {
    return file == null ? StreamUtil.emptyReader() : new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
  }

  /**
   * @param file nullable
   * @param encoding not null
   **/
  @Nonnull
  public static BufferedWriter getWriter(@Nullable File file, @Nonnull String encoding) throws IOException {
    return file == null ? StreamUtil.emptyWriter() : new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
  }

  /**
   * @param file nullable
   * @param encoding not null
   **/
  @Nonnull
  public static BufferedWriter getWriter(@Nullable String file, @Nonnull String encoding) throws IOException {
    return file == null ? StreamUtil.emptyWriter() : new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
  }

  /**
   * open file for text output with UTF8 encoding. returns an empty writer, if file is null.
   *
   * @param file nullable
   **/
  @Nonnull
  public static BufferedWriter getWriterUTF8(@Nullable File file) throws IOException {
    return file == null ? StreamUtil.emptyWriter() :
                          new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
  }

  /**
   * open file for text input with UTF8 encoding. returns an empty reader, if file is null.
   *
   * @param file nullable
   **/
  @Nonnull
  public static BufferedReader getReaderUTF8(@Nullable File file) throws IOException {
    return file == null ? StreamUtil.emptyReader() :
                          new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
  }

  /**
   * copy a file raw to a stream
   *
   * @param file nullable
   * @param out nullable
   **/
  public static void toStream(@Nullable File file, @Nullable OutputStream out) throws IOException {
    // A null file or null stream copies nothing.
    if (file == null || out == null) {
      return;
    }
    try (InputStream in = new FileInputStream(file)) {
      StreamUtil.copyStream(in, out);
    }
  }

  @Nonnull
  public static File increment(@Nonnull File file) {
    File parentFile = file.getParentFile();
    String name = file.getName();
    String extension = getExtensionFromName(name);
    name = removeExtensionFromName(name);
    int pos = name.lastIndexOf('-');
    if (pos == -1) {
      return new File(parentFile, addExtensionToName(name + "-1", extension));
    }
    // The part after the last '-' is parsed as a counter. For base name report-4 the result is
    // report-5. For my-file the suffix is not a number, so my-file-1 is produced.
    int nr = StringUtil.parseInt(StringUtil.substring(name, pos + 1), -1);
    if (nr == -1) {
      return new File(parentFile, addExtensionToName(name + "-1", extension));
    }
    nr++;
    return new File(parentFile, addExtensionToName(StringUtil.substring(name, 0, pos + 1) + nr, extension));
  }

  public static class Attributes {

    private final String mAttributeString;

    private Attributes(String attributeString) {
      // A null string becomes "", which reads as all flags false and none changeable.
      mAttributeString = attributeString != null ? attributeString : "";
    }

    @Override
    public String toString() {
      return mAttributeString;
    }

    @Nonnull
    public static String toString(@Nullable Boolean isDirectory, @Nullable Boolean isReadable, @Nullable Boolean isWritable, @Nullable Boolean isExecutable) {
      // One position each for directory, readable, writable and executable. A letter means true,
      // '-' false and '*' unknown. For example (true, true, false, null) gives "dr-*".
      StringBuilder sb = new StringBuilder("----");
      if (isDirectory == null) {
        sb.setCharAt(0, '*');
      } else if (isDirectory) {
        sb.setCharAt(0, 'd');
      }
      if (isReadable == null) {
        sb.setCharAt(1, '*');
      } else if (isReadable) {
        sb.setCharAt(1, 'r');
      }
      if (isWritable == null) {
        sb.setCharAt(2, '*');
      } else if (isWritable) {
        sb.setCharAt(2, 'w');
      }
      if (isExecutable == null) {
        sb.setCharAt(3, '*');
      } else if (isExecutable) {
        sb.setCharAt(3, 'x');
      }
      return sb.toString();
    }

    public boolean isReadable() {
      // The is* checks look for the letter anywhere in the string, while the change* checks read a
      // fixed position.
      return mAttributeString.indexOf('r') != -1;
    }

    public boolean isReadonly() {
      return !isWritable();
    }

    public boolean isDirectory() {
      return mAttributeString.indexOf('d') != -1;
    }

    public boolean isWritable() {
      return mAttributeString.indexOf('w') != -1;
    }

    public boolean isExecutable() {
      return mAttributeString.indexOf('x') != -1;
    }

    public boolean changeReadable() {
      // A '*' or a string too short for the position means "leave this flag as it is" in update.
      return mAttributeString.length() >= 2 && mAttributeString.charAt(1) != '*';
    }

    public boolean changeExecutable() {
      return mAttributeString.length() >= 4 && mAttributeString.charAt(3) != '*';
    }

    public boolean changeWritable() {
      return mAttributeString.length() >= 3 && mAttributeString.charAt(2) != '*';
    }

    @Nonnull
    public static String toString(@Nonnull File file) {
      return toString(file.isDirectory(), file.canRead(), file.canWrite(), file.canExecute());
    }

    public static void update(@Nonnull File file, Attributes attributes) {
      // A flag is only set when it is changeable and differs from the file's current state. A
      // failed change is logged at debug level and otherwise ignored.
      if (attributes.changeReadable() && attributes.isReadable() != file.canRead() && !file.setReadable(attributes.isReadable())) {
        LOG.log(LogLevel.DEBUG_INFO, "Cannot change 'Readable' on " + file);
      }
      if (attributes.changeWritable() && attributes.isWritable() != file.canWrite() && !file.setWritable(attributes.isWritable())) {
        LOG.log(LogLevel.DEBUG_INFO, "Cannot change 'Writable' on " + file);
      }
      if (attributes.changeExecutable() && attributes.isExecutable() != file.canExecute() && !file.setExecutable(attributes.isExecutable())) {
        LOG.log(LogLevel.DEBUG_INFO, "Cannot change 'Executable' on " + file);
      }
    }

    public static Attributes create(String attributes) {
      // Only the first four characters are kept, so any extra text is dropped.
      return new Attributes(StringUtil.substring(attributes, 0, 4));
    }

    public static Attributes create(Boolean isReadable, Boolean isWritable, Boolean isExecutable) {
      // The directory flag is always '-' here.
      return create(toString(false, isReadable, isWritable, isExecutable));
    }

    public static Attributes create(@Nonnull File file) {
      return create(toString(file));
    }
  }

  /**
   * @param file not null
   **/
  public static void appendLine(@Nonnull File file, @Nullable Iterable<String> lines) {
    if (lines == null) {
      return;
    }
    boolean hasAnyLines = false;
    // The lines are scanned once before opening so that all-null input neither creates the file
    // nor its parent folders. The iterable is traversed twice, so it must yield the same elements
    // again.
    for (String line : lines) {
      if (line != null) {
        hasAnyLines = true;
        break;
      }
    }
    if (!hasAnyLines) {
      return;
    }
    FileOutputStream fileOutputStream;
    try {
      mkdirsParent(file);
      fileOutputStream = new FileOutputStream(file, true);
    } catch (IOException e) {
      LOG.log(Level.SEVERE, "Writing " + file + " failed", e);
      return;
    }
    try {
      for (String line : lines) {
        if (line != null) {
          if (!line.endsWith("\n")) {
            line = line + "\n";
          }
          // Encodes with the platform default charset. Every call syncs to disk; failures are
          // logged, not thrown.
          fileOutputStream.write(line.getBytes());
        }
      }
      fileOutputStream.getFD().sync();
    } catch (IOException e) {
      LOG.log(Level.SEVERE, "Writing " + file + " failed", e);
      return;
    } finally {
      StreamUtil.close(fileOutputStream);
    }
  }

  /**
   * @param file not null
   **/
  public static void appendLine(@Nonnull File file, @Nullable String line) {
    appendLine(file, line, true);
  }

  /**
   * lines are separated by \n. for best performance reduce the number of calls and lines at once.
   * 
   * @param file not null
   * @param lines nullable. 
   */
  public static void appendLine(@Nonnull File file, @Nullable String... lines) {
    if (lines == null) {
      return;
    }
    // Lines are joined with '\n'. Unlike the single-line overload, no trailing newline is added.
    StringBuilder string = new StringBuilder();
    for (String line : lines) {
      if (!string.isEmpty()) {
        string.append('\n');
      }
      string.append(line);
    }
    appendString(file, string.toString());
  }

  /**
   * @param file not null
   **/
  public static void appendLine(@Nonnull File file, @Nullable String line, boolean sync) {
    appendLine(file, line, sync, null);
  }

  /**
   * @param file not null
   **/
  public static void appendLine(@Nonnull File file, @Nullable String line, boolean sync, @Nullable AbaCharset charSet) {
    if (line == null) {
      return;
    }
    if (!line.endsWith("\n")) {
      line = line + "\n";
    }
    appendString(file, line, sync, charSet);
  }

  /**
   * @param file not null
   **/
  public static void appendString(@Nonnull File file, @Nullable String string) {
    if (StringUtil.isEmpty(string)) {
      return;
    }
    appendString(file, string, true, null);
  }

  /**
   * @param file not null
   **/
  public static void appendString(@Nonnull File file, @Nullable String line, boolean sync, @Nullable AbaCharset charSet) {
    if (line == null) {
      return;
    }
    FileOutputStream fileOutputStream;
    try {
      mkdirsParent(file);
      fileOutputStream = new FileOutputStream(file, true);
    } catch (IOException e) {
      LOG.log(Level.SEVERE, "Writing " + file + " failed", e);
      return;
    }
    try {
      // A null charset means the platform default encoding. Parent folders are created first, and
      // errors are only logged.
      if (charSet == null) {
        fileOutputStream.write(line.getBytes());
      } else {
        fileOutputStream.write(line.getBytes(charSet.getCharset()));
      }
      if (sync) {
        fileOutputStream.getFD().sync();
      }
    } catch (IOException e) {
      LOG.log(Level.SEVERE, "Writing " + file + " failed", e);
    } finally {
      StreamUtil.close(fileOutputStream);
    }
  }

  /**
   * backup file by adding .bak to the name. if .bak already exists .bak1 etc is used. maximum 1000 backups.
   *
   * @return backup name
   **/
  @Nullable
  public static File backupRename(File file) throws IOException {
    if (file.exists()) {
      int count = 0;
      File bak = new File(file.getParentFile(), file.getName() + ".bak");
      while (bak.exists()) {
        // At most 1001 names are tried: .bak, then .bak1 to .bak1000. The next conflict throws.
        if (++count > 1000) {
          throw new IOException("backup count overflow");
        }
        bak = new File(file.getParentFile(), file.getName() + ".bak" + count);
      }
      if (file.renameTo(bak)) {
        return bak;
      } else {
        throw new IOException("could not write: " + bak);
      }
    } else {
      return null;
    }
  }

  /**
   * backup file by adding .bak to the name. if .bak already exists .bak1 etc is used, up to .bak + retryCount.
   *
   * @return backup name, null if the backup could not be made
   **/
  @Nullable
  public static File backupRename(File file, int retryCount) {
    if (file.exists()) {
      int count = 0;
      File bak = new File(file.getParentFile(), file.getName() + ".bak");
      while (bak.exists()) {
        // Same scheme as above, but the limit comes from the caller and running out returns null
        // instead of throwing.
        if (++count > retryCount) {
          return null;
        }
        bak = new File(file.getParentFile(), file.getName() + ".bak" + count);
      }
      return file.renameTo(bak) ? bak : null;
    } else {
      return null;
    }
  }

  /**
   * backup file by copying it to the first free name of .bak1, .bak2 ...
   *
   * @return backup name
   **/
  @Nullable
  public static File backupCopy(File file) throws IOException {
    if (file.exists()) {
      int count = 1;
      File bak = new File(file.getParentFile(), file.getName() + ".bak" + count);
      while (bak.exists()) {
        // The counter starts at 1 and only stops at int overflow, so backups go .bak1, .bak2 and
        // so on with no fixed limit. This differs from backupRename, which starts at plain .bak.
        if (++count < 0) {
          throw new IOException("backup count overflow");
        }
        bak = new File(file.getParentFile(), file.getName() + ".bak" + count);
      }
      return FileUtil.copy(file, bak);
    } else {
      return null;
    }
  }

  /**
   * list of available backup files for the give complete file name
   *
   * @return ascending sorted .bak list
   **/
  @Nonnull
  public static List<File> backupsList(File file) {
    ArrayList<File> result = new ArrayList<File>();
    String bakName = file.getName() + ".bak";
    for (File bak : FileUtil.listFiles(file.getParentFile())) {
      // Any sibling whose name starts with "<name>.bak" is listed, including plain .bak.
      if (bak.getName().startsWith(bakName)) {
        result.add(bak);
      }
    }
    // File order is lexicographic on the path, so .bak10 sorts before .bak2. restoreBackup's
    // "first" and "last" follow this order.
    Collections.sort(result);
    return result;
  }

  /**
   * true if at least one backup is available
   *
   * @return true if a backup file exists
   **/
  public static boolean isBackupAvailable(File configFile) {
    return !backupsList(configFile).isEmpty();
  }

  /**
   * restore a backup file by an index
   *
   * @param no negative restores the first of the sorted backups, Integer.MAX_VALUE the last, any other value restores that bak file
   * @return true if success
   **/
  public static boolean restoreBackup(File file, int no) throws IOException {
    if (no < 0) {
      List<File> backups = FileUtil.backupsList(file);
      if (backups.isEmpty()) {
        return false;
      }
      if (backups.get(0).exists()) {
        FileUtil.delete(file);
        copy(backups.get(0), file);
      }
    } else if (no == Integer.MAX_VALUE) {
      List<File> backups = FileUtil.backupsList(file);
      if (backups.isEmpty()) {
        return false;
      }
      if (backups.get(backups.size() - 1).exists()) {
        FileUtil.delete(file);
        copy(backups.get(backups.size() - 1), file);
      }
    } else {
      // A non-negative index names the file directly, e.g. 3 gives name.bak3. The target is
      // deleted before the copy.
      File bak = new File(file.getParentFile(), file.getName() + ".bak" + no);
      if (!bak.exists()) {
        return false;
      }
      FileUtil.delete(file);
      copy(bak, file);
    }
    return true;
  }

  public static boolean isUNCPath(@Nullable String path) {
    // A UNC path starts with two backslashes.
    return path != null && path.startsWith("\\\\");
  }

  public static boolean isParentOf(@Nonnull File parent, @Nullable File file) {
    if (file == null) {
      return false;
    }
    // Comparison uses File.equals on the paths as given, with no canonicalization. A file counts
    // as its own parent.
    while (!file.equals(parent)) {
      file = file.getParentFile();
      if (file == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * collect path segments in sequence exclusive parent inclusive file
   *
   * @return null if parent not in file's parents or if either parent or file are null
   **/
  @Nullable
  public static List<String> getSegmentsToParent(@Nonnull File parent, @Nullable File file) {
    if (file == null) {
      return null;
    }
    ArrayList<String> segments = new ArrayList<String>();
    // For parent /a and file /a/b/c the result is [b, c]. A file equal to the parent gives an
    // empty list.
    while (!file.equals(parent)) {
      segments.add(0, file.getName());
      file = file.getParentFile();
      if (file == null) {
        return null;
      }
    }
    return segments;
  }

  public static String idToFileName(@Nullable String id) {
    if (id == null || id.isEmpty()) {
      return "_";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < id.length(); i++) {
      char c = id.charAt(i);
      // Only ASCII letters and digits survive; for example "a.b-c" becomes "a_b_c".
      if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9') {
        sb.append(c);
      } else {
        sb.append('_');
      }
    }
    return sb.toString();
  }

  private static File getSignalFile(String id) {
    // Ids are reduced to ASCII letters and digits, so ids such as "a.b" and "a-b" share one signal
    // file.
    return new File(new File(FileUtil.getSystemTempDir(), ".signals"), FileUtil.idToFileName(id) + ".signal");
  }

  public static void fileSignalInit(String id) {
    // Deleting first means a later await sees only a signal created after this call, not one left
    // from an earlier run.
    FileUtil.delete(getSignalFile(id));
  }

  public static void fileSignal(String id) {
    createNewFile(mkdirsParent(getSignalFile(id)));
  }

  public static boolean fileSignalAwait(String id, int timeoutSeconds) throws ThreadUtil.InterruptedRuntimeException {
    // Accepts 1 to 3600 seconds only; anything else throws before any polling starts.
    if (timeoutSeconds <= 0 || timeoutSeconds > 60 * 60) {
      throw new IllegalArgumentException("timeoutSeconds must be between > 0 and <= 3600");
    }
    File signalFile = getSignalFile(id);
    final long startTime = System.currentTimeMillis();
    while (true) {
      if (signalFile.exists()) {
        return true;
      }
      // The signal is polled every 500 ms, so a signal can be noticed up to about half a second
      // late.
      ThreadUtil.sleepSafe(500L);
      long delta = (System.currentTimeMillis() - startTime) / 1000;
      // A negative delta means the wall clock went backwards. The wait then ends as a timeout
      // instead of running on.
      if (delta < 0 || delta >= timeoutSeconds) {
        return false;
      }
    }
  }

  public static File createTempDir(@Nullable String prefix) {
    File baseDir = new File(System.getProperty("java.io.tmpdir"));
    String baseName = System.currentTimeMillis() + "-";
    if (!StringUtil.isEmpty(prefix)) {
      baseName = prefix + "-" + baseName;
    }

    // mkdir fails if the folder exists, so each attempt claims a distinct name
    // <prefix>-<millis>-<counter>. Up to 10000 counters are tried before giving up.
    for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++) {
      File tempDir = new File(baseDir, baseName + counter);
      if (tempDir.mkdir()) {
        return cleanupCheck(tempDir);
      }
    }
    throw new IllegalStateException("Failed to create directory within 10000 attempts (tried "
            + baseName + "0 to " + baseName + "9999)");
  }

  /**
   * returns the file name's path part. the file name's path is extracted up to and including the last File.separator ('/' or '\', depends on the OS).<br>
   * if no separator is found, fileName is returned unchanged.<br>
   * extractPath( "home/user/something.new" ) returns "home/user/"<br>
   * extractPath( "home\\user\\something.new" ) returns "home\\user\\"<br>
   * extractPath( "home/" ) returns "home/"<br>
   * extractPath( "" ) returns ""<br>
   * 
   * @param fileName not null
   * @return path part of fileName, see examples above.
   */
  public static String extractPath(String fileName) {
    int separatorPos = fileName.lastIndexOf(File.separator);
    return separatorPos != -1 ? fileName.substring(0, separatorPos + 1) : fileName;
  }

  private static final CharPot WINDOWS_RESERVED_FILENAME_CHARACTERS = new CharPot("<>:/\\|?*\"=");
  private static final int SAMPLE_LEN = 20;

  private static boolean isWindowsReservedFilenameChar(char c) {
    return c <= 31 || FileUtil.WINDOWS_RESERVED_FILENAME_CHARACTERS.contains(c);
  }

  @Nonnull
  public static String normalizeFilename(@Nullable String filename) {
    if (StringUtil.isEmpty(filename)) {
      return "_";
    }
    char[] array = filename.toCharArray();
    CharsetEncoder ce = Charset.defaultCharset().newEncoder();
    for (int i = 0; i < array.length; i++) {
      char c = array[i];
      // Replaces control characters up to 31, reserved characters (including '='), undefined
      // characters and characters the default charset cannot encode. Each is replaced one-for-one,
      // so the length is unchanged.
      if (FileUtil.isWindowsReservedFilenameChar(c) ||
          !Character.isDefined(c) ||
          !ce.canEncode(c)) {
        array[i] = '_';
      }
    }
    return new String(array);
  }

  /**
   * @param file nullable
   * @return result[0] is the file root and result[n] is file; empty for null
   **/
  @Nonnull
  public static ArrayList<File> createFileListToRoot(File file) {
    ArrayList<File> result = new ArrayList<File>();
    while (file != null) {
      // For /a/b the result is [/, /a, /a/b].
      result.add(0, file);
      file = file.getParentFile();
    }
    return result;
  }

  /**
   * @param in nullable
   * @param targetFile not null
   * @return true, if data was copied.
   */
  public static boolean copyStreamToFile(@Nullable InputStream in, @Nonnull File targetFile) throws IOException {
    if (in == null) {
      return false;
    }
    try (LazyFileOutputStream fout = new LazyFileOutputStream(targetFile)) {
      StreamUtil.copyStream(in, fout);
      return fout.isOpen();
    }
  }

  /**
   * replace both back- and slash ('\', '/') separator chars with '_'.
   * @param text nullable
   * @return null iff text == null
   */
  @Contract("null -> null")
  @Nullable public static String replacePathSeparators(@Nullable String text) {
    // For example "a/b\\c" becomes "a_b_c".
    return text != null ? StringUtil.replaceCharacters(text, "\\/", '_') : null;
  }

  @Nullable
  public static String sha1(@Nullable File file, @Nullable String defaultString) {
    // A null, missing or non-regular file, or a read error, yields the default instead of an
    // exception.
    if (file == null || !file.exists() || !file.isFile()) {
      return defaultString;
    }
    try {
      return sha1(file);
    } catch (IOException e) {
      return defaultString;
    }
  }

  @Nonnull
  public static String sha1(@Nonnull File file) throws IOException {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA1");
    } catch (NoSuchAlgorithmException e) {
      throw ExceptionUtil.toUnchecked(e);
    }
    // Reads in 64 KiB (0x10000 byte) blocks and returns the digest as a hex string.
    byte[] buffer = new byte[0x10000];
    try (FileInputStream in = new FileInputStream(file)) {
      int len = in.read(buffer);
      while (len != -1) {
        md.update(buffer, 0, len);
        len = in.read(buffer);
      }
    }
    return HexUtil.bytesToHexString(md.digest());
  }

  @Nonnull
  public static String md5(@Nonnull File file) throws IOException {
    return md5(file.toPath());
  }

  @Nonnull
  public static String md5(@Nonnull Path path) throws IOException {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw ExceptionUtil.toUnchecked(e);
    }
    final byte[] buffer = new byte[0x10000];
    try (InputStream in = Files.newInputStream(path)) {
      int len = in.read(buffer);
      while (len != -1) {
        md.update(buffer, 0, len);
        len = in.read(buffer);
      }
    }
    return HexUtil.bytesToHexString(md.digest());
  }

  public static File getNextFile(@Nonnull File file) {
    String ext = getExtensionFromName(file.getName());
    String name = changeNameExtension(file.getName(), "");
    return getNextFile(file.getParentFile(), name + "_", "." + ext);
  }

  /**
   * return next free file like after adding an index counter to it.
   */
  public static File getNextFile(@Nullable File dir, @Nonnull @NonEmpty String prefix, @Nullable String postfix) {
    int count = 0;
    File f;
    if (postfix == null) {
      postfix = "";
    }
    // Numbering starts at 1, e.g. prefix "log_" and postfix ".txt" give log_1.txt, then log_2.txt.
    // The file is only checked, not created, so the name is not reserved.
    do {
      count++;
      f = dir != null ? new File(dir, prefix + count + postfix) :
                        new File(prefix + count + postfix);
    } while (f.exists());
    return f;
  }

  public static void putZipEntry(@Nonnull ZipOutputStream zout, @Nonnull @NonEmpty String uniqueEntryPath, @Nullable File file) throws IOException {
    if (file == null) {
      return;
    }
    BasicFileAttributes fileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
    // Directories, other non-regular files and empty files add no entry. A missing file throws
    // from readAttributes.
    if (!fileAttributes.isRegularFile() || fileAttributes.size() == 0) {
      return;
    }
    ZipEntry entry = new ZipEntry(uniqueEntryPath);
    entry.setTime(fileAttributes.lastModifiedTime().toMillis());
    zout.putNextEntry(entry);
    try (BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file))) {
      StreamUtil.copyStream(bin, zout);
    } finally {
      // The entry is closed even when copying fails, so the zip stream can take further entries.
      zout.closeEntry();
    }
  }

  public static URL url(File file) {
    try {
      return file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw ExceptionUtil.toUnchecked(e);
    }
  }

  /** @see FilterCombination#filter(java.lang.String, boolean) */
  public static boolean matches(String fileName, String dosFilter, boolean ignoreCase) {
    FilterCombination fc = new FilterCombination(dosFilter);
    return fc.filter(fileName, ignoreCase);
  }

    public static boolean hasDisplayStringPrefix(@Nullable String v) {
        return v!=null&&v.toLowerCase().startsWith("abacus://");
    }

    public static boolean hasUserHomeDisplayStringPrefix(@Nullable String v) {
        return v!=null&&v.toLowerCase().startsWith("~");
    }
    
    public static long getCreationTime(File f) {
        // Returns 0 when the file is missing or its attributes cannot be read; this cannot be told
        // apart from a timestamp at the epoch.
        if(!f.exists()) {
            return 0;
        } else {
            try {
                BasicFileAttributes attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                return attr.creationTime().toMillis();
            } catch (InvalidPathException | IOException e) {
                return 0;
            }
        }
    }

    public static long getModificationTime(File f) {
        // Same 0 convention as getCreationTime.
        if(!f.exists()) {
            return 0;
        } else {
            try {
                BasicFileAttributes attr = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                return attr.lastModifiedTime().toMillis();
            } catch (InvalidPathException | IOException e) {
                return 0;
            }
        }
    }
    
    /**
     * Kind of difference found by {@code compareDirectories}.
     */
    public enum DiffType {
        /** 
         * target contains an unknown type (not a file or directory) 
         */
        UnknownTargetType,
        /** 
         * source contains an unknown type (not a file or directory) 
         */
        UnknownSourceType,
        /** 
         * item is contained in source but not in target 
         */
        MissingTarget,
        /** 
         * source and target item differ in kind: one is a file, the other a directory
         */
        TargetIsNotAFile,
        /** 
         * file found in source but with different content in target 
         */
        Different,
        /** 
         * error while comparing files/directories 
         */
        CompareException,
        /** 
         * source and target item differ in kind: one is a file, the other a directory
         */
        SourceIsNotAFile,
        /** 
         * item is contained in target but not in source
         */
        MissingSource
    }

    /**
     * DiffItem describes a difference between source and target directory.
     */
    public static class DiffItem {
        private final File mSource;
        private final File mTarget;
        private final DiffType mDiffType;

        /**
         * New comparison entry.
         *
         * @param source   source path.
         *                 May be null
         * @param target   target path.
         *                 May be null in case of MissingTarget, UnknownTargetType, MissingSource
         * @param diffType the difference type
         */
        public DiffItem(@Nullable File source, @Nullable File target, @Nonnull DiffType diffType) {
            mSource = source;
            mTarget = target;
            mDiffType = diffType;
        }

        /**
         * Returns the source file. It may be null.
         * 
         * @return the source
         */
        @Nullable
        public File getSource() {
            return mSource;
        }

        /**
         * Returns the target file.
         * It may be null in case of MissingTarget, UnknownTargetType or MissingSource.
         * 
         * @return the target
         */
        @Nullable
        public File getTarget() {
            return mTarget;
        }

        /**
         * Returns the difference type which describes the difference.
         * 
         * @return the difference type
         */
        @Nonnull
        public DiffType getDiffType() {
            return mDiffType;
        }

        /**
         * it formats: type [: source [<> target]]
         *  
         * @return a readable string
         */
        @Override
        public String toString() {
            // Example: "Different: /s/a <> /t/a"; a null side is left out.
            StringBuilder sb = new StringBuilder();
            sb.append(mDiffType);
            if (mSource != null) {
                if (mTarget != null) {
                    sb.append(": ").append(mSource).append(" <> ").append(mTarget);
                } else {
                    sb.append(": ").append(mSource);
                }
            } else if (mTarget != null) {
                sb.append(": ").append(mTarget);
            }
            return sb.toString();
        }
    }
    
    /**
     * Recursively compare directories source and target and handle every difference.
     *
     * @param source      the source directory to compare
     * @param target      the target directory to compare
     * @param diffHandler is a ComparisonEntry handler
     */
    public static void compareDirectories( @Nonnull File source, @Nonnull File target, @Nonnull Handler<DiffItem> diffHandler) {
        // Holds every source entry handled in the first pass, so the second pass only reports
        // target entries that have no counterpart. The lookup relies on new File(source, relative)
        // being equal, under File.equals, to the entry listed in the first pass.
        HashSet<File> compared = new HashSet<>();
        for (File sourceItem : listFiles(source)) {
            if (!sourceItem.isFile() && !sourceItem.isDirectory()) {
                diffHandler.handle(new DiffItem(sourceItem, null, DiffType.UnknownSourceType));
            } else {
                String relativePath = getRelative(source, sourceItem);
                File targetItem = new File(target, relativePath);
                if (targetItem.exists()) {
                    if (targetItem.isFile()) {
                        if (sourceItem.isDirectory()) {
                            diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.SourceIsNotAFile));
                        } else {
                            try {
                                if (!equalContent(sourceItem, targetItem)) {
                                    diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.Different));
                                }
                            } catch (IOException e) {
                                diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.CompareException));
                            }
                        }
                    } else if (targetItem.isDirectory()) {
                        if (sourceItem.isDirectory()) {
                            // Nested differences go to the same handler; the recursion has no
                            // depth limit.
                            compareDirectories(sourceItem, targetItem, diffHandler);
                        } else {
                            diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.SourceIsNotAFile));
                        }
                    } else {
                        diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.UnknownTargetType));
                    }
                } else {
                    diffHandler.handle(new DiffItem(sourceItem, null, DiffType.MissingTarget));
                }
            }
            // Added for every entry, unknown types included, so none is reported again from the
            // target side.
            compared.add(sourceItem);
        }
        // now find items missing in source
        for (File targetItem : listFiles(target)) {
            if (!targetItem.isFile() && !targetItem.isDirectory()) {
                // Here the unknown target entry goes in the source slot, with a null target.
                diffHandler.handle(new DiffItem(targetItem, null, DiffType.UnknownTargetType));
            } else {
                String sr = getRelative(target, targetItem);
                File sourceItem = new File(source, sr);
                if (!compared.contains(sourceItem)) {
                    if (sourceItem.exists()) {
                        if (sourceItem.isFile()) {
                            if (targetItem.isDirectory()) {
                                diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.TargetIsNotAFile));
                            } else {
                                try {
                                    if (!equalContent(sourceItem, targetItem)) {
                                        diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.Different));
                                    }
                                } catch (IOException e) {
                                    diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.CompareException));
                                }
                            }
                        } else if (sourceItem.isDirectory()) {
                            if (targetItem.isDirectory()) {
                                compareDirectories(sourceItem, targetItem, diffHandler);
                            } else {
                                diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.TargetIsNotAFile));
                            }
                        } else {
                            // must not happen: unknown type has been handled already
                            diffHandler.handle(new DiffItem(sourceItem, targetItem, DiffType.UnknownSourceType));
                        }
                    } else {
                        // The target entry goes in the source slot and the target slot stays null,
                        // as the DiffItem constructor documents for MissingSource.
                        diffHandler.handle(new DiffItem(targetItem, null, DiffType.MissingSource));
                    }
                }
            }
        }
    }
    
    /**
     * Returns a PrintWriter which delays the creation of the file until
     * it is first accessed.
     *
     * @param file the file
     * @return a new PrintWriter
     */
    public static @Nonnull PrintWriter getLazyBufferedPrintWriter(@Nonnull File file) {
        return new PrintWriter(new BufferedWriter(new LazyFileWriter(file, file.exists())));
    }
    
    /**
     * Returns a BufferedWriter which delays the creation of the file until
     * it is first accessed.
     *
     * @param file the file
     * @return a new BufferedWriter
     */
    public static @Nonnull  BufferedWriter getLazyBufferedWriter(@Nonnull File file) {
        return new BufferedWriter(new LazyFileWriter(file, file.exists()));
    }
    
    /**
     * Returns the canonical form of the path. An IOException is rethrown unchecked.
     * 
     * @param f the path to canonicalize
     * @return the canonicalized path 
     */
    public static @Nonnull File getCanonical(@Nonnull File f) { 
        try {
            return f.getCanonicalFile();
        } catch (IOException ex) {
            throw ExceptionUtil.toUnchecked(ex, f);
        }
    }
    
    /**
     * File.deleteOnExit in a more specific name. In general deleteOnExit should be avoided.
     * 
     * @param f the temporary file 
     */
    @RestrictedTo(
        value={"ch.abacus.lib.util.core.Paths"
            ,"ch.abacus.ulc.client.**"
            ,"ch.abacus.ulc.server.io.FileStream"
            },
        fail=false
    )
    public static void deleteOnExit(@Nonnull File f) {
        f.deleteOnExit();
    }
    
    /**
     * Iterates up the path and tests the segment naive if it equals fileName. 
     * Only the plain name is tested (not any schematics).
     * 
     * @param path the path to go up
     * @param fileName a simple filename to test
     * @return true if the path contains the fileName.
     */
    public static boolean containsSegment(
        @Nullable File path
        , @Nullable String fileName
    ) {
        // The path itself is tested first, then each parent. Names are compared case-sensitively,
        // and a null path gives false.
        if(StringUtil.isEmpty(fileName)) {
            return false;
        }
        File f = path;
        while(f != null) {
            if(f.getName().equals(fileName)) {
                return true;
            }
            f = f.getParentFile();
        }
        return false;
    }

    /**
     * Searches the path for the segment pattern.
     * 
     * @param path the path to process
     * @param segmentPattern is a pattern to search for like *.rm-core
     * @param ignoreCase if case matters
     * @return the file that matches the pattern or an empty Optional. This includes the File itself if the path parameter is a File matching the segmentPattern.
     */
    public static @Nonnull Optional<File> findSegment(
        @Nullable File path
        , @Nullable String segmentPattern
        , boolean ignoreCase
    ) {
        // Same walk as containsSegment, but matched with strLike, so the nearest matching segment
        // wins.
        if(StringUtil.isEmpty(segmentPattern)) {
            return Optional.empty();
        }
        File f = path;
        while(f != null) {
            if(StringUtil.strLike(f.getName(), segmentPattern, ignoreCase)) {
                return Optional.of(f);
            }
            f = f.getParentFile();
        }
        return Optional.empty();
    }
        
    /**
     * Get the paranoid version of zipName of a ZipEntry. 
     * ZipEntry.getName() cannot be trusted regarding the '..' 
     * or a never ending recursive resolution attack.
     * 
     * @param ze a zip entry
     * @return the paranoid version of zipName. Never null.
     * @throws IllegalArgumentException if the zip name is invalid
     */
    public static @Nonnull String getZipName(@Nonnull ZipEntry ze) throws IllegalArgumentException {
        // With a null default, null is the only sign of a rejected name.
        String s = checkZipName(ze.getName(), null);
        if(s == null){
            throw new IllegalArgumentException("Bad zip entry: " + ze.getName());
        }
        return s;
    }
    
    /**
     * Get the paranoid version of zipName of a ZipEntry. 
     * ZipEntry.getName() cannot be trusted regarding the '..' 
     * or a never ending recursive resolution attack.
     * 
     * @param name the name to check
     * @param defaultValue the default name specified when an invalid name is provided 
     * @return the name itself, or the given parameter defaultValue
     *          when the name has hostile format.
     * @throws IllegalArgumentException if the default value is invalid itself: must not contain ..
     */
    public static @Nullable String checkZipName( @Nonnull String name, @Nullable String defaultValue) {
        // The default is returned as it is when a name is rejected, so it must not contain ".."
        // itself.
        if(defaultValue != null && defaultValue.contains("..")) {
            throw new IllegalArgumentException("parent directory short string is not allowed in default value");
        }
        // A running depth counts named segments and subtracts one for each "..", with both '/' and
        // '\\' as delimiters. The name is rejected as soon as depth drops below zero, so "a/../b"
        // passes (1, 0, 1) while "a/../../b" fails at the second "..". Empty segments from "//" or
        // a leading delimiter leave depth unchanged.
        int lastPos = 0;
        int pos = 0;
        int depth = 0;
        while(pos < name.length()) {
            char c = name.charAt(pos);
            if(c == '/' || c == '\\') {
                String segment = StringUtil.substring(name, lastPos, pos);
                if(segment.equals("..")) {
                    depth--;
                } else if(!segment.isEmpty()){
                    depth++;
                }
                if(depth < 0) {
                    return defaultValue;
                }
                lastPos = pos + 1;
            }
            pos++;
        }
        // The last segment has no trailing delimiter, so it is counted here after the loop;
        // without this a bare ".." or a name like "x/../.." would be accepted.
        String segment = StringUtil.substring(name, lastPos, pos);
        if(segment.equals("..")) {
            depth--;
        } else if(!segment.isEmpty()){
            depth++;
        }
        if(depth < 0) {
            return defaultValue;
        }
        return name;
    }

    public static boolean isPathDelimiter(char c) {
        return c == '/' || c == '\\';
    }

    public static boolean isPathDelimiterAt(@Nullable CharSequence s, int p) {
        // Gives false for null or empty text and for positions outside it, instead of throwing.
        return !StringUtil.isEmpty(s) && p >= 0 && p < s.length() && isPathDelimiter(s.charAt(p));
    }

    /**
     * Checks if a given zip is a valid (nor zip-slipped) archive. 
     * 
     * @param f the file to check
     * @return true if the zip is valid, else false
     * @throws IOException if the f can not be read as zip file or if a read error occurs
     */
    public static boolean isZipOk(@Nonnull File f) throws IOException {
        try(FileInputStream fin = new FileInputStream(f)) {
            return isZipOk(fin);
        }
    }

    /**
     * Checks if a given zip is a valid (nor zip-slipped) archive. 
     * 
     * @param in the input stream reading the archive
     * @return true if the zip is valid, else false
     * @throws IOException if the f can not be read as zip file or if a read error occurs
     */
    public static boolean isZipOk(@Nonnull InputStream in) throws IOException {
        // Each entry is closed in finally before moving on. The first rejected name ends the scan
        // with false, and an archive with no entries counts as valid.
        try(ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in))) {
            ZipEntry ze = zin.getNextEntry();
            while(ze != null) {
                try {
                    if(checkZipName(ze.getName(), null) == null) {
                        return false;
                    } 
                } finally {
                    zin.closeEntry();
                }
                ze = zin.getNextEntry(); 
            }
        }
        return true;
    }

    /**
     * Removes hostile paths from a zip file that is zip-slipped.
     * 
     * @param f the zip archive to fix
     * @return fixed is true if the archive has been fixed, else false. In this case the content of f is replaced!
     * @throws IOException if a read or write error occurs
     */
    public static boolean fixZipSlip(@Nonnull File f) throws IOException {
        if(!isZipOk(f)) {
            // The temporary file is created in the same directory as f, so the final rename stays
            // in that directory.
            File n = File.createTempFile("zipFix", ".zip", f.getParentFile());
            // Both streams are closed by this try block before f is deleted and replaced; if
            // copying throws, f is left as it was.
            try(ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(f)));
                ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(n)))) {
                zout.setLevel(Deflater.BEST_COMPRESSION);
                ZipEntry ze = zin.getNextEntry();
                while(ze != null) {
                    try {
                        if(checkZipName(ze.getName(), null) != null) {
                            // The original entry object is reused, so kept entries keep their
                            // names and metadata; only entries whose names are rejected are
                            // dropped.
                            zout.putNextEntry(ze);
                            try {
                                StreamUtil.copyStream(zin, zout);
                            } finally {
                                zout.closeEntry();
                            }
                        } else {
                            LOG.info("Bad zip item removed: " + ze.getName());
                        }
                    } finally {
                        zin.closeEntry();
                    }
                    ze = zin.getNextEntry(); 
                }
            }
            // f is deleted first so the fixed copy can take its name.
            delete(f);
            renameTo(n, f);
            return true;
        }
        return false;
    } 
    
    /**
     * Returns the abacus hidden directory in the users home folder.
     * 
     * @return abacus home
     */
    public static @Nonnull String getAbacusClientUserDirectory() {
        String path = System.getProperty("user.home")+ File.separator + ".abacus";
        File abacusDir = new File(path);
        // The directory is created on every call. On Windows the hidden flag is set by the attrib
        // command; its process is not waited for, so the flag may not be set yet when this
        // returns. A failure to start it is only logged.
        mkdir(abacusDir);
        
        if (OSUtil.isWindows()) {
            if (!abacusDir.isHidden()) {
                try {
                    String[] cmd = {"cmd", "/c", "attrib", "+H", abacusDir.getPath()};
                    Runtime.getRuntime().exec(cmd);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "Could not change hidden attribute of directory " + abacusDir);
                }
            }
        }
        // The returned string ends with a separator, so a file name can be appended directly.
        return path+File.separator;
    }

    public static @Nonnull String getFileName(File f) {
        if (f == null) {
            return "";
        }
        
        // Roots such as "/" have an empty name, so the whole path is returned instead.
        if (StringUtil.isEmpty(f.getName())) {
            return f.toString();
        }
        
        return f.getName();
    }
    
    
    /**
     * getting a directory size
     *
     * @param directory
     * @return total size of the folder in bytes
     * @throws IOException
     */
    public static long sizeOfDirectory( @Nonnull File directory) throws IOException {
        // Returns 0 for anything that is not a directory, including a plain file.
        if (!directory.isDirectory()) {
            return 0;
        }
        final MutableLong result = new MutableLong();
        Files.walkFileTree(directory.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public @Nonnull
            FileVisitResult visitFile(@Nonnull Path path, @Nonnull BasicFileAttributes attrs) {
                // Only non-directory entries reach visitFile, so directories add nothing
                // themselves. An unreadable entry makes the walk throw IOException.
                result.set(result.get() + attrs.size());
                return FileVisitResult.CONTINUE;
            }
        });
        return result.get();
    }

    /**
     * Returns the size of a given directory
     * 
     * @param directory
     * @return directory size; an IOException is rethrown unchecked
     */
    public static long sizeOfDirectorySafe(@Nonnull File directory) {
        try {
            return sizeOfDirectory(directory);
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, directory);
        }
    }

    public static boolean hasSymbolicLink(@Nullable File p) {
        if (p == null) {
            return false;
        }
        return hasSymbolicLink(toPath(p));
    }

    public static boolean hasSymbolicLink(@Nullable Path p) {
        if (p == null) {
            return false;
        }
        if (Files.isSymbolicLink(p)) {
            return true;
        }
        // Every prefix of the path is tested, not only the full path: for "/a/b/c" these are "/a",
        // "/a/b" and "/a/b/c". A relative path has no root, so the walk starts at its first
        // segment.
        Path root = p.getRoot();
        for (Path segment : p) {
            // relative paths have no root
            root = root == null ? segment : root.resolve(segment);
            if (Files.isSymbolicLink(root)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Tells if the file is valid and exists.
     * 
     * @param f the file
     * @return if f is not null and exists
     */
    public static boolean exists(@Nullable File f) {
        return f != null && f.exists();
    }

    /**
     * Logs a buffer to a file.
     *
     * @param dir the directory where the buffer_*.bin file is created
     * @param b   the buffer or null. If null or length is 0 nothing is written
     */
    public static void log(@Nonnull File dir, @Nullable byte[] b) {
        // createTempFile is called before the emptiness check, so it also runs for a null or empty
        // buffer.
        File f = createTempFile("buffer_" + SystemUtil.getTimeStamp() + "__*.bin", dir);
        if (b != null && b.length > 0) {
            try {
                writeFile(f, b);
            } catch (IOException e) {
                throw ExceptionUtil.toUnchecked(e, f);
            }
        }
    }
    
    private static @Nullable File mCurrentBufferLogFile;
    
    /**
     * It forces the next call to {@code logAppend}
     * to use a new buffer log file.
     */
    public static synchronized void logAppendReset() {
        mCurrentBufferLogFile = null;
    }

    /**
     * Logs a buffer to a file. This appends to a buffer file until {@code logAppendReset}
     * is called; then a new file will be used to append to.
     * 
     * @param dir the directory where the buffer_*.bin file is created
     * @param buffer   the buffer or null. If null or length is 0 no file is created and nothing is returned
     */
    public static synchronized void logAppend(@Nonnull File dir, @Nullable byte[] buffer) {
        // Synchronized on the class, so the shared file field and appends from different threads
        // do not interleave.
        if (buffer == null || buffer.length == 0) {
            return;
        }
        // The file is created on the first non-empty buffer and reused until logAppendReset. dir
        // only matters for that first call; later calls append to the existing file whatever dir
        // they pass.
        if (mCurrentBufferLogFile == null) {
            mCurrentBufferLogFile = createTempFile("buffer_" + SystemUtil.getTimeStamp() + "__*.bin", dir);
        }
        // Opened in append mode and closed after each call, so earlier buffers are kept.
        try(FileOutputStream fout = new FileOutputStream(mCurrentBufferLogFile, true)) {
            fout.write(buffer);
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, mCurrentBufferLogFile);
        }
    }

    public static synchronized void logAppend(@Nonnull File dir, @Nullable byte[] buffer, int off, int len) {
        // A non-positive len writes nothing and creates no file.
        if (buffer == null || buffer.length == 0 || len <= 0) {
            return;
        }
        if (mCurrentBufferLogFile == null) {
            mCurrentBufferLogFile = createTempFile("buffer_" + SystemUtil.getTimeStamp() + "__*.bin", dir);
        }
        try(FileOutputStream fout = new FileOutputStream(mCurrentBufferLogFile, true)) {
            fout.write(buffer, off, len);
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, mCurrentBufferLogFile);
        }
    }
    
    @Nonnull
    public static InputStream logged( @Nonnull File dir, @Nonnull InputStream inputStream) {
        // The counter, zero-padded to 10 digits, keeps names distinct for streams started within
        // the same timestamp.
        return new SpyingInputStream(inputStream, new LazyTempFileOutputStream(dir, "buffer_" + SystemUtil.getTimeStamp() + "_" + StringUtil.zeroPad(mStaticLoggedCounter.incrementAndGet(), 10) + "_*.bin"));
    }
    
    @Nonnull
    public static String getLegacySHAHash(@Nullable File f) {
        // "" is returned for a null, missing, directory or empty file, and also on a read error
        // below, so "" does not tell these cases apart.
        if(f == null || !f.exists() || f.isDirectory() || f.length() == 0L) {
            return "";
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e1) {
            throw ExceptionUtil.toUnchecked(e1);
        }
        byte[] b = new byte[65536];
        try(InputStream in = new DigestInputStream(new FileInputStream(f), md)) {
            StreamUtil.copyStream(in, null);
        } catch (IOException e) {
            LOG.log(Level.INFO, String.valueOf(f), e);
            return "";
        }
        // The digest covers all bytes read through the DigestInputStream; the result is upper-case
        // hex.
        return HexUtil.bytesToHexString(md.digest()).toUpperCase();
    }

    public static long firstDiff(@Nonnull File f1, @Nonnull File f2) throws IOException {
        // Both streams are closed on return and on error.
        try(FileInputStream fin1 = new FileInputStream(f1); FileInputStream fin2 = new FileInputStream(f2);) {
            return StreamUtil.firstDiff(fin1, fin2);
        }
    }

    public static String showFirstDiff(@Nonnull File f, @Nullable InputStream is) throws IOException {
        if(is == null) {
            return "inputStream is null";
        }
        // Both inputs are read fully into memory before comparing.
        ByteArrayOutputStream bFile = ByteArrayOutputStream.copy(f);
        ByteArrayOutputStream bIn = ByteArrayOutputStream.copy(is);
        int pos = IntUtil.asInt(StreamUtil.firstDiff(bFile.getInputStream(), bIn.getInputStream()));
        // The window starts 10 bytes before the first difference and spans 20 bytes. Example: pos
        // 25 gives showPos 15, bytes 15 to 34, a leading "..." and a caret padded by (25 - 15 - 1)
        // * 2 + 3 = 21.
        int showPos = pos - 10; // show 10 bytes before diff 
        if(showPos < 0) {
            showPos = 0;
        }
        String truncPrefix = showPos > 0 ? "..." : "";
        // A trailing "..." appears only when data continues past the 20-byte window.
        String truncPostfixFile = showPos + SAMPLE_LEN < bFile.size()? "..." : "";
        String truncPostfixIn = showPos + SAMPLE_LEN < bIn.size()? "..." : "";
        ByteArrayOutputStream bufFile = bFile.copy(showPos, SAMPLE_LEN);
        ByteArrayOutputStream bufIn = bIn.copy(showPos, SAMPLE_LEN);
        String sf = bufFile.toStringHex();
        String si = bufIn.toStringHex();
        int len = Math.max(sf.length(), si.length());
        sf = StringUtil.rightPad(sf, ' ', len);
        si = StringUtil.rightPad(si, ' ', len);
        return "\n" + truncPrefix + sf + truncPostfixFile + " -> " + truncPrefix + StringUtil.toJava(bufFile.toStringUTF8()) + truncPostfixFile + "\n"
            + truncPrefix + si + truncPostfixIn + " -> " + truncPrefix + StringUtil.toJava(bufIn.toStringUTF8()) + truncPostfixIn + "\n"
            + StringUtil.pad((pos - showPos - 1) * 2 + truncPrefix.length()) + "^@" + pos
        ;
    }

    public static boolean isSymbolicLink(@Nullable File sourceFile) {
        Path path = toPath(sourceFile);
        return path != null && Files.isSymbolicLink(path);
    }

    public static @Nullable Path toPath(@Nullable File file) {
        if (file == null) {
            return null;
        }
        try {
            // An invalid path gives null instead of InvalidPathException, so callers must handle
            // null.
            return file.toPath();
        } catch (InvalidPathException ignore) {
            return null;
        }
    }

    public static long copyURL( @Nonnull URL source, @Nonnull File destination) throws IOException {
        return copyURL(source.openConnection(), destination);
    }
    
    public static long copyURL( @Nonnull URLConnection con, @Nonnull File destination) throws IOException {
        // A missing or unparsable Content-Length gives -1, which leads to the single unbounded
        // transfer at the end.
        long expectedLength = StringUtil.parseLong(con.getHeaderField("Content-Length"), -1L);
        try(ReadableByteChannel channel = Channels.newChannel(con.getInputStream()); FileOutputStream fout = new FileOutputStream(destination);) {
            if(expectedLength > 0) {
                long totalBytesRead = 0;
                long start = 0;
                long remaining = expectedLength - start;
                // Writes at position start until Content-Length bytes have arrived.
                while(totalBytesRead < expectedLength) {
                    long transferred = fout.getChannel().transferFrom(channel, start, remaining);
                    if(transferred > 0) {
                        start += transferred;
                        remaining = expectedLength - start;
                        totalBytesRead += transferred;
                    } else if (transferred < 0) {
                        throw new IOException("transferred bytes is " + transferred + ": invalid value");
                    } else {
                        // The blocking source channel waits for data (a stall past the read timeout
                        // throws from the stream), so 0 bytes means the stream ended early.
                        throw new IOException("end of stream @" + start + " remaining " + remaining);
                    }
                }
                return totalBytesRead;
            } 
            // Without a usable length, one transfer of up to Long.MAX_VALUE bytes is made and its
            // byte count returned.
            return fout.getChannel().transferFrom(channel, 0, Long.MAX_VALUE);
        }
    }

    @Deprecated
    public static long copyURL( URL source, File destination, int connectTimeoutInMsec, int readTimeoutInMsec) throws IOException {
        URLConnection con = source.openConnection();
        con.setConnectTimeout(connectTimeoutInMsec);
        con.setReadTimeout(readTimeoutInMsec);
        return copyURL(con, destination);
    }
    
    public static long copyURL( URL source, File destination, Duration connectTimeout, Duration readTimeout) throws IOException {
        URLConnection con = source.openConnection();
        // Durations are converted to milliseconds, the unit URLConnection expects.
        con.setConnectTimeout(IntUtil.asInt(connectTimeout.toMillis()));
        con.setReadTimeout(IntUtil.asInt(readTimeout.toMillis()));
        return copyURL(con, destination);
    }

    @Nonnull 
    public static String insertBeforeExt( String filename, @Nullable String ins) {
        if(StringUtil.isEmpty(filename)) {
            return "";
        }
        // Names without a dot, or with nothing to insert, are returned unchanged.
        if (StringUtil.isEmpty(ins) || !filename.contains(".")) {
            return filename;
        }
        return removeExtensionFromName(filename) + ins + "." + getExtensionFromName(filename);
    }

	private static final ArrayList<File> mTempFileToCleanup = new ArrayList<>();
	private static boolean mCheckForTempFileCleanup;

	static {
		Cleanups.onShutdown().add(() -> {
			ArrayList<File> files;
			synchronized (mTempFileToCleanup) {
				// The list is copied under the lock so that deletion runs without holding it.
				files = new ArrayList<>(mTempFileToCleanup);
			}
			if (!files.isEmpty()) {
				LOG.info("Cleaning up " + files.size() + " temp files.");
				for (File f : files) {
					if (f.isDirectory()) {
						// Content is removed first so the directory is empty when delete(f) runs.
						deleteContent(f);
					}
					delete(f);
				}
			}
		});
	}

	@Nonnull
	public static Path toRealPath(@Nonnull Path path) {
		Path absPath = path;
		try {
			// NOFOLLOW_LINKS keeps a trailing symlink unresolved. On failure the input is returned
			// unchanged, possibly still relative.
			absPath = path.toRealPath(NO_FOLLOW_LINKS);
		} catch (IOError | IOException e) {
			LogUtil.debugInfo("Unable to get real/canonical path for {}", path, e);
		}
		return absPath;
	}

	/**
	 * Return true to stop reading in the given direction. pos is the absolute file position of
	 * dataByte.
	 */
	public interface RangeLimiter {
		boolean accept(long pos, byte dataByte, boolean forward);
	}

	private static File cleanupCheck(File file) {
		// Files are registered only after cleanupAllTempFilesOnShutdown was called. null is passed
		// through unregistered.
		if (mCheckForTempFileCleanup && file != null) {
			synchronized (mTempFileToCleanup) {
				mTempFileToCleanup.add(file);
			}
		}
		return file;
	}

	@TestOnly
	public static void cleanupAllTempFilesOnShutdown() {
		mCheckForTempFileCleanup = true;
	}

	private static final String NETRC_MACHINE_TAG = "machine";
	private static final String NETRC_LOGIN_TAG = "login";
	private static final String NETRC_PASSWORD_TAG = "password";

	@Nullable
	public static PasswordAuthentication getCurlUserPwdFromNTFSStream(@Nullable File f) {
		if (f != null && f.exists()) {
			// The ':userpwd' suffix addresses an NTFS alternate data stream of f. The result is
			// null when f is missing or the stream is empty. It is read in the platform charset
			// that storeUserPwdToNTFSStream writes with.
			String s = readStringFromFile(
			        new File(f.getParentFile(), f.getName() + ":userpwd").getPath(), null, "");
			if (StringUtil.isEmpty(s)) {
				return null;
			}
			return StringUtil.getCurlUserPwd(s);
		}
		return null;
	}

	public static void storeUserPwdToNTFSStream(@Nonnull File f, PasswordAuthentication passwordAuthentication) {
		File pwdStream = new File(f.getParentFile(), f.getName() + ":userpwd");
		try {
			// The main file gets only the user name, and the stream gets 'user:password'.
			writeStringToFile(f.getAbsolutePath(), passwordAuthentication.getUserName());
			writeStringToFile(pwdStream.getAbsolutePath(), passwordAuthentication.getUserName() + ":"
			        + new String(passwordAuthentication.getPassword()));
		} catch (IOException e) {
			throw ExceptionUtil.toUnchecked(e, pwdStream);
		}
	}

	@Nonnull
	public static Map<String, PasswordAuthentication> readNetrcFile(@Nullable File f) {
		final TreeMap<String, PasswordAuthentication> result = new TreeMap<>();
		if (f != null && f.exists()) {

			LineIterator li = FileUtil.lines(f);
			li.setAutoTrim(true);
			li.setSkipEmptyLines(true);
			li.setCloseStreamOnFinish(true);
			String machine = null;
			String login = null;
			String password = null;

			while (li.hasNext()) {
				String line = li.next();
				// The format is one tag per line. An entry is stored when the next machine line
				// appears and again at end of file. An entry without a login is dropped, and a
				// missing password becomes an empty array. With the TreeMap, a repeated machine
				// keeps its last entry.
				if (line.startsWith(NETRC_MACHINE_TAG)) {
					if (machine != null) {
						if (login != null) {
							result.put(machine,
							        new PasswordAuthentication(login,
							                (password != null) ? password.toCharArray()
							                        : ArrayUtil.EMPTY_CHAR_ARRAY));
						}
						login = null;
						password = null;
					}
					// The + 1 skips the single separator after the tag.
					machine = line.substring(NETRC_MACHINE_TAG.length() + 1).trim();
				} else if (line.startsWith(NETRC_LOGIN_TAG)) {
					login = line.substring(NETRC_LOGIN_TAG.length() + 1).trim();
				} else if (line.startsWith(NETRC_PASSWORD_TAG)) {
					password = line.substring(NETRC_PASSWORD_TAG.length() + 1).trim();
				}
			}
			if (machine != null && login != null) {
				result.put(machine,
				        new PasswordAuthentication(login,
				                (password != null) ? password.toCharArray() : ArrayUtil.EMPTY_CHAR_ARRAY));
			}

		}
		return result;
	}

	public static void writeNetrcFile(File f, Map<String, PasswordAuthentication> pwds) throws IOException {
		// Overwrites the file with the same one-tag-per-line layout that readNetrcFile parses. It
		// uses the platform charset and line separator.
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f))) {
			for (Map.Entry<String, PasswordAuthentication> me : pwds.entrySet()) {
				out.write(NETRC_MACHINE_TAG.getBytes());
				out.write(" ".getBytes());
				out.write(me.getKey().getBytes());
				out.write(StringUtil.SYSTEM_LINE_SEPARATOR.getBytes());
				out.write(NETRC_LOGIN_TAG.getBytes());
				out.write(" ".getBytes());
				out.write(me.getValue().getUserName().getBytes());
				out.write(StringUtil.SYSTEM_LINE_SEPARATOR.getBytes());
				out.write(NETRC_PASSWORD_TAG.getBytes());
				out.write(" ".getBytes());
				out.write(new String(me.getValue().getPassword()).getBytes());
				out.write(StringUtil.SYSTEM_LINE_SEPARATOR.getBytes());
			}
		}
	}

	public static void requireExistingFile(@Nullable File file) throws IOException {
		// null raises NullPointerException. A missing path raises FileNotFoundException, and an
		// existing non-file raises a plain IOException.
		Objects.requireNonNull(file);
		if (!file.exists()) {
			throw new FileNotFoundException(file + " does not exist");
		}
		if (!file.isFile()) {
			throw new IOException(file + " is not a file");
		}
	}

	public static void prefixFilesByDateOrder(@Nonnull File dir, @Nullable String prefix, @Nullable String postfix,
	        boolean insertOriginalName) {
		File files[] = listFiles(dir);
		if (files.length > 0) {
			if (prefix == null) {
				prefix = "";
			}
			if (postfix == null) {
				postfix = "";
			}
			// Sorted oldest first. Numbers are zero-padded to the digit count of the file count,
			// so 120 files give 001 to 120.
			Arrays.sort(files, Comparator.comparing(File::lastModified));
			int count = 1;
			for (File f : files) {
				File newFile = new File(f.getParentFile(),
				        prefix + StringUtil.zeroPad(count, String.valueOf(files.length).length()) + "_"
				                + (insertOriginalName ? f.getName() : "") + postfix);
				if (!f.renameTo(newFile)) {
					LOG.info("Could not rename\n" + "    " + f + "\n" + "to  " + newFile);
				}
				// Advances even after a failed rename, so each number stays tied to its file's age
				// rank.
				count++;
			}

		}
	}

	public static FileTime latestFileModification(File dir) throws IOException {
		if (dir == null) {
			// A null dir yields the epoch.
			return FileTime.fromMillis(0);
		}
		BasicFileAttributes attributes = Files.readAttributes(dir.toPath(), BasicFileAttributes.class);
		if (attributes.isRegularFile()) {
			return attributes.lastModifiedTime();
		}

		// Starts from dir's own time. Directories count as well as files, through
		// preVisitDirectory.
		final MutableLong result = new MutableLong(dir.lastModified());
		Files.walkFileTree(dir.toPath(), new SimpleFileVisitor<Path>() {
			@Override
			@Nonnull
			public FileVisitResult preVisitDirectory(@Nonnull Path dir, @Nonnull BasicFileAttributes attrs) {
				return visitFile(dir, attrs);
			}

			@Override
			@Nonnull
			public FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) {
				result.setIfGreater(attrs.lastModifiedTime().toMillis());
				return FileVisitResult.CONTINUE;
			}
		});

		return FileTime.fromMillis(result.get());
	}

	public static long contentSize(Path directory) {
		return contentSize(directory, false);
	}

	public static long contentSize(Path directory, final boolean countByReading) {
		if (directory == null) {
			return 0;
		}

		// A single unreadable file yields 0.
		if (Files.isRegularFile(directory)) {
			try {
				if (countByReading) {
					try (InputStream in = Files.newInputStream(directory)) {
						CountingOutputStream countingOutputStream = new CountingOutputStream();
						StreamUtil.copyStream(in, countingOutputStream);
						return countingOutputStream.getWritten();
					}
				} else {
					return Files.size(directory);
				}
			} catch (IOException e) {
				// ignore
				return 0;
			}
		}

		final MutableLong size = new MutableLong();
		try {
			Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
				@Override
				@Nonnull
				public FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) {
					if (countByReading) {
						try (InputStream in = Files.newInputStream(file)) {
							CountingOutputStream countingOutputStream = new CountingOutputStream();
							StreamUtil.copyStream(in, countingOutputStream);
							size.incrementNoOverflow(countingOutputStream.getWritten());
						} catch (IOException e) {
							// ignore
						}
					} else {
						size.incrementNoOverflow(attrs.size());
					}
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			return 0L;
		}
		return size.get();
	}

	public static void backed(@Nonnull Throwing runner, File... files) {
		ArrayList<Pair<File, File>> backed = new ArrayList<>();
		if (files != null) {
			for (File file : files) {
				try {
					// Every backup is made before the runner starts. If one fails, the runner
					// never runs.
					backed.add(new Pair<>(file, FileUtil.backupCopy(file)));
				} catch (IOException e) {
					throw ExceptionUtil.toUnchecked(e, file);
				}
			}
		}
		try {
			runner.run();
		} catch (Exception e) {
			throw ExceptionUtil.toUnchecked(e);
		} finally {
			// Runs whether or not the runner failed, so each file is put back as it was before the
			// call. A file that had no backup is deleted, which removes whatever the runner
			// created.
			backed.forEach(p -> {
				if (p.getB() != null) {
					delete(p.getA());
					renameToOverwrite(p.getB(), p.getA());
				} else {
					delete(p.getA());
				}
			});
		}
	}

	public static boolean isEmptyDirectory(@Nullable File source) {
		if (source != null && source.exists()) {
			if (source.isFile()) {
				return false;
			}
			Path sourcePath = source.toPath();
			// With depth 1 the stream yields the directory itself first, then its direct children.
			try (Stream<Path> sp = Files.walk(sourcePath, 1)) {
				Iterator<Path> ip = sp.iterator();
				if (!ip.hasNext()) {
					return true;
				}
				Path firstPath = ip.next();
				if (firstPath.equals(sourcePath)) {
					// empty if nothing follows the directory itself
					return !ip.hasNext();
				}
				return false;
			} catch (IOException e) {
				return false;// not accessible
			}

		}
		// A null or missing source counts as empty, a regular file does not, and an unreadable
		// directory does not.
		return true;// source is not there
	}

	public static final class LinesRange implements RangeLimiter {

		private final int mLineRange;
		private int mBCount;
		private int mFCount;
		private long mFirstPos;
		private long mLastPos;
		private long mFirstScanPos = -1;

		public LinesRange(int lineRange) {
			this.mLineRange = lineRange;
		}

		@Override
		public boolean accept(final long pos, final byte dataByte, final boolean forward) {
			if (mFirstScanPos == -1) {
				mFirstScanPos = pos;
			}
			if (forward) {
				mLastPos = pos;
				if (dataByte == '\n') {
					mFCount++;
				}
				// The scan stops at the lineRange-th newline or after more than lineRange * 1000
				// bytes. With lineRange 3, that is 3 newlines or more than 3000 bytes past the
				// first scanned position. readPart keeps neither the newline nor the byte that
				// stopped the scan.
				return mFCount >= mLineRange || (pos - mFirstScanPos) > (mLineRange * 1000L);
			} else {
				// Ends up as the last position tested going backwards. That is the newline in
				// front of the first returned line, or 0 if none was hit.
				mFirstPos = pos;
				if (dataByte == '\n') {
					mBCount++;
				}
				return mBCount >= mLineRange || (mFirstScanPos - pos) > (mLineRange * 1000L);
			}
		}

		public int getBCount() {
			return mBCount;
		}

		public int getFCount() {
			return mFCount;
		}

		public int getLineRange() {
			return mLineRange;
		}

		public long getFirstPos() {
			return mFirstPos;
		}

		public long getLastPos() {
			return mLastPos;
		}

		public long getFirstScanPos() {
			return mFirstScanPos;
		}

	}

	/**
	 * @param offset negative values are treated as 0.
	 */
	@Nonnull
	public static ByteArrayOutputStream readPart(@Nonnull Path file, long offset, @Nullable RangeLimiter rangeLimiter) {
		final ByteArrayOutputStream result = new ByteArrayOutputStream();
		if (offset < 0) {
			offset = 0;
		}
		if (rangeLimiter == null) {
			rangeLimiter = FULL_RANGE;
		}
		try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
			// The backward pass runs first and prepends bytes starting at offset - 1. The forward
			// pass then appends from offset, so the byte at offset belongs to the forward side.
			long readOffset = offset - 1;
			while (readOffset >= 0) {
				raf.seek(readOffset);
				byte dateByte = raf.readByte();
				// accept returning true stops the scan in that direction, and the byte it saw is
				// not added.
				if (rangeLimiter.accept(readOffset, dateByte, false)) {
					break;
				}
				result.insert(0, new byte[] { dateByte });
				readOffset--;
			}
			readOffset = offset;
			raf.seek(readOffset);

			while (readOffset < raf.length()) {
				byte dateByte = raf.readByte();
				if (rangeLimiter.accept(readOffset, dateByte, true)) {
					break;
				}
				result.writeByte(dateByte);
				readOffset++;
			}
		} catch (IOException e) {
			// ignore
		}
		return result;
	}

	public static final RangeLimiter FULL_RANGE = (final long pos, final byte dataByte, final boolean forward) -> false;

	@Nonnull
	public static String extractInfoLines(@Nonnull Path file, long offset, int lineRange) {
		if (offset < 0 || lineRange < 1) {
			return "";
		}
		final StringBuilder result = new StringBuilder();
		final LinesRange lr = new LinesRange(lineRange);
		List<String> lines = readPart(file, offset, lr).linesAsList();
		// With lineRange 1, offset 10 and the preceding newline at 6, the line starts at 7 and
		// offsetCount is 4. This pads 3 dots before the '^' under column 3.
		final MutableInt offsetCount = new MutableInt(IntUtil.asInt(offset - lr.getFirstPos()));
		final Once showPos = new Once(() -> result.append(StringUtil.pad(".", (offsetCount.get() - 1)))
				.append("^").append('\n'));
		lines.forEach(line -> {
			result.append(line).append('\n');
			// Each line uses len + 1 characters, which counts the stripped newline. The marker
			// goes under the first line whose span passes the remaining count. Once keeps it from
			// being printed twice.
			if (offsetCount.get() - (line.length() + 1) < 0) {
				// mark the offset position below its line
				showPos.run();
			}
			offsetCount.decrement(line.length() + 1);

		});
		return result.toString();
	}

	@Nonnull
	public static List<String> loadStringListFile(File listFile) {
		LOG.info("Loading '" + listFile + "'");
		ArrayList<String> result = new ArrayList<>();
		for (String line : FileUtil.linesUTF8(listFile)) {
			if (StringUtil.isEmpty(line)) {
				continue;
			}
			line = StringUtil.trim(line);
			// Lines are trimmed first, so an indented '#' line is skipped too.
			if (!line.startsWith("#")) {
				result.add(line);
			}
		}
		if (result.isEmpty()) {
			LOG.warning("No mappings in '" + listFile + "' found. Jetty will not find any service.");
		}
		return result;
	}

	/**
	 * use with care
	 */
	public static String resolveRelatives(String relPath) {
		List<String> segments = StringUtil.split(relPath, '/');
		// Iterates from the end so removals do not shift unvisited indices. '..' removes itself
		// and the segment before it, so 'a/./b/../c' gives 'a/c'.
		for (int i = segments.size() - 1; i >= 0; i--) {
			String segment = segments.get(i);
			if (".".equals(segment)) {
				segments.remove(i);
			} else if ("..".equals(segment)) {
				segments.remove(i--);
				// A leading '..' has nothing to cancel, so the input is returned as is.
				if (i < 0) {
					// undefined result
					return relPath;
				} else {
					segments.remove(i);
				}
			}
		}
		return CollectionUtil.toString(segments, null, "/", null);
	}

	@Nonnull
	public static String getRelative(@Nullable Path parent, @Nullable Path child) {
		StringBuilder result = new StringBuilder();
		if (child != null) {
			// Prepends the segments of child until parent is reached, joined with '/' on every
			// platform. If parent is not an ancestor, all segments up to the root are returned. A
			// null child, or one equal to parent, gives "".
			do {
				if (child.equals(parent)) {
					break;
				}
				if (result.isEmpty()) {
					result.append(lastSegment(child));
				} else {
					result.insert(0, '/');
					result.insert(0, lastSegment(child));
				}
				child = child.getParent();
			} while (child != null);
		}
		return result.toString();
	}

	@FunctionalInterface
	public interface EqualPath {

		boolean pathEquals(Path first, Path second) throws IOException;
	}

	public static final EqualPath DEFAULT_EQUALS = (p, o) -> {
		// Any two directories count as equal here, because their contents are compared by the
		// walk. Entries that are neither directories nor regular files always count as equal.
		if (Files.isDirectory(p)) {
			return Files.isDirectory(o);
		}
		if (Files.isRegularFile(p)) {
			if (!Files.exists(o) || !Files.isRegularFile(o)) {
				return false;
			}
			return equalContent(p.toFile(), o.toFile());
		}
		// links or others... not compared
		return true;
	};

	public static final EqualPath DEFAULT_EQUAL_SIZE_ONLY = (p, o) -> {
		if (Files.isDirectory(p)) {
			return Files.isDirectory(o);
		}
		if (Files.isRegularFile(p)) {
			if (!Files.exists(o) || !Files.isRegularFile(o)) {
				return false;
			}
			return Files.size(p) == Files.size(o);
		}
		// links or others... not compared
		return true;
	};

	public static void walkFileTreeDiff(@Nonnull Path src, @Nonnull Path dst, @Nonnull FileVisitor<Path> visitor)
	        throws IOException {
		walkFileTreeDiff(src, dst, visitor, Set.of(), DEFAULT_EQUALS);
	}

	/**
	 * src is used to determine candidates for deletion. So this method also reports target files that are not in src.
	 * 
	 * @param dst    typically the target but could be anything that is traversable
	 * @param src    must always be a directory that can be traversed.
	 * @param excluded directories and files in that list will be ignored (for example if they are mounted volumes and
	 *               so on)
	 * @param equal  can be used to control which file should be assumed equal. This can be used among others to compare
	 *               the files by modification times if the paths are not local and no changes to the source and target
	 *               path are allowed or possible. However be warned that a check of modification is not very good. It
	 *               could just be a different copy of it somewhere with the same modification date.
	 */
	public static void walkFileTreeDiff(@Nonnull final Path src, @Nonnull final Path dst,
	        @Nonnull final FileVisitor<Path> visitor, @Nonnull Set<Path> excluded, @Nonnull EqualPath equal)
	        throws IOException {
		// Holds, for each source directory currently open, the relative paths already seen in it.
		// postVisitDirectory pops that set to skip those names when listing the target, so it
		// reports only target entries missing from src. A push happens only when preVisitDirectory
		// returns CONTINUE, which keeps it balanced with the pop.
		Stack<Set<Path>> pathStack = new Stack<>();

		Files.walkFileTree(src, new FileVisitor<Path>() {

			@Override
			@Nonnull
			public FileVisitResult preVisitDirectory(@Nonnull Path dir, @Nonnull BasicFileAttributes attrs)
			        throws IOException {
				if (excluded.contains(dir)) {
					return FileVisitResult.SKIP_SUBTREE;
				}
				Path relPath = src.relativize(dir);
				if (excluded.contains(relPath)) {
					return FileVisitResult.SKIP_SUBTREE;
				}

				Path targetDir = dst.resolve(relPath);
				if (excluded.contains(targetDir)) {
					return FileVisitResult.SKIP_SUBTREE;
				}

				// A directory that differs from its target is reported as a whole through
				// preVisitDirectory and then postVisitDirectory with a null exception. Its subtree
				// is never walked, so the visitor sees no entries below it.
				if (!equal.pathEquals(dir, targetDir)) {
					FileVisitResult res = visitor.preVisitDirectory(dir, attrs);
					if (res == FileVisitResult.TERMINATE) {
						return res;
					}
					if (res != FileVisitResult.SKIP_SUBTREE) {
						res = visitor.postVisitDirectory(dir, null);
						if (res == FileVisitResult.TERMINATE) {
							return res;
						}
					}
					return FileVisitResult.SKIP_SUBTREE;
				}
				// The root is pushed but never recorded, because it has no entry in any parent
				// set.
				if (!src.equals(dir)) {
					Path rel = src.relativize(dir);
					pathStack.peek().add(rel);
				}
				pathStack.push(new HashSet<>());
				return FileVisitResult.CONTINUE;
			}

			@Override
			@Nonnull
			public FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) throws IOException {
				if (excluded.contains(file)) {
					return FileVisitResult.CONTINUE;
				}
				Path rel = src.relativize(file);
				if (excluded.contains(rel)) {
					return FileVisitResult.CONTINUE;
				}
				// Recorded before the target exclusion check, so an excluded target file is also
				// kept out of the target-only listing.
				pathStack.peek().add(rel);
				Path targetFile = dst.resolve(rel);
				if (excluded.contains(targetFile)) {
					return FileVisitResult.CONTINUE;
				}
				if (!equal.pathEquals(file, targetFile)) {
					return visitor.visitFile(file, attrs);
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			@Nonnull
			public FileVisitResult visitFileFailed(Path file, @Nonnull IOException exc) throws IOException {
				return visitor.visitFileFailed(file, exc);
			}

			@Override
			@Nonnull
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				if (excluded.contains(dir)) {
					return FileVisitResult.CONTINUE;
				}
				Path rel = src.relativize(dir);
				if (excluded.contains(rel)) {
					return FileVisitResult.CONTINUE;
				}

				Path targetDir = dst.resolve(rel);
				if (excluded.contains(targetDir)) {
					return FileVisitResult.CONTINUE;
				}

				Mutable<FileVisitResult> result = new Mutable<>(FileVisitResult.CONTINUE);
				Set<Path> currentDirFiles = pathStack.pop();
				// custom walkFileTree for target. We do not want to walk the dirs that are in src
				// already walked.
				try (Stream<Path> sp = Files.list(targetDir)) {
					sp.filter(p -> {
						if (excluded.contains(p)) {
							return false;
						}
						// exclude equal paths in source and target. They have been used by current dir
						// iteration already
						Path relInList = dst.relativize(p);
						if (excluded.contains(relInList)) {
							return false;
						}
						return !currentDirFiles.contains(relInList);
					}).forEach(p -> {
						try {
							if (Files.isDirectory(p)) {
								FileVisitResult res = visitor.preVisitDirectory(p,
								        Files.readAttributes(p, BasicFileAttributes.class));
								if (res == FileVisitResult.TERMINATE || res == FileVisitResult.SKIP_SIBLINGS) {
									result.set(res);
									// forEach cannot return a FileVisitResult, so the walk is left
									// by throwing. SKIP_SIBLINGS from visitFile stops the listing
									// without setting a result, so the walk continues with
									// CONTINUE.
									ControlFlowBreakRuntimeException.throwIt();
								}
								if (res != FileVisitResult.SKIP_SUBTREE) {
									res = visitor.postVisitDirectory(p, null);
									if (res == FileVisitResult.TERMINATE) {
										result.set(res);
										ControlFlowBreakRuntimeException.throwIt();
									}
								}
							} else {
								FileVisitResult res = visitor.visitFile(p,
								        Files.readAttributes(p, BasicFileAttributes.class));
								if (res == FileVisitResult.SKIP_SIBLINGS) {
									ControlFlowBreakRuntimeException.throwIt();
								} else if (res == FileVisitResult.TERMINATE) {
									result.set(res);
									ControlFlowBreakRuntimeException.throwIt();
								}
							}
						} catch (IOException e) {
							// The lambda cannot throw a checked IOException, so it is wrapped.
							throw ExceptionUtil.toUnchecked(e, p);
						}
					});
				} catch (ControlFlowBreakRuntimeException e) {
					return result.onNull(FileVisitResult.CONTINUE);
				}
				return FileVisitResult.CONTINUE;
			}

		});
	}

	private static final Map<String, ?> FS_CREATE_MAP = Map.of("create", true);
	private static final Map<String, ?> FS_NO_CREATE_MAP = Map.of("create", false);

    /**
     * Get the last segment (e.g. the filename) from the given path
     */
    @Nonnull
    public static String lastSegment(@Nullable Path path) {
        if (path == null) {
            return "";
        }
        int count = path.getNameCount();
        if (count == 0) {
            return "";
        }
        return path.getName(count - 1).toString();
    }

    /**
     * Display the filetree of path p
     */
    public static void showFileTree(Path p) throws IOException {
        Files.walkFileTree(p, new SimpleFileVisitor<>() {
            int indent;

            @Override
            public @Nonnull
            FileVisitResult preVisitDirectory(@Nonnull Path dir, @Nonnull BasicFileAttributes attrs) throws IOException {
                // The root is printed at indent 0 and each nested level indents two more spaces.
                System.out.println(StringUtil.pad(indent * 2) + FileUtil.lastSegment(dir));
                indent++;
                return super.preVisitDirectory(dir, attrs);
            }

            @Override
            public @Nonnull
            FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) throws IOException {
                System.out.println(StringUtil.pad(indent * 2) + FileUtil.lastSegment(file));
                return super.visitFile(file, attrs);
            }

            @Override
            public @Nonnull
            FileVisitResult postVisitDirectory(@Nonnull Path dir, IOException exc) throws IOException {
                indent--;
                return super.postVisitDirectory(dir, exc);
            }
        });
    }

    /**
     * List all files/directories in the path, stop if the lambda returns false
     */
    public static void listAccept(@Nullable Path path, @Nonnull Acceptable<Path> acceptable) {
        // A missing path, a plain file or null is treated as an empty listing.
        if (path == null || !Files.exists(path) || !Files.isDirectory(path)) {
            return;
        }
        try (Stream<Path> s = Files.list(path)) {
            // accept runs once per entry and the loop stops at the first false; an empty directory
            // never calls it.
            for (Iterator<Path> i = s.iterator(); i.hasNext() && acceptable.accept(i.next()); ) {
            }
        } catch (IOException ex) {
            throw ExceptionUtil.toUnchecked(ex, path);
        }
    }

    /**
     * List all files/directories in the path, stop if the lambda returns false
     *
     * @see FileUtil#listAccept
     * @deprecated Use {@link FileUtil#listAccept(Path, Acceptable)} instead
     */
    @Deprecated
    public static void list(@Nullable Path path, @Nonnull Acceptable<Path> acceptable) {
        listAccept(path, acceptable);
    }

    /**
     * List all files/directories in the path, process the consumer
     */
    public static void list(@Nullable Path path, @Nonnull Consumer<Path> consumer) {
        if (path == null || !Files.exists(path) || !Files.isDirectory(path)) {
            return;
        }
        try (Stream<Path> s = Files.list(path)) {
            // Files.list is not recursive, so only direct children reach the consumer.
            s.forEach(consumer);
        } catch (IOException ex) {
            throw ExceptionUtil.toUnchecked(ex, path);
        }
    }

    /**
     * Removes all empty sub directories, including sub directories of empty sub-directories.
     */
    public static void removeEmptySubDirectories(@Nullable Path dir) {
        if (dir == null || !Files.exists(dir)) {
            return;
        }
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                // Stack of the open directories, each with a counter of its remaining entries
                final Stack<Pair<Path, MutableInt>> dirStack = new Stack<>();

                @Override
                public @Nonnull
                FileVisitResult preVisitDirectory(@Nonnull Path dir, @Nonnull BasicFileAttributes attrs) {
                    // A subdirectory counts as one entry of its parent until it is deleted in
                    // postVisitDirectory.
                    if (!dirStack.isEmpty()) {
                        dirStack.peek().getB().increment();
                    }
                    dirStack.push(new Pair<>(dir, new MutableInt()));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public @Nonnull
                FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) {
                    // Anything that is not a directory, including a symbolic link, counts as an
                    // entry and keeps its directory alive.
                    dirStack.peek().getB().increment();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public @Nonnull
                FileVisitResult postVisitDirectory(@Nonnull Path dir, IOException exc) throws IOException {
                    // The walk visits depth first, so the top of the stack must be the directory
                    // being closed; a mismatch means the counters can no longer be trusted.
                    Pair<Path, MutableInt> pair = dirStack.pop();
                    if (!pair.getA().equals(dir)) {
                        throw new IllegalStateException("stack out of sync");
                    }
                    // A zero counter means every file and subdirectory counted here was itself
                    // deleted. The root is handled the same way, so an empty root is deleted too.
                    // Example: root/a/b with b empty gives b=0 and is deleted, then a drops to 0
                    // and is deleted, then root drops to 0 and is deleted.
                    if (pair.getB().get() == 0) {
                        Files.delete(dir);
                        if (!dirStack.isEmpty()) {
                            dirStack.peek().getB().decrement();
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, dir);
        }
    }

    public static void writeStringToFileUTF8(@Nullable Path path, @Nullable String content) {
        if (path == null || content == null) {
            return;
        }
        // Missing parent directories are created first, and the target is created or truncated. An
        // empty string leaves an empty file, while a null path or null content does nothing.
        if (path.getParent() != null && !Files.exists(path.getParent())) {
            try {
                Files.createDirectories(path.getParent());
            } catch (IOException e) {
                throw ExceptionUtil.toUnchecked(e, path.getParent());
            }
        }
        try (OutputStream out = Files.newOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, path);
        }
    }

    public static Path createDirectories(Path dir, FileAttribute<?>... attrs) {
        // An existing path is returned as is, even if it is not a directory.
        if (Files.exists(dir)) {
            return dir;
        }
        try {
            return Files.createDirectories(dir, attrs);
        } catch (IOException ex) {
            throw ExceptionUtil.toUnchecked(ex, dir);
        }
    }

    public static void deleteRecursive(Path... paths) {
        if (paths == null) {
            return;
        }
        for (Path path : paths) {
            deleteRecursive(path);
        }
    }

    public static void deleteRecursive(Path path) {
        if (path == null) {
            return;
        }
        // Links are not followed, so a dangling link is still deleted and a linked directory's
        // contents are left alone: only the link itself goes.
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(path)) {
                    ds.forEach(FileUtil::deleteRecursive);
                } catch (IOException e) {
                    throw ExceptionUtil.toUnchecked(e, path);
                }
            }
            try {
                Files.delete(path);
            } catch (IOException e) {
                throw ExceptionUtil.toUnchecked(e, path);
            }
        }
    }

    public static void deleteRecursiveLog(Path path) {
        if (path == null) {
            return;
        }
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            // A directory whose children could not all be removed is still attempted and logged
            // again, and the walk goes on.
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(path)) {
                    ds.forEach(FileUtil::deleteRecursiveLog);
                } catch (IOException e) {
                    LOG.log(LogLevel.DEBUG_INFO, "Could not delete directory '" + path + "': " + e);
                }
            }
            try {
                Files.delete(path);
            } catch (IOException e) {
                LOG.log(LogLevel.DEBUG_INFO, "Could not delete file '" + path + "': " + e);
            }
        }
    }

    /**
     * Opens a jar file system for reading
     */
    public static FileSystem newJarFileSystem(@Nonnull Path path) throws IOException {
        // A "jar:" URI wrapping the file URI selects the zip file system provider.
        URI uri = URI.create("jar:" + path.toUri());
        return FileSystems.newFileSystem(uri, FS_NO_CREATE_MAP);
    }

    /**
     * Create and open a jar file system for writing
     */
    public static FileSystem newJarFileSystemCreate(@Nonnull Path path) throws IOException {
        URI uri = URI.create("jar:" + path.toUri());
        return FileSystems.newFileSystem(uri, FS_CREATE_MAP);
    }

    public static boolean isFileLocked(String filename) {
        boolean isFileLocked = false;
        RandomAccessFile randomAccessFile = null;

        try {
            File file = new File(filename);
            // A missing file reports false; only a failure to open an existing file for read and
            // write counts as locked.
            if (file.exists()) {
                randomAccessFile = new RandomAccessFile(file, "rw");
            }
        } catch (FileNotFoundException e) {
            isFileLocked = true;
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        return isFileLocked;
    }

    /**
     * Test-only: holds the file open and then exclusively locked, each for the given seconds
     */
    @TestOnly
    public static void exclusiveLock(@Nonnull File file, int seconds) {
        try (RandomAccessFile fis = new RandomAccessFile(file, "rw")) {
            LOG.warning("TEST LOCK on '" + file + "' for " + seconds + " seconds");
            ThreadUtil.sleepSeconds(seconds);
            // Together with the sleep above, the file stays open for twice the given seconds, and
            // exclusively locked only during the second half.
            try (FileLock lck = fis.getChannel().lock()) {
                // This try-with-resources will release all locks when it is finished.
                ThreadUtil.sleepSeconds(seconds);
            }
        } catch (IOException e) {
            LOG.log(Level.SEVERE, file.toString(), e);
        }
    }

    /**
     * @param patterns if null or empty, all files will be collected
     */
    public static void collectPaths(@Nonnull Path root, @Nullable List<String> patterns,
                                    @Nonnull Function<Path, FileVisitResult> consumer) {
        collectPaths(root, patterns, false, consumer);
    }

    /**
     * @param patterns if null or empty, all files will be collected
     */
    public static void collectPaths(@Nonnull Path root,
                                    @Nullable List<String> patterns,
                                    boolean ignoreCase,
                                    @Nonnull Function<Path, FileVisitResult> consumer) {
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public @Nonnull
                FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) {
                    // Whatever the consumer returns steers the walk, so TERMINATE stops it at
                    // once.
                    if (patterns == null || patterns.isEmpty()) {
                        return consumer.apply(file);
                    }

                    for (String pattern : patterns) {
                        Path rel = root.relativize(file);
                        // Patterns are tried in order and the first that applies accepts the file.
                        // A "!" pattern accepts every file whose path relative to root does not
                        // match the rest of the pattern.
                        if (pattern.startsWith("!")) {
                            if (!matchPath(pattern.substring(1), rel.toString(), ignoreCase)) {
                                return consumer.apply(file);
                            }
                        } else if (matchPath(pattern, rel.toString(), ignoreCase)) {
                            return consumer.apply(file);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e1) {
            // Ignore
        }
    }

    /**
     * @param patterns if null or empty, all files will be checked
     */
    public static boolean isAnyPathAvailable(@Nonnull Path root,
                                             @Nullable List<String> patterns,
                                             boolean ignoreCase) {
        MutableBoolean result = new MutableBoolean();
        collectPaths(root, patterns, ignoreCase, p -> {
            result.set(true);
            // Stops the walk at the first accepted file.
            return FileVisitResult.TERMINATE;
        });
        return result.is();
    }

    /**
     * inserts lines after the first line matching afterPattern
     */
    public static void insertLinesAfter(@Nonnull Path sourceFile, @Nonnull String afterPattern,
                                        @Nonnull String lines) throws IOException {
        insertLinesAfter(sourceFile, afterPattern, null, lines);
    }

    /**
     * inserts lines after the first line matching afterPattern and drops the following lines
     * up to the line matching beforePattern (or file end)
     */
    public static void insertLinesAfter(@Nonnull Path sourceFile, @Nonnull String afterPattern,
                                        @Nullable String beforePattern, @Nonnull String lines) throws IOException {
        // The result goes to a sibling file named after the source plus ".replaced", and it
        // replaces the source only when afterPattern matched; otherwise it is deleted and the
        // source stays untouched.
        Path targetFile = sourceFile.getParent().resolve(sourceFile.getFileName().toString() + ".replaced");
        MutableBoolean any = new MutableBoolean();

        try (final Writer writer = new FileWriter(targetFile.toFile())) {
            final MutableBoolean replacing = new MutableBoolean();
            lines(sourceFile.toFile()).forEach(line -> {
                try {
                    // The check comes before the match tests, so the afterPattern line itself is
                    // always kept, while a line matching beforePattern during replacement is
                    // dropped along with the lines before it.
                    if (!replacing.is()) {
                        writer.write(line + StringUtil.SYSTEM_LINE_SEPARATOR);
                    }
                    // Only the first matching line triggers the insertion; the "any" flag blocks
                    // later matches.
                    if (StringUtil.strLike(line.trim(), afterPattern, false) && !any.is()) {
                        writer.write(lines + StringUtil.SYSTEM_LINE_SEPARATOR);
                        any.set();
                        replacing.set();
                    }
                    // With no beforePattern the flag is cleared on the same line it was set, so
                    // nothing is dropped and this acts as a plain insert.
                    if (beforePattern == null || (StringUtil.strLike(line.trim(), beforePattern, false) && any.is())) {
                        replacing.reset();
                    }
                } catch (IOException e) {
                    throw ExceptionUtil.toUnchecked(e, targetFile);
                }
            });
        }

        if (any.is()) {
            Files.move(targetFile, sourceFile, StandardCopyOption.REPLACE_EXISTING);
        } else {
            delete(targetFile.toFile());
        }
    }

    public static void copyTree(Path src, Path dst) throws IOException {
        Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
            @Override
            public @Nonnull
            FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) throws IOException {
                // Resolving the relative part as a string lets src and dst belong to different
                // file system providers, such as a jar file system.
                Path targetFile = dst.resolve(src.relativize(file).toString());
                // Only files are visited, so empty directories are not recreated in dst.
                Files.createDirectories(targetFile.getParent());
                // Without options an existing target file makes the copy fail.
                Files.copy(file, targetFile);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void copyTree(Path src, Path dst, CopyOption... options) throws IOException {
        Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
            @Override
            public @Nonnull
            FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) throws IOException {
                Path targetFile = dst.resolve(src.relativize(file).toString());
                Files.createDirectories(targetFile.getParent());
                Files.copy(file, targetFile, options);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    public static void printDir(OutputStream out, Path dir) {
        if (out == null) {
            return;
        }
        // The PrintStream is not closed, so the caller's stream stays open.
        PrintStream ps = new PrintStream(out);
        try {
            MutableInt indent = new MutableInt();
            Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
                @Override
                public @Nonnull
                FileVisitResult preVisitDirectory(@Nonnull Path dir,
                                                  @Nonnull BasicFileAttributes attrs) {
                    // Made absolute so that a relative root such as an empty path still has a name
                    // to print.
                    ps.println(StringUtil.pad(indent.get() * 2) + "[" + dir.toAbsolutePath().getFileName() + "]");
                    indent.increment();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public @Nonnull
                FileVisitResult visitFile(@Nonnull Path file,
                                          @Nonnull BasicFileAttributes attrs) {
                    ps.println(StringUtil.pad(indent.get() * 2) + file.getFileName().toString());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public @Nonnull
                FileVisitResult postVisitDirectory(@Nonnull Path dir, IOException exc) {
                    indent.decrement();
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e1) {
            // Ignore
        }
    }

    /**
     * Returns the latest file within given folder filtered by pattern
     */
    @Nullable
    public static Path latestOf(@Nonnull Path dir, @Nullable String pattern) {
        // Directories are skipped, so an empty folder or one holding only directories yields null.
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(p -> {
                if (Files.isDirectory(p)) {
                    return false;
                }
                if (pattern == null) {
                    return true;
                }
                return StringUtil.strLike(p.getFileName().toString(), pattern, true);
            }).sorted((o1, o2) -> {
                try {
                    // The negation sorts the newest file first.
                    return -Files.getLastModifiedTime(o1).compareTo(Files.getLastModifiedTime(o2));
                } catch (IOException e) {
                    // A timestamp that cannot be read aborts the whole search, and the catch below
                    // then turns it into a null result.
                    ControlFlowBreakRuntimeException.throwIt();
                    return 0;
                }
            }).findAny().orElse(null);
        } catch (IOException | ControlFlowBreakRuntimeException ignored) {
        }
        return null;
    }

    /**
     * Stores the original line and with an internal mod counter the modified lines.
     *
     * @see FileUtil#replaceLines(Path, Path, Consumer)
     */
    public record ReplacingLine(@Nonnull String line,
                                @Nonnull ModCountArrayList<String> replacingLines) {
        public static ReplacingLine of(@Nonnull String line) {
            ModCountArrayList<String> replacingLines = new ModCountArrayList<>();
            replacingLines.add(line);
            return new ReplacingLine(line, replacingLines);
        }

        public int getModCount() {
            return this.replacingLines.getModCount();
        }

        /**
         * Deletes the line (with all generated lines)
         */
        public void deleteLine() {
            this.replacingLines.clear();
        }

        /**
         * Deletes the line and replaces it with a new one
         *
         * @param newLine - Use null to delete only
         */
        public void replaceLine(@Nullable String newLine) {
            deleteLine();
            if (newLine != null) {
                this.replacingLines.add(newLine);
            }
        }

        /**
         * Adds a new line
         *
         * @param newLines - Use null to do nothing
         */
        public void add(@Nullable String newLines, Object... args) {
            if (newLines == null) {
                return;
            }
            if (args != null) {
                // An argument array is present even when the caller passes none, so the text
                // always goes through formatted and a literal % must be written as %%.
                this.replacingLines.add(newLines.formatted(args));
            } else {
                this.replacingLines.add(newLines);
            }
        }
    }

    /**
     * Writes the lines of the source file to the target file, replaced by the consumer where it changed them.
     * It works with a stream, so the file can be very large
     *
     * @return true when some replacements were done, otherwise false
     */
    public static boolean replaceLines(@Nonnull Path sourceFile, @Nonnull Path targetFile,
                                       @Nonnull Consumer<ReplacingLine> replacer) throws IOException {
        try (LazyFileWriter writer = new LazyFileWriter(targetFile.toFile())) {
            var anyChange = new MutableBoolean();
            lines(sourceFile.toFile()).forEach(line -> {
                var replacingLine = ReplacingLine.of(line);
                int modCount = replacingLine.getModCount();
                replacer.accept(replacingLine);
                // Every ReplacingLine starts with the original line already added, so any call
                // that changes the list counts as a change, even one that writes back the same
                // text. An emptied list writes nothing, which removes the line.
                if (modCount != replacingLine.getModCount()) {
                    anyChange.set(true);
                    replacingLine.replacingLines().forEach(newLine -> {
                        try {
                            writer.write(newLine + StringUtil.SYSTEM_LINE_SEPARATOR);
                        } catch (IOException e) {
                            throw ExceptionUtil.toUnchecked(e, targetFile);
                        }
                    });
                } else {
                    try {
                        writer.write(line + StringUtil.SYSTEM_LINE_SEPARATOR);
                    } catch (IOException e) {
                        throw ExceptionUtil.toUnchecked(e, targetFile);
                    }
                }
            });
            return anyChange.get();
        } catch (UncheckedException e) {
            if (e.getCause() instanceof IOException ioe) {
                throw ioe;
            }
            throw e;
        }
    }

    /**
     * Returns the position before the last ending '}' character or -1 when not found or an IO error happend.
     * It does not guarantees even for java classes that this is the last context end. When any annotation is in
     * front of the last method, it will be on that position
     */
    public static int posBeforeLastJavaClassEnding(@Nullable Path sourceFile) {
        if (sourceFile == null) {
            return -1;
        }
        int pos = 0;
        int lastBracketPos = -1;
        try (InputStream in = Files.newInputStream(sourceFile)) {
            // The count is a byte offset, not a character offset. Example: "a{b}" gives 3, the
            // offset of the closing brace, so inserting there places text just before it.
            for (int read = in.read(); read != -1; read = in.read()) {
                if (read == '}') {
                    lastBracketPos = pos;
                }
                pos++;
            }
            return lastBracketPos;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Inserts a buffer at given pos, when the pos is in the right range. When the buffer has no length, nothing will be done.
     * It is better for the user to use {@link #posBeforeLastJavaClassEnding(Path)} to get the correct position for Java-code
     *
     * @param pos begins with 0, which is on beginning of the file
     */
    public static void insertAt(@Nonnull Path targetFile, int pos, @Nullable byte[] buffer) throws IOException {
        Objects.requireNonNull(targetFile, "targetFile");
        // A null buffer returns before pos is validated, whereas an empty buffer returns only
        // after pos has been checked against the file size.
        if (buffer == null) {
            return;
        }
        if (pos < 0) {
            throw new IllegalArgumentException("pos must not be negative");
        }
        long fileSize = Files.size(targetFile);
        // pos equal to the file size is allowed and appends. Example: "abcd" with pos 2 and buffer
        // "XY" becomes "abXYcd".
        if (pos > fileSize) {
            throw new IllegalArgumentException("pos " + pos + " is greater than file size " + fileSize);
        }
        if (buffer.length == 0) {
            return;
        }

        // The temp file is created in the same directory so the atomic move below stays on one
        // file store.
        Path tempFile = Files.createTempFile(targetFile.getParent(), targetFile.getFileName().toString(), ".tmp");
        try {
            try (FileChannel src = FileChannel.open(targetFile, StandardOpenOption.READ);
                 FileChannel dst = FileChannel.open(tempFile, StandardOpenOption.WRITE)) {
                transfer(src, dst, 0, pos);
                dst.write(ByteBuffer.wrap(buffer));
                transfer(src, dst, pos, fileSize - pos);
            }
            Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(tempFile);
            throw e;
        }
    }

    private static void transfer(FileChannel src, FileChannel dst, long position, long count) throws IOException {
        long transferred = 0;
        while (transferred < count) {
            // transferTo may copy fewer bytes than asked, hence the loop; a zero result ends it so
            // an early end of file cannot spin forever.
            long n = src.transferTo(position + transferred, count - transferred, dst);
            if (n <= 0) {
                break;
            }
            transferred += n;
        }
    }
}
