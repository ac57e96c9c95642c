/*
 * Builds the KDE shortcut list from URL_n, Description_n and Icon_n entries in the user's
 * kdeglobals file, and uses a built-in set of five entries when no URL_0 is present. getShortCuts
 * expands $HOME and skips duplicate URLs. It turns each URL into a File, using a mount-point
 * pseudo file for device URLs, and keeps only entries whose file exists. Icons are looked up
 * through getKDEIcon in an IconFactory fed with theme and default.kde folders from three install
 * roots. getComboShortCuts returns the same list.
 */
package ch.abacus.java.shell;

import ch.abacus.java.CollectionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.Reviewed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.swing.Icon;

@Reviewed("dp")
class KDEShellUtil extends DefaultShellUtil
{
	/**
	 * Keyed like kdeglobals: index n ties URL_n, Description_n and Icon_n together. Icon_0 is
	 * empty, so the Desktop icon can only come from its lowercased description.
	 */
	private static final Map<String,String> KDE_DEFAULT_SHORT_CUTS = new HashMap<String,String>();
	static
	{
		KDE_DEFAULT_SHORT_CUTS.put("Description_0", "Desktop");
		KDE_DEFAULT_SHORT_CUTS.put("Description_1", "Home Folder");
		KDE_DEFAULT_SHORT_CUTS.put("Description_2", "Floppy");
		KDE_DEFAULT_SHORT_CUTS.put("Description_3", "Devices");
		KDE_DEFAULT_SHORT_CUTS.put("Description_4", "Temporary Files");
		KDE_DEFAULT_SHORT_CUTS.put("Icon_0", "");
		KDE_DEFAULT_SHORT_CUTS.put("Icon_1", "folder_home");
		KDE_DEFAULT_SHORT_CUTS.put("Icon_2", "3floppy_mount");
		KDE_DEFAULT_SHORT_CUTS.put("Icon_3", "blockdevice");
		KDE_DEFAULT_SHORT_CUTS.put("Icon_4", "file_temporary");
		KDE_DEFAULT_SHORT_CUTS.put("Number of Entries", "5");
		KDE_DEFAULT_SHORT_CUTS.put("URL_0", "file:$HOME/Desktop/");
		KDE_DEFAULT_SHORT_CUTS.put("URL_1", "file:$HOME");
		KDE_DEFAULT_SHORT_CUTS.put("URL_2", "floppy:/");
		KDE_DEFAULT_SHORT_CUTS.put("URL_3", "devices:/");
		KDE_DEFAULT_SHORT_CUTS.put("URL_4", "file:/tmp/");
	}

	@Override
	@Nonnull public List<ShellFile> getComboShortCuts(boolean largeIcons)
	{
		return getShortCuts(largeIcons);
	}

	@Override
	@Nonnull public List<ShellFile> getShortCuts(boolean largeIcons)
	{
		final Properties properties = new Properties();
		try
		{
			properties.load(new FileInputStream(System.getProperty("user.home") + "/.kde/share/config/kdeglobals"));
		}
		catch (IOException ioe)
		{
			// ohne kdeglobals werden die Default-Shortcuts verwendet
		}
		// Defaults are merged only when URL_0 is missing, which includes an unreadable file; a
		// file that defines URL_0 is used as it is, without gaps filled from the defaults.
		if (!properties.containsKey("URL_0"))
		properties.putAll(KDE_DEFAULT_SHORT_CUTS);

		final IconFactory iconFactory = new IconFactory();
		if (properties.containsKey("Theme")) iconFactory.addRepository("/usr/local/kde/share/icons/" + properties.getProperty("Theme"));
		iconFactory.addRepository("/usr/local/kde/share/icons/default.kde");
		if (properties.containsKey("Theme")) iconFactory.addRepository("/usr/share/icons/" + properties.getProperty("Theme"));
		iconFactory.addRepository("/usr/share/icons/default.kde");
		if (properties.containsKey("Theme")) iconFactory.addRepository("/opt/kde3/share/icons/" + properties.getProperty("Theme"));
		iconFactory.addRepository("/opt/kde3/share/icons/default.kde");

		final ArrayList<ShellFile> shortCuts = new ArrayList<>();

		int icons;
		try
		{
			// A missing or non-numeric count becomes Integer.MAX_VALUE, so the loop then ends at
			// the first index without URL_n; with the defaults it covers indices 0 to 4.
			icons = Integer.parseInt(properties.getProperty("Number of Entries", String.valueOf(Integer.MAX_VALUE)));
		}
		catch(NumberFormatException nfe)
		{
			icons = Integer.MAX_VALUE;
		}

		Set<String> paths=new HashSet<>();
		icons_for:
		for(int icon=0;icon<icons && properties.getProperty("URL_"+icon)!=null;icon++)
		{
			// Duplicates are judged on the expanded string, so a literal path equal to the
			// expanded $HOME form is shown once.
			final String fileName=StringUtil.replace(properties.getProperty("URL_"+icon), "$HOME",
					System.getProperty("user.home"));

			// nur Pfade anzeigen die nicht anderweitig schon angezeigt werden.
			if (!paths.contains(fileName))
				paths.add(fileName);
			else
				continue icons_for;

			File root;
			try
			{
				// new File(URI) takes only absolute file: URIs, so devices:/ or floppy:/ raise
				// IllegalArgumentException; a string with illegal URI characters, such as a space,
				// raises URISyntaxException instead.
				root = new File(new URI(fileName));
			}
			catch (IllegalArgumentException e)
			{
				// falls es sich um keinen File-URI handelt, wird fuer die Geraete-Shortcuts
				// ein LinuxDevicesFile, sonst ein normales File verwendet.
				if (fileName.equals("devices:/") || fileName.equals("xfm:/"))
					root = new LinuxDevicesFile();
				else
					root = new File(fileName);
			}
			catch (URISyntaxException e)
			{
				root = new File(fileName);
			}

			// nur alle existierenden Verzeichnisse zurueckgeben.
			if (root.exists())
			{
				// The name is the file's last path component (devices for the pseudo file), the
				// type description is Description_n, and the icon size is 32 for large icons and
				// 24 otherwise.
				shortCuts.add(new ShellFile(root.getName(), properties.getProperty("Description_" + icon), getKDEIcon(
						iconFactory, properties.getProperty("Icon_" + icon), StringUtil.toLowerCase(properties.getProperty(
								"Description_" + icon)), largeIcons ? 32 : 24), root));
			}
		}

		if (shortCuts.size() > 0) return shortCuts;
		return CollectionUtil.emptyList();
	}

	/**
	 * Tries name as given, then under apps/, filesystems/, devices/ and mimetypes/, then repeats
	 * those five lookups once for name2 with null as the next fallback, so recursion stops there;
	 * null after all ten fail.
	 */
	protected static Icon getKDEIcon(IconFactory iconFactory, String name, String name2, int size)
	{
		Icon icon = iconFactory.getIcon(name, size);
		if (icon != null) return icon;

		icon = iconFactory.getIcon("apps/" + name, size);
		if (icon != null) return icon;

		icon = iconFactory.getIcon("filesystems/" + name, size);
		if (icon != null) return icon;

		icon = iconFactory.getIcon("devices/" + name, size);
		if (icon != null) return icon;

		icon = iconFactory.getIcon("mimetypes/" + name, size);
		if (icon != null) return icon;

		if (name2 != null) return getKDEIcon(iconFactory, name2, null, size);

		return null;
	}

	/**
	 * Represents the device-list URL: it always claims to exist, so the shortcut is kept, it is
	 * read-only, and its children are mount points read from /etc/mtab.
	 */
	private static class LinuxDevicesFile extends File
	{
		private LinuxDevicesFile()
		{
			super("/devices");
		}

		@Override
		public boolean exists()
		{
			return true;
		}

		@Override
		public boolean canWrite()
		{
			return false;
		}

		@Override
		public File[] listFiles() throws SecurityException
		{
			return this.listFiles((FileFilter)null);
		}

		@Override
		public File[] listFiles(FileFilter filter) throws SecurityException
		{
			File[] list = FileUtil.EMPTY_FILE_ARRAY;
			try(BufferedReader mtab = new BufferedReader(new FileReader("/etc/mtab"))) {
					ArrayList<File> files = new ArrayList<>();
					String line;

					while ((line = mtab.readLine()) != null)
					{
						// Only /dev/ lines count, and the mount point is the second field. For
						// /dev/sda1 /mnt/usb vfat rw 0 0, firstIndex is 9, secondIndex stays 10,
						// the next space is at 18, and substring(9, 18) trimmed gives /mnt/usb.
						if (line.startsWith("#") || !line.startsWith("/dev/")) continue;

						int firstIndex = line.indexOf(' ');
						int secondIndex = firstIndex + 1;
						while (line.charAt(secondIndex) == ' ')
							secondIndex++;
						String fileName = line.substring(firstIndex, line.indexOf(' ', secondIndex + 1)).trim();
						// The root mount point is left out; a non-null filter is applied to each
						// mount point.
						if (fileName.startsWith("/") && !fileName.equals("/"))
						{
							File f = new File(fileName);
							if (filter != null && !filter.accept(f)) continue;
							files.add(f);
						}
					}

					list = new File[files.size()];
					files.toArray(list);
			} catch (IOException ignore)
			{

			}

			return list;
		}

		@Override
		public String toString()
		{
			// Matches the URL string that selects this class in getShortCuts.
			return "devices:/";
		}
	}
}
