/*
 * Gathers host information on Unix-like systems by running ps, ifconfig, netstat, uname and df as
 * child processes, and by reading files under /etc. Each command method starts the process and has
 * AsynchronousStreamCopy collect its output as text. It then waits for exit and throws
 * IllegalStateException on a non-zero code. On macOS each command runs through bash -c.
 * parsePSAXResult turns ps output into process entries. The permission helpers log a warning
 * rather than throw when a flag cannot be changed.
 */
package ch.abacus.java;

import ch.abacus.java.io.AsynchronousStreamCopy;
import ch.abacus.java.io.AsynchronousStreamCopyProcess;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class UnixUtil
{
	private static final Logger LOG = Logger.getLogger(UnixUtil.class.getSimpleName());

	private static final File ETC_DIR = new File("/etc");

	private UnixUtil() 
	{}

	/** Parses the output of "ps ax"; column positions are taken from the header line. Returns the number of processes found. */
	public static int parsePSAXResult(String psaxResult, Collection<SystemUtil.ProcessInfo> list)
	{
		// Both columns stay -1 until a header line is seen, so lines before the header are
		// skipped.
		int cmdCol = -1;
		int pidCol = -1;
		int count = 0;
		for (String line : StringUtil.lines(psaxResult)) {
			if (line.trim().startsWith("PID")) {
				cmdCol = line.indexOf("CMD");
				if (cmdCol == -1) {
					cmdCol = line.indexOf("COMMAND");
				}
				if (cmdCol == -1) {
					throw new IllegalStateException("Cannot read command from processlist! (Header: "+line+")");
				}
				
				pidCol = line.indexOf("PID");
				if (pidCol != -1) {
					// The pid column ends where the header text PID ends. For header "  PID TTY
					// STAT   TIME COMMAND", pidCol is 5 and cmdCol is 27. The line "    1 ?
					// Ss     0:03 /sbin/init" then yields pid "1" and command "/sbin/init".
					pidCol += "PID".length();
				} else {
					throw new IllegalStateException("Cannot read pid from processlist! (Header: "+line+")");
				}
			} else if (cmdCol > 0 && pidCol > 0 && line.length() >= cmdCol) {
				SystemUtil.ProcessInfo pi = new SystemUtil.ProcessInfo(line.substring(cmdCol).trim(), line.substring(0, pidCol).trim());
				if (!StringUtil.isEmpty(pi.getCmd())
					&& !StringUtil.isEmpty(pi.getPID())) {
					count++;
					// With a null list only the count is produced.
					if (list != null) {
						list.add(pi);
					}
				}
			}
		}

		return count;
	}

	public static String getPSAX() throws IOException, InterruptedException
	{
		ProcessBuilder pb = OSUtil.isMac() ? new ProcessBuilder("bash", "-c", "ps ax") : new ProcessBuilder("ps", "ax");

		AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());

		int cmdResult = ap.waitFor();
		if (cmdResult != 0) {
			// Only this command puts the captured standard output and error into the failure
			// message.
			throw new IllegalStateException(pb.command() + " returned " + cmdResult + "\n[OUT] " + ap.getInputResult() + "\n[ERR] " + ap.getErrorResult());
		}

		return ap.getInputResult();
	}

	public static String getNetworkAdapterInfo() throws IOException, InterruptedException
	{
		ProcessBuilder pb = OSUtil.isMac() ? new ProcessBuilder("bash", "-c", "ifconfig") : new ProcessBuilder("ifconfig");

		AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());

		int cmdResult = ap.waitFor();
		if (cmdResult != 0) {
			throw new IllegalStateException(pb.command() + " returned " + cmdResult);
		}

		return ap.getInputResult();
	}

	public static String getPortUsageInfo() throws IOException, InterruptedException
	{
		// Outside macOS, netstat is called with -p.
		ProcessBuilder pb = OSUtil.isMac() ? new ProcessBuilder("bash", "-c", "netstat") : new ProcessBuilder("netstat", "-p");

		AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());

		int cmdResult = ap.waitFor();
		if (cmdResult != 0) {
			throw new IllegalStateException(pb.command() + " returned " + cmdResult);
		}

		return ap.getInputResult();
	}

	public static String getUName() throws IOException, InterruptedException
	{
		ProcessBuilder pb = OSUtil.isMac() ? new ProcessBuilder("bash", "-c", "uname -a") : new ProcessBuilder("uname", "-a");

		AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());

		int cmdResult = ap.waitFor();
		if (cmdResult != 0) {
			throw new IllegalStateException(pb.command() + " returned " + cmdResult);
		}

		return ap.getInputResult();
	}

	public static String getDiskInfo() throws IOException, InterruptedException
	{
		ProcessBuilder pb = OSUtil.isMac() ? new ProcessBuilder("bash", "-c", "df -H") : new ProcessBuilder("df", "-H");

		AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());

		int cmdResult = ap.waitFor();
		if (cmdResult != 0) {
			throw new IllegalStateException(pb.command() + " returned " + cmdResult);
		}

		return ap.getInputResult();
	}
	
	public static String getEtcHostName()
	{
		File cmd = new File(ETC_DIR, "hostname");

		// A missing file gives null; otherwise the file is read with the platform default charset.
		if (!cmd.exists()) {
			return null;
		}
		
		String ret = FileUtil.readStringFromFile(cmd.getPath(), Charset.defaultCharset().name(), null);
		return StringUtil.trim(ret, '\n');
	}

	/**
	 * reads release properties
	 * from /etc/lsb-release, /etc/os-release
	 * 
	 * @return the properties found
	 */
	@Nonnull
	public static Properties getReleaseProperties()
	{
		Properties result = new Properties();
		for (String line : FileUtil.lines(new File(ETC_DIR, "lsb-release"))) {
			// Lines whose trimmed text starts with # are skipped. Lines without '=' give a null
			// value and are skipped too, and quotes are removed from values.
			if (!line.trim().startsWith("#")) {
				String key = StringUtil.leftOf(line, "=");
				String value = StringUtil.rightOf(line, '=', null);
				if (value != null) {
					value = StringUtil.removeQuotes(value);
					result.setProperty(key, value);
				}
			}
		}
		// Read second, so a key present in both files keeps its value from os-release.
		for (String line : FileUtil.lines(new File(ETC_DIR, "os-release"))) {
			if (!line.trim().startsWith("#")) {
				String key = StringUtil.leftOf(line, "=");
				String value = StringUtil.rightOf(line, '=', null);
				if (value != null) {
					value = StringUtil.removeQuotes(value);
					result.setProperty(key, value);
				}
			}
		}
		return result;
	}

	public static void setReadable(@Nullable File file, boolean readable)
	{
		if (file!=null) {
			// A failed flag change is only logged, and a null file is ignored.
			if (!file.setReadable(readable)) {
				LOG.warning("Could not "+(readable ? "set" : "reset")+" readable flag on: "+file);
			}
		}
	}
	
	public static void setWritable(@Nullable File file, boolean writeable)
	{
		if (file!=null) {
			if (!file.setWritable(writeable)) {
				LOG.warning("Could not "+(writeable ? "set" : "reset")+" writeable flag on: "+file);
			}
		}
	}

	public static void setExecutable(@Nullable File file, boolean executable)
	{
		if (file!=null) {
			if (!file.setExecutable(executable)) {
				LOG.warning("Could not "+(executable ? "set" : "reset")+" executable flag on: "+file);
			}
		}
	}
}
