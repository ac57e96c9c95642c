/*
 * Runs one external process for a BatchJobProcessor and copies its standard output and error into
 * log files under the base directory. The processor's control threads call update repeatedly. Each
 * call reads at most one 4096-byte buffer per stream, and only when bytes are already available.
 * finish removes the job from its owner and closes the log files; it runs once the streams are
 * drained after the process exits, or after a failure to start, open or write. ResultReader reads
 * those log files back line by line, and getProcessInput feeds the process's standard input while
 * recording it in an ".in.log" file.
 */
package ch.abacus.java.io;

import ch.abacus.java.FileUtil;
import ch.abacus.java.OSUtil;
import ch.abacus.java.StreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Class BatchJob
 */
public class BatchJob {

  /**
   * Reads the two captured log files back as line sequences; each file is opened on the first
   * request for its lines and stays open until close.
   */
  public static class ResultReader {

    /**
     * Fixed when the reader is built; a null file, meaning no output had been written, makes the
     * matching getNext method return null.
     */
    private final File mOutFile, mErrFile;

    private volatile FileInputStream mOut, mErr;

    private Iterator<String> mOutLines, mErrLines;

/**
     * Erstellt eine neue ResultReader-Instanz.
     *
     * @param outFile
     * @param errFile
     */
    public ResultReader(final File outFile, final File errFile) {
      mOutFile = outFile;
      mErrFile = errFile;
    }

/**
     * close
     */
    public void close() {
      if (mOut != null) {
        try {
          mOut.close();
        }
        catch (IOException e) {
          LOG.warning("Unable to close: " + mOutFile);
        }
      }
      if (mErr != null) {
        try {
          mErr.close();
        }
        catch (IOException e) {
          LOG.warning("Unable to close: " + mErrFile);
        }
      }
    }

/**
     * getNextErrorLine
     *
     * @return String
     */
    public String getNextErrorLine() {
      // A file that cannot be opened gives null on this call; because mErrLines stays null, the
      // next call tries to open it again.
      if (mErrLines == null) {
        if (mErr == null) {
          if (mErrFile == null) {
            return null;
          }
          try {
            mErr = new FileInputStream(mErrFile);
          }
          catch (FileNotFoundException e) {
            return null;
          }
        }
        // Lines are decoded with CONSOLE_STREAM_CHARSET, the encoding assumed for the raw console
        // bytes copied into the log.
        mErrLines = StreamUtil.lines(
                mErr, CONSOLE_STREAM_CHARSET)
            .iterator();
      }
      // null marks the end of the lines, both here and when the file is absent.
      return mErrLines.hasNext() ? mErrLines.next() : null;
    }

/**
     * getNextOutLine
     *
     * @return String
     */
    public String getNextOutLine() {
      if (mOutLines == null) {
        if (mOut == null) {
          if (mOutFile == null) {
            return null;
          }
          try {
            mOut = new FileInputStream(mOutFile);
          }
          catch (FileNotFoundException e) {
            return null;
          }
        }
        mOutLines = StreamUtil.lines(mOut, CONSOLE_STREAM_CHARSET).iterator();
      }
      return mOutLines.hasNext() ? mOutLines.next() : null;
    }
  }

  private static final Logger LOG = Logger.getLogger(BatchJob.class.getSimpleName());

  /**
   * Uses the cp850 code page on Windows and the JVM default elsewhere; it serves only to decode
   * the captured logs in ResultReader.
   */
  private static final String CONSOLE_STREAM_CHARSET = OSUtil.isWindows() ? "cp850" : Charset.defaultCharset().name();

  private final BatchJobProcessor mOwner;

  private final String mId;

  private final String mJobId;

  private final ProcessBuilder mProcessBuilder;

  private final File mBaseDir;

  /**
   * SimpleDateFormat is not thread-safe, so getStartDateString and getStartTimeString lock the
   * formatter around each use.
   */
  private final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(
      "yyyy-MM-dd");

  private final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat(
      "HHmmssSSS");

  private volatile Process mProcess;

  private IOException mStartException;

  private Writer mProcessInput;

  private volatile Date mStartTime;

  /**
   * Guards update so that two control threads polling the same job never read its streams or use
   * mBuffer at the same time; a thread that loses the race simply skips the job.
   */
  private final AtomicBoolean mUpdating = new AtomicBoolean();

  /**
   * mStarted becomes true only after the launch succeeds, and mFinished becomes true once finish
   * has run; update acts only between the two.
   */
  private volatile boolean mFinished, mStarted;

  private FileOutputStream mOutput, mErrorOutput;

  private volatile File mOutputFile, mErrorOutputFile;

  /**
   * One buffer serves both streams: each read is written out before the next read reuses it.
   */
  private final byte[] mBuffer = new byte[4096];

  private volatile ResultReader mResultReader;

/**
   * Erstellt eine neue BatchJob-Instanz.
   *
   * @param owner
   * @param id
   * @param jobId
   * @param processBuilder
   * @param baseDir
   */
  BatchJob(
      @Nonnull final BatchJobProcessor owner,
      final String id,
      final String jobId,
      final ProcessBuilder processBuilder,
      final File baseDir) {

    mOwner = owner;
    mId = id;
    mJobId = jobId;
    mProcessBuilder = processBuilder;
    mBaseDir = baseDir;
  }

  /**
   * getBaseDir
   *
   * @return File
   */
  public File getBaseDir() {
    return mBaseDir;
  }

  /**
   * getOwner
   *
   * @return BatchJobProcessor
   */
  public BatchJobProcessor getOwner() {
    return mOwner;
  }

  /**
   * getId
   *
   * @return String
   */
  public String getId() {
    return mId;
  }

  /**
   * getJobId
   *
   * @return String
   */
  public String getJobId() {
    return mJobId;
  }

  /**
   * getProcessBuilder
   *
   * @return ProcessBuilder
   */
  public ProcessBuilder getProcessBuilder() {
    return mProcessBuilder;
  }

  /**
   * start
   */
  void start() throws IOException {
    // Set before the launch, so log file names can be built from it even if start fails.
    mStartTime = new Date();
    try {
      mProcess = mProcessBuilder.start();
      mStarted = true;
    }
    catch (IOException e) {
      // A failed start finishes the job, so it leaves the owner and update never polls it; the
      // exception stays available through getStartException.
      finish();
      mStartException = e;
      throw e;
    }
  }

  /**
   * getProcess
   *
   * @return Process
   */
  Process getProcess() {
    return mProcess;
  }

/**
   * getProcessInput
   *
   * @return Writer
   */
  public Writer getProcessInput() {
    // Created once and reused. It dereferences mProcess, so it needs a successful start. Writes go
    // to the process and a copy goes to the job's ".in.log" file.
    if (mProcessInput == null) {
      mProcessInput = new OutputStreamWriter(
          new ForkedOutputStream(
              mProcess.getOutputStream(),
              new LazyFileOutputStream(createFile("in"))));
    }
    return mProcessInput;
  }

  /**
   * getStartException
   * 
   * @return IOException
   */
  public IOException getStartException() {
    return mStartException;
  }

  /**
   * getStartDateTime
   *
   * @return Date
   */
  public Date getStartDateTime() {
    return mStartTime;
  }

/**
   * getStartDateString
   *
   * @return String
   */
  public String getStartDateString() {
    synchronized (DATE_FORMATTER) {
      return DATE_FORMATTER.format(mStartTime);
    }
  }

/**
   * getStartTimeString
   *
   * @return String
   */
  public String getStartTimeString() {
    synchronized (TIME_FORMATTER) {
      return TIME_FORMATTER.format(mStartTime);
    }
  }

  /**
   * finish
   */
  void finish() {
    // Removing the job first frees its place in the owner's job count and stops the control loops
    // from polling it. Nulling the streams makes a repeated finish skip them.
    mOwner.remove(this);
    mFinished = true;
    if (mOutput != null) {
      StreamUtil.close(mOutput);
      mOutput = null;
    }
    if (mErrorOutput != null) {
      StreamUtil.close(mErrorOutput);
      mErrorOutput = null;
    }
  }

/**
   * createFile
   *
   * @param type
   * @return File
   */
  private File createFile(final String type) {
    // Builds names such as "<yyyy-MM-dd>_<HHmmssSSS>_<id>_<jobId>.out.log" in mBaseDir. The start
    // time plus the random job id keep the files of parallel jobs apart.
    return FileUtil.concat(
        mBaseDir,
        getStartDateString() + "_" + getStartTimeString() + "_" + mId + "_"
            + mJobId + "." + type + ".log");
  }

/**
   * createOutputStream
   *
   * @param file
   * @return FileOutputStream
   */
  private FileOutputStream createOutputStream(final File file) {
    // Creates the base directory on demand, so it does not need to exist before the first output
    // arrives.
    FileUtil.mkdirs(mBaseDir);
    try {
      return new FileOutputStream(file);
    }
    catch (FileNotFoundException e) {
      LOG.log(Level.SEVERE, file.getPath(), e);
      // A log that cannot be opened ends the job; the caller sees null and returns, and the bytes
      // already read into mBuffer are dropped.
      finish();
    }
    return null;
  }

/**
   * update
   */
  final void update() {
    // Jobs that are not yet launched or failed to launch are not polled.
    if (!isStarted()) {
      return;
    }
    if (isFinished()) {
      return;
    }
    if (mUpdating.compareAndSet(false, true)) {
      try {
        // The exit is seen before the streams are read: what the process wrote before it is then
        // waiting on the streams.
        boolean exited = !mProcess.isAlive();
        int read = 0;
        try {
          InputStream in = mProcess.getInputStream();
          // Reading only when bytes are available keeps the call from blocking, so one silent
          // process cannot stall the loop over all jobs.
          if (in.available() > 0) {
            read = in.read(mBuffer);
            if (read > 0) {
              if (mOutput == null) {
                mOutputFile = createFile("out");
                mOutput = createOutputStream(mOutputFile);
                if (mOutput == null) {
                  // createOutputStream has already finished the job.
                  return;
                }
              }
              mOutput.write(mBuffer, 0, read);
            }
          }
        }
        catch (IOException e) {
          LOG.log(Level.SEVERE, String.valueOf(mOutputFile), e);
          finish();
          return;
        }
        int readErr = 0;
        try {
          InputStream in = mProcess.getErrorStream();
          if (in.available() > 0) {
            readErr = in.read(mBuffer);
            if (readErr > 0) {
              if (mErrorOutput == null) {
                mErrorOutputFile = createFile("err");
                mErrorOutput = createOutputStream(mErrorOutputFile);
                if (mErrorOutput == null) {
                  return;
                }
              }
              mErrorOutput.write(mBuffer, 0, readErr);
            }
          }
        }
        catch (IOException e) {
          LOG.log(Level.SEVERE, String.valueOf(mErrorOutputFile), e);
          finish();
          return;
        }
        // Both streams reported end of stream.
        if (readErr == -1 && read == -1) {
          finish();
        }
        else {
          // Done on a call that read nothing from a process that had exited before the reads:
          // nothing is left on either stream.
          if (exited && readErr <= 0 && read <= 0) {
            finish();
          }
        }
      }
      finally {
        // The guard is released on every path, including the early returns above.
        mUpdating.set(false);
      }
    }
  }

  /**
   * isFinished
   *
   * @return boolean
   */
  public boolean isFinished() {
    return mFinished;
  }

  /**
   * isStarted
   * 
   * @return boolean
   */
  public boolean isStarted() {
    return mStarted;
  }

  /**
   * getOutputFile
   *
   * @return File
   */
  public File getOutputFile() {
    return mOutputFile;
  }

  /**
   * getErrorOutputFile
   *
   * @return File
   */
  public File getErrorOutputFile() {
    return mErrorOutputFile;
  }

  /**
   * getResultReader
   *
   * @return ResultReader
   */
  public ResultReader getResultReader() {
    // Built once. If it is created before any output exists, it keeps null files and will not see
    // logs written later.
    if (mResultReader == null) {
      mResultReader = new ResultReader(
          getOutputFile(),
          getErrorOutputFile());
    }
    return mResultReader;
  }

  /**
   * closeResultReader
   */
  public void closeResultReader() {
    if (mResultReader != null) {
      mResultReader.close();
    }
  }

  /**
   * stop
   */
  public void stop() {
    Process p = mProcess;
    if (p != null) {
      // Only signals the process. The job finishes when a later update finds it exited with
      // nothing left to read.
      p.destroy();
    }
  }

  /**
   * toString
   *
   * @return String
   */
  @Override
  public String toString() {
    // Gives the command list's string form, for example "[cmd, arg]".
    return mProcessBuilder.command()
        .toString();
  }

}
