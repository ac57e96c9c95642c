package ch.abacus.java;

import ch.abacus.java.annotation.NonEmpty;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.io.LazyFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.jetbrains.annotations.Contract;

/** Helpers */
@Reviewed("dp")
public final class FileUtil {

  private static final Logger LOG = Logger.getLogger(FileUtil.class.getName());

  /** contains all characters that can be part of a file name */
  public static final CharPot RESTRICTED_FILENAME_CHARACTERS = new CharPot(" ~!#$'()+,-.0123456789;@ABCDEFGHIJKLMNOPQRSTUVWXYZ[]_abcdefghijklmnopqrstuvwxyz{}");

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
    for (int counter = 0; counter < 10000; counter++) {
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
  private static File mCurrentBufferLogFile;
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
}
