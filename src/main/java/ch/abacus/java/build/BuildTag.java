package ch.abacus.java.build;

import ch.abacus.java.IntMap;
import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.Reviewed;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record BuildTag(@Nonnull String buildTag) implements Comparable<BuildTag> {

	private static final String EXAMPLE_BUILD_TAG = "v2026_01_r3_20260630_0005";
	private static final String EXAMPLE_ROOT_BUILD_TAG_PREFIX = "v2025";
	private static final String EXAMPLE_ROOT_BUILD_TAG_POSTFIX = "20250703_0200";
	private static final String EXAMPLE_ROOT_BUILD_TAG = "v2025_20250703_0200";

	/**
	 * Only the length is checked: 19 characters ("v2025_20250703_0200") up to 25
	 * ("v2026_01_r3_20260630_0005"). The content is not validated.
	 */
	public BuildTag {
		if (buildTag.length() < EXAMPLE_ROOT_BUILD_TAG.length()) {
			throw new IllegalArgumentException("Build tag is too short");
		}
		if (buildTag.length() > EXAMPLE_BUILD_TAG.length()) {
			throw new IllegalArgumentException("Build tag is too long");
		}
	}

	public boolean isRoot() {
		return isRoot(buildTag);
	}

	public boolean isTrunk() {
		return isTrunk(buildTag);
	}

	public static boolean isRoot(String buildTag) {
		// A root tag is recognised purely by having the 19-character root length.
		return StringUtil.is(buildTag) && buildTag.length() == EXAMPLE_ROOT_BUILD_TAG.length();
	}


	public static boolean isTrunk(String buildTag) {
		// The "trunk_" prefix is matched case-insensitively.
		return StringUtil.is(buildTag) && buildTag.toLowerCase().startsWith(TRUNK_PREFIX);
	}

	/**
	 * sometimes they refer to an other root build tag.
	 *
	 * @param patchBuildTag        may be the same as the cd release, it depends on the cd release of the patch
	 * @param installationBuildTag have to be equals to the cs release, includes the time stamp
	 * @return a corrected patchBuildTag
	 */
	@Nonnull
	public static String adjustRoot(@Nonnull String patchBuildTag, String installationBuildTag) {
		// When the installation is a root tag and the patch is not, the patch tag is rebuilt as
		// its first 5 characters, "_", and its last 13. For example, "v2026_01_r3_20260630_0005"
		// becomes "v2026_20260630_0005".
		if (installationBuildTag.length() == EXAMPLE_ROOT_BUILD_TAG.length() && patchBuildTag.length() != EXAMPLE_ROOT_BUILD_TAG.length()) {
			return patchBuildTag.substring(0, EXAMPLE_ROOT_BUILD_TAG_PREFIX.length()) + "_" + patchBuildTag.substring(
					patchBuildTag.length() - EXAMPLE_ROOT_BUILD_TAG_POSTFIX.length());
		}
		return patchBuildTag;
	}


	@Nullable
	public CDRelease getCDRelease() {
		if (isRoot()) // root and trunk tags name only "v2025" or "trunk", as AvailableBuilds maps them
			return isTrunk() ? CDRelease.of(TRUNK) : CDRelease.getYearRoot(CDRelease.parseYear(buildTag.substring(0, EXAMPLE_ROOT_BUILD_TAG_PREFIX.length()), 0));
		return CDRelease.vof(buildTag.substring(0, CD_RELEASE_LEN));
	}


	@Override
	public int compareTo(BuildTag o) {
		return this.buildTag.compareTo(o.buildTag);
	}


	public static final ZoneId ZONE = ZoneId.of("Europe/Zurich");
	public static final String DATE_TAG_PATTERN = "yyyyMMdd_HHmm";
	public static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern(DATE_TAG_PATTERN).withZone(ZONE);
	/**
	 * 11 characters, the length of a full CD release prefix such as "v2026_01_r3".
	 */
	private static final int CD_RELEASE_LEN = CDRelease.v2026_01_r3.name().length();

	public String getDateString() {
		// A non-trunk tag skips the CD release (11 characters, or 5 for a root tag such as "v2025")
		// and its underscore, e.g. yielding "20260630_0005".
		return isTrunk() ? buildTag.substring(TRUNK_PREFIX.length()) : buildTag.substring((isRoot() ? EXAMPLE_ROOT_BUILD_TAG_PREFIX.length() : CD_RELEASE_LEN) + 1);
	}

	public ZonedDateTime getZonedDateTime() {
		// The formatter carries the Zurich zone, so the parsed time is placed in that zone.
		return ZonedDateTime.parse(getDateString(), TIMESTAMP_FORMATTER);
	}

	public LocalDateTime getLocalDateTime() {
		return LocalDateTime.parse(getDateString(), TIMESTAMP_FORMATTER);
	}

	@Nullable
	public static BuildTag create(@Nullable String buildTag) {
		// Returns null instead of throwing for null input or a length outside the accepted range.
		if (buildTag == null) return null;
		try {
			return new BuildTag(buildTag);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}


	public static final String TRUNK = "trunk";
	public static final String TRUNK_PREFIX = TRUNK + "_";

	@Reviewed("rv")
	public final static IntMap<String> CD_RELEASE_SVN_MAP = IntMap.of(
			2022, "v2022_01_r6_20240617_0000",
			2023, "v2023_01_r5_20240617_0000",
			2024, "v2024_01_r3_20240617_0000",
			2025, "v2025_00_r1_20241202_0000",
			2026, "v2026_00_r1_20251201_0000"
	).asImmutable();
}
