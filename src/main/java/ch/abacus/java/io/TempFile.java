/*
 * Creates a temporary file or directory as soon as it is constructed, and deletes it again on
 * close() or cleanup() unless auto-cleanup was switched off. While the instance lives, helpers
 * place copied resources, unzipped resources, nested temp files and UTF-8 text inside it. backup()
 * copies any existing path to a numbered '.bak' sibling and records that copy. cleanup() first
 * deletes the temp content, then restores every recorded backup over its original and deletes the
 * backup copies, including those already restored through restore(). Backup state is kept in plain
 * ArrayLists, so backup, restore and cleanup calls on one instance must not overlap across
 * threads.
 */
package ch.abacus.java.io;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.LogLevel;
import ch.abacus.java.LogUtil;
import ch.abacus.java.MutableBoolean;
import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.TestOnly;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class for handling temporary files/directories. Must be used with a
 * try-with-resources block or call {@link #cleanup()} or use {@link #autoCleanup(boolean)}
 * to deactivate on close behaviour;
 */
public class TempFile implements AutoCloseable {

    /**
     * Used for missing resources and failed restores; the message about undeletable content goes
     * through LogUtil instead.
     */
    public static final Logger LOG = Logger.getLogger(TempFile.class.getSimpleName());
    private static final String BAK_EXT = ".bak";
    /**
     * Upper bound for the numbered suffix: backup() stops after '.bak_10000' and restore() rejects
     * any higher number.
     */
    private static final int MAX_BACKUPS = 10000;

    private final boolean mDirectory;
    private final Path mParent;
    private final String mPrefix;
    private final String mSuffix;
    private final Path mPath;
    /**
     * Decides whether close() runs cleanup(); it starts true, so a plain try-with-resources block
     * deletes the temp path.
     */
    private final AtomicBoolean mAutoCleanup = new AtomicBoolean(true);
    /**
     * Backup copies made by backup() that are not restored yet; cleanup() restores each of them
     * over its original.
     */
    private final List<Path> mBackups = new ArrayList<>();
    /**
     * Backups already restored by a restore() call; cleanup only deletes them.
     */
    private final List<Path> mRestored = new ArrayList<>();

    /**
     * The path is created right here, so a failure surfaces from the constructor as an unchecked
     * exception naming type, parent, prefix and suffix. Null prefix and suffix are stored as ""
     * for the getters, but the raw prefix still selects the directory branch below.
     */
    public TempFile(boolean directory, @Nullable Path parent, @Nullable String prefix, @Nullable String suffix) {
        mDirectory = directory;
        mParent = parent;
        mPrefix = prefix != null ? prefix : "";
        mSuffix = suffix != null ? suffix : "";
        try {
            if (isDirectory()) {
                if (mParent != null) {
                    // With a parent but no prefix, the parent itself becomes the temp directory
                    // (created with any missing ancestors), so cleanup() later empties and deletes
                    // that given directory. With a prefix, a new randomly named directory is
                    // created inside the parent.
                    mPath = prefix != null ? Files.createTempDirectory(mParent, mPrefix) : Files.createDirectories(parent);
                } else {
                    mPath = Files.createTempDirectory(mPrefix);
                }
            } else {
                if (mParent != null) {
                    mPath = Files.createTempFile(mParent, mPrefix, mSuffix);
                } else {
                    mPath = Files.createTempFile(mPrefix, mSuffix);
                }
            }
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, getTypeString() + " Parent: '" + parent + "' Prefix: '" + prefix + "' Suffix: '" + suffix + "'");
        }
    }

    public String getTypeString() {
        return isDirectory() ? "[DIR]" : "[FILE]";
    }

    public boolean isDirectory() {
        return mDirectory;
    }

    @Nullable
    public Path getParent() {
        return mParent;
    }

    @Nonnull
    public String getPrefix() {
        return mPrefix;
    }

    @Nonnull
    public String getSuffix() {
        return mSuffix;
    }

    @Nonnull
    public Path getPath() {
        return mPath;
    }

    @Nonnull
    public File getFile() {
        return getPath().toFile();
    }

    public String getPathString() {
        return getFile().getAbsolutePath();
    }

    public boolean isAutoCleanup() {
        return mAutoCleanup.get();
    }

    public void setAutoCleanup(boolean autoCleanup) {
        mAutoCleanup.set(autoCleanup);
    }

    /**
     * Fluent form of setAutoCleanup, e.g. TempFile.dir().autoCleanup(false) keeps the directory
     * after its try block until cleanup() is called.
     */
    public TempFile autoCleanup(boolean autoCleanup) {
        setAutoCleanup(autoCleanup);
        return this;
    }

    public void cleanup() {
        try {
            Path path = getPath();
            // The flag starts true, and compareAndSet from true means one failed delete turns it
            // off and no later success can turn it back on. For a plain file nothing is walked, so
            // the flag stays true and the file is simply deleted below.
            MutableBoolean contentDeleted = new MutableBoolean(true);
            if (isDirectory()) {
                // The walk calls postVisitDirectory only after all children were visited, so each
                // subdirectory is already empty when its own delete is tried.
                Files.walkFileTree(path, new FileVisitor<Path>() {

                    @Override
                    @Nonnull
                    public FileVisitResult preVisitDirectory(Path dir, @Nonnull BasicFileAttributes attrs) {
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    @Nonnull
                    public FileVisitResult visitFile(Path file, @Nonnull BasicFileAttributes attrs) {
                        contentDeleted.compareAndSet(true, file.toFile().delete());
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    @Nonnull
                    public FileVisitResult visitFileFailed(Path file, @Nonnull IOException exc) {
                        // An unreadable entry does not stop the walk; it stays on disk, which
                        // makes its parent's delete fail and so clears the flag.
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    @Nonnull
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                        // The root is skipped here and left to deleteIfExists below, which runs
                        // only if all content went.
                        if (!path.equals(dir)) {
                            contentDeleted.compareAndSet(true, dir.toFile().delete());
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
            }

            // If anything remained, the root is kept and only a debug message is logged; backups
            // are still restored afterwards.
            if (contentDeleted.is()) {
                Files.deleteIfExists(path);
            } else {
                LogUtil.getLogger("ch.abacus.java.io.TempFile").log(LogLevel.DEBUG_INFO, "Could not delete temp dir '" + getPath() + "' because some content could not be deleted.");
            }

            // Iterates over a copy because restore() removes entries from mBackups during the
            // loop.
            List<Path> backups = new ArrayList<>(mBackups);
            backups.forEach(p -> {
                try {
                    // restore() moves p from mBackups to mRestored, and then the backup copy
                    // itself is deleted. A failure for one backup is logged and the remaining
                    // backups are still handled.
                    restore(p);
                    FileUtil.deleteRecursive(p);
                } catch (RuntimeException e) {
                    LOG.log(Level.SEVERE, "Could not restore '" + p + "': " + e);
                }
            });
            mBackups.clear();
            // Removes backup copies left by explicit restore() calls made before cleanup.
            mRestored.forEach(FileUtil::deleteRecursive);
            mRestored.clear();

        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, getTypeString() + " " + getPath());
        }
    }

    @Override
    public void close() {
        if (isAutoCleanup()) {
            cleanup();
        }
    }

    @Nonnull
    public static TempFile dir() {
        return new TempFile(true, null, null, null);
    }

    @Nonnull
    public static TempFile file() {
        return new TempFile(false, null, null, null);
    }

    @Nonnull
    public static TempFile dir(String prefix) {
        return new TempFile(true, null, prefix, null);
    }

    /**
     * Uses the given path itself as the directory, creating it if missing; cleanup() then deletes
     * its content and the path.
     */
    @Nonnull
    public static TempFile fixDir(Path path) {
        return new TempFile(true, path, null, null);
    }

    @Nonnull
    public static TempFile file(String prefix) {
        return new TempFile(false, null, prefix, null);
    }

    @Nonnull
    public File fileFromResource(@Nonnull Class<?> cls, String resource) {
        return pathFromResource(cls, resource).toFile();
    }

    /**
     * Copies a classpath resource to the same relative path under this directory, creating
     * intermediate directories. Example: "/data/x.xml" lands at <tempdir>/data/x.xml; the leading
     * '/' is dropped because resolving an absolute string would leave the directory. A missing
     * resource only logs a warning, and the returned path then does not exist.
     */
    @Nonnull
    public Path pathFromResource(@Nonnull Class<?> cls, String resource) {
        if (!isDirectory()) {
            throw new IllegalStateException("Can only be called from a directory temp file");
        }

        Path targetPath = getPath().resolve(resource.startsWith("/") ? resource.substring(1) : resource);
        try (InputStream in = cls.getResourceAsStream(resource)) {
            if (in != null) {
                Files.createDirectories(targetPath.getParent());
                FileUtil.streamToFile(in, targetPath.toFile());
            } else {
                LOG.warning("Resource '" + cls.getName() + "#" + resource + "' not found.");
            }
            return targetPath;
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, targetPath);
        }
    }

    /**
     * A missing resource fails with a NullPointerException from requireNonNull instead of the
     * warning that pathFromResource logs.
     */
    public void unzipResource(@Nonnull Class<?> cls, String resource) {
        if (!isDirectory()) {
            throw new IllegalStateException("Can only be called from a directory temp file");
        }

        try {
            FileUtil.unzipDirectory(
                    Objects.requireNonNull(
                            cls.getResourceAsStream(resource)),
                    getFile());
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, getFile());
        }
    }

    /**
     * Creates a new temp file with prefix "test_" and fills it with the resource; a missing
     * resource leaves it empty. The caller owns the result and must close it.
     */
    @TestOnly()
    @Nonnull
    public static TempFile fromResource(@Nonnull Class<?> cls, String resource) {
        TempFile result = file("test_");

        try (InputStream in = cls.getResourceAsStream(resource)) {
            if (in != null) {
                FileUtil.streamToFile(in, result.getPath().toFile());
            } else {
                LOG.warning("Resource '" + cls.getName() + "#" + resource + "' not found.");
            }
            return result;
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, result.getPath());
        }
    }

    @Nonnull
    public String getContentString() {
        return FileUtil.readStringFromFile(getFile());
    }

    @Nonnull
    public String getContentUTF() {
        return FileUtil.readStringFromFileUTF8(getPathString());
    }

    /**
     * The file is created inside this directory, so cleanup() removes it along with everything
     * else; on a file instance the call fails with an unchecked exception.
     */
    public File newTempFile(String prefix, String suffix) {
        try {
            return File.createTempFile(prefix, suffix, getFile());
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, getFile());
        }
    }

    public Path resolve(String rel) {
        return getPath().resolve(rel);
    }

    @Nonnull
    public File getFile(String rel) {
        return new File(getFile(), rel);
    }

    /**
     * The path must exist and must not already be backed up through this instance. Example:
     * "a.txt" is copied to "a.txt.bak"; if that exists, "a.txt.bak_1", "a.txt.bak_2" and so on are
     * tried. The backup path is returned and recorded for cleanup().
     */
    public Path backup(@Nonnull Path path) {
        if (!Files.exists(path)) {
            throw new IllegalArgumentException("Path '" + path + "' does not exist.");
        }
        // mBackups holds backup paths, so each is mapped back to its original as restore() does.
        if (mBackups.stream().anyMatch(b -> b.resolveSibling(b.getFileName().toString().substring(0, b.getFileName().toString().lastIndexOf(BAK_EXT))).equals(path))) {
            throw new IllegalArgumentException("Path '" + path + "' already backed up.");
        }

        Path back = path.getParent().resolve(path.getFileName().toString() + BAK_EXT);
        if (Files.exists(back)) {
            int count = 1;
            back = path.getParent().resolve(path.getFileName().toString() + BAK_EXT + "_" + count);
            while (Files.exists(back)) {
                // Without this bound the search would go on as long as numbered backups exist; at
                // count 10001 it throws.
                if (++count > MAX_BACKUPS)
                    throw new IllegalStateException("backup count overflow");
                back = path.getParent().resolve(path.getFileName().toString() + BAK_EXT + "_" + count);
            }
        }
        try {
            // Directories are copied as a whole tree and files singly; the backup is recorded only
            // after the copy succeeded.
            if (Files.isDirectory(path)) {
                FileUtil.copyTree(path, back);
            } else {
                Files.copy(path, back);
            }
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, path + " -> " + back);
        }
        mBackups.add(back);
        return back;
    }

    /**
     * Takes a backup path, not the original: "a.txt.bak_3" is copied back over "a.txt", replacing
     * it. Everything from the last ".bak" onward is cut off to get the original name.
     */
    public void restore(@Nonnull Path path) {
        if (!Files.exists(path)) {
            throw new IllegalArgumentException("Path '" + path + "' does not exist.");
        }

        String fileName = path.getFileName().toString();
        int i = fileName.lastIndexOf(BAK_EXT);
        if (i < 0) {
            throw new IllegalArgumentException("Path '" + path + "' is not a backup. (missing extension)");
        }

        // A suffix after ".bak" must be a number from 1 to MAX_BACKUPS, optionally preceded by
        // '_'; a non-numeric suffix gets the -1 fallback and is rejected as below 1.
        String backupNr = fileName.substring(i + BAK_EXT.length());
        if (StringUtil.is(backupNr)) {
            int bn = StringUtil.parseInt(backupNr.startsWith("_") ? backupNr.substring(1) : backupNr, -1);
            if (bn < 1) {
                throw new IllegalArgumentException("Path '" + path + "' is not a backup. (missing number)");
            }
            if (bn > MAX_BACKUPS) {
                throw new IllegalArgumentException("Path '" + path + "' is not a backup. (max backup number exceeded)");
            }
        }

        String originalName = fileName.substring(0, i);
        Path targetPath = path.getParent().resolve(originalName);

        try {
            if (Files.isDirectory(path)) {
                // The target's content is cleared first, so files that are missing from the backup
                // do not survive the restore.
                FileUtil.deleteContent(targetPath);
                FileUtil.copyTree(path, targetPath, StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.copy(path, targetPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, path + " -> " + targetPath);
        }

        // Only backups tracked by this instance move to mRestored; restoring an untracked '.bak'
        // path still works, but cleanup() leaves that path alone.
        if (mBackups.remove(path)) {
            mRestored.add(path);
        }
    }

    /**
     * relPath is resolved against the temp path, and missing parent directories are created before
     * writing.
     */
    public Path writeStringToFileUTF8(String relPath, String content) {
        Path result = getPath().resolve(relPath);
        try {
            Files.createDirectories(result.getParent());
        } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, result.getParent());
        }
        FileUtil.writeStringToFileUTF8(result, content);
        return result;
    }

    /**
     * Returns null for a missing file instead of throwing.
     */
    @Nullable
    public String readStringFromFileUTF8(String relPath) {
        Path result = getPath().resolve(relPath);
        if (!Files.exists(result)) {
            return null;
        }
        return FileUtil.readStringFromFileUTF8(result.toString());
    }
}
