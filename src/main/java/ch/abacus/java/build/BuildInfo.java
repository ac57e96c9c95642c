/*
 * Loads build metadata once, from a buildinfo.properties resource next to this class, when the
 * class initializes, and exposes it through getters and a combined revision string. Each value is
 * read under the ch.abacus.build. prefix, is trimmed and defaults to Missing.
 */
package ch.abacus.java.build;

import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class BuildInfo {
	private static final String PREFIX = "ch.abacus.build.";


	/**
	 * INSTANCE must be declared before REVISION_STRING, which reads it during static
	 * initialization; in the reverse order the getter calls would run on null.
	 */
	public static final BuildInfo INSTANCE = create();
	public static final String REVISION_STRING = INSTANCE.getRevisionString() + " " + INSTANCE.getCD() + " " + INSTANCE.getDateString();

	private final String mVersion;
	private final String mSourceURL;
	private final String mBuildTag;
	private final String mRevisionString;
	private final String mDateString;
	private final String mCD;
	private final String mBuilder;

	private BuildInfo(String version, String sourceURL, String buildTag, String revisionString, String dateString, String CD, String builder) {
		mVersion = version;
		mSourceURL = sourceURL;
		mBuildTag = buildTag;
		mRevisionString = revisionString;
		mDateString = dateString;
		mCD = CD;
		mBuilder = builder;
	}

	public String getVersion() {
		return mVersion;
	}

	public String getSourceURL() {
		return mSourceURL;
	}

	public String getBuildTag() {
		return mBuildTag;
	}

	public String getRevisionString() {
		return mRevisionString;
	}

	public String getDateString() {
		return mDateString;
	}

	public String getCD() {
		return mCD;
	}

	public String getBuilder() {
		return mBuilder;
	}

	private static BuildInfo create() {
		Properties properties = new Properties();
		// A relative resource name resolves against this class's package.
		InputStream buildInfoStream = BuildInfo.class.getResourceAsStream("buildinfo.properties");
		if (buildInfoStream == null) {
			// Because this is thrown during class initialization, the first caller receives it as
			// an ExceptionInInitializerError.
			throw new IllegalStateException("Cannot read build info!");
		}

		try {
			properties.load(buildInfoStream);
		} catch (IOException e) {
			throw ExceptionUtil.toUnchecked(e);
		} finally {
			// Closing in finally releases the stream whether or not loading fails.
			StreamUtil.close(buildInfoStream);
		}

		// Absent keys yield Missing, so no field is ever null; for example, a line
		// ch.abacus.build.version= 2025.1 gives 2025.1.
		return new BuildInfo(properties.getProperty(PREFIX + "version", "Missing").trim(), properties.getProperty(PREFIX + "url", "Missing").trim(),
				properties.getProperty(PREFIX + "tag", "Missing").trim(), properties.getProperty(PREFIX + "revision", "Missing").trim(),
				properties.getProperty(PREFIX + "date", "Missing").trim(), properties.getProperty(PREFIX + "cd", "Missing").trim(),
				properties.getProperty(PREFIX + "builder", "Missing").trim());
	}

	@Override
	public String toString() {
		return "{" + "Version=" + mVersion + ", SourceURL=" + mSourceURL + ", BuildTag=" + mBuildTag + ", Revision=" + mRevisionString + ", Date=" + mDateString + ", CD="
				+ mCD + ", Builder=" + mBuilder + '}';
	}

	public static void main(String[] args) throws IOException {
		// Prints the loaded values through toString.
		System.out.println(INSTANCE);
	}
}
