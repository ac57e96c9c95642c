/*
 * Locates Windows network machines, shares and mapped drives, using the shell folder tree first
 * and falling back to the net command. A background thread lists the children of the network root
 * into a shared atomic snapshot. A rescan flag makes that thread run another pass when a request
 * arrives mid-scan. getFileForNetworkPath maps a UNC path onto a machine entry of that snapshot,
 * and listFilesForNetworkPath falls back to parsing net view output. listNetworkDrives parses the
 * column table of net use, and getRootNetDrive reads it through a reloading cache.
 */
package ch.abacus.java.shell;

import ch.abacus.java.CollectionUtil;
import ch.abacus.java.Lazy;
import ch.abacus.java.ObjectUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.TimeKeeper;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.io.AsynchronousStreamCopy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Windows Network Shares lists from the system by using the net command or the ShellFolder.
 */
@Reviewed("false positive")
public class WindowsNetworkShares {

    private static final Logger LOG = Logger.getLogger(WindowsNetworkShares.class.getSimpleName());

    /**
     * Starts as an empty list and is only ever replaced whole by the scanner, so readers see the
     * last completed listing, which is empty until a first scan finishes.
     */
    private static final AtomicReference<List<File>> mNetworkMachines = new AtomicReference<>(CollectionUtil.emptyList());
    /**
     * Holds the running scanner thread and is null when idle; rescan starts a new thread only when
     * this is null.
     */
    private static final AtomicReference<Thread> mScannerThread = new AtomicReference<>();
    /**
     * Set by every rescan request; the scanner clears it at start and checks it at the end, so a
     * request during a scan causes one more pass.
     */
    private static final AtomicBoolean mRescan = new AtomicBoolean();
    private static final Runnable NETWORK_SCANNER = () -> {
        File net;
        // Clearing before listing means only requests made after this point trigger a follow-up
        // pass.
        mRescan.set(false);
        net = getNetworkRoot();
        if (net != null) {
            File[] machines = net.listFiles();
            if (machines != null) {
                // A null listing leaves the previous snapshot in place instead of clearing it.
                mNetworkMachines.set(List.of(machines));
            }
        }
        // The slot is cleared before the flag is checked so that the rescan call below can start a
        // fresh thread.
        mScannerThread.set(null);
        if (mRescan.get()) {
            rescan();
        }
    };

    private static void rescan() {
        Thread t;

        mRescan.set(true);
        t = mScannerThread.get();
        if (t == null) {
            t = new Thread(NETWORK_SCANNER);
            mScannerThread.set(t);
            t.setName("NETWORK_SCANNER");
            t.start();
        }
    }

    @Nonnull
    private static List<File> getNetworkMachines() {
        // Triggers a scan on each call but returns the current snapshot at once, so an early call
        // can see an empty list.
        rescan();
        return mNetworkMachines.get();
    }

    public static File getNetworkRoot() {
        // Picks the shortcut-panel entry whose path equals its name and whose name is the fixed
        // string below; null when none matches.
        for (File r : ShellUtil.shellFolderGetAsFileList("fileChooserShortcutPanelFolders")) {
            if (r.getPath().equals(r.getName())) {
                if ("ShellFolder: 0x12".equals(r.getName())) {
                    return r;
                }
            }
        }
        return null;
    }

    private static File getFileForNetworkMachine(String machineName) {
        // Blank names return null without starting a scan.
        if (machineName == null || machineName.trim().isEmpty()) {
            return null;
        }
        for (File machine : getNetworkMachines()) {
            if (machine.getName().equalsIgnoreCase(machineName)) {
                return machine;
            }
        }
        return null;
    }

    /**
     * Collects path names from the leaf upward until a parent prints as two backslashes, e.g.
     * \\srv\share\dir gives segments srv, share, dir with machine name srv.
     */
    public static File getFileForNetworkPath(String path, boolean waitIfEmpty) {
        File f;
        ArrayList<String> segments = new ArrayList<>();

        f = new File(path);
        while (f != null && !"\\\\".equals(f.toString())) {
            segments.add(0, f.getName());
            f = f.getParentFile();
        }
        // Running out of parents means the path never reached the UNC root, so it is not treated
        // as a network path.
        if (f == null) {
            return null;
        }
        if (segments.isEmpty()) {
            return new File(path);
        } else {
            String machineName = segments.remove(0);
            File machine = getFileForNetworkMachine(machineName);

            // The lookup above has just started a scan, so joining that thread and retrying gives
            // the fresh listing; an interrupt is rethrown unchecked.
            if (waitIfEmpty && machine == null) {
                Thread t = mScannerThread.get();
                if (t != null) {
                    try {
                        t.join();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                machine = getFileForNetworkMachine(machineName);
            }
            // An unknown machine falls back to a plain File of the given path.
            if (machine == null) {
                return new File(path);
            }
            // Rebuilds the remaining segments, e.g. share then dir, under the shell-folder machine
            // entry.
            while (!segments.isEmpty()) {
                machine = new File(machine, segments.remove(0));
            }
            return machine;
        }
    }

    public static File[] listFilesForNetworkPath(String path) {
        return listFilesForNetworkPath(path, false);
    }

    /**
     * Returns null for non-UNC paths; an empty or null listing is replaced by the share names from
     * net view, each as a child of the path.
     */
    public static File[] listFilesForNetworkPath(String path, boolean waitIfEmpty) {
        File networkPath = getFileForNetworkPath(path, waitIfEmpty);
        if (networkPath == null) {
            return null;
        }
        File[] result = networkPath.listFiles();
        if (result == null || result.length == 0) {

            ArrayList<String> shares = listMachineShares(path);
            result = new File[shares.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = new File(path, shares.get(i));
            }
        }
        return result;
    }

    public static boolean isNetworkPath(String path) {
        // Paths under \\tsclient are excluded from network handling.
        return path != null && path.startsWith("\\\\") && !path.startsWith("\\\\tsclient");
    }

    public static boolean isNetworkPath(File path) {
        return path != null && isNetworkPath(path.getPath());
    }

    public static ArrayList<String> listMachineShares(String machineName) {
        ArrayList<String> result = new ArrayList<>();

        // Leading backslashes are stripped so \\srv and srv run the same command; cmd serves only
        // for logging.
        machineName = StringUtil.leftTrim(machineName, '\\');
        String cmd = "net view \\\\" + machineName;
        try {
            // pass the machine name as a single argument so it cannot add further options
            Process p = Runtime.getRuntime().exec(new String[] {"net", "view", "\\\\" + machineName});
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ByteArrayOutputStream berr = new ByteArrayOutputStream();
            // Stderr is drained on its own thread while stdout is read here, so neither pipe can
            // fill and stall the process before waitFor.
            new AsynchronousStreamCopy<>(p.getErrorStream(), false, berr, false).start();
            p.getInputStream().transferTo(bout);
            int res = p.waitFor();
            if (res == 0) {
                ArrayList<String> lines = StringUtil.getLines(bout.toString());
                boolean startPassed = false;
                for (String line : lines) {
                    // Share rows begin after the dashed separator; from each non-blank row only
                    // the first space-separated token is kept.
                    if (line.startsWith("---------------------")) {
                        startPassed = true;
                        continue;
                    }
                    if (startPassed) {
                        String[] ss = StringUtil.splitToArray(line, ' ');
                        if (ss.length > 0 && !ss[0].trim().isEmpty()) {
                            result.add(ss[0]);
                        }
                    }
                }
                // The last collected token is dropped as the trailer line after the table rather
                // than a share.
                CollectionUtil.removeLast(result);
            } else {
                // A non-zero exit yields an empty list, logged only at fine level.
                LOG.fine(cmd + " => " + res + "\n" + berr);
            }
        } catch (InterruptedException | IOException e) {
            // Failures are logged and whatever was collected so far is returned.
            LOG.log(Level.WARNING, cmd, e);
        }
        return result;
    }

    /**
     * Prints the network root, its machines and the elapsed time to standard output.
     */
    public static void listNetwork() {
        File root = getNetworkRoot();
        if (root != null) {
            System.out.println(root);
            TimeKeeper tk = TimeKeeper.fromNow();
            File[] machines = root.listFiles();
            if (machines != null) {
                for (File f : machines) {
                    System.out.println(f.getName());
                }
                System.out.println();
                System.out.println("Total: " + machines.length);
            } else {
                System.out.println();
                System.out.println("No network machines found!");
            }
            System.out.println();
            System.out.println(tk);
        } else {
            System.out.println("No network root found!");
        }
    }

    /**
     * One row of net use output: status, local drive and remote path; it counts as connected only
     * when status is OK, ignoring case, and drive and path both pass StringUtil.is.
     */
    public record NetDrive (String status, String drive, String path) {
        public boolean isConnected() {
            return "OK".equalsIgnoreCase(status) && StringUtil.is(drive) && StringUtil.is(path);
        }
    };

    @Nonnull
    public static List<NetDrive> listNetworkDrives() {
        ArrayList<NetDrive> result = new ArrayList<>();
        String cmd = "net use";

        try {
            // The single command string is split on spaces by Runtime.exec.
            Process p = Runtime.getRuntime().exec(cmd);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ByteArrayOutputStream berr = new ByteArrayOutputStream();
            new AsynchronousStreamCopy<>(p.getErrorStream(), false, berr, false).start();
            p.getInputStream().transferTo(bout);
            int res = p.waitFor();
            if (res == 0) {
                ArrayList<String> lines = StringUtil.getLines(bout.toString());
                String headerLine;
                ArrayList<StringUtil.HeaderItem> items = new ArrayList<>();

                Iterator<String> i = lines.iterator();
                // Lines up to the dashed separator are read; the last non-blank one is kept as the
                // header whose column positions later slice each row.
                while (i.hasNext() && !(headerLine = i.next().trim()).startsWith("---------")) {
                    if (StringUtil.isNotEmpty(headerLine)) {
                        items.clear();
                        StringUtil.parseHeaderItems(headerLine, items::add);
                    }
                }
                // Only a four-column header is accepted; dropping the fourth column leaves three
                // values per row, otherwise the result stays empty.
                if (items.size() == 4) {
                    items.remove(3); // remove last column
                    while (i.hasNext()) {
                        String[] values = StringUtil.parseFromHeaderItems(i.next(), items);
                        // Rows with an empty field are skipped until a drive was found; after
                        // that, such a row ends parsing.
                        if (values.length == 3 && !values[0].startsWith("---")) {
                            if (StringUtil.is(values[0]) && StringUtil.is(values[1]) && StringUtil.is(values[2])) {
                                result.add(new NetDrive(values[0], values[1], values[2]));
                            } else {
                                if (!result.isEmpty()) {
                                    break; // we have a second table! finish here
                                }
                            }
                        }
                    }
                }
            } else {
                LOG.fine(cmd + " => " + res + "\n" + berr);
            }
        } catch (InterruptedException | IOException e) {
            LOG.log(Level.WARNING, cmd, e);
        }
        // The returned list is trimmed and unmodifiable.
        result.trimToSize();
        return Collections.unmodifiableList(result);
    }

    /**
     * Shares one parsed net use result between calls to getRootNetDrive, reloaded with a period of
     * 5_000L via ObjectUtil.lazyReload.
     */
    private static final Lazy<List<NetDrive>> NET_DRIVES_CACHED = ObjectUtil.lazyReload(WindowsNetworkShares::listNetworkDrives, 5_000L);

    @Nullable
    public static NetDrive getRootNetDrive(File file) {
        if (file == null) {
            return null;
        }
        // Takes the first two characters, e.g. Z:\dir\a.txt gives Z:, which is matched
        // case-insensitively against the drive column; UNC paths give no colon and return null.
        String driveName = StringUtil.substring(file.getPath(), 0, 2);
        if (!StringUtil.isEmpty(driveName) && driveName.endsWith(":")) {
            List<NetDrive> list = NET_DRIVES_CACHED.get();
            for (NetDrive netDrive : list) {
                if (driveName.equalsIgnoreCase(netDrive.drive())) {
                    return netDrive;
                }
            }
            return null;
        } else {
            return null;
        }
    }
}
