package ch.abacus.java.io;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.LogUtil;
import ch.abacus.java.Pair;
import ch.abacus.java.SequenceHashMap;
import ch.abacus.java.StringCache;
import ch.abacus.java.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A simple ini-file class. We cache everything so you write your values with
 * <code>setValue</code> and load/save the ini-file manually with <code>load</code> and
 * <code>save</code>.
 */
public class IniFile implements Serializable
{

	private static final Logger LOG = Logger.getLogger(IniFile.class.getName());

	private String mFilename;

	protected SequenceHashMap<String, SequenceHashMap<String, String>> mSections;

	private boolean mLockedSave;

	// ------------------------------------------------------------------------------------
	// constructor
	// ------------------------------------------------------------------------------------

	/**
	 * Creates a new IniFile object.
	 * 
	 * @param pFilename
	 *            the filename of the ini-file
	 */
	public IniFile(String pFilename)
	{
		mFilename = pFilename;
	}

	/**
	 * Creates a new IniFile object.
	 * 
	 * @param pFile
	 *            the file of the ini-file
	 */
	public IniFile(File pFile)
	{
		this(pFile.getPath());
	}

	/**
	 * Initializes the object - only loads the ini file if it exists. Note: This is done
	 * automatically when you call this class' methods.
	 */
	public void init()
	{
		// Lazy loading. mSections is set before reading, so a failed or missing file leaves an
		// empty map and later calls never retry the load.
		if (mSections == null)
		{
			mSections = createSequenceMap();

			if (mFilename != null)
			{
				File file = new File(mFilename);

				if (file.exists())
				{
					try (FileReader fr = new FileReader(file))
					{
						load(fr);
					}
					catch (IOException pEx)
					{
						LOG.log(Level.WARNING, "IniFile '" + mFilename + "': " + pEx.getMessage());
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------------------------
	// load
	// ------------------------------------------------------------------------------------

	/**
	 * Loads the ini contents from the given reader, replacing the current sections. As an
	 * alternative to load the ini-file specified in the constructor just use
	 * <code>init</code>.
	 * 
	 * @param pReader
	 *            reader of the ini contents
	 * @throws IOException
	 *             if the contents couldn't be read for any IO reason.
	 */
	public void load(Reader pReader) throws IOException
	{
		if (mSections == null)
		{
			mSections = createSequenceMap();
		}
		else
		{
			// Loading replaces everything. Earlier sections and values are discarded even if the
			// read then fails partway.
			mSections.clear();
		}

		try (BufferedReader in = new BufferedReader(pReader))
		{
			SequenceHashMap<String, String> lSection = null;
			String lSectionName = null;
			String lLine;
			while ((lLine = in.readLine()) != null)
			{
				String lTrimmedLine = lLine.trim();
				// The header name runs from the first '[' to the first ']' of the raw line and is
				// not trimmed. For example, "  [Db] ; x" gives "Db". A section is stored only when
				// the next header or the end of input is reached. A repeated header replaces the
				// earlier section with the same name.
				if (lTrimmedLine.startsWith("["))
				{
					if (lSection != null)
					{
						mSections.put(lSectionName, lSection);
					}
					lSection = createSequenceMap();
					lSectionName = StringCache.intern(lLine.substring(lLine.indexOf("[") + 1, lLine.indexOf("]")));
				}
				else if (!lTrimmedLine.startsWith(";") && !lTrimmedLine.startsWith("#"))
				{
					// The split is at the first '=', so "url = a=b" gives key "url" and value
					// "a=b". Lines without '=' are ignored. A repeated key keeps the last value.
					int eq = lLine.indexOf("=");
					if (eq >= 0)
					{
						// create a default section
						if (lSection == null)
						{
							lSection = createSequenceMap();
							lSectionName = "";
							mSections.put(lSectionName, lSection);
						}

						// add this line to the current section
						lSection.put(StringCache.intern(lLine.substring(0, eq).trim()),
								StringCache.internValue(lLine.substring(eq + 1).trim()));
					}
				}
			}

			// record last section
			if (lSection != null && lSectionName != null)
			{
				mSections.put(lSectionName, lSection);
			}
		}
	}

	/**
	 * Returns a new Inifile from the given contents
	 * 
	 * @param pContents
	 *            Textual contents of an ini file
	 * @return ini-file object containing the parsed contents
	 */
	@Nonnull
	public static IniFile fromString(String pContents)
	{
		IniFile result = new IniFile("");
		try
		{
			result.load(new StringReader(pContents));
		}
		catch (IOException pEx)
		{
			LogUtil.strange(pEx);
		}
		return result;
	}

	/**
	 * Returns a new Inifile loaded from the given resource
	 *
	 * @param pClass
	 *            class to which the resource name should be relative to
	 * @param pResource
	 *            Name of an ini file as resource
	 * @return ini-file object containing the parsed contents
	 */
	@Nonnull
	public static IniFile fromResource(@Nonnull Class<?> pClass, String pResource)
	{
		IniFile result = new IniFile("");
		try
		{
			// A missing resource yields an empty IniFile, not an exception. The stream is decoded
			// with the platform default charset.
			InputStream in = pClass.getResourceAsStream(pResource);
			if (in != null)
			{
				result.load(new InputStreamReader(in));
			}
		}
		catch (IOException pEx)
		{
			LogUtil.strange(pEx);
		}
		return result;
	}

	/**
	 * Loads a reader of an ini-file into properties.
	 * 
	 * @param pReader
	 *            Reader of IniFile
	 * @param pProperties
	 *            Properties to add values to (if null, will be created)
	 * @param pPropertyPrefix
	 *            prefix for property list
	 * @return Properties supplied/created
	 * @throws IOException
	 *             on reading errors
	 */
	@Nonnull
	public static Properties loadIntoProperties(@Nonnull Reader pReader, @Nullable Properties pProperties,
			@Nullable String pPropertyPrefix) throws IOException
	{
		if (pProperties == null)
		{
			pProperties = new Properties();
		}

		BufferedReader in = new BufferedReader(pReader);
		String lLine;
		String lSection = null;

		// Unlike load, keys that appear before any header are ignored here. The reader is not
		// closed.
		while ((lLine = in.readLine()) != null)
		{
			if (lLine.trim().startsWith("["))
			{
				lSection = lLine.substring(lLine.indexOf("[") + 1, lLine.indexOf("]"));
			}
			else if (lLine.trim().startsWith(";") || lLine.trim().startsWith("#") || (lSection == null))
			{
				// ignore comment and non section lines
			}
			else
			{
				int eq = lLine.indexOf("=");
				if (eq >= 0)
				{
					// Property keys are prefix + section + "." + key, and no separator is added
					// after the prefix. For example, prefix "app.", section "Db" and key "url"
					// give "app.Db.url".
					String lKey = lSection + "." + lLine.substring(0, eq).trim();
					if (pPropertyPrefix != null)
					{
						lKey = pPropertyPrefix + lKey;
					}
					pProperties.put(lKey, lLine.substring(eq + 1).trim());
				}
			}
		}

		return pProperties;
	}

	/**
	 * Loads an ini-file into a Properties object.
	 * 
	 * @param pFile
	 *            File to be read as properties
	 * @return Properties in the file
	 */
	@Nonnull
	public static Properties loadAsProperties(@Nonnull File pFile)
	{
		Properties result = new Properties();
		if (pFile.exists())
		{
			try (FileReader fr = new FileReader(pFile))
			{
				loadIntoProperties(fr, result, null);
			}
			catch (IOException pEx)
			{
				LOG.log(Level.WARNING, "IniFile '" + pFile + "': " + pEx.getMessage());
			}
		}

		return result;
	}

	// ------------------------------------------------------------------------------------
	// section related methods
	// ------------------------------------------------------------------------------------

	/**
	 * Returns a list of all section names in the ini-file. This list could be empty.
	 * 
	 * @return a list of section names
	 */
	public ArrayList<String> getSectionNames()
	{
		init();
		return new ArrayList<String>(mSections.keySet());
	}

	/**
	 * Returns the section for the specified section name.
	 * 
	 * @param pSectionName
	 *            the name of the section to return
	 * @return the section with the specified name or null if none found
	 */
	public SequenceHashMap<String, String> getSection(String pSectionName)
	{
		init();
		return mSections.get(pSectionName);
	}

	/**
	 * Create and returns a new section.
	 * 
	 * @param pSectionName
	 *            the name of the section to create
	 * @return the new section created
	 */
	public SequenceHashMap<String, String> newSection(String pSectionName)
	{
		init();
		SequenceHashMap<String, String> result = createSequenceMap();
		mSections.put(pSectionName, result);
		return result;
	}

	/**
	 * Returns the specified section converted to properties.
	 * 
	 * @param pSectionName
	 *            the name of the ini section
	 * @return a properties object holding the key-value pairs from the ini-files section
	 */
	public Properties getSectionAsProperties(String pSectionName)
	{
		// The named section must exist.
		init();
		Properties result = new Properties();
		SequenceHashMap<String, String> lSection = getSection(pSectionName);
		for (Entry<String, String> me : lSection.entrySet())
		{
			result.put(me.getKey(), me.getValue());
		}
		lSection.putAll(result);
		return result;
	}

	/**
	 * Does a section with the specified name exists?
	 * 
	 * @param pSectionName
	 *            the name of the section to test
	 * @return true if it already exists, otherwise false
	 */
	public boolean containsSection(String pSectionName)
	{
		init();
		return mSections.containsKey(pSectionName);
	}

	/**
	 * Does a section contain the specified value?
	 * 
	 * @param pSectionName
	 *            the name of the section where the value should be checked
	 * @param pValueName
	 *            the value to check
	 * @return true if it already exists, otherwise false
	 */
	public boolean containsValue(String pSectionName, String pValueName)
	{
		init();
		SequenceHashMap<String, String> lSection = getSection(pSectionName);
		if (lSection == null)
		{
			return false;
		}
		else
		{
			// Searches the section's values, not its keys. Use containsKey to test for a key.
			return lSection.containsValue(pValueName);
		}
	}

	/**
	 * Determines whether a value of a specified key exists in a section.
	 * 
	 * @param pSectionName
	 *            the name of the section where the key should be checked
	 * @param pKeyName
	 *            the name of the key to check
	 * @return true if the key exists, otherwise false
	 */
	public boolean containsKey(String pSectionName, String pKeyName)
	{
		init();
		SequenceHashMap<String, String> lSection = getSection(pSectionName);
		if (lSection == null)
		{
			return false;
		}
		else
		{
			return lSection.containsKey(pKeyName);
		}
	}

	/**
	 * Deletes a section from the ini-file.
	 * 
	 * @param pSectionName
	 *            the name of the ini section to delete
	 */
	public void deleteSection(String pSectionName)
	{
		init();
		if (mSections.containsKey(pSectionName))
		{
			mSections.remove(pSectionName);
		}
	}

	/**
	 * Deletes a value from the ini-file within a section.
	 * 
	 * @param pSectionName
	 *            the name of the ini section containing the value
	 * @param pValueName
	 *            the name of the value to delete
	 */
	public void deleteValue(String pSectionName, String pValueName)
	{
		init();
		SequenceHashMap<String, String> lSection = mSections.get(pSectionName);
		if (lSection != null)
		{
			lSection.remove(pValueName);
		}
	}

	// ------------------------------------------------------------------------------------
	// value related methods
	// ------------------------------------------------------------------------------------

	/**
	 * Returns a string representation of a key from the specified section in the
	 * ini-file. If the section/value doesn't exists, <code>null</code> will be returned.
	 * 
	 * @param pSectionName
	 *            the section containing the key
	 * @param pValueName
	 *            the name of the value which need to be retrieved
	 * @return a string representation of the key or null if the section or the key
	 *         doesn't exist.
	 */
	public String getValue(String pSectionName, String pValueName)
	{
		return getValue(pSectionName, pValueName, null);
	}

	public int getValue(String pSectionName, String pValueName, int pDefaultValue)
	{
		String s = getValue(pSectionName, pValueName);
		// An empty value counts as missing and returns the default.
		if (s != null && !s.equals(""))
		{
			return StringUtil.parseInt(s, pDefaultValue);
		}
		else
		{
			return pDefaultValue;
		}
	}

	/**
	 * Sets a string value of a key inside a specified section in the ini-file. If the
	 * section doesn't exist, it will be added. If a value with the specified key exists,
	 * the current value of this key will be overwritten.
	 * 
	 * @param pSectionName
	 *            the name of the section
	 * @param pValueName
	 *            the name of the value
	 * @param pValue
	 *            the value as a string-representation
	 */
	public void setValue(String pSectionName, String pValueName, String pValue)
	{
		init();

		if (mSections == null)
		{
			mSections = createSequenceMap();
			SequenceHashMap<String, String> lSection = createSequenceMap();
			lSection.put(pValueName, pValue);
			mSections.put(pSectionName, lSection);
		}
		else
		{
			SequenceHashMap<String, String> lSection = getSection(pSectionName);
			if (lSection == null)
			{
				// A missing section is created on the first value set in it.
				lSection = createSequenceMap();
				lSection.put(pValueName, pValue);
				mSections.put(pSectionName, lSection);
			}
			else
			{
				lSection.put(pValueName, pValue);
			}
		}
	}

	/**
	 * Sets a int value of a key inside a specified section in the ini-file. If the
	 * section doesn't exist, it will be added. If a value with the specified key exists,
	 * the current value of this key will be overwritten.
	 * 
	 * @param pSection
	 *            the name of the section
	 * @param pName
	 *            the name of the value
	 * @param pValue
	 *            the int value
	 */
	public void setValue(String pSection, String pName, int pValue)
	{
		setValue(pSection, pName, String.valueOf(pValue));
	}

	/**
	 * Sets a boolean value of a key inside a specified section in the ini-file. If the
	 * section doesn't exist, it will be added. If a value with the specified key exists,
	 * the current value of this key will be overwritten.
	 * 
	 * @param pSection
	 *            the name of the section
	 * @param pName
	 *            the name of the value
	 * @param pValue
	 *            the boolean value, stored as "True" or "False"
	 */
	public void setValue(String pSection, String pName, boolean pValue)
	{
		if (pValue)
		{
			setValue(pSection, pName, "True");
		}
		else
		{
			setValue(pSection, pName, "False");
		}
	}

	/**
	 * Writes the current ini-file settings to disk, locked if locked save is enabled.
	 * Nothing is written if the settings were never loaded. The filename which is used
	 * to save is specified in the constructor.
	 * 
	 * @throws IOException
	 *             if the file can't be saved for any IO reason.
	 */
	public void save() throws IOException
	{
		// Unlike saveAs, this doesn't call init. If nothing was ever read or set, nothing is
		// written and the file is not touched.
		internalSaveAs(mFilename);
	}

    public void saveAs(String pFilename) throws IOException
    {
        // init loads the file named in the constructor, if it exists and nothing was loaded yet,
        // before writing it out under the new name.
        init();
        internalSaveAs(pFilename);
    }

	/**
	 * Writes the sections to the given file, locked if locked save is enabled. Does
	 * nothing if no sections are loaded.
	 * @param pFilename
	 * @throws IOException
	 */
	private void internalSaveAs(String pFilename) throws IOException
	{
		if (mSections == null)
			return;

		if (mLockedSave)
		{
			File f = new File(pFilename);
			// The lock is taken before FileWriter truncates the file. The writer is closed before
			// the finally block releases the lock, even if writing fails.
			AbaFileLock lck = AbaFileLock.lockForFile(f, false);
			try (FileWriter fw = new FileWriter(f))
			{
				// Call helper method to save file
				writeTo(fw);
			}
			finally
			{
				lck.release();
			}
		}
		else
		{
			// Call helper method to save file
			try (FileWriter fw = new FileWriter(pFilename))
			{
				writeTo(fw);
			}
		}
	}

	/**
	 * Returns a string representation of a key from the specified section in the ini-file
	 * If the section doesn't exists, the default value will be returned If the key
	 * doesn't exist, the default value will be returned
	 * 
	 * @param pSectionName
	 *            the section containing the key
	 * @param pValueName
	 *            the name of the value which need to be retrieved
	 * @param pDefaultValue
	 *            the default value to be returned if the value could not be retrieved
	 * @return a string representation of the key or the default value
	 */
	public String getValue(String pSectionName, String pValueName, @Nullable String pDefaultValue)
	{
		init();
		SequenceHashMap<String, String> lSection = getSection(pSectionName);
		if (lSection == null)
		{
			return pDefaultValue;
		}
		else
		{
			String result = lSection.get(pValueName);
			return (result == null) ? pDefaultValue : result;
		}
	}

	/**
	 * Returns a character representation of a key from the specified section in the
	 * ini-file. If the section doesn't exists, the default value will be returned If the
	 * key doesn't exist, the default value will be returned
	 * 
	 * @param pSectionName
	 *            the section containing the key
	 * @param pValueName
	 *            the name of the value which need to be retrieved
	 * @param pDefaultValue
	 *            the default value to be returned if the value could not be retrieved
	 * @return a character representation of the key or the default value
	 */
	public char getValueChar(String pSectionName, String pValueName, char pDefaultValue)
	{
		String result = getValue(pSectionName, pValueName, null);
		// Only the first character is used. An empty value returns the default.
		return (result != null && result.length() > 0) ? result.charAt(0) : pDefaultValue;
	}

	/**
	 * Returns a integer representation of a key from the specified section in the
	 * ini-file. If the section doesn't exists, the default value will be returned If the
	 * key doesn't exist, the default value will be returned If the keys content can't be
	 * converted to an int the default value will be returned
	 * 
	 * @param pSectionName
	 *            the section containing the key
	 * @param pValueName
	 *            the name of the value which need to be retrieved
	 * @param pDefaultValue
	 *            the default value to be returned if the value could not be retrieved
	 * @return a integer representation of the key or the default value
	 */
	public int getValueInt(String pSectionName, String pValueName, int pDefaultValue)
	{
		String result = getValue(pSectionName, pValueName, null);
		if (result == null)
		{
			return pDefaultValue;
		}
		else
		{
			try
			{
				// Surrounding whitespace was already trimmed by load, but values set directly are
				// parsed as given.
				return Integer.parseInt(result);
			}
			catch (NumberFormatException nfe)
			{
				return pDefaultValue;
			}
		}
	}

	/**
	 * Returns a long representation of a key from the specified section in the ini-file.
	 * If the section doesn't exists, the default value will be returned If the key
	 * doesn't exist, the default value will be returned If the keys content can't be
	 * converted to a long the default value will be returned
	 * 
	 * @param pSectionName
	 *            the section containing the key
	 * @param pValueName
	 *            the name of the value which need to be retrieved
	 * @param pDefaultValue
	 *            the default value to be returned if the value could not be retrieved
	 * @return a long representation of the key or the default value
	 */
	public long getValueLong(String pSectionName, String pValueName, long pDefaultValue)
	{
		String result = getValue(pSectionName, pValueName, null);
		if (result == null)
		{
			return pDefaultValue;
		}
		else
		{
			try
			{
				return Long.parseLong(result);
			}
			catch (NumberFormatException nfe)
			{
				return pDefaultValue;
			}
		}
	}

	/**
	 * Returns a boolean representation of a key from the specified section in the
	 * ini-file. If the section doesn't exists, the default value will be returned If the
	 * key doesn't exist, the default value will be returned. Otherwise true is returned
	 * only if the keys content is "true" (ignoring case).
	 * 
	 * @param pSectionName
	 *            the section containing the key
	 * @param pValueName
	 *            the name of the value which need to be retrieved
	 * @param pDefaultValue
	 *            the default value to be returned if the value could not be retreived
	 * @return a boolean representation of the key or the default value
	 */
	public boolean getValueBoolean(String pSectionName, String pValueName, boolean pDefaultValue)
	{
		String result = getValue(pSectionName, pValueName, null);
		if (result == null)
		{
			return pDefaultValue;
		}
		else
		{
			// Anything other than "true" in any case is false, including "1" and "yes". The "True"
			// written by setValue(boolean) reads back as true.
			return ("true".equalsIgnoreCase(result));
		}
	}

    public String getFilename()
    {
        return mFilename;
    }

    @Override
    public String toString()
    {
        // A debugging view with "\n" endings. It doesn't call init, so it shows only what is
        // already in memory.
        StringBuilder sb = new StringBuilder();

        if (mFilename != null)
        {
            sb.append("<").append(mFilename).append(">\n");
        }

        if (mSections != null)
        {

            for (Entry<String, SequenceHashMap<String, String>> section : mSections.entrySet())
            {
                sb.append("[").append(section.getKey()).append("]\n");
                for (Map.Entry<String, String> pair : section.getValue().entrySet())
                {
                    sb.append(pair.getKey()).append("=").append(pair.getValue()).append("\n");
                }
            }
        }

        return sb.toString();
    }

    /**
	 * Helper method that writes text of ini file into given writer
	 * @param pWriter
	 * @throws IOException
	 */
	public void writeTo(Writer pWriter) throws IOException
	{
		if (mSections != null)
		{
			for (Entry<String, SequenceHashMap<String, String>> lSection : mSections.entrySet())
			{
				// Uses CRLF line endings. Comments and blank lines from the source are not kept.
				// The writer is flushed but not closed.
				pWriter.write("[" + lSection.getKey() + "]\r\n");
				for (Entry<String, String> lPair : lSection.getValue().entrySet())
				{
					pWriter.write(lPair.getKey() + "=" + lPair.getValue() + "\r\n");
				}
			}
			pWriter.flush();
		}
	}

	/**
	 * Prints the IniFile to the given out stream for debugging purposes
	 * 
	 * @param pOut
	 *            Stream to be listed to
	 */
	public void list(java.io.PrintStream pOut)
	{
		init();
		pOut.println("-- listing ini-file: " + getFilename() + " --");
		for (Entry<String, SequenceHashMap<String, String>> lSection : mSections.entrySet())
		{
			pOut.println("[" + lSection.getKey() + "]");
			for (Map.Entry<String, String> lPair : lSection.getValue().entrySet())
			{
				pOut.println("  " + lPair.getKey() + "=" + lPair.getValue());
			}
		}
		// Only the PrintStream version flushes. The PrintWriter version leaves flushing to the
		// caller.
		pOut.flush();
	}

	/**
	 * Prints the IniFile to the given out stream for debugging purposes
	 * 
	 * @param pOut
	 *            PrintWriter to which we dump the list
	 */
	public void list(java.io.PrintWriter pOut)
	{
		init();
		pOut.println("-- listing ini-file: " + getFilename() + " --");
		for (Entry<String, SequenceHashMap<String, String>> lSection : mSections.entrySet())
		{
			pOut.println("[" + lSection.getKey() + "]");
			for (Map.Entry<String, String> lPair : lSection.getValue().entrySet())
			{
				pOut.println("  " + lPair.getKey() + "=" + lPair.getValue());
			}
		}
	}

	/**
	 * Read in a time in seconds
	 * 
	 * @param pSection
	 *            section containing the pKey
	 * @param pKey
	 *            name of the Key which need to be read in
	 * @param pDefaultSecond
	 *            the default time in second to be returned if the Key could not be read
	 * @return the time in seconds in a int representation of the key or the default value
	 */
	public int getTimeInSeconds(String pSection, String pKey, int pDefaultSecond)
	{
		String lTime = getValue(pSection, pKey, null);

		if (lTime == null)
		{
			return pDefaultSecond;
		}

		int result = pDefaultSecond;
		int lFactor = 1;

		// Only a lowercase trailing s, m or h is a unit. For example, "90" gives 90, "5m" gives
		// 300 and "2h" gives 7200. "5M" or "5 m" fail to parse and return the default.
		if (lTime.endsWith("s"))
		{
			lTime = StringUtil.substring(lTime, 0, lTime.length() - 1);
		}
		else if (lTime.endsWith("m"))
		{
			lTime = StringUtil.substring(lTime, 0, lTime.length() - 1);
			lFactor = 60;
		}
		else if (lTime.endsWith("h"))
		{
			lTime = StringUtil.substring(lTime, 0, lTime.length() - 1);
			lFactor = 3600;
		}

		try
		{
			result = Integer.parseInt(lTime) * lFactor;
		}
		catch (NumberFormatException nfe)
		{
			return pDefaultSecond;
		}

		return result;
	}

	/**
	 * Read object implementation
	 * 
	 * @param pOIn
	 *            Input
	 * @exception IOException
	 *                Read exception
	 * @exception ClassNotFoundException
	 *                Could not find the class
	 */

	private void readObject(ObjectInputStream pOIn) throws IOException, ClassNotFoundException
	{
		if (pOIn.readBoolean())
		{
			mFilename = pOIn.readUTF();
		}

		// Stream layout: a flag, then the filename when the flag is true, then for each section
		// a true flag, its name, alternating key and value strings, and an empty string. A final
		// false flag ends the list, so the section with the empty name, which holds the keys
		// before any header, is read like any other. setValue calls init here, so if the file
		// named by mFilename exists it is loaded first, and the streamed values are laid over it.
		// mLockedSave is not in the stream and reads back as false.
		while (pOIn.readBoolean())
		{
			String lSectionName = pOIn.readUTF();
			String lKey = pOIn.readUTF();

			while (!"".equals(lKey))
			{
				String lValue = pOIn.readUTF();

				setValue(lSectionName, lKey, lValue);

				lKey = pOIn.readUTF();
			}
		}
	}

	/**
	 * Write object implementation
	 * 
	 * @param pOOut
	 *            Output
	 * @exception IOException
	 *                Write exception
	 */

	private void writeObject(ObjectOutputStream pOOut) throws IOException
	{
		// Must mirror readObject exactly. The flag tells the reader whether a filename follows.
		init();
		if (mFilename != null)
		{
			pOOut.writeBoolean(true);
			pOOut.writeUTF(mFilename);
		}
		else
		{
			pOOut.writeBoolean(false);
		}

		for (Entry<String, SequenceHashMap<String, String>> lSection : mSections.entrySet())
		{
			pOOut.writeBoolean(true);
			pOOut.writeUTF(lSection.getKey());

			for (Entry<String, String> lItem : lSection.getValue().entrySet())
			{
				pOOut.writeUTF(lItem.getKey());
				pOOut.writeUTF(lItem.getValue());
			}

			pOOut.writeUTF("");
		}

		pOOut.writeBoolean(false);
	}

	public boolean isLockedSave()
	{
		return mLockedSave;
	}

	public void setLockedSave(boolean pLockedSave)
	{
		this.mLockedSave = pLockedSave;
	}

	/**
	 * Simple method to write over and add entries to an ini file. Keep in mind that
	 * section and keys are case sensitive.
	 * 
	 * @param pReader
	 *            read from
	 * @param pWriter
	 *            and redirected to
	 * @throws IOException
	 *             if things go sour
	 * 
	 */
	public void update(@Nonnull Reader pReader, @Nonnull Writer pWriter) throws IOException
	{
		// Pending work for the merge: a copy of each in-memory section's key set. Entries are
		// removed as they are seen in the input, and what is left is appended at the end. Removing
		// from these copies never touches mSections. This method doesn't call init, so the
		// sections must already be loaded or set.
		HashMap<String, Set<String>> lAllSectionNames = new HashMap<>();

		for (String lK : mSections.keySet())
		{
			lAllSectionNames.put(lK, new HashSet<String>(mSections.get(lK).keySet()));
		}

		try (BufferedReader in = new BufferedReader(pReader))
		{
			try (BufferedWriter out = new BufferedWriter(pWriter))
			{
				String lLine;

				SequenceHashMap<String, String> lSection = null;
				Set<String> lKeysInCurrentSection = null;

				String lSectionName = null;
				String lLineToWrite = null;

				while ((lLine = in.readLine()) != null)
				{
					// The newline after a kept line is written only when the next input line
					// arrives. This way the output never ends with a line break taken from the
					// input, and the tail code can tell from lLineToWrite whether it must start a
					// new line first.
					if (lLineToWrite != null)
					{
						// The last line to be written was written on the previous
						// iteration
						lLineToWrite = null;
						out.newLine();
					}

					String lTrimmedLine = lLine.trim();

					if (lTrimmedLine.startsWith("["))
					{
						// On reaching the next header, the keys of the section just left that the
						// input never mentioned are written first. This happens before the new
						// header line is written at the end of this iteration, so they stay inside
						// their own section.
						if (!StringUtil.isEmpty(lSectionName))
						{
							// Write out unvisited Key/Values of the current new section
							if (lKeysInCurrentSection != null && lSection != null)
							{
								for (String lS : lKeysInCurrentSection)
								{
									// Write this line
									out.write(lS + "=" + lSection.get(lS));
									out.newLine();
								}
							}
							// We visited this section, so it can't be visited anymore
							lAllSectionNames.remove(lSectionName);
						}

						lSectionName = StringCache.intern(lLine.substring(lLine.indexOf("[") + 1, lLine.indexOf("]")));

						// Headers of sections that are not in memory are not copied. Their key
						// lines fail the containsKey test below, so the whole section is dropped
						// from the output. Comment lines inside it are still copied.
						if (lAllSectionNames.containsKey(lSectionName))
						{
							// Mark this section name line as written
							lLineToWrite = lLine;

							lSection = mSections.get(lSectionName);
							// Set a HashSet with the keys which aren't visited yet
							lKeysInCurrentSection = lAllSectionNames.get(lSectionName);
						}
					}
					else if (lTrimmedLine.startsWith(";") || lTrimmedLine.startsWith("#"))
					{
						// Mark comment lines as written
						lLineToWrite = lLine;
					}
					else if (mSections.containsKey(lSectionName))
					{
						// Keys
						int eq = lLine.indexOf("=");
						if (eq >= 0)
						{
							String lKey = lLine.substring(0, eq).trim();
							// Remove from unvisited keys
							if (lKeysInCurrentSection != null)
							{
								lKeysInCurrentSection.remove(lKey);
							}

							if (lSection != null)
							{
								// A key line is kept only if the key still exists in memory, and
								// it is copied as the original input text. Keys deleted in memory
								// disappear from the output.
								if (lSection.containsKey(lKey))
								{
									lLineToWrite = lLine;
								}
							}
						}
						else
						{
							// Write lines without Keys
							lLineToWrite = lLine;
						}
					}
					else if (StringUtil.isEmpty(lSectionName))
					{
						// allow writing Key/Values when empty name is not at the start
						lSection = mSections.get("");
						if (lSection != null)
						{
							// allow Key/Values right at the start of the file
							int eq = lLine.indexOf("=");
							if (eq >= 0)
							{
								String lKey = lLine.substring(0, eq).trim();
								// Remove from unvisited keys
								Set<String> lEmptySectionNameKeys = lAllSectionNames.get("");
								if (lEmptySectionNameKeys != null)
								{
									lEmptySectionNameKeys.remove(lKey);
								}
								if (lSection.containsKey(lKey))
								{
									lLineToWrite = lLine;
									lAllSectionNames.remove("");
								}

							}
							else
							{
								// Write lines without Keys
								lLineToWrite = lLine;
								lAllSectionNames.remove("");
							}
						}
					}
					if (lLineToWrite != null)
					{
						// Write this line
						out.write(lLineToWrite);
					}
				}

				boolean lFirstAdd = true;
				// The last section read comes first, so its keys follow its header directly.
				List<String> lOrder = new ArrayList<>(lAllSectionNames.keySet());
				if (lOrder.remove(lSectionName))
				{
					lOrder.add(0, lSectionName);
				}
				// Write the new Key/Values
				for (String lSn : lOrder)
				{
					// The last section read is still pending because only a following header
					// removes it. Its header is already in the output and its new keys belong
					// directly after it, so only the header is skipped here.
					if (!lSn.equals(lSectionName))
					{
						// Skip current section since we added all its new keys above
						if (lFirstAdd)
						{
							// A blank line is needed only when the input's last line was kept,
							// because that line's newline is still owed.
							if (!StringUtil.isEmpty(lLineToWrite))
							{
								/*
								 * Start on a new line, but only in the case that it isn't
								 * a previous section that we just added, and that isn't
								 * the first line added
								 */
								out.newLine();
							}
							lFirstAdd = false;
						}
						out.newLine();
						out.write("[" + lSn + "]");
						out.newLine();
					}
					Set<String> lRemainingKeys = lAllSectionNames.get(lSn);

					for (String lK : lRemainingKeys)
					{
						if (lFirstAdd)
						{
							if (!StringUtil.isEmpty(lLineToWrite))
							{
								/*
								 * Start on a new line, but only in the case that it
								 * isn't a previous section that we just added, and that
								 * isn't the first line added
								 */
								out.newLine();
							}
							lFirstAdd = false;
						}
						out.write(lK + "=" + mSections.get(lSn).get(lK));
						out.newLine();
					}
				}
			}
		}
	}

	/**
	 * Updates the file
	 * 
	 * @param pIn
	 *            input file
	 * @param pOut
	 *            output file
	 * @throws IOException
	 *             if difficulties
	 */
	public void update(@Nonnull File pIn, @Nonnull File pOut) throws IOException
	{

		// An update in place writes to a temporary file in the same directory. The original is
		// then renamed to a backup, and the temporary file is renamed over the original. If that
		// rename fails, the backup is moved back and an IOException is thrown.
		boolean lSame = (pIn.equals(pOut));

		if (lSame)
		{
			pOut = FileUtil.createTempFile("tmp*ini", pIn.getParentFile());
		}

		try (Reader lR = new BufferedReader(new FileReader(pIn)))
		{
			try (Writer lW = new BufferedWriter(new FileWriter(pOut)))
			{

				update(lR, lW);

			}
		}

		if (lSame)
		{
			File bak = ExceptionUtil.nonNull(FileUtil.backupRename(pIn));

			if (!pOut.renameTo(pIn))
			{
				if (!bak.renameTo(pIn))
				{
					LOG.severe("Could not restore backup '" + bak + "' to '" + pIn + "'.");
				}

				throw new IOException("Could not update '" + pIn + "'.");
			}
			else if (!bak.delete())
			{
				LOG.warning("Could not cleanup backup '" + bak + "'.");
			}
		}
	}

	/**
	 * Update an inifile
	 * 
	 * @param pInFile
	 *            file to be used both in and out
	 * @throws IOException
	 *             on errors
	 */
	public void update(@Nonnull File pInFile) throws IOException
	{
		if (pInFile.exists())
		{
			// A file that doesn't exist is left alone. Nothing is created.
			update(pInFile, pInFile);
		}
	}

	/**
	 * get the values for a query section/parameter
	 * 
	 * @param pSection
	 *            section query
	 * @param pParam
	 *            param query
	 * @param pCollection
	 *            collection for results (typically an array list
	 */
	public void queryValues(String pSection, String pParam, @Nonnull Collection<String> pCollection)
	{
		queryValues(pSection, pParam, true, pCollection);
	}

	/**
	 * get the values for a query section/parameter
	 * 
	 * @param pSection
	 *            section query
	 * @param pParam
	 *            param query
	 * @param pCollection
	 *            collection for results (typically an array list
	 * @param pIgnoreCase
	 *            ignore case on matches
	 */
	public void queryValues(String pSection, String pParam, boolean pIgnoreCase, @Nonnull Collection<String> pCollection)
	{
		for (String s : getSectionNames())
		{
			if (StringUtil.strLike(s, pSection, pIgnoreCase))
			{
				// check params/values
				for (String key : getSection(s).keySet())
				{
					if (StringUtil.strLike(key, pParam, pIgnoreCase))
					{
						// Keys come from the section itself, so getValue finds them. Values are
						// added in section order, then key order.
						pCollection.add(getValue(s, key));
					}
				}
			}
		}
	}

	/**
	 * query value and append as comma-separated list the result
	 * 
	 * @param pSectionColValue
	 *            Input: section-name : column-name
	 * @return comma separated list of values
	 */
	public String queryValueMerged(String pSectionColValue)
	{
		// Input is "section:key". For example, "Db:Host" queries section "Db" for keys matching
		// "Host".
		String section = StringUtil.leftOf(pSectionColValue, ":");
		String value = StringUtil.rightOf(pSectionColValue, ":");

		StringBuilder result = new StringBuilder();

		ArrayList<String> values = new ArrayList<>();
		queryValues(section, value, values);

		for (String v : values)
		{
			// A comma is added only when the text doesn't already end with one. For example, the
			// values "a," and "b" give "a,b".
			if (result.length() > 0 && !StringUtil.endsWith(result, ','))
			{
				result.append(',');
			}
			result.append(v);
		}

		return result.toString();
	}

	/**
	 * append port to host
	 * 
	 * @param pSection
	 *            section
	 * @param pPortEntry
	 *            port entry
	 * @param pHost
	 *            host name
	 * @return host name with appended port
	 */
	public String appendPort(String pSection, String pPortEntry, String pHost)
	{
		String port = getValue(pSection, pPortEntry);

		// For example, host "srv" with port "8080" gives "srv:8080". When isEmpty reports the port
		// as empty, the host is returned unchanged.
		return (StringUtil.isEmpty(port)) ? pHost : pHost + ":" + port;
	}

	/**
	 * get host with port
	 * 
	 * @param pSection
	 *            section
	 * @param pHostEntry
	 *            host entry
	 * @param pPortEntry
	 *            port entry
	 * @return host with port
	 */
	public String getHostWithPort(String pSection, String pHostEntry, String pPortEntry)
	{
		return appendPort(pSection, pPortEntry, getValue(pSection, pHostEntry, "localhost"));
	}

	/**
	 * get uri for service.
	 * 
	 * @param pSection
	 *            section entry to be used
	 * @param pHostEntry
	 *            host entry name
	 * @param pPortEntry
	 *            port entry name
	 * @return uir for service
	 * 
	 */
	public String getServiceURI(String pSection, String pHostEntry, String pPortEntry)
	{
		String uri = appendPort(pSection, pPortEntry, getValue(pSection, pHostEntry, "localhost"));

		// The scheme check ignores case. The "UseHttps" flag is read from the same section.
		if (!uri.toLowerCase().startsWith("http://") && !uri.toLowerCase().startsWith("https://"))
		{
			if (getValueBoolean(pSection, "UseHttps", false))
			{
				uri = "https://" + uri;
			}
			else
			{
				uri = "http://" + uri;
			}
		}

		return uri;
	}

	/**
	 * find values returning values with their section.key
	 * 
	 * @param pValue
	 *            value for lookup
	 * @return List of Pairs: Section as left, key as right
	 */
	@Nonnull
	public List<Pair<String, String>> findValues(@Nonnull String pValue)
	{
		ArrayList<Pair<String, String>> result = new ArrayList<>();
		for (String lSectionName : getSectionNames())
		{
			for (Entry<String, String> e : getSection(lSectionName).entrySet())
			{
				// Exact, case-sensitive comparison. Results follow section order, then key order.
				if (pValue.equals(e.getValue()))
				{
					result.add(new Pair<>(lSectionName, e.getKey()));
				}
			}
		}
		return result;
	}

	/**
	 * Can be overwritten to provide a different class called to construct sequenced
	 * hashmaps.
	 * 
	 * @param <K>
	 *            Generic for sequenced hashmap keys
	 * @param <V>
	 *            Generic for sequenced hashmap values
	 * @return a sequenced hashmap (or descendant)
	 */
	@Nonnull
	protected <K, V> SequenceHashMap<K, V> createSequenceMap()
	{
		// Used for both the section map and each section's key map. Their iteration order decides
		// the order in which sections and keys are written and serialized.
		return new SequenceHashMap<>();
	}

	/**
	 * Check if the Inifile has been loaded
	 * 
	 * @return true if no sections have been loaded yet, or is empty
	 */
	public boolean isEmpty()
	{
		// Doesn't call init, so this reports true before the first access even when the file has
		// content.
		return (mSections == null || mSections.isEmpty());
	}

	/**
	 * Set the filename
	 * 
	 * @param pFilename
	 *            filename
	 */
	public void setFilename(String pFilename)
	{
		mFilename = pFilename;
	}

}
