/*
 * Unpacks archives by running external tools as child processes: 7z extracts a whole archive, and
 * tar extracts a single entry. Each method builds a ProcessBuilder and starts it. It wraps the
 * process with AsynchronousStreamCopy so standard output and error can be read back as strings,
 * waits for the exit code, and maps that code to a log message or a RuntimeException. Tool paths
 * come from a system property, else from a fixed Windows location. extractFromZ instead calls tar
 * from the PATH and runs only on Linux. Checked IOException and InterruptedException are rethrown
 * through ExceptionUtil.toUnchecked.
 */
package ch.abacus.java.build;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.OSUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.io.AsynchronousStreamCopy;
import ch.abacus.java.io.AsynchronousStreamCopyProcess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

public class ExtractUtil {

  private static final Logger LOG = Logger.getLogger(ExtractUtil.class.getSimpleName());

  /**
   * Fallback used by get7ZBinaryPath on Windows when its system property is unset; it must exist
   * on disk or extraction throws.
   */
  private static final String DEFAULT_WINDOWS_7Z_EXE = "c:\\Program Files\\7-Zip\\7z.exe";

  /**
   * Fallback used by getTarBinaryPath on Windows when its system property is unset; it must exist
   * on disk or extraction throws.
   */
  private static final String DEFAULT_WINDOWS_TAR_EXE = "c:\\Windows\\SysWOW64\\tar.exe";

  /**
   * Décompresse le fichier {@code src} et extrait tout son contenu dans {@code dstDir}.
   */
  public static void un7zip(final Path src, final Path dstDir) {
    LOG.info("Un7zipping " + src);
    // "e" extracts every file without its archive directories. The output folder is glued directly
    // to -o. -r recurses, and -y answers yes to prompts so the run does not stop for input.
    ProcessBuilder pb = new ProcessBuilder(get7ZBinaryPath(), "e", src.toString(), "-o" + dstDir, "-r", "-y");

    try {
      // The wrapper gathers the child's output and error text, which getInputResult and
      // getErrorResult return after waitFor.
      AsynchronousStreamCopyProcess process = AsynchronousStreamCopy.toString(pb.start());
      int result = process.waitFor();
      // A non-zero exit code is logged. Exit code 1 is a 7z warning; higher codes are errors and throw.
      if (result != 0) {
        LOG.warning("Return: " + result + "\n[OUT] " + process.getInputResult() + "\n[ERR] " + process.getErrorResult());
      }
      if (result > 1) {
        throw new RuntimeException("extraction failed\n" + process.getErrorResult());
      }
    } catch (InterruptedException | IOException e) {
      throw ExceptionUtil.toUnchecked(e);
    }
  }

  /**
   * Extrait le fichier {@code item} d'un fichier {@code src} dans {@code dstDir}.
   * 
   * <p>
   * Requiert tar (sous windows, dans {@link #DEFAULT_WINDOWS_TAR_EXE})
   */
  public static void extractFromZip(final Path src, final String item, final Path dstDir) {
    // Delegates with extractInRoot true, so the entry ends up directly in dstDir.
    extractFromZip(src, item, dstDir, true);
  }

  /**
   * Extrait le fichier {@code item} d'un fichier {@code src} dans {@code dstDir}.
   * 
   * <p>
   * Requiert tar (sous windows, dans {@link #DEFAULT_WINDOWS_TAR_EXE})
   * 
   * @param extractInRoot si vrai, le fichier n'est pas extrait dans son sous-repertoire de l'archive (ex: extraction de
   *          site/config/server.xml, le fichier sera extrait dans dstDir/server.xml)
   */
  public static void extractFromZip(final Path src, final String item, final Path dstDir, boolean extractInRoot) {
    LOG.info(src + "#" + item + " -> " + dstDir);
    // tar writes the entry under its archive path relative to the working directory. The next line
    // sets that directory to dstDir, so the relative item path resolves there.
    ProcessBuilder tar = new ProcessBuilder(getTarBinaryPath(), "-xf", src.toString(), item);
    tar.directory(dstDir.toFile());

    try {
      AsynchronousStreamCopyProcess process = AsynchronousStreamCopy.toString(tar.start());
      int result = process.waitFor();
      if (StringUtil.is(process.getInputResult())) {
        LOG.fine(process.getInputResult());
      }
      // Exit codes other than 0, 1 and 2 match no case and end the method without a log line or
      // exception.
      switch (result) {
        case 0:
          LOG.info("extraction successful");
          if (extractInRoot) {
            // Trace for item site/config/server.xml: the file moves from
            // dstDir/site/config/server.xml to dstDir/server.xml. The loop then deletes
            // dstDir/site/config and dstDir/site, and stops when the parent is dstDir. For an item
            // with no folder, the loop body never runs.
            Path extractedFilePath = dstDir.resolve(item);
            Files.move(extractedFilePath, dstDir.resolve(extractedFilePath.getFileName()));

            Path subDir = extractedFilePath;
            while (!dstDir.equals(subDir.getParent())) {
              subDir = subDir.getParent();
              // Ends the upward walk when a path has no parent, which happens only if dstDir is
              // never met on the way up.
              if (subDir == null) {
                break;
              }
              // Files.delete refuses a non-empty directory. Any other content under these folders
              // therefore surfaces as an unchecked exception through the catch below.
              Files.delete(subDir);
            }
          }
          break;
        case 1:
          LOG.warning("some files failed to extract:\n" + process.getErrorResult());
          break;
        case 2:
          throw new RuntimeException("extraction failed\n" + process.getErrorResult());
      }
    } catch (InterruptedException | IOException e) {
      throw ExceptionUtil.toUnchecked(e);
    }
  }

  /**
   * Same flow as the four-argument extractFromZip, but only on Linux and with tar found on the
   * PATH. The -m flag leaves extracted files with the extraction time instead of stored times, and
   * --no-overwrite-dir keeps the metadata of directories that already exist.
   */
  public static void extractFromZ(final Path src, final String item, final Path dstDir, boolean extractInRoot) {
    if (!OSUtil.isLinux()) {
      throw new UnsupportedOperationException("this method works only in linux");
    }
    LOG.info(src + "#" + item + " -> " + dstDir);
    ProcessBuilder tar = new ProcessBuilder("tar", "-m", "--no-overwrite-dir", "-xf", src.toString(), item);
    tar.directory(dstDir.toFile());

    try {
      AsynchronousStreamCopyProcess process = AsynchronousStreamCopy.toString(tar.start());
      int result = process.waitFor();
      if (StringUtil.is(process.getInputResult())) {
        LOG.fine(process.getInputResult());
      }
      switch (result) {
        case 0:
          LOG.info("extraction successful");
          // Same move and parent-folder cleanup as in extractFromZip, with the same failure on
          // non-empty folders.
          if (extractInRoot) {
            Path extractedFilePath = dstDir.resolve(item);
            Files.move(extractedFilePath, dstDir.resolve(extractedFilePath.getFileName()));

            Path subDir = extractedFilePath;
            while (!dstDir.equals(subDir.getParent())) {
              subDir = subDir.getParent();
              if (subDir == null) {
                break;
              }
              Files.delete(subDir);
            }
          }
          break;
        case 1:
          LOG.warning("some files failed to extract:\n" + process.getErrorResult());
          break;
        // A code of 2 aborts with tar's error text; a code of 1 above only logs a warning and
        // returns normally.
        case 2:
          throw new RuntimeException("extraction failed\n" + process.getErrorResult());
      }
    } catch (InterruptedException | IOException e) {
      throw ExceptionUtil.toUnchecked(e);
    }
  }

  /**
   * Tries the ch.abacus.build.7z.path property first, and then the Windows default if that file
   * exists. Any other case throws UnsupportedOperationException, so non-Windows hosts must set the
   * property.
   */
  private static String get7ZBinaryPath() {
    String path = System.getProperty("ch.abacus.build.7z.path");
    if (StringUtil.is(path)) {
      return path;
    }

    if (OSUtil.isWindows()) {
      if (!Files.exists(Path.of(DEFAULT_WINDOWS_7Z_EXE))) {
        throw new UnsupportedOperationException("Missing windows binary for extracting examplesoft special 7z");
      }
      return DEFAULT_WINDOWS_7Z_EXE;
    } else {
      throw new UnsupportedOperationException();
    }
  }

  private static String getTarBinaryPath() {
    // Its own property: the 7z one names the 7z binary, which does not take tar's arguments.
    String path = System.getProperty("ch.abacus.build.tar.path");
    if (StringUtil.is(path)) {
      return path;
    }

    // As in get7ZBinaryPath, a non-Windows host with no property has no tar path, so
    // extractFromZip fails there while extractFromZ does not use this method.
    if (OSUtil.isWindows()) {
      if (!Files.exists(Path.of(DEFAULT_WINDOWS_TAR_EXE))) {
        throw new UnsupportedOperationException("Missing windows binary for extracting examplesoft special tar");
      }
      return DEFAULT_WINDOWS_TAR_EXE;
    } else {
      throw new UnsupportedOperationException();
    }
  }

}
