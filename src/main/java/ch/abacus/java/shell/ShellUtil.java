/*
 * Static entry point for system icons, shortcut resolution, ShellFolder lookups, recently used
 * directories and path comparison. One ShellInterface for icons and one shortcut strategy are
 * picked per platform and shared by all callers. ShellFolder.get results are cached per key, and
 * asynchronous ShellFolder lookups per File, in concurrent maps, so repeated calls reuse earlier
 * answers. Recent directories come from resolving link entries of the Recent folder on a small
 * worker pool.
 */
package ch.abacus.java.shell;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.Lazy;
import ch.abacus.java.LinuxUtil;
import ch.abacus.java.OSUtil;
import ch.abacus.java.ObjectUtil;
import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.io.VirtualFileId;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import sun.awt.shell.ShellFolder;

/**
 * ShellFolder-basierte Hilfsfunktionen fuer Icons, Shortcuts und Verzeichnisse.
 */
@Reviewed("dp")
@SuppressWarnings("restriction") // sun.awt.shell.ShellFolder
public class ShellUtil
{
	/** Constante mit ID fuer alle Laufwerke. */
	public static final int DRIVES = 17;

	/** Constante mit ID fuer Netzwerk. 
	 * @see #DRIVES */
	public static final int NETWORK = 18;

	/**
	 * FileSystemView des Systems.
	 */
	public static final FileSystemView FILE_SYSTEM_VIEW = FileSystemView.getFileSystemView();

	/**
	 * Fixed at class initialisation: KDE is checked before Mac, and any other system gets
	 * DefaultShellUtil.
	 */
	private static final ShellInterface SHELL_INTERFACE = createShellInterface();

	/**
	 * Recorded when ShellFolder.get fails: it yields null and never reports stale.
	 */
	private static final Item BAD_ITEM = new Item()
	{
		@Override
		public boolean isStale()
		{
			return false;
		}

		@Override
		public Object getItem()
		{
			return null;
		}
	};

	private interface Item
	{
		boolean isStale();
		Object getItem();
	}

	/**
	 * Wraps one lookup result with its creation time; it counts as stale once the clock differs by
	 * more than 30000 ms in either direction, so a clock set back also ages it.
	 */
	private static class ShellItem implements Item
	{
		private final long mCreationTimeMS = System.currentTimeMillis();
		private final Object mItem;

		private ShellItem(Object item)
		{
			mItem = item;
		}

		@Override
		public boolean isStale()
		{
			return Math.abs(System.currentTimeMillis() - mCreationTimeMS) > 30000;
		}

		@Override
		public Object getItem()
		{
			return mItem;
		}
	}

	private static ShellInterface createShellInterface()
	{
		if (LinuxUtil.isKDE())
			return new KDEShellUtil();
		else if (OSUtil.isMac())
			return new MacShellUtil();
		else
			return new DefaultShellUtil();
	}
	
	/**
	 * Cache fuer die Ergebnisse von ShellFolder.get(), je Schluessel nur einmal ermittelt.
	 */
	private static final ConcurrentHashMap<String, Item> mShellCache = new ConcurrentHashMap<>();

	/**
	 * Synchronized so only one ShellFolder.get runs at a time; any Throwable, errors included,
	 * becomes BAD_ITEM.
	 */
	private static synchronized Item getShellItem(String key)
	{
		try
		{
			return new ShellItem(ShellFolder.get(key));
		}
		catch (Throwable e)
		{
			return BAD_ITEM;
		}
	}

	private static Object shellFolderGet(String key)
	{
		// computeIfAbsent stores the first outcome per key, failures included, so a key that
		// failed once keeps returning null here.
		return mShellCache.computeIfAbsent(key, cacheKey -> getShellItem(cacheKey)).getItem();
	}

	public static List<File> shellFolderGetAsFileList(String arg)
	{
		final List<File> result = new ArrayList<>();
		final Object o = shellFolderGet(arg);
		// Any other result, null included, gives an empty, modifiable list.
		if (o instanceof File[])
			result.addAll(Arrays.asList((File[])o));

		return result;
	}

	/*
	 * Icons
	 */

	/**
	 * Liefert das System-Icon oder ein Default-Icon.
	 * 
	 * @param f File or <code>null</code>
	 * @param fileDefault Default-Icon fuer Files
	 * @param directoryDefault Default-Icon fuer Verzeichnisse
	 * @return Icon gemaess f (oder Default)
	 */
	public static @Nonnull Icon getSystemIcon(@Nullable File f, @Nonnull Icon fileDefault,
			@Nonnull Icon directoryDefault)
	{
		if (f == null) return fileDefault;

		final Icon result = SHELL_INTERFACE.getSystemIcon(f.getAbsoluteFile());
		if (result != null)
			return result;

		// Without a system icon, isFile picks the default; a path that does not exist is not a
		// file, so it gets directoryDefault.
		return f.isFile() ? fileDefault : directoryDefault;
	}

	/**
	 * @param f File or <code>null</code>
	 * @return Icon gemaess f (oder <code>null</code>)
	 */
	public static @Nullable Icon getSystemIcon(@Nullable File f)
	{
		return f == null ? null : SHELL_INTERFACE.getSystemIcon(f.getAbsoluteFile());
	}

	/*
	 * Shortcuts
	 */

	private interface ShortcutInterface
	{
		/**
		 * @param f File
		 * @return <code>true</code>, wenn f Shortcut ist
		 */
		boolean isShortcut(File f) throws IOException;

		/**
		 * @param f Shortcut
		 * @return Das zum Shortcut gehoerige File
		 */
		File getDestination(File f) throws IOException;
	}

	/**
	 * Recognises links through ShellFolder.isLink and follows them with getLinkLocation.
	 */
	private static class WindowsShortcut implements ShortcutInterface
	{
		@Override
		public boolean isShortcut(File f)
		{
			ShellFolder sf = ShellUtil.getShellFolder(f);
			return sf != null && sf.isLink();
		}

		@Override
		public File getDestination(File f) throws IOException
		{
			ShellFolder sf = ShellUtil.getShellFolder(f);
			// Returns the argument itself when no existing ShellFolder is found, and the link's
			// own absolute path when its target is missing.
			if (sf != null && sf.exists())
			{
				ShellFolder target = sf.getLinkLocation();
				if (target != null && target.exists())
					return target.getAbsoluteFile();
				else
					return sf.getAbsoluteFile(); // return shortcut if link location
													// doesn't exist
			}
			else
			{
				return f;
			}
		}

		/**
		 * @param dis DataInputStream from which to read a String
		 * @return the String
		 */
		public static String readString(DataInputStream dis) throws IOException
		{
			StringBuilder returnString = new StringBuilder();
			int b;

			// Reads bytes up to a zero byte, which is consumed but not returned; each byte becomes
			// the char with the same value from 0 to 255.
			while ((b = dis.readUnsignedByte()) != 0x00)
				returnString.append((char)b);

			return returnString.toString();
		}

		/**
		 * @param dis DataInputStream from which to read a little-endian integer
		 * @param nrOfBytes Number of bytes to read
		 * @return An int consisting of the next nrOfBytes bytes of the stream
		 */
		public static int readInt(DataInputStream dis, int nrOfBytes) throws IOException
		{
			StringBuilder intString = new StringBuilder();
			for (int i = 0; i < nrOfBytes; i++)
			{
				int b = dis.readUnsignedByte();
				// Each byte is put in front as two hex digits, so bytes read as little-endian:
				// 0x34 then 0x12 build 1234, parsed as 4660.
				intString.insert(0, String.format("%02x", b));
			}
			return Integer.parseInt(intString.toString(), 16);
		}
	}

	private static class KDEShortcut implements ShortcutInterface
	{
		@Override
		public boolean isShortcut(File f) throws IOException
		{
			// A file is a KDE shortcut only if its name ends in .desktop and its first line is
			// exactly [Desktop Entry].
			if (!f.getName().endsWith(".desktop"))
				return false;
			BufferedReader fin = null;
			try
			{
				fin = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
				return "[Desktop Entry]".equals(fin.readLine());
			}
			finally
			{
				StreamUtil.close(fin);
			}
		}

		@Override
		public File getDestination(File f) throws IOException
		{
			Properties p = new Properties();
			p.load(new FileInputStream(f));
			try
			{
				// Without a URL entry the .desktop file points to itself. A URL lacking file: gets
				// it prefixed and $HOME expanded, so $HOME/docs with home /home/u becomes
				// file:/home/u/docs; a URI that File rejects yields the shortcut file.
				String uri = p.getProperty("URL", "file:" + f.getAbsolutePath());
				if (!uri.startsWith("file:"))
					uri = "file:" + uri;
				return new File(new URI(StringUtil.replace(uri, "$HOME", System.getProperty("user.home"))));
			}
			catch (URISyntaxException | IllegalArgumentException e)
			{
				return f;
			}
		}
	}

	private static final Lazy<ShortcutInterface> SHORTCUT_INTERFACE = ObjectUtil.lazy(() -> {
		// Created on first use. A backslash separator marks Windows; elsewhere KDE gets the
		// .desktop reader, and other systems a strategy where nothing is a shortcut and each file
		// is its own destination.
		if (File.separatorChar == '\\')
			return new WindowsShortcut();
		else
			if (LinuxUtil.isKDE())
				return new KDEShortcut();
			else
				return new ShortcutInterface()
				{
					@Override
					public boolean isShortcut(File f)
					{
						return false;
					}

					@Override
					public File getDestination(File f)
					{
						return f;
					}
				};
	});

	/**
	 * @param f File
	 * @return <code>true</code>, wenn f Shortcut ist
	 */
	public static boolean isShortcut(File f) throws IOException
	{
		return SHORTCUT_INTERFACE.get().isShortcut(f);
	}

	/**
	 * @param shortcut File
	 * @return Das zum Shortcut gehoerige File
	 */
	public static File getDestination(File shortcut) throws IOException
	{
		return SHORTCUT_INTERFACE.get().getDestination(shortcut);
	}

	/**
	 * @param vid VirtualFileId
	 * @return Non-Existant-safe ShellFolder oder <code>null</code>
	 */
	public static @Nullable ShellFolder getShellFolder(@Nullable VirtualFileId vid)
	{
		if (vid == null) return null;
		// Joins the id's attributes and path with a slash and resolves that as a File.
		return getShellFolder(new File(vid.getAttributes() + "/" + vid.getPath()));
	}

	/**
	 * @param f File
	 * @return Non-Existant-safe ShellFolder oder <code>null</code>
	 */
	public static @Nullable ShellFolder getShellFolder(@Nullable File f)
	{
		if (f == null) return null;
		// A File that already is a ShellFolder is returned as it is; lookup errors map to null.
		if (f instanceof ShellFolder) return (ShellFolder)f;
		try
		{
			return ShellFolder.getShellFolder(f);
		}
		catch (IllegalArgumentException | InternalError | FileNotFoundException fe)
		{
			return null;
		}
	}

	/**
	 * Thread pool for asynchronous ShellFolder lookups.
	 */
	private static final ExecutorService threadPool = Executors.newCachedThreadPool();
	
	/**
	 * Holds each non-null asynchronous lookup by requested File, so a lookup that timed out can
	 * still serve the next call.
	 */
	private static final ConcurrentHashMap<File, ShellFolder> shellFolderCache = new ConcurrentHashMap<>();

	/**
	 * Creates a ShellFolder asynchronous. Returns <code>null</code> if the ShellFolder is not
	 * available within 1 millisecond; a result found later is cached for subsequent calls.
	 */
	public static @Nullable ShellFolder getShellFolderAsync(@Nullable File f)
	{
		if (f == null) return null;
		if (f instanceof ShellFolder) return (ShellFolder)f;
		ShellFolder result = shellFolderCache.get(f);
		if (result != null)
		{
			return result;
		}
		try {
            // A timeout does not cancel the task: it runs on, and a non-null result goes into
            // shellFolderCache, so a later call for the same File returns it at once.
            return threadPool.submit(() ->
				{
					try
					{
						final ShellFolder r = ShellFolder.getShellFolder(f);
						if (r != null)
							shellFolderCache.put(f, r);
						return r;
					}
					catch (IllegalArgumentException | InternalError | FileNotFoundException fe)
					{
						return null;
					}
				}
			).get(1, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e)
        {
            return null;
        }
	}

	/*
	 * Recent
	 */

	/**
	 * @return Recent-File
	 */
	public static @Nullable File getRecent()
	{
		File[] files = FileSystemView.getFileSystemView().getChooserComboBoxFiles();
		if (files == null) return null;
		// Picks the first chooser combo entry named exactly Recent; null when the view lists none.
		for (File f : files)
			if ("Recent".equals(f.getName()))
				return f;
		return null;
	}

	/**
	 * @return Liste der recent accessed Verzeichnisse (natuerlich nur in einer Windows-Umgebung)
	 */
	public static @Nonnull List<ShellFolder> getRecentDirectories()
	{
		// Up to five links resolve in parallel; closing the pool at the end of the try block waits
		// for tasks still running.
		try (ThreadPoolExecutor resolverThreads = (ThreadPoolExecutor)Executors.newFixedThreadPool(5)) {
			final ArrayList<ShellFolder> result = new ArrayList<>();
	
			for (File f : FileUtil.listFiles(getRecent()))
			{
				final ShellFolder sff = ShellUtil.getShellFolder(f);
				// Only entries that are both links and directories are submitted.
				if (sff != null && sff.isLink() && sff.isDirectory())
					resolverThreads.execute(() -> {
						final ShellFolder target = resolveLinkDirectory(sff);
						// Keeps a target only if it differs from the link, exists, is a directory
						// of folder type File folder and is not yet listed; result is shared, so
						// check and add run under its lock.
						if (target != null && target != sff && target.isDirectory()
								&& "File folder".equals(target.getFolderType())
								&& target.exists())
						{
							synchronized (result)
							{
								if (!result.contains(target))
									result.add(target);
							}
						}
					});
			}

			// Shutdown lets queued tasks finish but takes no new ones; awaitTermination waits at
			// most 300 ms, so the returned copy holds only targets found by then.
			resolverThreads.shutdown();
			try
			{
				// waiting for threads finish ...
				// this will return as soon as all tasks are done
				resolverThreads.awaitTermination(300, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				throw ExceptionUtil.toUnchecked(e);
			}

			synchronized (result)
			{
				// Most recently modified first; the returned list is a copy taken under the lock.
				result.sort(Comparator.comparing(ShellFolder::lastModified).reversed());
				return new ArrayList<>(result);
			}
		}
	}

	/**
	 * Multi-line diagnostic text, one property per line; a null argument gives the string null.
	 */
	public static String getShellFolderInfo(ShellFolder sf)
	{
		if (sf == null) return "null";
		StringBuilder sb = new StringBuilder();
		sb.append("Path: ").append(sf.getPath()).append('\n');
		sb.append("AbsolutePath: ").append(sf.getAbsolutePath()).append('\n');
		sb.append("Name: ").append(sf.getName()).append('\n');
		sb.append("DisplayName: ").append(sf.getDisplayName()).append('\n');
		sb.append("FolderType: ").append(sf.getFolderType()).append('\n');
		sb.append("ExecutableType: ").append(sf.getExecutableType()).append('\n');
		sb.append("Link: ").append(sf.isLink()).append('\n');
		sb.append("Directory: ").append(sf.isDirectory()).append('\n');
		sb.append("File: ").append(sf.isFile()).append('\n');
		sb.append("Absolute: ").append(sf.isAbsolute()).append('\n');
		sb.append("FileSystem: ").append(sf.isFileSystem()).append('\n');
		sb.append("Hidden: ").append(sf.isHidden()).append('\n');
		sb.append("Exists: ").append(sf.exists()).append('\n');
		return sb.toString();
	}

	/**
	 * @param sff Shellfolder
	 * @return linked Directory or <code>null</code>
	 */
	public static @Nullable ShellFolder resolveLinkDirectory(@Nullable ShellFolder sff)
	{
		// A non-link is returned unchanged; a link becomes its target only when that target is a
		// file-system directory, otherwise null.
		if (sff == null) return null;
		if (sff.isLink())
		{
			try
			{
				sff = sff.getLinkLocation();
				if (sff == null || !sff.isFileSystem() || !sff.isDirectory())
					return null;
			}
			catch (FileNotFoundException e)
			{
				return null;
			}
		}
		return sff;
	}
	
	/**
	 * Compare two files for path equality by comparing the entire path
	 * name by name.
	 */
	private static boolean equalPathIntern(File f1, File f2)
	{
		// Compares the last name, then recurses through the parents; roots, whose names are empty,
		// compare by full path. /a/b against /a/b matches b, then a, then / against /. a/b against
		// /a/b fails because the parent chain of a ends in null first.
		if (f1==null && f2==null) return true;
		if (f1==null || f2==null) return false;
		final String n1 = f1.getName();
		final String n2 = f2.getName();
		if (StringUtil.isEmpty(n1) && StringUtil.isEmpty(n2))
			return f1.getPath().equals(f2.getPath());
		if (!n1.equals(n2)) return false;
		return equalPathIntern(f1.getParentFile(), f2.getParentFile());
	}
	
	/**
	 * Same walk, with names and root paths compared ignoring case.
	 */
	private static boolean equalPathInternIgnoreCase(File f1, File f2)
	{
		if (f1==null && f2==null) return true;
		if (f1==null || f2==null) return false;
		final String n1 = f1.getName();
		final String n2 = f2.getName();
		if (StringUtil.isEmpty(n1) && StringUtil.isEmpty(n2))
			return f1.getPath().equalsIgnoreCase(f2.getPath());
		if (!n1.equalsIgnoreCase(n2)) return false;
		return equalPathInternIgnoreCase(f1.getParentFile(), f2.getParentFile());
	}
	
	public static boolean equalPath(File f1, File f2)
	{
		// Windows paths compare case-insensitively, all others case-sensitively.
		if (OSUtil.isWindows())
			return equalPathInternIgnoreCase(f1, f2);
		else
			return equalPathIntern(f1, f2);
	}
}
