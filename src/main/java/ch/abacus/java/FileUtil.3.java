package ch.abacus.java;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.io.BufferedOutputStream;
import ch.abacus.java.io.FileState;
import ch.abacus.java.io.LazyFileOutputStream;
import ch.abacus.java.zip.ZipInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Helper methods for files.
 */
@Reviewed("dp")
public final class FileUtil {

  private static final Logger LOG = Logger.getLogger(FileUtil.class.getName());

  /** empty file array */
  public static final File[] EMPTY_FILE_ARRAY = new File[0];

  /** A file filter with only directories. */
  public static final FileFilter DIRECTORY_FILE_FILTER = File::isDirectory;

  /**
   * No file is excluded. This is an alternative to giving null as filter parameter in some
   * methods.
   */
  public static final FilenameFilter ACCEPT_ALL = (dir, name) -> true;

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
        if (diffTime >= 0 && diffTime < 300) {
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
     * @return a relative path like 'audio/myTrack.mp3' or null for a file directly in the root, e.g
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
    String path = basePath != null ? getRelative(basePath, file) : null;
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
        if (!isParentOf(targetDirectory, file.getCanonicalFile())) {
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

}
