/*
 * Collects written bytes in memory up to a threshold and, once the base class calls createBackup,
 * in a temp file. Both writeTo methods then deliver the content from whichever store holds it.
 * With setUngzippedWriteTo(true), the stored bytes are read as gzip data and written out
 * decompressed. close deletes the temp file, so the content must be copied out before closing.
 */
package ch.abacus.java.io;

import ch.abacus.java.FileUtil;
import ch.abacus.java.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

public class BackedTempFileOutputStream extends BackedOutputStream {

  /**
   * Set by createBackup and read through getBackFile; it stays null while the content is still
   * held in memory.
   */
  private volatile File mBackFile;

  private boolean mUngzippedWriteTo;

  /**
   * @param threshold the maximum number of bytes to store in memory.
   *        In case the limit is exceeded, buffered contents will be written to a temp file
   */
  public BackedTempFileOutputStream(final int threshold) {
    super(threshold);
  }

  @Override
  protected @Nonnull
  OutputStream createBackup() throws IOException {
    // Each call creates a new temp file, and the stream returned here becomes the base class's
    // backup target.
    mBackFile = FileUtil.createTempFile();
    return new BufferedOutputStream(new FileOutputStream(mBackFile));
  }

  public File getBackFile() {
    return mBackFile;
  }

  public void writeTo(@Nonnull File targetFile) throws IOException {
    if (isBackuped()) {
      // Flushes before reading the file so that bytes still held by the stream chain reach the
      // temp file before the copy below.
      this.flush();

      File sourceFile = getBackFile();
      // If the temp file is missing or empty, nothing happens and the target is neither written
      // nor created; the memory branch below does the same for an empty buffer.
      if (sourceFile.exists() && sourceFile.length() > 0) {
        if (isUngzippedWriteTo()) {
          try (InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(sourceFile)))) {
            FileUtil.writeStreamToFile(
                targetFile.getPath(),
                in);
          }
        }
        else {
          FileUtil.copy(sourceFile, targetFile);
        }
      }
    }
    else {
      ByteArrayOutputStream bout = getMemoryOutputStream();
      if ((bout != null) && bout.size() > 0) {
        if (isUngzippedWriteTo()) {
          try (InputStream in = new GZIPInputStream(bout.getInputStream())) {
            FileUtil.writeStreamToFile(targetFile.getPath(), in);
          }
        }
        else {
          FileUtil.writeStreamToFile(targetFile.getPath(), bout.getInputStream());
        }
      }
    }
  }

  public void deleteBackFile() {
    File sourceFile = getBackFile();
    if (sourceFile != null && sourceFile.exists()) {
      FileUtil.delete(sourceFile);
    }
  }

  /**
   * Returns the size of the bytes as stored, compressed if gzip data was written. Unlike writeTo,
   * it does not flush first.
   */
  public long getSize() {
    if (isBackuped()) {
      return getBackFile().length();
    }
    else {
      return getMemoryOutputStream().size();
    }
  }

  /**
   * Chooses the store and decompression the same way as writeTo(File), but copies into the
   * caller's stream instead of a file.
   */
  public void writeTo(@Nonnull OutputStream out) throws IOException {
    if (isBackuped()) {
      this.flush();
      File sourceFile = getBackFile();
      if (sourceFile.exists() && sourceFile.length() > 0) {
        if (isUngzippedWriteTo()) {
          try (InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(sourceFile)))) {
            StreamUtil.copyStream(in, out);
          }
        }
        else {
          FileUtil.writeFileToStream(
              getBackFile().getPath(), out);
        }
      }
    }
    else {
      ByteArrayOutputStream bout = getMemoryOutputStream();
      if (bout != null) {
        if (isUngzippedWriteTo()) {
          StreamUtil.copyStream(new GZIPInputStream(bout.getInputStream()), out);
        }
        else {
          bout.writeTo(out);
        }
      }
    }
  }

  @Override
  public void close() throws IOException {
    // The base close runs before the temp file is deleted.
    super.close();
    deleteBackFile();
  }

  public boolean isUngzippedWriteTo() {
    return mUngzippedWriteTo;
  }

  public void setUngzippedWriteTo(final boolean ungzippedWriteTo) {
    mUngzippedWriteTo = ungzippedWriteTo;
  }
}
