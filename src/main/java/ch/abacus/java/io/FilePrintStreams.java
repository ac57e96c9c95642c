package ch.abacus.java.io;

import ch.abacus.java.FileUtil;
import ch.abacus.java.StreamUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Handles {@link PrintStream}s for different {@link String}s.<br>
 * All streams will be put in the same directory with the same prefix and postfix and different names.<br>
 * Name for specific {@link String} named steams are extracted by replacing invalid file name characters in the {@link String}.
 *
 */
public class FilePrintStreams implements Closeable {

  /**
   * Every stream writes into this directory; the file name is prefix, sanitized name, then
   * postfix.
   */
  private final File mDirectory;
  private final HashMap<String, PrintStream> mStreams =
    new HashMap<String, PrintStream>();

  private final String mPrefix;

  private final String mPostfix;


  public FilePrintStreams(File directory, @Nonnull String prefix,
      @Nonnull String postfix) {
    super();
    mDirectory = directory;
    mPrefix = prefix;
    mPostfix = postfix;
  }


  public FilePrintStreams(File directory) {
    this(directory, "", "");

  }


  /**
   * Get the stream for the given name; the file is only created on the first write.
   */
  @Nonnull
  public PrintStream get(String name) {
    // One stream is kept per name, so repeated calls with the same name return the same
    // PrintStream. The map is a plain HashMap, so get and close must not run concurrently.
    return mStreams.computeIfAbsent(name,
      k -> new PrintStream(new BufferedOutputStream(
        new LazyFileOutputStream(new File(mDirectory, mPrefix
          + FileUtil.replaceInvalidFileNameChars(k, '_') + mPostfix)) {

          @Override
          protected OutputStream createOutputStream() throws IOException {
            OutputStream result = super.createOutputStream();
            // The hook runs only after super.createOutputStream() has returned, so the file exists
            // when it is called.
            FilePrintStreams.this.onFileCreated(getFile());
            return result;
          }
        })));

  }


  /**
   * Called once per stream, on its first write, with the file that was just opened. It does
   * nothing by default.
   */
  protected void onFileCreated(File f) {

  }


  /**
   * @see java.io.Closeable#close()
   */
  @Override
  public void close() {
    // The map is cleared after closing, so a later get with the same name opens a fresh stream.
    mStreams.values().forEach(StreamUtil::close);
    mStreams.clear();

  }

}
