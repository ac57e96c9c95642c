/*
 * Gathers Linux host information, either from the /proc file system or by running command-line
 * tools and returning their standard output. Each tool-running getter starts a process, waits for
 * its exit code and throws IllegalStateException on a non-zero code. writeSysInfo chains these
 * getters with UnixUtil's into one sectioned text report. Root detection runs id -u, and
 * getSystemTimes parses the aggregate CPU counters from the first line of /proc/stat.
 */
package ch.abacus.java;

import ch.abacus.java.io.AsynchronousStreamCopy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class LinuxUtil {

    private static final File PROC_DIR = new File("/proc");
    private static final File PROC_STAT_DIR = new File("/proc/stat");

    private LinuxUtil() {
    }

    /**
     * Counts all processes. If a list is given, each process is added with its command line and process id.
     */
    public static int listAllProcesses(@Nullable Collection<SystemUtil.ProcessInfo> list) throws IOException, InterruptedException {
        int count = 0;
        // listFiles returns null if /proc cannot be listed, for example on a system without it;
        // the count then stays 0.
        File[] files = PROC_DIR.listFiles();
        if (files != null) {
            for (File procFile : files) {
                // Only entries whose whole name parses as a number are process directories, so
                // entries such as self or cpuinfo are skipped.
                if (procFile.isDirectory() && StringUtil.isLong(procFile.getName())) {
                    File cmd = new File(procFile, "cmdline");
                    if (cmd.exists()) {
                        String cmdline = FileUtil.readStringFromFile(cmd.getPath(),
                                                                     Charset.defaultCharset().name(),
                                                                     null
                                                                    );
                        // Kernel threads have an empty cmdline, so they are neither counted nor
                        // listed; the result covers only processes with a command line.
                        if (!StringUtil.isEmpty(cmdline)) {
                            count++;
                            if (list != null) {
                                // Arguments in cmdline are separated by NUL characters. trim
                                // removes the trailing one because it strips every character at or
                                // below a space, but the inner separators stay in the string.
                                list.add(new SystemUtil.ProcessInfo(cmdline.trim(), procFile.getName().trim()));
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    public static String getCpuInfo() throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("lscpu");
        var ap = AsynchronousStreamCopy.toString(pb.start());
        // The copier for the started process supplies both the exit code and the captured standard
        // output. A non-zero code throws with the command list in the message, for example
        // "[lscpu] returned 1".
        int cmdResult = ap.waitFor();
        if (cmdResult != 0) {
            throw new IllegalStateException(pb.command() + " returned " + cmdResult);
        }
        return ap.getInputResult();
    }

    public static String getMemoryInfo() throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("free", "-m");
        var ap = AsynchronousStreamCopy.toString(pb.start());
        int cmdResult = ap.waitFor();
        if (cmdResult != 0) {
            throw new IllegalStateException(pb.command() + " returned " + cmdResult);
        }
        return ap.getInputResult();
    }

    public static String getLSBRelease() throws IOException, InterruptedException {
        // If the tool is not installed, start throws IOException before any exit code exists.
        ProcessBuilder pb = new ProcessBuilder("lsb_release", "-a");
        var ap = AsynchronousStreamCopy.toString(pb.start());
        int cmdResult = ap.waitFor();
        if (cmdResult != 0) {
            throw new IllegalStateException(pb.command() + " returned " + cmdResult);
        }
        return ap.getInputResult();
    }


    public static String getVersion(String defaultValue) {
        File cmd = new File(PROC_DIR, "version");
        // A missing /proc/version, as on a non-Linux system, yields defaultValue instead of an
        // exception.
        if (cmd.exists()) {
            return FileUtil.readStringFromFile(cmd.getPath(),
                    Charset.defaultCharset().name(),
                    null
            );
        }
        return defaultValue;
    }

    public static @Nonnull String getVersion() {
        return getVersion("not found");
    }


    /**
     * Writes the kernel version, uname and LSB release, then memory, CPU, disk, network, port and
     * process sections, each headed by a "--- Name ---" line. A failing command ends the report
     * with its exception.
     */
    public static void writeSysInfo(Writer writer) throws IOException, InterruptedException {

        writer.write(getVersion() + "\n\n");

        writer.write(UnixUtil.getUName()+"\n\n");

        writer.write(getLSBRelease() + "\n\n");

        // Each flush hands the sections written so far to the target before the next, possibly
        // slower, command runs. A later failure therefore leaves the earlier sections already
        // delivered.
        writer.flush();

        writer.write("--- Memory ---\n");
        writer.write(getMemoryInfo() + "\n");

        writer.flush();

        writer.write("--- CPU ---\n");
        writer.write(getCpuInfo() + "\n");

        writer.flush();

        writer.write("--- Disks ---\n");
        writer.write(UnixUtil.getDiskInfo() + "\n");

        writer.flush();

        writer.write("--- Network ---\n");
        writer.write(UnixUtil.getNetworkAdapterInfo() + "\n");

        writer.flush();

        writer.write("--- Ports ---\n");
        writer.write(UnixUtil.getPortUsageInfo() + "\n");

        writer.flush();

        ArrayList<SystemUtil.ProcessInfo> ps = new ArrayList<>();
        // listAllProcesses runs while the header string is built and fills ps, so the count in the
        // header is known before the loop prints the entries.
        writer.write("--- " + listAllProcesses(ps) + " Processes ---\n");
        for (SystemUtil.ProcessInfo pi : ps) {
            writer.write(pi + "\n");
        }

        writer.flush();
    }

    /// Determines if KDE desktop is running by checking for existence of ~/.kde directory
    ///
    /// @return `true` if KDE is detected, `false` otherwise
    public static boolean isKDE() {
        // The check looks only at the file system: the path may be a file or a directory, and no
        // running process is inspected.
        return OSUtil.isLinux() && new File(System.getProperty("user.home") + "/.kde").exists();
    }

    /**
     * Returns null when /proc/stat has no first line; otherwise it parses the first four counters
     * of the aggregate cpu line.
     */
    public static SystemTimes getSystemTimes() throws IOException {
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(PROC_STAT_DIR)
                ),
                256)) {
            String line = br.readLine(); // get the first line
            if (line == null) {
                return null;
            }
            // StringTokenizer treats a run of spaces as one separator, so the double space after
            // "cpu" produces no empty token.
            StringTokenizer st = new StringTokenizer(line, " ");
            st.nextToken();// to drop the word cpu
            long user = Long.parseLong(st.nextToken());
            long nice = Long.parseLong(st.nextToken());
            long kernel = Long.parseLong(st.nextToken());
            long idle = Long.parseLong(st.nextToken());
            // The argument order differs from the file order. For the line "cpu  100 5 40 900 ..."
            // the result is SystemTimes(idle 900, kernel 40, user 100, nice 5).
            return new SystemTimes(idle, kernel, user, nice);
        }
    }

    public static boolean isSudo() {
        // Delegates to isRoot, so it reports whether the effective user id is 0, however that came
        // about.
        return isRoot();
    }

    /**
     * Prüft, ob das Programm mit Root-Rechten (UID 0) läuft.
     *
     * @return true, wenn Root-Rechte vorhanden sind, ansonsten false.
     */
    public static boolean isRoot() {
        try {
            // Führt den Befehl "id -u" aus, um die numerische User-ID abzufragen
            Process process = new ProcessBuilder("id", "-u").start();
            
            // Warten auf das Ende des Prozesses
            int exitCode = process.waitFor();
            
            if (exitCode != 0) {
                // Fehlerbehandlung, falls der Befehl fehlschlägt
                return false; 
            }
            
            // Den Output des Befehls lesen
            BufferedReader processOutput = new BufferedReader(
                new InputStreamReader(process.getInputStream())
            );
            String line = processOutput.readLine();
            
            // Wenn die ausgegebene ID "0" ist, sind wir Root
            return line != null && "0".equals(line.trim());
            
        } catch (IOException | InterruptedException e) {
            // Bei Ausnahmen gehen wir davon aus, dass wir keine Root-Rechte haben
            return false;
        }
    }
    
    /**
     * Prüft, ob das Programm mit Root-Rechten läuft, und wirft andernfalls
     * eine IllegalStateException.
     */
    public static void expectRoot() {
        if (!isRoot()) {
            throw new IllegalStateException("Needs to be root! (run with sudo)");
        }
    }
    
}
