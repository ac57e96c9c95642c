package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.build.CDRelease;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class to retrieve the (current, leaf class based) package version from the path.
 * <p>
 * In addition it provides key names and values for manifest entries.
 * Centralizing these values here prevents from problems if the name of such items changes over time, and it prevents retyping of those
 * values => missing or spelling failures!
 * <p>
 *
 */
@Reviewed("false positive: Attributes.Name is immutable and thread safe")
public final class ManifestUtil {

	// This class contains string constants defined by it self and/or by Java

	// ============================================================================================================================================
	// @formatter:off
	// ============================================================================================================================================
	// Jar content, all component related common entries
	// ============================================================================================================================================
	public static final Attributes.Name 	CREATED_BY					= new Attributes.Name("Created-By");
	public static final Attributes.Name 	BUILD_SPEC					= new Attributes.Name("Build-Jdk-Spec");
	/**
	 * The class file version, e.g.
	 * <ul>
	 * <li>50	1.6
	 * <li>51	1.7
	 * <li>52 	1.8
	 * <li>53 	1.9
	 * <li>54 	10
	 * <li>55 	11
	 * </ul>
	 */
	public static final Attributes.Name 	JAVA_CLASS_VERSION			= new Attributes.Name("Java-Class-Version");
	/**
	 * The name of the component holded in this jar.
	 * <p>
	 */
	public static final Attributes.Name 	APPLICATION_NAME			= new Attributes.Name("Application-Name");
	/**
	 * The patch name if this is a patch module
	 * <p>
	 */
	public static final Attributes.Name 	ABA_PATCH_NAME				= new Attributes.Name("Abacus-Patch-Name");
	/**
	 * The permission flag to set when building an applet or application.
	 */
	public static final Attributes.Name 	PERMISSIONS					= new Attributes.Name("Permissions");
	/**
	 * Set to true to mark your module to be accepted in trusted clients only.
	 */
	public static final Attributes.Name 	TRUSTED_ONLY				= new Attributes.Name("Trusted-Only");
	//
	// ============================================================================================================================================
	// End of Jar content for common code, all component related common entries
	// ============================================================================================================================================
	//
	// ============================================================================================================================================
	// Patchtool entries
	// ============================================================================================================================================
	//
	public static final Attributes.Name 	PATCH_INFO_LINK				= new Attributes.Name("Patch-Info-Link");
	public static final Attributes.Name 	SOURCE_PATCH_PATH			= new Attributes.Name("SourcePatchPath");
	public static final Attributes.Name 	AFFECTED_VERSIONS			= new Attributes.Name("AffectedVersions");
	//
	// ============================================================================================================================================
	// Update Service entries
	// ============================================================================================================================================
	public static final Attributes.Name 	SHA_256_DIGEST				= new Attributes.Name("SHA-256-Digest");
	//
	// ============================================================================================================================================
	// Big Brother entries
	// ============================================================================================================================================
	/** allows any inside or outside class as caller. The value is '*'. {@link #CALLER_ALLOWABLE_CODEBASE} */
	public static final String 				ALL							= "*";
	/** to be allowed to call our API. The value may be [*] in general */
	public static final Attributes.Name 	CALLER_ALLOWABLE_CODEBASE	= new Attributes.Name("Caller-Allowable-Codebase");
	public static final Attributes.Name 	CODEBASE					= new Attributes.Name("Codebase");
	/** especially the API libraries should contain this: '*' else the allowed codebases of the caller! {@link #CALLER_ALLOWABLE_CODEBASE} */
	public static final Attributes.Name 	APPLICATION_LIBRARY_ALLOWABLE_CODEBASE						= new Attributes.Name(
			"Application-Library-Allowable-Codebase");
	public static final Attributes.Name 	PROJECT						= new Attributes.Name("Project");
	//
	// ============================================================================================================================================
	// OSGi entries
	// ============================================================================================================================================
	public static final Attributes.Name		BUNDLE_SYMBOLICNAME			= new Attributes.Name("Bundle-SymbolicName");
	//
	// ============================================================================================================================================
	// @formatter:on
	// ============================================================================================================================================

	private ManifestUtil() {
		// Holds constants and static helpers only, so no instances are created.
		super();
	}

	/**
	 * @param mf the manifest to read the class path from
	 * @return the classpath specified in the given manifest or an empty list if it does not exist
	 */
	@Nonnull
	public static List<File> getClassPath(@Nullable Manifest mf) {
		if (mf != null) {
			String classPath = mf.getMainAttributes().getValue("Class-Path");
			if (!StringUtil.isEmpty(classPath)) {
				// Entries are split on single spaces. Entries starting with file: are parsed as
				// URIs, so a malformed or non-absolute one throws IllegalArgumentException from
				// URI.create or the File constructor. All other entries are taken as plain paths.
				String[] entries = classPath.split(" ");
				List<File> ret = New.arrayList(entries.length);
				for (String entry : entries) {
					if (entry.startsWith("file:")) {
						ret.add(new File(URI.create(entry)));
					} else {
						ret.add(new File(entry));
					}
				}
				return ret;
			}
		}
		// A null manifest, or an absent or empty Class-Path, gives the empty list, which cannot be
		// modified.
		return Collections.emptyList();
	}

	/**
	 * Writes a jar with the specified {@code classpath} in its manifest. Useful if the number of entries is large.
	 *
	 * @param jar the file to create
	 * @param classpath the classpath entries
	 * @throws IOException if the jar cannot be written for some reason
	 */
	public static void writeClasspathJar(@Nonnull File jar, @Nonnull Iterable<File> classpath) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (File c : classpath) {
			if (!sb.isEmpty()) {
				sb.append(" ");
			}
			// Entries are written as file: URIs joined by single spaces, the form getClassPath
			// turns back into files.
			sb.append(c.toURI());
		}

		Manifest manifest = new Manifest();
		// Manifest-Version is the header every manifest carries; Class-Path is added next to it in
		// the main section.
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, sb.toString());
		FileOutputStream out = new FileOutputStream(jar);
		try {
			// The jar holds only the manifest: JarOutputStream writes it on construction, and
			// close finishes the archive. Closing it also closes out; the finally block still
			// closes out when the constructor throws.
			new JarOutputStream(out, manifest).close();
		}finally {
			StreamUtil.close(out);
		}

	}

	/**
	 * Loads the manifest of the archive containing the given {@code cls}.
	 * <p>
	 *
	 * @param cls the class to determine the manifest for
	 * @return the manifest for the trunk of the given class. null if it cannot be retreived
	 */
	@Nullable
	public static Manifest getManifestForClass(@Nonnull Class<?> cls) {
		try {
			// The binary name without the package, so nested classes ("Outer$Inner.class") and the
			// default package resolve too.
			String classFile = cls.getName().substring(cls.getPackageName().isEmpty() ? 0 : cls.getPackageName().length() + 1) + ".class";
			URL url = cls.getResource(classFile);
			// A missing class resource is logged and yields null, the same result as a read
			// failure.
			if (url == null) {
				LogUtil.info("Resource path for '" + cls.getName() + "' not found");
				return null;
			}
			String su = String.valueOf(url);
			su = StringUtil.leftOf(su, classFile);
			// Cuts the class URL back to the archive or directory root. E.g.
			// jar:file:/lib/a.jar!/p/q/C.class first loses C.class, then p/q, leaving
			// jar:file:/lib/a.jar!/ for the manifest path appended below.
			if (!cls.getPackageName().isEmpty()) {
				su = StringUtil.leftOf(su, cls.getPackageName().replace('.', '/'));
			}
			url = new URL(su + "META-INF/MANIFEST.MF");
			try(InputStream in = url.openStream()){
				return new Manifest(in);
			}
		} catch (IOException e) {
			if (cls.getPackageName().startsWith("ch.abacus")) {
				LogUtil.fine(e.getMessage() + ": loading manifest for '" + cls.getName() + "'");
			} else {
				LogUtil.info(e.getMessage() + ": loading manifest for '" + cls.getName() + "'");
			}
			return null;
		}
	}

	/**
	 * Loads the manifest of the archive containing the given {@code cls} to get the version from.
	 *
	 * @param cls the class to get the version for
	 * @return the version as returned by {@link #getVersionFromManifest(Manifest)}, or if no manifest is found the
	 *         {@link #getCDReleaseForAbacusClass(Class)} result
	 */
	@Nullable
	public static String getVersionForClass(@Nonnull Class<?> cls) {
		Manifest manifest = getManifestForClass(cls);
		// With a manifest present but no version attribute, null is returned without the release
		// fallback.
		if (manifest == null) {
			return getCDReleaseForAbacusClass(cls);
		} else {
			return getVersionFromManifest(manifest);
		}
	}

	/**
	 * Try to get the CD release for a class, for now only for classes of the ABACUS group packages. If this is a non abacus class, returns
	 * null
	 *
	 * @param cls the class to get the CD release for
	 * @return the cd release or null if this is not an abacus class
	 */
	@Nullable
	public static String getCDReleaseForAbacusClass(@Nonnull Class<?> cls) {
		if (cls.getPackageName().startsWith("ch.abacus")) {
			// A base version reports the year with a fixed minor part of 9999. Classes outside the
			// checked package prefix get null.
			return CDRelease.THIS.isBaseVersion() ? CDRelease.THIS.getYear() + ".9999" : CDRelease.THIS.toMajorMinorString();
		}
		return null;
	}

	/**
	 * Gets the version tag of the abacus archive corresponding to the given manifest instance. If the tag is not there Implementation version
	 * is used.
	 *
	 * @param manifest the manifest to get the version for
	 * @return the string representing the implementation version
	 */
	@Nullable
	public static String getVersionFromManifest(@Nonnull Manifest manifest) {
		String result = null;
		// The Version value of the "ch/abacus" named section wins. Otherwise the main
		// Implementation-Version is used, which may also be absent.
		Attributes attributes = manifest.getEntries().get("ch/abacus");
		if (attributes != null) {
			result = attributes.getValue("Version");
		}
		if (StringUtil.is(result)) {
			return result;
		} else {
			return manifest.getMainAttributes().getValue("Implementation-Version");
		}
	}

	/**
	 * @param cls the class to determine the version for
	 * @param defaultVersion the version to return on failure
	 * @return the version for given {@code cls} or the given {@code defaultVersion} if not found
	 * @see #getVersionForClass(Class)
	 */
	@Nonnull
	public static String getVersionForClass(@Nonnull Class<?> cls, @Nonnull String defaultVersion) {
		String result = getVersionForClass(cls);
		// The default applies only when both the manifest version and the release fallback give
		// null.
		return result != null ? result : defaultVersion;
	}

	/**
	 * Loads and parses the version saved in mf file to return the build JDK for the given {@code cls}.
	 *
	 * @param cls the class to get the build JDK version for
	 * @return the version string as defined by the manifest file
	 */
	@Nonnull
	public static String getBuildJDKVersionForClass(@Nonnull Class<?> cls) {
		// Never null: a missing manifest or a missing Build-Jdk value is reported as marker text
		// instead.
		String buildJDK = "No manifest";
		Manifest manifest = getManifestForClass(cls);
		if (manifest != null) {
			buildJDK = manifest.getMainAttributes().getValue("Build-Jdk");
			if (StringUtil.isEmpty(buildJDK)) {
				buildJDK = "No 'Build-Jdk' tag";
			}
		}
		return buildJDK;
	}

	/**
	 * Get the named attributes value for the module of given {@code cls}.
	 *
	 * @param cls the class to get the info from
	 * @param attributesSection the tag of the attributes to look for, null to use the main section
	 * @param attribute the attribute to ask for
	 * @param defaultValue the value to return on failure
	 * @return the pure tag's value [e.g. string or others]
	 */
	@Nonnull
	public static String getAttributeForClass(@Nonnull Class<?> cls, @Nullable String attributesSection, @Nonnull String attribute,
			@Nonnull String defaultValue) {
		Manifest manifest = getManifestForClass(cls);
		if (manifest == null) {
			return defaultValue;
		} else {
			return getAttributeFromManifest(manifest, attributesSection, attribute, defaultValue);
		}
	}

	/**
	 * Get the named attributes value from the given manifest.
	 *
	 * @param manifest the manifest to get the info from
	 * @param attributesSection the tag of the attributes to look for, null to use the main section
	 * @param attribute the attribute to ask for
	 * @param defaultValue the value to return on failure
	 * @return the pure tag's value [e.g. string or others]
	 */
	@Nonnull
	public static String getAttributeFromManifest(@Nonnull Manifest manifest, @Nullable String attributesSection, @Nonnull String attribute,
			@Nonnull String defaultValue) {
		// A null or empty section name selects the main section, and an unknown section returns
		// defaultValue. Attributes.getValue(String) throws IllegalArgumentException for a name
		// that is not a valid manifest attribute name.
		Attributes attributes = StringUtil.isEmpty(attributesSection) ? manifest.getMainAttributes() : manifest.getEntries().get(attributesSection);
		if (attributes == null) {
			return defaultValue;
		}
		String result = attributes.getValue(attribute);
		return result != null ? result : defaultValue;
	}

	/**
	 * @param cls the class to get the manifest for. If no manifest is found and the package is from the ABACUS group, the release version is used
	 * @return the format '[version] [date] JDK [javaVersion]', or without manifest the CD release or null
	 */
	@Nullable
	public static String getBuildInfoForClass(@Nonnull Class<?> cls) {
		Manifest manifest = getManifestForClass(cls);
		if (manifest == null) {
			return getCDReleaseForAbacusClass(cls);
		} else {
			// String concatenation turns a missing version into the text "null". Build-Jdk falls
			// back to Build-Jdk-Spec, then to "n/a".
			return getVersionFromManifest(manifest)
					+ " "
					+ getAttributeFromManifest(manifest, "ch/abacus", "Date", "n/a")
					+ " JDK "
					+ getAttributeFromManifest(manifest, null, "Build-Jdk", getAttributeFromManifest(manifest, null, "Build-Jdk-Spec", "n/a"));
		}
	}

	/**
	 * @param cls the class to get the manifest for. If no manifest is found and the package is from the ABACUS group, the release version is used
	 * @return the version string followed by date as space separated fields, or without manifest the CD release or null
	 */
	@Nullable
	public static String getVersionAndDateForClass(@Nonnull Class<?> cls) {
		Manifest manifest = getManifestForClass(cls);
		if (manifest == null) {
			return getCDReleaseForAbacusClass(cls);
		} else {
			return getVersionFromManifest(manifest) + " " + getAttributeFromManifest(manifest, "ch/abacus", "Date", "n/a");
		}
	}
}
