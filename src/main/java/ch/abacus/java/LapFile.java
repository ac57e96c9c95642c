/*
 * Parses a line-based launcher configuration into JVM settings and turns them into a launch
 * command or a Java argument file. loadFrom fills the fields from the file. The setters and the
 * mutable lists returned by the getters let callers add the jar base path and the program
 * arguments, which loadFrom never sets. newProcessBuilder starts a fixed stub class that receives
 * the jar directories and the main class as system properties, whereas writeJavaArgumentsFile
 * expands the jar directories into an explicit class path.
 */
package ch.abacus.java;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.stream.Stream;

public class LapFile
{
	private String mJavaHome;
	private String mJavaMain;
	private String mJarBasePath;
	private final ArrayList<String> mJavaArgs = new ArrayList<String>();
	private final ArrayList<String> mJarDirs = new ArrayList<String>();
	private final ArrayList<String> mProgramArgs = new ArrayList<String>();
	private int mMaxInstanceCount;

	public LapFile()
	{

	}

	/**
	 * Adds to the current state instead of replacing it, so call clear before reloading; a key
	 * other than the four known ones throws IllegalArgumentException carrying the line, after
	 * earlier lines have already been applied.
	 */
	public void loadFrom(File file)
	{
		for (String line : FileUtil.lines(file))
		{
			if (!StringUtil.isEmpty(line) && !line.trim().isEmpty())
			{
				line = line.trim();
				if (!line.startsWith("#"))
				{
					// Any trimmed line starting with '-', such as -Xmx512m, is kept verbatim as a
					// JVM option; '#' lines were already skipped above.
					if (line.startsWith("-"))
					{
						mJavaArgs.add(line);
					}
					else
					{
						final String key = StringUtil.leftOf(line, "=");
						final String value = StringUtil.rightOf(line, "=", "");
						switch (key)
						{
						case "janel.java.home.path":
							mJavaHome = value;
							break;

						case "janel.main.class":
							mJavaMain = value;
							break;

						case "janel.classpath.jars.dir":
							mJarDirs.add(value);
							break;

						case "janel.main.max.instance.count":
							mMaxInstanceCount = StringUtil.parseInt(value, 0);
							break;

						default:
							throw new IllegalArgumentException(line);
						}
					}
				}
			}
		}
	}

	public String getJavaHome()
	{
		return mJavaHome;
	}

	public String getJavaMain()
	{
		return mJavaMain;
	}

	public void setJavaMain(String main)
	{
		mJavaMain = main;
	}

	public String getJarBasePath()
	{
		return mJarBasePath;
	}

	public void setJarBasePath(String jarBasePath)
	{
		mJarBasePath = jarBasePath;
	}

	public void setJavaHome(String home)
	{
		mJavaHome = home;
	}

	public ArrayList<String> getJavaArgs()
	{
		return mJavaArgs;
	}

	public ArrayList<String> getJarDirs()
	{
		return mJarDirs;
	}

	public ArrayList<String> getProgramArgs()
	{
		return mProgramArgs;
	}

	public void clear()
	{
		mJavaHome = null;
		mJavaMain = null;
		mJarBasePath = null;
		mJavaArgs.clear();
		mJarDirs.clear();
		mProgramArgs.clear();
		mMaxInstanceCount = 0;
	}

	public int getMaxInstanceCount()
	{
		return mMaxInstanceCount;
	}

	@Override
	public String toString()
	{
		return "JavaHome: " + mJavaHome + "\nJavaMain: " + mJavaMain + "\nJavaParams: " + mJavaArgs + "\nClassPathDirs: " + mJarDirs;
	}

	public String getJVMPath()
	{
		// Without a configured home the path is relative, ../jre/bin/java, and so depends on the
		// working directory.
		if (StringUtil.isEmpty(mJavaHome))
		{
			return ".." + File.separator + "jre" + File.separator + "bin" + File.separator + "java";
		}
		String javaHome = mJavaHome;
		javaHome = StringUtil.rightTrim(javaHome, '/');
		javaHome = StringUtil.rightTrim(javaHome, '\\');
		// Both slash kinds become the platform separator, so a home written as C:/jdk or /opt/jdk
		// works on either system; trailing separators are trimmed first so that no separator is
		// doubled before bin.
		javaHome = javaHome.replace('/', File.separatorChar);
		javaHome = javaHome.replace('\\', File.separatorChar);
		return javaHome + File.separatorChar + "bin" + File.separatorChar + "java";
	}

	public ProcessBuilder newProcessBuilder()
	{
		ArrayList<String> cmd = new ArrayList<>();
		// The command runs in this order: JVM executable, configured JVM options, the two system
		// properties, the fixed relative class path, and the stub class; jar directories are
		// joined with commas.
		cmd.add(getJVMPath());
		cmd.addAll(mJavaArgs);
		cmd.add("-Dch.abacus.jar.dirs=" + CollectionUtil.toString(mJarDirs, null, ",", null));
		cmd.add("-Dch.abacus.mainclass=" + mJavaMain);
		cmd.add("-classpath");
		cmd.add("../java/atk_ulc_client.jar");
		cmd.add("ch.abacus.java.ClassLoaderStub");
		return new ProcessBuilder(cmd);
	}

	public void writeJavaArgumentsFile(Path file) throws IOException
	{
		try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file.toFile())))
		{
			StringBuilder classPath = new StringBuilder();
			for (String jarDir : getJarDirs())
			{
				// Each jar directory is resolved against the base path when one is set.
				// Directories that do not exist are skipped, and only regular files directly
				// inside are added, by real path, joined with File.pathSeparator.
				Path jarPath = StringUtil.isEmpty(getJarBasePath()) ? Path.of(jarDir) : Path.of(getJarBasePath(), jarDir);
				if (Files.exists(jarPath))
				{
					try (Stream<Path> list = Files.list(jarPath))
					{
						list.forEach(j -> {
							if (Files.isRegularFile(j))
							{
								if (!classPath.isEmpty())
								{
									classPath.append(File.pathSeparator);
								}
								try
								{
									classPath.append(j.toRealPath());
								}
								catch (IOException e)
								{
									LogUtil.warning("Cannot convert '" + j + "' to real path");
								}
							}
						});
					}
				}
			}
			// Backslashes are doubled before quotes are escaped, so the backslash added for a
			// quote is not doubled again; for example C:\a"b is written as C:\\a\"b inside the
			// quotes. The following lines hold one JVM option each, then the main class, then the
			// program arguments.
			bufferedWriter.write("-cp \"" + classPath.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
			bufferedWriter.newLine();
			for (String arg : getJavaArgs())
			{
				bufferedWriter.write(arg);
				bufferedWriter.newLine();
			}
			bufferedWriter.write(getJavaMain());
			bufferedWriter.newLine();
			for (String param : getProgramArgs())
			{
				bufferedWriter.write(param);
				bufferedWriter.newLine();
			}
		}
	}
}
