/*
 * Models a build release as a CD release, a version and a build tag, with parsers for the
 * dash-joined name, ini files, tags and "<build version> <dd.MM.yy>" lines. Ordering is by
 * version, then tag, then CD release, while equality and hashing use all three. The one-argument
 * valueOf throws on bad input; the fallback valueOf, getBuild, the tag and ini parsers and the
 * line readers instead return null or a fallback, or skip the input. createBase and isBaseRelease
 * share one base-release shape.
 */
package ch.abacus.java.build;

import ch.abacus.java.StreamUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.Version;
import ch.abacus.java.io.IniFile;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * contains a combination of {@link CDRelease} and {@link Version} and build tag <br>
 * <p>
 * Example:<br>
 * <i>v2025_r3 2025.212.2143</i><br>
 * Example Name:<br>
 * v2025_r3-2025.212.2143-v2025_20250731_0000
 */
public record BuildRelease(@Nonnull CDRelease cdRelease, @Nonnull Version version,
                           @Nonnull String buildTag
) implements Comparable<BuildRelease> {

	/**
	 * Expects four digits, then three, then four to six, such as 2025.212.2143.
	 */
	public final static Pattern BUILD_VERSION_PATTERN = Pattern.compile("\\d{4}.\\d{3}.\\d{4,6}");
	/**
	 * Two-digit years resolve into 2000 to 2099, so 31.07.25 becomes 2025-07-31, which
	 * OUTPUT_FORMAT renders as 20250731.
	 */
	private static final DateTimeFormatter INPUT_FORMAT_1 = DateTimeFormatter.ofPattern("dd.MM.yy");
	private static final DateTimeFormatter OUTPUT_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");

	@Override
	public int compareTo(BuildRelease o) {
		int result;
		// The version decides first, and tag and CD release only break ties, so releases that
		// share a version sort by tag text.
		result = version.compareTo(o.version);
		if (result != 0) return result;

		result = buildTag.compareTo(o.buildTag);
		if (result != 0) return result;


		return cdRelease.compareTo(o.cdRelease);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BuildRelease that = (BuildRelease) o;

		// CD releases are compared by reference here, not with equals.
		if (cdRelease != that.cdRelease) return false;
		if (!version.equals(that.version)) return false;
		return buildTag.equals(that.buildTag);
	}

	@Override
	public int hashCode() {
		int result = cdRelease.hashCode();
		result = 31 * result + version.hashCode();
		result = 31 * result + buildTag.hashCode();
		return result;
	}

	@Override
	@Nonnull
	public String toString() {
		return cdRelease + "-" + version + "-" + buildTag;
	}

	@Nonnull
	public static BuildRelease valueOf(@Nullable String string, @Nonnull BuildRelease buildRelease) {
		// Empty input and any parse failure both yield the given fallback instead of an exception.
		if (StringUtil.isEmpty(string)) return buildRelease;
		try {
			return valueOf(string);
		} catch (IllegalArgumentException e) {
			return buildRelease;
		}
	}

	@Nonnull
	public static BuildRelease valueOf(@Nullable String string) throws IllegalArgumentException {
		if (StringUtil.isEmpty(string)) throw new IllegalArgumentException("Value is empty");

		// The name needs at least three dash-separated parts, and any beyond the third are
		// ignored; for example, v2025_r3-2025.212.2143-v2025_20250731_0000 splits into CD release,
		// version and tag.
		var values = StringUtil.split(string.trim(), '-');
		if (values.size() < 3) throw new IllegalArgumentException("Could not parse: '" + string + "'");

		var cdRelease = CDRelease.vof(values.get(0));
		if (cdRelease == null) throw new IllegalArgumentException("Could not parse CDRelease: '" + values.get(0) + "'");

		var version = Version.of(values.get(1));
		if (version.isEmpty()) throw new IllegalArgumentException("Version is not valid: '" + string + "'");

		var buildTag = values.get(2);
		// The tag must fully match PatchBuilder's release tag pattern, not merely contain it.
		if (!PatchBuilder.RELEASE_TAG_NAME_PATTERN.matcher(buildTag).matches()) {
			throw new IllegalArgumentException("BuildTag has invalid format: '" + string + "'");
		}

		return new BuildRelease(cdRelease, version, buildTag);
	}

	@Nullable
	public static BuildRelease getBuild(@Nullable Set<BuildRelease> buildReleases, @Nullable String buildOrTag) {
		if (buildReleases == null) return null;
		if (StringUtil.isEmpty(buildOrTag)) return null;

		// Returns the first release, in the set's iteration order, whose tag, version text or CD
		// release text equals the argument; with an unordered set, which of several matches is
		// returned is not fixed.
		for (BuildRelease br : buildReleases) {
			if (buildOrTag.equals(br.buildTag())) return br;
			if (buildOrTag.equals(br.version().toString())) return br;
			if (buildOrTag.equals(br.cdRelease().toString())) return br;
		}

		return null;
	}

	@Nullable
	public static BuildRelease approximateFromBuildTag(@Nonnull String buildTag) {
		Matcher matcher = PatchBuilder.RELEASE_TAG_NAME_PATTERN.matcher(buildTag);
		if (matcher.matches()) {
			var cd = matcher.group("cd");
			var cdRelease = CDRelease.vof(cd);
			if (cdRelease != null) {
				// The version is built from the CD release's year and minor, and the whole tag is
				// kept.
				return new BuildRelease(cdRelease, new Version(cdRelease.getYear(), cdRelease.getMinor()), buildTag);
			}
		}
		return null;
	}

	@Nullable
	public static BuildRelease fromIniFile(IniFile atkIni) {
		if (atkIni == null) return null;
		// Returns null when the Version key is empty or does not parse; FullBaseVersion and
		// BuildTag are taken as they are found.
		var versionValue = atkIni.getSection("Version").get("Version");
		if (StringUtil.isEmpty(versionValue)) return null;
		var cdRelease = CDRelease.parseIniFileVersion(versionValue);
		if (cdRelease == null) return null;
		return new BuildRelease(cdRelease,
				Version.parse(atkIni.getSection("Version").get("FullBaseVersion")),
				atkIni.getSection("Version").get("BuildTag")
		);
	}

	@Nonnull
	public static BuildRelease createBase(@Nonnull CDRelease cdRelease) {
		// Uses the root of the CD release, minor 9999 and a zeroed date part, which is the shape
		// isBaseRelease tests for.
		return new BuildRelease(
				cdRelease.getRoot(), Version.parse(cdRelease.getYear() + ".9999"), cdRelease.getYearString() + "_" + cdRelease.getYear() + "0000_0000"
		);
	}

	public boolean isBaseRelease() {
		// Both the year-prefixed tag and minor 9999 must hold, matching what createBase builds.
		return buildTag.startsWith(cdRelease.getYearString()) && version.getMinor() == 9999;
	}

	@Nonnull
	public String toTabString() {
		// Pads the version to 15 characters so that the tags line up in columns.
		return cdRelease + "   " + StringUtil.rightPad(String.valueOf(version), " ", 15) + "   " + buildTag;
	}

	@Nullable
	public static BuildRelease parseBuildReleases(String buildReleaseLine) {
		// For "2025.212.2143 31.07.25" this takes the CD release from the version's major and
		// minor parts and builds the tag <cd>_20250731_0000. Lines that fail any check return
		// null, but a malformed date throws from LocalDate.parse.
		if (StringUtil.is(buildReleaseLine)) {
			String split[] = buildReleaseLine.split(" ");
			if (split.length >= 2) {
				Matcher matcher = BUILD_VERSION_PATTERN.matcher(split[0]);
				if (matcher.matches()) {
					Version buildVersion = Version.parse(split[0]);
					if (!Version.EMPTY.equals(buildVersion)) {
						CDRelease cdRelease = CDRelease.parse(String.valueOf(buildVersion.getMajor()), String.valueOf(buildVersion.getMinor()));
						if (cdRelease != null) {
							LocalDate date = LocalDate.parse(split[1], INPUT_FORMAT_1);
							return new BuildRelease(cdRelease, buildVersion, cdRelease + "_" + date.format(OUTPUT_FORMAT) + "_0000");
						}
					}
				}
			}
		}
		return null;
	}


	@Nonnull
	public static List<BuildRelease> readBuildReleases(String lines) {
		// expecting lines in the format: <build version> <date dd.MM.yy>

		final ArrayList<BuildRelease> buildReleases = new ArrayList<>();
		// Lines that do not parse are skipped, so the list may be empty.
		StringUtil.lines(lines).forEach(line -> {
			var buildRelease = parseBuildReleases(line);
			if (buildRelease != null) {
				buildReleases.add(buildRelease);
			}
		});
		buildReleases.trimToSize();
		return buildReleases;
	}

	@Nonnull
	public static List<BuildRelease> readBuildReleases(InputStream inputStream) {
		// expecting lines in the format: <build version> <date dd.MM.yy>

		final ArrayList<BuildRelease> buildReleases = new ArrayList<>();
		// Works like the String overload but reads its lines from the stream.
		StreamUtil.lines(inputStream).forEach(line -> {
			var buildRelease = parseBuildReleases(line);
			if (buildRelease != null) {
				buildReleases.add(buildRelease);
			}
		});
		buildReleases.trimToSize();
		return buildReleases;
	}


}
