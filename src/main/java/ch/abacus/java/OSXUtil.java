/*
 * Gathers macOS system information by running command-line tools and returning their standard
 * output as text. Each command runner starts a ProcessBuilder, passes the process to
 * AsynchronousStreamCopy to capture its output, waits for the exit code, and throws
 * IllegalStateException on any non-zero code. writeSysInfo chains these runners with UnixUtil and
 * LinuxUtil helpers into one sectioned report on a Writer. listAllProcesses and
 * isMacMenuBarDarkMode are separate queries and do not feed that report.
 */
package ch.abacus.java;

import ch.abacus.java.io.AsynchronousStreamCopy;
import ch.abacus.java.io.AsynchronousStreamCopyProcess;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.Nullable;

public final class OSXUtil {
  /**
   * Used only by isMacMenuBarDarkMode to report that detection failed.
   */
  private static final Logger LOG = Logger.getLogger(OSXUtil.class.getSimpleName());

  private OSXUtil() {
  }

  /**
   * Returns the full system_profiler output. On failure the exception message carries the command,
   * the exit code and both captured streams, so the cause is visible without rerunning.
   */
  public static String getSystemProfilerInfo() throws IOException, InterruptedException {
    ProcessBuilder pb = new ProcessBuilder("system_profiler");
    AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());
    int cmdResult = ap.waitFor();
    if (cmdResult != 0) {
      throw new IllegalStateException(pb.command()+" returned " + cmdResult + "\n[OUT] "+ap.getInputResult() + "\n[ERR] "+ap.getErrorResult());
    }
    return ap.getInputResult();
  }

  /**
   * Same flow as getSystemProfilerInfo, applied to sw_vers.
   */
  public static String getSWVers() throws IOException, InterruptedException {
    ProcessBuilder pb = new ProcessBuilder("sw_vers");
    AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());
    int cmdResult = ap.waitFor();
    if (cmdResult != 0) {
      throw new IllegalStateException(pb.command()+" returned " + cmdResult + "\n[OUT] "+ap.getInputResult() + "\n[ERR] "+ap.getErrorResult());
    }
    return ap.getInputResult();
  }

  /**
   * Delegates parsing of the ps output from UnixUtil.getPSAX to UnixUtil.parsePSAXResult, passes
   * the nullable list through, and returns whatever int that parser reports.
   */
  public static int listAllProcesses(@Nullable Collection<SystemUtil.ProcessInfo> list) throws IOException, InterruptedException {
    return UnixUtil.parsePSAXResult(UnixUtil.getPSAX(), list);
  }

  public static String getTop() throws IOException, InterruptedException {
    // Runs through bash -c with -l 1, so top prints a single sample and exits instead of
    // refreshing continuously. On failure only the command and exit code are reported, not the
    // output.
    ProcessBuilder pb = new ProcessBuilder("bash", "-c","top -l 1");
    AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());
    int cmdResult = ap.waitFor();
    if (cmdResult != 0) {
      throw new IllegalStateException(pb.command()+" returned " + cmdResult);
    }
    return ap.getInputResult();
  }

  public static String getVM_STAT() throws IOException, InterruptedException {
    ProcessBuilder pb = new ProcessBuilder("bash", "-c","vm_stat");
    AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());
    int cmdResult = ap.waitFor();
    if (cmdResult != 0) {
      throw new IllegalStateException(pb.command()+" returned " + cmdResult);
    }
    return ap.getInputResult();
  }

  /**
   * Unlike the other runners, this one declares no checked exceptions. Failures to start or wait
   * are rethrown unchecked through ExceptionUtil, with the ProcessBuilder description as context.
   */
  public static String getComputerName() {
    ProcessBuilder pb = new ProcessBuilder("bash", "-c","scutil --get ComputerName");
    AsynchronousStreamCopyProcess ap;
    try {
      ap = AsynchronousStreamCopy.toString(pb.start());
    }
    catch (IOException e) {
      throw ExceptionUtil.toUnchecked(e, pb.toString());
    }
    int cmdResult;
    try {
      cmdResult = ap.waitFor();
    }
    catch (InterruptedException e) {
      throw ExceptionUtil.toUnchecked(e, pb.toString());
    }
    if (cmdResult != 0) {
      throw new IllegalStateException(pb.command()+" returned " + cmdResult);
    }
    // Trimmed so that surrounding whitespace, such as the command's line break, is not part of the
    // returned name.
    return StringUtil.trim(ap.getInputResult());
  }

  /**
     * Write some system info to a writer
     * @param w writer
     */
  public static void writeSysInfo(Writer w) throws IOException, InterruptedException {
    w.write(getSWVers() + "\n\n");
    // Flushing after each section pushes finished output to the writer before the next, possibly
    // slow command runs. A later exception therefore still leaves the earlier sections written.
    w.flush();
    w.write(getSystemProfilerInfo() + "\n\n");
    w.flush();

    w.write("--- "+"Linux Based Info"+" ---\n");
    w.write(LinuxUtil.getVersion() + "\n\n");
    w.write(UnixUtil.getUName() + "\n\n");
    w.flush();

    w.write("--- "+"Memory & CPU"+" ---\n");
    w.write(getVM_STAT() + "\n");
    w.write(getTop() + "\n");
    w.flush();

    w.write("--- "+"Disks"+" ---\n");
    w.write(UnixUtil.getDiskInfo() + "\n");
    w.flush();

    w.write("--- "+"Network"+" ---\n");
    w.write(UnixUtil.getNetworkAdapterInfo() + "\n");
    w.flush();

    w.write("--- "+"Ports"+" ---\n");
    w.write(UnixUtil.getPortUsageInfo() + "\n");
    w.flush();

    ArrayList<SystemUtil.ProcessInfo> ps = new ArrayList<>();
    // listAllProcesses fills ps while the header string is being built, so the header shows its
    // returned number. The loop below then writes one line per collected entry using
    // ProcessInfo.toString.
    w.write("--- " + LinuxUtil.listAllProcesses(ps) + " Processes" + " ---\n");
    for (SystemUtil.ProcessInfo pi : ps) {
      w.write(pi + "\n");
    }
    w.flush();
  }

  public static boolean isMacMenuBarDarkMode() {
    try {
      final Process proc = Runtime.getRuntime().exec(new String[]{"defaults", "read", "-g", "AppleInterfaceStyle"});
      // Waits at most 100 ms. If the process is still running, exitValue throws
      // IllegalThreadStateException, and the catch turns that into light mode.
      proc.waitFor(100, TimeUnit.MILLISECONDS);
      // Exit code 0 means the AppleInterfaceStyle key could be read, which is taken as dark mode.
      // When the key is absent, defaults exits with a non-zero code, giving false.
      return proc.exitValue() == 0;
    } catch (IOException | InterruptedException | IllegalThreadStateException ex) {
      LOG.warning("Could not determine, whether 'dark mode' is being used. Falling back to default (light) mode.");
      return false;
    }
  }
}
