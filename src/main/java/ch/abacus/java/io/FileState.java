package ch.abacus.java.io;

import ch.abacus.java.annotation.Reviewed;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A simple file monitor which can be used to check if a file has changed.<br>
 * <i>{@link #isChanged()} also detects file changes which did not happen in this JVM.</i>
 */

@ThreadSafe
@Reviewed("CR-ATK-186")
public final class FileState {

  /**
   * A snapshot taken at construction that never changes. Use refresh() to get a new baseline.
   */
  private final File mFile;

  private final boolean mExists;

  private final long mLastModification;

  private final long mLength;


  private FileState(@Nonnull File file) {
    mFile = file;
    // For a missing file, lastModified() and length() return 0, so a file that stays missing never
    // counts as changed.
    mExists = file.exists();
    mLastModification = file.lastModified();
    mLength = file.length();

  }


  /**
   * Get the {@link File} referenced by this monitor
   *
   * @return the mFile
   */
  @Nonnull
  public File getFile() {
    return mFile;
  }


  /**
   * Detect if the file has been changed.
   *
   * @return <code>true</code> if a change has been detected, <code>false</code> when nothing has been changed.
   */
  public boolean isChanged() {
    return mExists != mFile.exists() || mLastModification != mFile.lastModified() ||
      mLength != mFile.length();

  }


  /**
   * Create an other file state instance representing the current state of the file.
   *
   * @return a at this moment not changed file monitor.
   */
  @Nonnull
  public FileState refresh() {
    // This instance keeps its old snapshot, so isChanged() on it still reports the change.
    return new FileState(mFile);

  }


  /**
   * Get a {@link FileState} monitor for the specified {@link File}.
   *
   * @param file
   *          the {@link File} to monitor
   * @return a the {@link FileState} object for the current state of the file.
   */
  @Nonnull
  public static FileState create(@Nonnull File file) {
    return new FileState(file);
  }


  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    String result = mFile.toString() + " [";

    // CREATED and DELETED take precedence over MODIFIED.
    if (mExists != mFile.exists()) {
      result += mFile.exists() ? "CREATED" : "DELETED";
    } else {
      result += mExists ? "EXISTS" : "MISSING";

      // MODIFIED is only reported when the file existed at both the snapshot and now.
      if (mExists) {
        if (mLastModification != mFile.lastModified() || mLength != mFile.length()) {
          result += ", MODIFIED";
        }
      }
    }

    result += "]";

    return result;
  }

}
