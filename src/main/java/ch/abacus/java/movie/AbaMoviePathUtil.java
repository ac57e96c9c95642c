/*
 * Derives names and locations for AbaMovie output files: a timestamp string usable in file names,
 * and the directory in which result files are placed.
 */
package ch.abacus.java.movie;

import ch.abacus.java.OSUtil;
import ch.abacus.java.StringUtil;

import java.io.File;
import java.sql.Timestamp;

import javax.annotation.Nonnull;

/**
 * Manages the pathes used for AbaMovie
 * 
 * @see #getTempFile(String)
 */
public final class AbaMoviePathUtil
{
	private AbaMoviePathUtil()
	{
	}

	/**
	 * Returns the current time as a string usable in file names.
	 * It has the following format: 
	 * <code>2021-01-05--15-48-46-456</code>
	 */
	@Nonnull
	public static String makeTimeStamp()
	{
		// Timestamp.toString gives "2021-01-05 15:48:46.456", which becomes
		// "2021-01-05--15-48-46-456" after the replacements. Trailing zeros of the fraction are
		// dropped, so .450 ends as "-45" and the length varies.
		String timeStamp = String.valueOf(new Timestamp(System.currentTimeMillis()));
		timeStamp = timeStamp.replace(".", "-");
		timeStamp = timeStamp.replace(" ", "--");
		timeStamp = timeStamp.replace(":", "-");
		return timeStamp;
	}

	/**
	 * Converts the filename into a full path.
	 * Use the system property {@code ch.abacus.abatesting.resultDir} to place all result files in the same directory. 
	 */
	@Nonnull
	public static File getTempFile(@Nonnull String fileName)
	{
		// The precedence is: the system property ch.abacus.abatesting.resultDir, then /home on
		// Linux when it exists, then java.io.tmpdir. An empty property value makes the file
		// relative to the working directory.
		String fallback = System.getProperty("java.io.tmpdir");
		if(OSUtil.isLinux() && new File("/home").isDirectory())
			fallback = "/home";

		String resultDir = System.getProperty("ch.abacus.abatesting.resultDir", fallback);
		if(StringUtil.isEmpty(resultDir))
			return new File(fileName);
		else
			return new File(resultDir, fileName);
	}
}
