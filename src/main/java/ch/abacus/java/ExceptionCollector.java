package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.annotation.TestOnly;
import ch.abacus.java.io.BufferedInputStream;
import ch.abacus.java.rs.ProblemDetailInterface;
import ch.abacus.java.security.CryptUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects (Runtime-) exception info. Stacktrace is saved to a file. its name is an MD5 hash based on the stacktrace. Additional programId and additionalData
 * information (not included in the MD5 calculation) is saved to the file directly. The log entry may contain meta information supplied by the application.
 *
 * Implementation: md5(StackTrace) is used as the basic unique ID.
 *
 * Multiple logEntries with the same md5 hash (and obviously the same stackTrace!) are possible. Even the same logEntry string is permitted. Some applications might
 * use the linebased structure, some other like the frequency of an error.
 *
 * Report implemented as a csv. CSV contains some additional informations.
 *
 * <ul>
 *    <li> log - backtrace     [directory]/md5.log</li>
 *    <li> stack - stacktrace  [directory]/md5.txt</li>
 *    <li> log - report        [directory]/reported.log</li>
 * </ul>
 */
@Reviewed("dp")
public class ExceptionCollector {
   private final static Logger LOG = LogUtil.getLogger();
   /**
    * The leading newline puts the marker on its own line. getLoggedCount() therefore counts the
    * marker as one more line.
    */
   private final static String MORE_MARKER = "\n...";

   private final Path mDirectory;

   /**
    * log maps to name.log and stack maps to name.txt (see getPath).
    */
   enum FileType {
      log, stack
   }

   /**
    * Equality uses only hash, timestamp and info. Program id, error number, email and user are
    * ignored, so an update() copy still equals the original.
    */
   public static class LogEntry {
      final private String mHash;
      final private String mTimeStamp;
      final private String mInfo;
      final private String mUser;
      final private String mProgramId;
      final private long   mErrorNr; // not part of equality
      final private String mReceiverEmail;

      protected LogEntry(@Nonnull final String hash, @Nonnull final String timeStamp, @Nullable final String programId, @Nullable final String info) {
         this(hash, timeStamp, programId, info, 0, null, null);
      }

      public LogEntry(@Nonnull final String hash, @Nonnull final String timeStamp, @Nullable final String programId, @Nullable final String info,
                      final long errorNr, @Nullable final String email, @Nullable final String user) {
         mHash = hash;
         mTimeStamp = timeStamp;

         // Data normalization
         mInfo = StringUtil.isEmpty(info) ? null : normalizeDataString(info);

         // brackets enclose the program id in the log string
         String pid = (programId == null) ? "" : programId;
         // toString() and logString() wrap the program id in brackets, and valueOf() splits at the
         // first '[' and ']'. Brackets inside the id are therefore replaced with spaces. A null id
         // becomes "".
         mProgramId = pid.replace('[', ' ').replace(']', ' ');
         mErrorNr = errorNr;
         mReceiverEmail = email;
         mUser = user;
      }

      @Nonnull
      public String getHash() {
         return mHash;
      }

      @Nonnull
      public String getTimeStamp() {
         return mTimeStamp;
      }

      @Nonnull
      public String getTimeStampDisplayFormat() {
         // Throws DateTimeParseException unless mTimeStamp has the SystemUtil.TIME_STAMP_FORMATTER
         // format.
         return LocalDateTime.parse(mTimeStamp, SystemUtil.TIME_STAMP_FORMATTER).format(DateTimeFormatter.ofPattern("dd.MM.yyyy / HH:mm:ss"));
      }

      @Nullable
      public String getInfo() {
         return mInfo;
      }

      public String getProgramId() {
         return mProgramId;
      }

      public String toString() {
         // Format is hash|timestamp[programId]:info, which valueOf() parses back.
         return mHash + "|" + mTimeStamp + "[" + mProgramId + "]" + ((mInfo != null) ? (":" + mInfo) : "");
      }

      /**
       * @return log entry which is used in the context of writing it into ".log" files.
       */
      public String logString() {
         // exists() compares .log lines against this exact string.
         return mInfo != null ? mTimeStamp + "[" + mProgramId + "] " + mInfo : mTimeStamp + "[" + mProgramId + "]";
      }

      public long getErrorNr() {
         return mErrorNr;
      }

      public String getUser() {
         return mUser;
      }

      @Nullable
      public String getReceiverEmail() {
         return mReceiverEmail;
      }

      public boolean equals(Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;

         LogEntry logEntry = (LogEntry) o;

         if (!mHash.equals(logEntry.mHash)) return false;
         if (!mTimeStamp.equals(logEntry.mTimeStamp)) return false;
         return Objects.equals(mInfo, logEntry.mInfo);
      }

      public int hashCode() {
         // Uses the same fields as equals().
         int result = mHash.hashCode();
         result = 31 * result + mTimeStamp.hashCode();
         result = 31 * result + (mInfo != null ? mInfo.hashCode() : 0);
         return result;
      }

      public boolean isReceiverEmailAvailable() {
         return StringUtil.is(mReceiverEmail);
      }

      /**
       * Generates LogEntry from a valueOf string
       *
       * @param s input
       * @return null on failure
       */
      @Nullable
      public static LogEntry valueOf(String s) {
         if (StringUtil.isEmpty(s)) {
            return null;
         }

         // The first '|' ends the hash, so a hash must not contain '|'.
         int pos = s.indexOf('|');
         if (pos == -1) {
            return null;
         }

         final String hash = StringUtil.substring(s, 0, pos);
         if (StringUtil.isEmpty(hash)) {
            return null;
         }

         String timeStamp = StringUtil.substring(s, pos + 1);
         if (StringUtil.isEmpty(timeStamp)) {
            return null;
         }

         String programId = null;

         // Program id [xxxx] opt
         int bracketOpen = timeStamp.indexOf('[');
         int bracketClose = timeStamp.indexOf(']');
         // Both brackets are needed. Only the first pair is cut out of the remainder. Example:
         // "H|T[P]:msg" gives hash H, timestamp T, program id P and info msg.
         if (bracketOpen != -1  &&  bracketClose != -1) {
            programId = timeStamp.substring(bracketOpen + 1, bracketClose);
            timeStamp = timeStamp.substring(0, bracketOpen) + timeStamp.substring(bracketClose + 1);
         }

         // optional message...
         int colonPos = timeStamp.indexOf(':');
         String info = null;
         if (colonPos == -1) {
            // timeStamp:Message not available
            return new LogEntry(hash, timeStamp, programId, null);
         } else {
            info = StringUtil.substring(timeStamp, colonPos + 1);
            timeStamp = StringUtil.substring(timeStamp, 0, colonPos);
            return new LogEntry(hash, timeStamp, programId, info);
         }
      }

      /**
       * Build logEntry from a csv file line
       *
       * @param csvLine input (null on failure)
       * @return logEntry
       */
      @Nullable
      public static LogEntry fromCSVLine(final String csvLine) {
         if (StringUtil.isEmpty(csvLine)) {
            return null;
         }
         final ArrayList<String> items = new ArrayList<>();
         StringUtil.parseSDFString(csvLine, items);
         // Timestamp and hash are mandatory, and any later column may be missing. An unparsable
         // error number falls back to 0.
         if (items.size() < 2) {
            return null;
         }

         // timestamp, hash, program, info, error, email, user
         return new LogEntry(items.get(1), items.get(0), items.size() > 2 ? items.get(2) : null, items.size() > 3 ? items.get(3) : null,
                                    items.size() > 4 ? StringUtil.parseLong(items.get(4), 0L) : 0L, items.size() > 5 ? items.get(5) : null, items.size() > 6 ? items.get(6) : null);
      }

      /**
       * @return converts the LogEntry to a growing csv line (lines) done for 'log' as csv and 'report' files
       */
      @Nonnull
      public String toCSVLine() {
         // The column order must match fromCSVLine(). Null values are written as "", and an empty
         // info is read back as null.
         return StringUtil.toSDF(List.of(getTimeStamp(), getHash(), getProgramId(), StringUtil.onNull(getInfo(), ""), getErrorNr() + "", StringUtil.onNull(getReceiverEmail(), ""), StringUtil.onNull(getUser(), "")));
      }

      /**
       * @return converts the LogEntry to a growing csv line (lines) done for 'log' as csv and 'report' files.
       */
      @Nonnull
      public String toCSVLineWithSignature(@Nonnull final String signature) {
         // The signature follows the last '|', so it must not contain one itself.
         if (signature.contains("|")) {
            throw new IllegalArgumentException("Invalid signature");
         }

         return toCSVLine() + "|" + signature;
      }

      public static LogEntry fromProblemDetail(@Nonnull final ProblemDetailInterface problemDetailInterface) {
         // The problem detail's instance is used as the hash; it may be null, which gives "".
         return new LogEntry(StringUtil.onNull(problemDetailInterface.getInstance(), ""), problemDetailInterface.getTimestamp(), null, problemDetailInterface.getDetail());
      }

      @Nonnull
      public LogEntry update(final long errorNr, @Nullable final String email, @Nullable final String user) {
         // Returns a new entry, because LogEntry has no setters.
         return new LogEntry(mHash, mTimeStamp, mProgramId, mInfo, errorNr, email, user);
      }

      @Nonnull
      public String getDisplayErrorId() {
         // Example: error number 42 with hash H gives "42 (H)". An error number of 0 gives just
         // the hash.
         return (mErrorNr != 0) ? (mErrorNr + " (" + mHash + ")") : mHash;
      }
   }

   /**
    * The directory does not have to exist; log() creates it.
    */
   public ExceptionCollector(@Nonnull final Path directory) {
      mDirectory = directory;
   }

   public Path getDirectory() {
      return mDirectory;
   }

   /**
    * Internal data string normalization.
    *
    * <ul>
    * <li>limit length</li>
    * <li>replace lf with space</li>
    * </ul>
    *
    * @param data input
    * @return normalized string
    */
   @Nonnull
   private static String normalizeDataString(@Nullable String data) {
      if (StringUtil.isEmpty(data)) {
         return "";
      }
      // Text longer than 305 characters is cut to 300 plus " ...", at most 304 characters in all.
      // Example: 400 characters become 304. Lengths 301 to 305 are kept whole, so cutting always
      // shortens the text.
      if (data.length() > 305) {
         data = data.substring(0, 300) + " ...";
      }
      // Newlines become spaces so that one entry is one line in the .log file.
      data = data.replace('\n', ' ');

      return data;
   }

   /**
    * Function calculates (like log) the MD5 hash for exception
    *
    * @param t Throwable
    * @return MD5 for this exception
    */
   @Nonnull
   public static String hashForException(@Nonnull final Throwable t) {
      final String stackTrace = ExceptionUtil.stackTrace(t);
      // Must compute the same hash as log(), because isLogged() and getLoggedCount() locate files
      // by it.
      return Base32Coder.encode(CryptUtil.md5(stackTrace));
   }

   /**
    * Log an exception without usage of an error number. Build stack trace and return md5 hash.
    *
    * @param t              exception
    * @param programId      id of program
    * @param additionalData optional narrative enhancement
    * @return log entry data
    */
   @Nonnull
   public LogEntry log(@Nonnull final Throwable t, @Nonnull final String programId, @Nullable final String additionalData) {
      return log(t, programId, additionalData, 0, null, null);
   }

   /**
    * Build stack trace and return md5 hash. Entry is added to the .log file, the stack trace to the .txt file.
    *
    * @param t              exception
    * @param programId      id of program
    * @param additionalData optional narrative enhancement
    * @param errorNr        error number (0 if none)
    * @param email          optional receiver email
    * @param user           user causing the error
    * @return log entry data
    */
   @Nonnull
   public LogEntry log(@Nonnull final Throwable t, @Nonnull final String programId, @Nullable final String additionalData,
                       final long errorNr, @Nullable final String email, @Nullable final String user) {
      if (!Files.exists(mDirectory)) {
         try {
            Files.createDirectories(mDirectory);
         } catch (IOException e) {
            throw ExceptionUtil.toUnchecked(e, mDirectory);
         }
      }

      final String stackTrace = ExceptionUtil.stackTrace(t);
      // Identical stack traces hash alike and share one .log and one .txt file.
      final String hash = Base32Coder.encode(CryptUtil.md5(stackTrace));
      final String timeStamp = SystemUtil.getTimeStamp();
      final LogEntry logEntry = new LogEntry(hash, timeStamp, programId, additionalData, errorNr, email, user);

      File logFile = getPath(FileType.log, hash).toFile();
      // The limit applies only to the .log file. The size is checked before appending, so the file
      // may exceed the limit by one line. After that, entries are dropped and the marker is
      // appended once.
      if (mMaxLogFileSize != 0  &&  logFile.length() >= mMaxLogFileSize) {
         // log file size exceeded
         if (!FileUtil.endsWith(logFile, MORE_MARKER, StandardCharsets.UTF_8)) {
            FileUtil.appendString(logFile, MORE_MARKER, true, AbaCharset.UTF_8);
         }
      } else {
         FileUtil.appendLine(logFile, logEntry.logString(), true, AbaCharset.UTF_8);
      }

      final String lastStackTrace = FileUtil.readStringFromFileUTF8(getPath(FileType.stack, hash).toString());
      // A trace is appended only if not already present, so repeated exceptions do not grow the
      // .txt file.
      if (!lastStackTrace.contains(stackTrace)) {
         FileUtil.appendString(getPath(FileType.stack, hash).toFile(), stackTrace, true, AbaCharset.UTF_8);
      }

      // logging is done to debug info or warning...
      if (isDebugLog())
         LOG.log(LogLevel.DEBUG_INFO, "#" + logEntry.getHash() + " " + logEntry.getInfo(), t);
      else
         LOG.log(LogLevel.WARNING, "#" + logEntry.getHash() + " " + logEntry.getInfo(), t);

      return logEntry;
   }

   /**
    * Add logEntry to report file (csv)
    *
    * @param le logEntry
    */
   public void markForReport(@Nonnull final LogEntry le) {
      // The report file is reported.log in the same directory, named like a hash log.
      Path p = getPath(FileType.log, "reported");
      FileUtil.appendLine(p.toFile(), le.toCSVLine(), true, AbaCharset.UTF_8);
   }

   /**
    * Check report
    *
    * @param le logEntry
    * @return true, if a valid report entry is available
    */
   public boolean isMarkedForReport(@Nonnull final LogEntry le) {
      try (Stream<String> lines = Files.lines(getPath(FileType.log, "reported"), StandardCharsets.UTF_8)) {
         // A missing or unreadable file counts as not marked. Unparsable lines never match.
         // Matching relies on LogEntry.equals().
         return lines.anyMatch(s -> le.equals(LogEntry.fromCSVLine(s)));
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Read valid logEntry lines from a report file (e.g. from a file renamed on consume).
    *
    * @param file  incl. path
    * @return list of within the file available logEntries, no duplicates removed, no sort applied
    * @throws IOException May fail
    */
   @Nonnull
   public static List<LogEntry> readReportLogEntries(final Path file) throws IOException {
      ArrayList<LogEntry> r = new ArrayList<>();
      // Lines that fromCSVLine() rejects are skipped.
      try (Stream<String> lines = Files.lines(file, StandardCharsets.UTF_8)) {
         lines.forEach(s -> {
            final LogEntry le = LogEntry.fromCSVLine(s);
            if (le != null) {
               r.add(le);
            }
         });
      }

      return r;
   }

   /**
    * Get all logEntries from the report file
    *
    * @return logEntry list
    */
   @Nonnull
   public List<LogEntry> getReportLogEntries() throws IOException {
      Path p = getPath(FileType.log, "reported");
      if (!Files.exists(p)) {
         return Collections.emptyList();
      }

      return readReportLogEntries(p);
   }

   /**
    * @return true, if at least one report logEntry is available
    */
   public boolean isAnyReportLogEntryAvailable() {
      Path p = getPath(FileType.log, "reported");
      if (!Files.exists(p)) {
         return false;
      }

      try (Stream<String> lines = Files.lines(p, StandardCharsets.UTF_8)) {
         return lines.findFirst().isPresent();
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Get all logEntries from the report file and remove the complete file (rename and remove)
    *
    * @return original logEntry list
    */
   @Nonnull
   public List<LogEntry> consumeReportLogEntries() throws IOException {
      Path p = getPath(FileType.log, "reported");
      if (!Files.exists(p)) {
         return Collections.emptyList();
      }

      // The file is renamed before reading, so entries added meanwhile by markForReport() go into
      // a new reported.log rather than being deleted unread.
      Path pRenamed = p.getParent().resolve("reported_" + SystemUtil.getTimeStamp() + ".log");
      Files.move(p, pRenamed);

      List<LogEntry> r = readReportLogEntries(pRenamed);
      // If reading throws, the renamed file is left in place.
      Files.delete(pRenamed);

      return r;
   }

   @Nonnull
   private Path getPath(@Nonnull final FileType fileType, @Nonnull final String name) {
      return switch (fileType) {
         case log -> mDirectory.resolve(name + ".log");
         case stack -> mDirectory.resolve(name + ".txt");
      };
   }


   /**
    * @param t Throwable
    * @return true, if the exception is already logged
    */
   public boolean isLogged(@Nonnull final Throwable t) {
      // An exception counts as logged once its .txt file exists.
      return Files.exists(getPath(FileType.stack, hashForException(t)));
   }

   /**
    * Remove the reported log entries file.
    */
   public void cleanupReportLogEntries() {
      Path p = getPath(FileType.log, "reported");
      if (Files.exists(p)) {
         try {
            Files.delete(p);
         } catch (IOException e) {
            // Ignore
         }
      }
   }

   /**
    * @param t Throwable
    * @return Get the count of logged entries. Works only for logged exceptions.
    */
   public int getLoggedCount(@Nonnull final Throwable t) {
      final Path p = getPath(FileType.log, hashForException(t));
      if (!Files.exists(p)) {
         return 0;
      }

      // Counts '\n' bytes, so no charset decoding is needed. The count stops at Integer.MAX_VALUE.
      try (BufferedInputStream bin = new BufferedInputStream(new FileInputStream(p.toFile()))) {
         int count = 0;

         int read = bin.read();

         // Conversion tolerant...
         while (read != -1) {
            if (read == '\n') {
               if (count == Integer.MAX_VALUE) {
                  break;
               }

               ++count;
            }

            read = bin.read();
         }

         return count;
      } catch (IOException e) {
         return 0;
      }
   }

   /**
    * Remove everything...
    */
   @TestOnly
   public void cleanup() {
      // Files are deleted before their directory, and mDirectory itself is removed last.
      final FileVisitor<Path> fileVisitor = new SimpleFileVisitor<>() {
         @Override
         public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            Files.delete(file);
            return FileVisitResult.CONTINUE;
         }

         @Override
         public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            Files.delete(dir);
            return FileVisitResult.CONTINUE;
         }
      };

      try {
         if (Files.exists(mDirectory)) {
            Files.walkFileTree(mDirectory, fileVisitor);
         }
      } catch (IOException e) {
         throw ExceptionUtil.toUnchecked(e, mDirectory);
      }
   }

   public boolean exists(@Nullable final LogEntry logEntry) {
      if (logEntry == null) {
         return false;
      }

      final Path p = getPath(FileType.log, logEntry.getHash());
      if (!Files.exists(p)) {
         return false;
      }

      try (Stream<String> lines = Files.lines(p, StandardCharsets.UTF_8)) {
         // logString() contains the timestamp, so only a line written for this exact entry
         // matches.
         return lines.anyMatch(s -> s.equals(logEntry.logString()));
      } catch (IOException e) {
         return false;
      }
   }

   /** Max log file size, 0 means unlimited */
   private int mMaxLogFileSize;

   public int getMaxLogFileSize() {
      return mMaxLogFileSize;
   }

   /**
    * Max size for log entries. If the limit is reached, no additional log entries may be appended (issue marker)
    * @param size size. Set to 0 to disable any limitation.
    */
   public void setMaxLogFileSize(final int size) {
      // 0 disables the limit in log(), so negative values are rejected.
      if (size < 0) {
         throw new IllegalArgumentException("negative value is not allowed");
      }

      mMaxLogFileSize = size;
   }

   public ExceptionCollector maxLogFileSize(final int size) {
      setMaxLogFileSize(size);
      return this;
   }

   /**
    * @see #setDebugLog(boolean)
    */
   private boolean mDebugLog = true;

   /**
    * If debugLog is enabled, logging is done to debugInfo (else to warning)
    *
    * @return true, if debugLog is enabled (=> default)
    */
   public boolean isDebugLog() {
      return mDebugLog;
   }

   public void setDebugLog(final boolean debugLog) {
      mDebugLog = debugLog;
   }

   public ExceptionCollector debugLog(final boolean debugLog) {
      setDebugLog(debugLog);
      return this;
   }

   /**
    * Get the saved stacktrace by hashcode
    *
    * @param hash stack trace hash relating to a specific log
    * @return the stacktrace for the given hash
    */
   @Nullable
   public String getStackTraceFromHash(String hash) {
      final Path file = getPath(FileType.stack, hash);
      if (Files.exists(file)) {
         // Read as UTF-8, the same charset log() writes with.
         return FileUtil.readStringFromFile(file.toString(), "UTF-8", null);
      }

      // File does not exist
      return null;
   }

   /**
    * Split server error id into hash and additional component.
    *
    * @param errorId input
    * @return pair (hash, addInfo)
    */
   @Nonnull
   public static Pair<String, String> splitServerErrorId(@Nullable final String errorId) {
      if (StringUtil.isEmpty(errorId)) {
         return new Pair<>(null, null);
      }

      // Splits at the last '|', so the hash may contain '|'. Example: "H|x" gives (H, x). No '|'
      // gives (errorId, null), and empty input gives (null, null).
      final int pos = errorId.lastIndexOf('|');
      if (pos == -1) {
         return new Pair<>(errorId, null);
      }

      final String hash = errorId.substring(0, pos);
      final String addInfo = errorId.substring(pos + 1);
      return new Pair<>(hash, addInfo);
   }
}
