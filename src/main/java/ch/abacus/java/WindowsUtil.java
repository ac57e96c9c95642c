package ch.abacus.java;

import ch.abacus.java.io.AsynchronousStreamCopy;
import ch.abacus.java.io.AsynchronousStreamCopyProcess;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class for Windows related functionality
 * 
 */
public final class WindowsUtil {
    /**
     * Create file that contains system information
     * 
     * @param location File where the system information is placed
     * @throws IOException          if there is a problem executing the command
     * @throws InterruptedException if the execution of the command got interrupted
     */
    public static void createSystemInfoFile(File location) throws IOException, InterruptedException {
        // Any older report is removed first, so the existence check in the loop below only sees
        // the file that this run writes.
        FileUtil.delete(location);
        ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "msinfo32", "/report", location.getAbsolutePath());
        AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());
        int cmdResult = ap.waitFor();
        // A non-zero exit code is reported as IllegalStateException, not IOException. Every
        // command method here does the same.
        if (cmdResult != 0) {
            throw new IllegalStateException(pb.command() + " returned " + cmdResult);
        }

        // now we just have to find out when msinfo32 has created the report
        long size = Long.MIN_VALUE;
        // The report counts as finished once two reads taken one second apart give the same
        // length. size starts at Long.MIN_VALUE so the first real length can never match it. The
        // loop has no upper bound: it keeps waiting while the file is missing or still growing.
        while (true) {
            if (location.exists()) {
                if (size == location.length()) {
                    break;
                }
                size = location.length();
            }
            Thread.sleep(1_000);
        }
    }

    /**
     * Returns a string with the detail information for socket ports in use.
     * <p>
     * 
     * Method invokes the command 'netstat -a -b -o' command to determine which ports are used and which processes its used by.
     * The output of the command is returned as a string.
     * 
     * @return Result from netstat command
     * @throws IOException          if there is a problem executing the command
     * @throws InterruptedException if the execution of the command got interrupted
     * @see #getPortUsageInfoList()
     */
    public static String getPortUsageInfo() throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "netstat", "-a", "-b", "-o");
        AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());
        int cmdResult = ap.waitFor();
        if (cmdResult != 0) {
            throw new IllegalStateException(pb.command() + " returned " + cmdResult);
        }
        return ap.getInputResult();
    }

    /**
     * Returns a list with PortInfo's describng the result of 'netstat -a -b -o' command.
     * <p>
     * The method executes the 'netstat -a -b -o' command to get information about ports in use. Based on the output of the
     * command a list of PortInfo is created and returned
     * 
     * @return List of PortInfo describing the found ports
     * @throws IOException          if there is a problem executing the command
     * @throws InterruptedException if the execution of the command got interrupted
     * @see #getPortUsageInfo()
     */
    public static List<SystemUtil.PortInfo> getPortUsageInfoList() throws IOException, InterruptedException {
        List<SystemUtil.PortInfo> result = new ArrayList<>();
        String s = getPortUsageInfo();
        // Parsing relies on the netstat layout: three description lines, one column header line,
        // then the data rows. If the output has fewer lines than that, the result is an empty
        // list.
        Iterator<String> lines = StringUtil.lines(s).iterator();
        // 1st three lines are description
        for (int i = 0; i < 3; i++) {
            if (lines.hasNext() == false) {
                return result;
            }
            lines.next();
        }
        // next line we have a header line
        if (lines.hasNext() == false) {
            return result;
        }
        ArrayList<StringUtil.HeaderItem> items = new ArrayList<>();
        StringUtil.parseHeaderItems(lines.next(), items::add);
        // The cast only holds while mergeSingleSpaceHeaders returns an ArrayList.
        items = (ArrayList<StringUtil.HeaderItem>) StringUtil.mergeSingleSpaceHeaders(items);
        System.out.println(items);
        // after that data
        SystemUtil.PortInfo lastPortInfo = null;
        while (lines.hasNext()) {
            String line = lines.next();
            ArrayList<StringUtil.HeaderItem> values = new ArrayList<>();
            StringUtil.parseHeaderItems(line, values::add);
            values = (ArrayList<StringUtil.HeaderItem>) StringUtil.mergeSingleSpaceHeaders(values);
            // A row with four or more columns starts a new entry. The previous pending entry is
            // added first, because the executable and service lines that follow belong to the
            // entry above them.
            if (values.size() >= 4) {
                // in this case we have items relating of Proto Local Foreign State PID
                if (lastPortInfo != null) {
                    result.add(lastPortInfo);
                }
                // With five columns the state is at index 3 and the PID at index 4. With four
                // columns (for example, a row with no state) the state is "" and the PID is taken
                // from index 3.
                lastPortInfo = new SystemUtil.PortInfo(values.get(0).getTitle(), values.get(1).getTitle(), values.get(2).getTitle(),
                        values.size() > 4 ? values.get(3).getTitle() : "", "", "",
                        values.size() > 4 ? values.get(4).getTitle() : values.get(3).getTitle());
            } else {
                // now can also have a line with executable [...] and then service
                if (line.trim().startsWith("[")) {
                    if (lastPortInfo != null) {
                        lastPortInfo = lastPortInfo.changeExecutable(StringUtil.removeBrackets(line.trim()));
                    }
                } else if (!StringUtil.isEmpty(line)) {
                    if (lastPortInfo != null) {
                        lastPortInfo = lastPortInfo.changeService(line.trim());
                    }
                }

            }
        }
        // The last pending entry is only added here, because no later data row follows to flush
        // it.
        if (lastPortInfo != null) {
            result.add(lastPortInfo);
        }
        return result;
    }

    /**
     * Returns the result of the 'ipconfig -all' command.
     * <p>
     * The method executes the 'ipconfig -all' to get information about all network addapters. The output of the command is
     * returned as a string.
     * 
     * @return Result of the 'ipconfig -all' command
     * @throws IOException          if there is a problem executing the command
     * @throws InterruptedException if the execution of the command got interrupted
     */
    public static String getNetworkAdapterInfo() throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "ipconfig", "-all");
        AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());
        int cmdResult = ap.waitFor();
        if (cmdResult != 0) {
            throw new IllegalStateException(pb.command() + " returned " + cmdResult);
        }
        return ap.getInputResult();
    }

    /**
     * Return OS versions information.
     * <p>
     * The information is determined by executing the 'ver' ocmmand.
     * 
     * @return Result of the 'ver' command
     * @throws IOException          if there is a problem executing the command
     * @throws InterruptedException if the execution of the command got interrupted
     */
    public static String getVersion() throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "ver");
        AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());
        int cmdResult = ap.waitFor();
        if (cmdResult != 0) {
            throw new IllegalStateException(pb.command() + " returned " + cmdResult);
        }
        // The output is trimmed, so no surrounding blank lines or line breaks are returned.
        return ap.getInputResult().trim();
    }

    /**
     * Return the operatiung system version information.
     * <p>
     * Information is determined by executing the 'systeminfo | findstr /C:"OS"' command.
     * 
     * @return Information about the installed windows OS
     * @throws IOException          if there is a problem executing the command
     * @throws InterruptedException if the execution of the command got interrupted
     */
    public static String getVersionDetail() throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "systeminfo", "|", "findstr", "/C:\"OS\"");
        AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());
        int cmdResult = ap.waitFor();
        if (cmdResult != 0) {
            throw new IllegalStateException(pb.command() + " returned " + cmdResult);
        }
        return ap.getInputResult().trim();
    }

    /**
     * Execute 'wmic' command and returna string with the command result.
     * 
     * @param args Arguments to give to the wmic command
     * @return Result of the wmic command as a string
     * @throws IOException          if there is a problem executing the command
     * @throws InterruptedException if the execution of the command got interrupted
     */
    private static String getWMICInfo(String... args) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "wmic");
        // command() returns the builder's own list, so the caller's arguments are appended after
        // "wmic".
        pb.command().addAll(Arrays.asList(args));
        AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());
        int cmdResult = ap.waitFor();
        if (cmdResult != 0) {
            throw new IllegalStateException(pb.command() + " returned " + cmdResult);
        }
        return ap.getInputResult().trim();
    }

    /**
     * Returns memory information for the computer.
     * <p>
     * The information is obtained by calling the wmic command several times with different parameters. The information is
     * returned as a string.
     * 
     * @return String describing current memory usage
     * @throws IOException          if there is a problem executing the command
     * @throws InterruptedException if the execution of the command got interrupted
     */
    public static String getMemoryInfo() throws IOException, InterruptedException {
        // Five separate wmic processes are run. Each trimmed result is followed by a newline, so
        // every value sits on its own line.
        return getWMICInfo("computersystem", "get", "TotalPhysicalMemory", "/Value") + "\n"
                + getWMICInfo("os", "get", "FreePhysicalMemory", "/Value") + "\n"
                + getWMICInfo("os", "get", "FreeVirtualMemory", "/Value") + "\n"
                + getWMICInfo("os", "get", "TotalVirtualMemorySize", "/Value") + "\n"
                + getWMICInfo("os", "get", "TotalVisibleMemorySize", "/Value") + "\n";
    }

    /**
     * Returns information about the CPUs present in the computer.
     * <p>
     * The information is obtained by calling the wmic command. The information is returned as a string.
     * 
     * @return String describing the CPUs
     * @throws IOException          if there is a problem executing the command
     * @throws InterruptedException if the execution of the command got interrupted
     */
    public static String getCpuInfo() throws IOException, InterruptedException {
        return getWMICInfo("cpu", "list");
    }

    /**
     * Returns information about the local disks present in the computer.
     * <p>
     * The information is obtained by calling the wmic command. The information is returned as a string.
     * 
     * @return String describing the local disks
     * @throws IOException          if there is a problem executing the command
     * @throws InterruptedException if the execution of the command got interrupted
     */
    public static String getDiskInfo() throws IOException, InterruptedException {
        return getWMICInfo("logicaldisk", "list");
    }

    /**
     * Returns the result of calling 'tasklist' command on the computer.
     * 
     * @return String describing the running processes
     * @throws IOException          if there is a problem executing the command
     * @throws InterruptedException if the execution of the command got interrupted
     */
    public static String getTaskList() throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "tasklist");
        AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());
        int cmdResult = ap.waitFor();
        if (cmdResult != 0) {
            throw new IllegalStateException(pb.command() + " returned " + cmdResult);
        }
        return ap.getInputResult();
    }

    /**
     * Returns the result of calling 'systeminfo' command on the computer.
     * 
     * @return String describing the system
     * @throws IOException          if there is a problem executing the command
     * @throws InterruptedException if the execution of the command got interrupted
     */
    public static String getSysInfo() throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "systeminfo");
        AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());
        int cmdResult = ap.waitFor();
        if (cmdResult != 0) {
            throw new IllegalStateException(pb.command() + " returned " + cmdResult);
        }
        return ap.getInputResult();
    }

    /**
     * Writes high level information about the computer into the provided writer..
     * <p>
     * The information is obtained by calling various commands. The information is written to the writer section by section.
     * 
     * @param w Writer where the information is to be written to
     * @throws IOException          if there is a problem executing the command
     * @throws InterruptedException if the execution of the command got interrupted
     */
    public static void writeSysInfo(Writer w) throws IOException, InterruptedException {
        // The writer is flushed after every section. Sections already written stay in the writer
        // even if a later command throws or takes a long time.
        w.write("--- OS ---\n");
        w.write(getVersionDetail() + "\n");
        w.flush();

        w.write("--- Memory ---\n");
        w.write(getMemoryInfo() + "\n");
        w.flush();

        w.write("--- CPU ---\n");
        w.write(getCpuInfo() + "\n");
        w.flush();

        w.write("--- Disks ---\n");
        w.write(getDiskInfo() + "\n");
        w.flush();

        w.write("--- Network ---\n");
        w.write(getNetworkAdapterInfo() + "\n");
        w.flush();

        w.write("--- Ports ---\n");
        // This writes the raw netstat text, not the parsed list.
        w.write(getPortUsageInfo() + "\n");
        w.flush();

        w.write("--- Processes ---\n");
        w.write(getTaskList() + "\n");
        w.flush();

        w.flush();
    }

    /**
     * Takes a string value and returns it with environment tags resolved to actual values.
     * 
     * @param value A string value that may contain environment tags
     * @return The value with all environment tags replaced by the values
     */
    public static @Nonnull String resolveEnvironmentTags(@Nullable String value) {
        // A null or empty value returns "" instead of null.
        if (StringUtil.isEmpty(value)) {
            return "";
        }
        Converter<String, String> converter = PropertiesUtil.asConverter(SystemUtil.getEnvironment());
        StringBuilder sb = new StringBuilder();
        // Tags have the form %NAME%, and NAME is looked up in the environment. For example,
        // "%TEMP%\x" becomes the TEMP value followed by "\x".
        StringUtil.replaceTag(sb, value, converter, "%", "%");
        return sb.toString();
    }

    /**
     * Takes a properties instance and return it with all values resolved. Resolving happens by looking at tags in the value. If a
     * tag is of the form %XXX% then XXX is resolved to a environment value.
     * 
     * @param properties A Properties instance to be resolved
     * @return The given properties with values resolved to environment values, or an empty properties if null was specified
     */
    public static @Nonnull Properties resolveEnvironmentTags(@Nullable Properties properties) {
        // A null argument gives a new empty Properties. Otherwise the given instance is changed in
        // place and then returned.
        if (properties == null) {
            properties = new Properties();
        }
        Converter<String, String> converter = PropertiesUtil.asConverter(SystemUtil.getEnvironment());
        // stringPropertyNames() returns a set that is not backed by the Properties, so setProperty
        // inside the loop is allowed. Only entries whose key and value are both Strings are
        // resolved.
        for (String key : properties.stringPropertyNames()) {
            StringBuilder sb = new StringBuilder();
            StringUtil.replaceTag(sb, properties.getProperty(key), converter, "%", "%");
            properties.setProperty(key, sb.toString());
        }
        return properties;
    }

    /**
     * Returns properties with information about a certificate.
     * <p>
     * This method uses the powershell.exe to get the information by executing the command:
     * <code>powershell.exe Get-PfxCertificate -FilePath <i>file</i>
     * </code>
     * </p>
     * 
     * @param file Certificate file to use
     * @return A Properties instance containing information about the certificate. The values correspond to the values returned by
     *         the powershell command
     * @throws InterruptedException if the execution of the command got interrupted
     * @throws IOException          if the properties could not be returned
     */
    public static @Nonnull Properties getCertificateValues(Path file) throws InterruptedException, IOException {
        Properties props = new Properties();
        ProcessBuilder pb = new ProcessBuilder("powershell.exe", "Get-PfxCertificate", "-FilePath",
                file.toAbsolutePath().toString());
        AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());

        // The command gets five seconds. After that the process is destroyed and an empty
        // Properties is returned.
        if (ap.waitFor(5, TimeUnit.SECONDS)) {
            // The process has already ended at this point, so this call only fetches the exit
            // code.
            int cmdResult = ap.waitFor();
            if (cmdResult != 0) {
                throw new IllegalStateException(pb.command() + " returned " + cmdResult);
            }

            List<String> lines = ap.getInputResult().lines().toList();
            // The certificate details are read from the fourth output line. The first token is
            // dropped, and the rest is split on commas into key=value pairs. For example, "T
            // CN=Name, O=Org" gives CN=Name and O=Org.
            if (lines.size() >= 4) {
                String certInfo = StringUtil.rightOf(lines.get(3).trim(), " ", "").trim();
                List<String> certItems = StringUtil.split(certInfo, ',');
                certItems.forEach(s -> {
                    KeyValuePair<String, String> pair = StringUtil.parseKeyValue(s.trim());
                    // Pairs that parse with a null value are skipped.
                    if (pair.isNullValue() == false) {
                        props.put(pair.getKey(), pair.getValue());
                    }
                });
            }
        } else {
            ap.destroy();
        }
        return props;
    }

    /**
     * Signature details returned by {@link #getSignatureInfo(Path)}: {@code status} is the
     * {@code System.Management.Automation.SignatureStatus} name ("Valid", "NotSigned", ...) or "Timeout" if the command did not
     * finish in time; {@code thumbprint} is the thumbprint of the signing certificate, or {@code null} if none was returned.
     */
    public record SignatureInfo(String status, @Nullable String thumbprint) {
    }

    /**
     * Inspects the Authenticode signature of an executable using the PowerShell {@code Get-AuthenticodeSignature} cmdlet.
     * <p>
     * Executes {@code powershell.exe -Command Get-AuthenticodeSignature -LiteralPath <file>} and returns the signature status
     * together with the certificate thumbprint (when available).
     * </p>
     *
     * @param file File to inspect
     * @return The signature information of the file
     * @throws IOException          if the PowerShell process could not be started
     * @throws InterruptedException if the execution of the command got interrupted
     */
    public static SignatureInfo getSignatureInfo(Path file) throws IOException, InterruptedException {
        // single quotes are doubled so the path cannot break out of the single-quoted PowerShell literal
        String escapedPath = file.toAbsolutePath().toString().replace("'", "''");
        // The script prints "Status|Thumbprint". When there is no signer certificate the
        // thumbprint part is empty, so the output looks like "NotSigned|".
        String command = ("$sig = Get-AuthenticodeSignature -LiteralPath '%s'\n"
                + "Write-Output ($sig.Status.ToString() + '|' + $sig.SignerCertificate.Thumbprint)\n")
                .formatted(escapedPath);
        // -NoProfile keeps profile scripts from changing the output. -NonInteractive makes
        // PowerShell fail rather than wait for input.
        ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", command);
        AsynchronousStreamCopyProcess ap = AsynchronousStreamCopy.toString(pb.start());

        if (ap.waitFor(10, TimeUnit.SECONDS)) {
            int cmdResult = ap.waitFor();
            if (cmdResult != 0) {
                throw new IllegalStateException(pb.command() + " returned " + cmdResult);
            }
            String output = ap.getInputResult().trim();
            // The limit of 2 keeps any further '|' inside the second part. A blank second part
            // becomes a null thumbprint.
            String[] parts = output.split("\\|", 2);
            String status = parts.length > 0 ? parts[0] : "Unknown";
            String thumbprint = (parts.length > 1 && parts[1].isBlank() == false) ? parts[1] : null;
            return new SignatureInfo(status, thumbprint);
        } else {
            // After ten seconds the process is destroyed, and "Timeout" is returned instead of an
            // exception.
            ap.destroy();
            return new SignatureInfo("Timeout", null);
        }
    }
}

//end of file
