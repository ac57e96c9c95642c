package ch.abacus.java.shell;

import java.io.File;

import javax.swing.Icon;

/**
 * Simple Item-Container fuer File, Bezeichnung, Icon und Typ-Beschreibung. Wird
 * fuer die Shortcut-Listen von {@link ShellInterface} verwendet.
 */
public class ShellFile
{
	/**
	 * Plain holder. The references are final, and null values are passed through unchanged.
	 */
	private final String mName;
	private final String mTypeDescription;
	private final Icon mIcon;
	private final File mFile;

	/**
	 * @param name Bezeichnung
	 * @param typeDescription Type Description
	 * @param icon Icon
	 * @param file File, das diesen Item repraesentiert
	 */
	public ShellFile(String name, String typeDescription, Icon icon, File file)
	{
		// In the KDE shortcuts, name is the file name and typeDescription is the configured
		// description.
		mName = name;
		mTypeDescription = typeDescription;
		mIcon = icon;
		mFile = file;
	}

	/**
	 * @return Bezeichnung
	 */
	public String getName()
	{
		return mName;
	}

	/**
	 * @return Type Description
	 */
	public String getTypeDescription()
	{
		return mTypeDescription;
	}

	/**
	 * @return Icon
	 */
	public Icon getIcon()
	{
		return mIcon;
	}

	/**
	 * @return File, das diesen Item repraesentiert
	 */
	public File getFile()
	{
		return mFile;
	}
}
