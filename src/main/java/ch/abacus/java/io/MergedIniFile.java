package ch.abacus.java.io;

import ch.abacus.java.SequenceHashMap;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * A derivative of {@linkplain IniFile} that reads from an additional ini file
 * marked as <em>defaults</em>, <strong>if</strong> the current running instance
 * of this class is in a {@linkplain #isFallback() fallback situation}. The
 * state whether this instance is in fallback mode is changed bu the
 * {@linkplain #setFallbackDisabled(boolean)} method, whereas the setting itself
 * reveals itself in {@linkplain #isFallbackDisabled()} getting respectively
 * switched to <code>true</code> (fall back to defaults disabled) or
 * <code>false</code> (fall back to defaults enabled, i.e., not disabled).
 * </p>
 * 
 */
public class MergedIniFile extends IniFile
{
	private final IniFile mDefaultIniFile;
	private boolean mFallbackDisabled;

	public MergedIniFile(String fileName, IniFile defaultIniFile)
	{
		super(fileName);
		mDefaultIniFile = defaultIniFile;
	}

	public MergedIniFile(File iniFile, File defaultIniFile)
	{
		this(iniFile.getPath(), new IniFile(defaultIniFile));
	}

	public final boolean isFallbackDisabled()
	{
		return mFallbackDisabled;
	}

	public final boolean isFallback()
	{
		return !isFallbackDisabled();
	}

	public final void setFallbackDisabled(boolean fallbackDisabled)
	{
		this.mFallbackDisabled = fallbackDisabled;
	}

	/**
	 * <p>
	 * Gets the default ini file which is used in merged mode when a requested
	 * value isn't found in the own ini file or no ini file itself is present.
	 * </p>
	 * 
	 * @return the default ini file, may be null (in which case no merger is
	 *         active).
	 */
	public IniFile getDefaultIniFile()
	{
		return mDefaultIniFile;
	}

	@Override
	public String getValue(String sectionName, String valueName, String defaultValue)
	{
		// Asks the own file with a null default, so a missing value can be told apart from a found
		// one.
		String result = super.getValue(sectionName, valueName, null);
		if (isFallback() && result == null && mDefaultIniFile != null)
		{
			result = mDefaultIniFile.getValue(sectionName, valueName, defaultValue);
		}
		// Reached when fallback is disabled, there is no defaults file, or neither file has the
		// value.
		if (result == null)
		{
			result = defaultValue;
		}
		return result;
	}

	@Override
	public ArrayList<String> getSectionNames()
	{
		ArrayList<String> result = super.getSectionNames();
		if (isFallback() && mDefaultIniFile != null)
		{
			ArrayList<String> defaults = mDefaultIniFile.getSectionNames();
			if (defaults != null)
			{
				for (String section : defaults)
				{
					// Own sections come first. Default sections not already listed are appended,
					// so no name appears twice.
					if (!result.contains(section))
					{
						result.add(section);
					}
				}
			}
		}
		return result;
	}

	@Override
	public SequenceHashMap<String, String> getSection(String sectionName)
	{
		SequenceHashMap<String, String> result = super.getSection(sectionName);
		if (isFallback() && mDefaultIniFile != null)
		{
			SequenceHashMap<String, String> defaults = mDefaultIniFile.getSection(sectionName);
			if (defaults != null)
			{
				// The own file lacks this section but the defaults have it, so a new section
				// is made to hold the defaults.
				if (result == null)
				{
					result = newSection(sectionName);
				}
				for (Map.Entry<String, String> me : defaults.entrySet())
				{
					// Own values win; defaults only fill in keys the own file lacks.
					if (!result.containsKey(me.getKey()))
					{
						result.put(me.getKey(), me.getValue());
					}
				}
			}
		}
		return result;
	}

	@Override
	public boolean containsSection(String sectionName)
	{
		// This check asks the defaults file only in fallback mode.
		return super.containsSection(sectionName) || (isFallback() && mDefaultIniFile != null && mDefaultIniFile.containsSection(sectionName));
	}

	@Override
	public void setValue(String sectionName, String valueName, String value)
	{
		// In fallback mode only differences from the defaults are stored. For example, with
		// default a=1, setValue to "1" or null deletes the own entry and the default shows
		// through, while "2" is stored.
		if (isFallback())
		{
			if (mDefaultIniFile != null)
			{
				String s = mDefaultIniFile.getValue(sectionName, valueName, null);
				if (s != null)
				{
					if (value == null || value.equals(s))
					{
						deleteValue(sectionName, valueName);
					}
					else
					{
						super.setValue(sectionName, valueName, value);
					}
				}
				else
				{
					super.setValue(sectionName, valueName, value);
				}
			}
			else
			{
				super.setValue(sectionName, valueName, value);
			}
		}
		else
		{
			super.setValue(sectionName, valueName, value);
		}
	}

	/**
	 * <p>
	 * Cleanup initially loaded section values which are identical to default
	 * sections.
	 * </p>
	 */
	private void cleanup()
	{
		// init() runs before mSections is walked.
		init();
		if (isFallback() && mDefaultIniFile != null)
		{
			Iterator<Map.Entry<String, SequenceHashMap<String, String>>> is = mSections.entrySet().iterator();
			Map.Entry<String, SequenceHashMap<String, String>> section;
			while (is.hasNext())
			{
				section = is.next();
				SequenceHashMap<String, String> shm = section.getValue();
				Iterator<Map.Entry<String, String>> iv = shm.entrySet().iterator();
				Map.Entry<String, String> value;
				while (iv.hasNext())
				{
					value = iv.next();
					String s = mDefaultIniFile.getValue(section.getKey(), value.getKey(), null);
					// An own value equal to its default is dropped. For example, own a=1 with
					// default a=1 is removed; own a=2 is kept.
					if (s != null && s.equals(value.getValue()))
					{
						iv.remove();
					}
				}
				// A section left without values is dropped as well.
				if (shm.size() == 0)
				{
					is.remove();
				}
			}
		}
	}

	/**
	 * @see ch.abacus.java.io.IniFile#saveAs(java.lang.String)
	 */
	@Override
	public void saveAs(String fileName) throws IOException
	{
		// Cleanup runs first, so the saved file holds only values that differ from the defaults.
		cleanup();
		super.saveAs(fileName);
	}

	/**
	 * @see ch.abacus.java.io.IniFile#list(java.io.PrintStream)
	 */
	@Override
	public void list(PrintStream out)
	{
		init();
		out.print("-- listing ini-file: " + getFilename());
		if (mDefaultIniFile != null && isFallback())
		{
			out.println(" (defaults: " + mDefaultIniFile.getFilename() + ") --");
		}
		else
		{
			out.println(" --");
		}
		// Uses the merged lookups, so in fallback mode default sections and values are listed too.
		// Section names themselves are not printed.
		ArrayList<String> sectionNames = getSectionNames();
		SequenceHashMap<String, String> shm;
		for (String sectionName : sectionNames)
		{
			shm = getSection(sectionName);
			for (Map.Entry<String, String> value : shm.entrySet())
			{
				out.println("  " + value.getKey() + "=" + value.getValue());
			}
		}
	}

	@Override
	public void list(PrintWriter out)
	{
		init();
		out.print("-- listing ini-file: " + getFilename());
		if (mDefaultIniFile != null && isFallback())
		{
			out.println(" (defaults: " + mDefaultIniFile.getFilename() + ") --");
		}
		else
		{
			out.println(" --");
		}
		ArrayList<String> sectionNames = getSectionNames();
		SequenceHashMap<String, String> shm;
		for (String sectionName : sectionNames)
		{
			shm = getSection(sectionName);
			for (Map.Entry<String, String> value : shm.entrySet())
			{
				out.println("  " + value.getKey() + "=" + value.getValue());
			}
		}
	}
}
