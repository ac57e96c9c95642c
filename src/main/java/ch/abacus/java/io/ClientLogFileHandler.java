/*
 * Writes each accepted log record to a per-day file whose name joins the current date with a
 * pattern, and flushes after every record. Each constructor sets the level and pattern, then
 * postInit installs a formatter and an output stream that discards bytes. The first publish, and
 * any publish on a later date, opens that day's file in append mode. Unless locking is off, a
 * sibling .lck file is opened once and its channel lock is held around each write. publish and
 * close synchronize on the handler, and the shared date formatter is guarded by its own monitor.
 */
package ch.abacus.java.io;

import ch.abacus.java.IDEUtil;
import ch.abacus.java.LogFormatterBase;
import ch.abacus.java.LogUtil;
import ch.abacus.java.PropertiesUtil;
import ch.abacus.java.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import javax.annotation.concurrent.GuardedBy;

/**
 * This FileHandler writes input directly to a daily logfile on every publish-call and immediately flushes.<br>
 * There is currently no shutdown hook implemented.
 */
public class ClientLogFileHandler extends StreamHandler implements AutoCloseable {
	/**
	 * SimpleDateFormat is not thread-safe, and this instance is shared by every handler, so
	 * publish formats only while holding its monitor.
	 */
	@GuardedBy("SORT_DATE_FORMAT")
	private static final SimpleDateFormat SORT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	private static final String LB_ID;
	static {
		// LB_ID stays null when the system property is absent; otherwise a value such as 3 gives
		// "LB-3", which generate appends to file names only in no-locking mode.
		final String s = IDEUtil.isNewLB() ? Integer.toString(PropertiesUtil.getLoadBalancingNumber()) : System.getProperty("ch.abacus.loadbalancing.instance");
		LB_ID = s != null ? "LB-" + s : null;
	}

	private FileOutputStream mLockStream;
	private String mToday;
	private String mPattern;
	private String mLogPath;
	private String mLogFormatterClass;
	private final boolean mNoLocking;

	/**
	 * For a user.dir of /opt/app/bin this resolves to /opt/app/log.
	 */
	private static final File LOG_DIR = new File(new File(System.getProperty("user.dir")).getParentFile(), "log");

	public ClientLogFileHandler(final String pattern, final Level logLevel, final String logPath) throws SecurityException {
		this.mPattern = pattern;
		this.mLogPath = logPath;
		// Locking is on for both explicit constructors, and mLogFormatterClass stays null, so
		// postInit uses initFormatter.
		this.mNoLocking = false;
		setLevel(logLevel);

		postInit();
	}

	public ClientLogFileHandler(final String pattern, final String subDir) {
		this.mPattern = pattern;
		this.mLogPath = new File(getLogDir(), subDir).getAbsolutePath();
		this.mNoLocking = false;
		setLevel(Level.WARNING);

		postInit();
	}

	/**
	 * Pattern used for the logfile name.
	 * @return pattern from properties
	 */
	protected String getPattern() {
		// Called from the no-arg constructor, so an override runs before any subclass fields are
		// initialized.
		return LogUtil.getStringProperty(getClass().getName() + ".pattern", "aba");
	}

	public ClientLogFileHandler() throws SecurityException, IOException {
		this.mLogPath = getLogDir().getAbsolutePath();
		String cname = getClass().getName();

		this.mPattern = getPattern();
		final String vmGroup = System.getProperty("ch.abacus.abajvm.vmgroup", null);
		if (vmGroup != null) {
			// The pattern grows from the property base, for example "aba" to "aba-client-g1-pc1";
			// if the host lookup fails, the host suffix is left off.
			this.mPattern += "-client-" + vmGroup;
		}
		else {
			if (Boolean.parseBoolean(System.getProperty("ch.abacus.javaservice", "false").toLowerCase())) {
				this.mPattern += "-server";
			}
		}
		try {
			final String computerName = InetAddress.getLocalHost().getHostName();
			this.mPattern += "-" + computerName;
		} catch (UnknownHostException e) {
			// ignore
		}

		setLevel(LogUtil.getLevelProperty(cname + ".level", Level.WARNING));
		setFilter(LogUtil.getFilterProperty(cname + ".filter", null));

		String subDir = LogUtil.getStringProperty(cname + ".subdir", null);
		if (subDir != null) {
			this.mLogPath = new File(getLogDir(), subDir).getAbsolutePath();
		}
		// Unlike the other constructors, this one defaults to no locking unless the property says
		// otherwise.
		this.mNoLocking = LogUtil.getBooleanProperty(cname + ".nolocking", true);
		mLogFormatterClass = LogUtil.getStringProperty(cname + ".formatter", null);

		postInit();
	}

	/**
	 * Virtual method for getting the directory where the logs will be written to.
	 * If not overridden, it returns LOG_DIR (absolute parent of user.dir + "/log").
	 * @return the File representation for the log directory where logfiles will be written
	 */
	protected File getLogDir() {
		return LOG_DIR;
	}

	protected void initFormatter() {
		this.setFormatter(new LogFormatterBase());
	}

	@SuppressWarnings("resource")
	private void postInit() {
		if (StringUtil.isEmpty(mLogFormatterClass)) {
			initFormatter();
		}
		else {
			try {
				this.setFormatter((Formatter) Class.forName(mLogFormatterClass).newInstance());
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				e.printStackTrace();
				// If the named class cannot be loaded or instantiated, the default formatter is
				// used instead, so a formatter is always set.
				initFormatter();
			}
		}
		// discard output until the first record opens the logfile
		this.setOutputStream(new OutputStream() {
			@Override
			public void write(final int b) {
			}
		});
		try {
			this.setEncoding("ISO-8859-1");
		} catch (UnsupportedEncodingException ex) {
			// ignore
		}
	}

	private String getTodayAsString() {
		return mToday;
	}

	@SuppressWarnings("resource")
	private void open(final File fname) throws IOException {
		final File parent = fname.getParentFile();
		if (parent != null && !parent.exists()) {
			if (!parent.mkdirs()) {
				throw new IOException("Could not create logdirectory: " + parent);
			}
		}
		// lock for writing
		if (mLockStream == null && !mNoLocking) {
			// The lock file is created only once per handler, so later day rollovers reuse the
			// same lock.
			createLockFile();
		}
		final FileOutputStream fout = new FileOutputStream(fname, true);
		final java.io.BufferedOutputStream bout = new java.io.BufferedOutputStream(fout);

		// StreamHandler.setOutputStream flushes and closes the previous stream, so the previous
		// day's file, or the discarding stream, is closed here.
		setOutputStream(bout);
	}

	private void createLockFile() throws IOException {
		InitializationErrorManager em = new InitializationErrorManager();
		setErrorManager(em);

		FileOutputStream lockStream = null;
		String lockFileName = this.mLogPath + File.separator + this.mPattern + ".log.lck";
		// Tries up to 100 times and sleeps 5*tries ms after each failure except the first, from 5
		// ms up to 495 ms; if every try fails, mLockStream stays null and records are written
		// without a lock.
		for (int tries = 0; tries < 100; tries++) {
			try {
				lockStream = new FileOutputStream(lockFileName);
				break;
			} catch (IOException e) {
				if (tries > 0) {
					try {
						Thread.sleep(5 * tries);
					} catch (InterruptedException e1) {
						throw new IOException("Thread interruppted while opening loglockfile: " + lockFileName);
					}
				}
			}
		}
		mLockStream = lockStream;
		// An error reported while the temporary manager is installed is rethrown, and the default
		// ErrorManager is restored only when there was none.
		Exception ex = em.lastException;
		if (ex != null) {
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
			if (ex instanceof SecurityException) {
				throw (SecurityException) ex;
			}
			throw new IOException("Exception: " + ex);
		}
		setErrorManager(new ErrorManager()); // reset ErrorManager
	}

	private File generate() {
		// For example mLogPath/<yyyy-MM-dd>.aba-pc1.log, with "_LB-3" before ".log" only when
		// locking is off and LB_ID is set.
		return new File(mLogPath + File.separator + getTodayAsString() + "." + mPattern
				+ ((mNoLocking && !StringUtil.isEmpty(LB_ID)) ? "_" + LB_ID : "") + ".log");
	}

	public String getLogPath() {
		return mLogPath;
	}

	@Override
	public synchronized void publish(final LogRecord record) {
		if (!isLoggable(record)) {
			return;
		}
		String today;
		synchronized (SORT_DATE_FORMAT) {
			today = SORT_DATE_FORMAT.format(new Date());
		}
		if (mToday == null || !mToday.equals(today)) {
			mToday = today;
			Level oldLevel = getLevel();
			// Setting the level to OFF while opening makes isLoggable reject any record this
			// thread publishes during the open.
			setLevel(Level.OFF);
			try {
				open(generate());
			} catch (IOException ix) {
				reportError(null, ix, ErrorManager.OPEN_FAILURE);
			}
			setLevel(oldLevel);
		}
		try {
			// clear the interrupt flag during I/O and restore it afterwards
			final boolean isThreadInterrupted = Thread.currentThread().isInterrupted();
			// The interrupt flag is cleared because an interrupted thread cannot take a
			// FileChannel lock; if the flag was already gone, the record is dropped.
			if (isThreadInterrupted && !Thread.interrupted()) {
				return;
			}
			try {
				if (mNoLocking) {
					super.publish(record);
					flush();
				}
				else {
					FileLock lock = null;
					try {
						if (null != this.mLockStream) {
							lock = mLockStream.getChannel().lock();
						}
					}
					catch (IOException e) {
						// If the lock cannot be taken, the error is reported and the record is
						// still written without a lock.
						reportError("Unable to lock the logfile.", e, ErrorManager.OPEN_FAILURE);
					}
					try {
						super.publish(record);
						flush();
					}
					finally {
						if (null != lock) {
							lock.release();
						}
					}
				}
			}
			finally {
				if (isThreadInterrupted) {
					Thread.currentThread().interrupt();
				}
			}
		}
		catch (final IOException ix) {
			// Reached by IOExceptions from acquiring or releasing the lock.
			reportError(null, ix, ErrorManager.OPEN_FAILURE);
		}
	}

	@Override
	public synchronized void close() throws SecurityException {
		super.close();
		try {
			if (mLockStream != null) {
				mLockStream.close();
			}
		} catch (Exception ignored) {
		}
		// Cleared so that a later open creates a fresh lock file.
		mLockStream = null;
	}

	private static class InitializationErrorManager extends ErrorManager {
		/**
		 * Only the most recent reported exception is kept.
		 */
		Exception lastException;

		@Override
		public void error(final String msg, final Exception ex, final int code) {
			lastException = ex;
		}
	}
}
