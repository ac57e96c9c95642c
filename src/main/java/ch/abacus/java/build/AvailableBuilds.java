/*
 * Holds the known builds as public static BuildRelease constants, each made by the private factory
 * from a CDRelease, a dotted version string and a build tag. Every lookup scans this class's
 * declared fields by reflection, keeping those named with the "BUILD_" prefix and typed
 * BuildRelease, so declaring a new constant is enough to make it findable. getBuild resolves a tag
 * or a version, getBuilds and getBuildsByReleases filter by CDRelease, and isBuildAvailable wraps
 * getBuild. The constants are static finals, so they are set during class initialization, before
 * any of these static lookups can run.
 */
package ch.abacus.java.build;

import ch.abacus.java.StringUtil;
import ch.abacus.java.Version;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This list contains all available builds.<br>
 * The builds are looked up by reflection over the fields starting with "BUILD_".
 **/
public final class AvailableBuilds {
	/**
	 * The private constructor keeps the class from being instantiated; all members are static.
	 */
	private AvailableBuilds() {
		// utility class
		}

	/** enter new builds here */
	public static final BuildRelease
		BUILD_2028_9999_17477 = of(CDRelease.of("trunk"), "2028.9999.17477", "trunk_20261022_0200"),
		BUILD_2028_9999_17475 = of(CDRelease.of("trunk"), "2028.9999.17475", "trunk_20261021_0200"),
		BUILD_2028_9999_17474 = of(CDRelease.of("trunk"), "2028.9999.17474", "trunk_20261020_0200"),
		BUILD_2028_9999_17471 = of(CDRelease.of("trunk"), "2028.9999.17471", "trunk_20261019_0200"),

		BUILD_2027_9999_17464 = of(CDRelease.of("v2027"), "2027.9999.17464", "v2027_20261023_0210"),
		BUILD_2027_9999_17463 = of(CDRelease.of("v2027"), "2027.9999.17463", "v2027_20261022_0210"),
		BUILD_2027_9999_17462 = of(CDRelease.of("v2027"), "2027.9999.17462", "v2027_20261021_0210"),
		BUILD_2027_9999_17461 = of(CDRelease.of("v2027"), "2027.9999.17461", "v2027_20261020_0210"),

		//2026_r4
		BUILD_2026_202_17326 = of(CDRelease.of("v2026_01_r4"), "2026.202.17326", "v2026_01_r4_20261023_0005"),
		BUILD_2026_202_17325 = of(CDRelease.of("v2026_01_r4"), "2026.202.17325", "v2026_01_r4_20261022_0005"),
		BUILD_2026_202_17324 = of(CDRelease.of("v2026_01_r4"), "2026.202.17324", "v2026_01_r4_20261021_0005"),
		BUILD_2026_202_17323 = of(CDRelease.of("v2026_01_r4"), "2026.202.17323", "v2026_01_r4_20261020_0005"),
		BUILD_2026_202_17318 = of(CDRelease.of("v2026_01_r4"), "2026.202.17318", "v2026_01_r4_20261015_0005"),
		BUILD_2026_202_17281 = of(CDRelease.of("v2026_01_r4"), "2026.202.17281", "v2026_01_r4_20260916_1038"),

		//2026_r3
		BUILD_2026_201_17251 = of(CDRelease.of("v2026_01_r3"), "2026.201.17251", "v2026_01_r3_20260817_0005"),
		BUILD_2026_201_17211 = of(CDRelease.of("v2026_01_r3"), "2026.201.17211", "v2026_01_r3_20260715_0005"),
		BUILD_2026_201_17178 = of(CDRelease.of("v2026_01_r3"), "2026.201.17178", "v2026_01_r3_20260615_0005"),
		BUILD_2026_201_17145 = of(CDRelease.of("v2026_01_r3"), "2026.201.17145", "v2026_01_r3_20260514_0005"),

		//2025_r4
		BUILD_2025_203_17165 = of(CDRelease.of("v2025_01_r4"), "2025.203.17165", "v2025_01_r4_20261023_0000"),
		BUILD_2025_203_17164 = of(CDRelease.of("v2025_01_r4"), "2025.203.17164", "v2025_01_r4_20261022_0000"),
		BUILD_2025_203_17163 = of(CDRelease.of("v2025_01_r4"), "2025.203.17163", "v2025_01_r4_20261021_0000"),
		BUILD_2025_203_17162 = of(CDRelease.of("v2025_01_r4"), "2025.203.17162", "v2025_01_r4_20261020_0000"),
		BUILD_2025_203_17157 = of(CDRelease.of("v2025_01_r4"), "2025.203.17157", "v2025_01_r4_20261015_0000"),
		BUILD_2025_203_17122 = of(CDRelease.of("v2025_01_r4"), "2025.203.17122", "v2025_01_r4_20260915_0000"),
		BUILD_2025_203_17085 = of(CDRelease.of("v2025_01_r4"), "2025.203.17085", "v2025_01_r4_20260817_0000"),
		BUILD_2025_203_17044 = of(CDRelease.of("v2025_01_r4"), "2025.203.17044", "v2025_01_r4_20260715_0000"),
		BUILD_2025_203_17014 = of(CDRelease.of("v2025_01_r4"), "2025.203.17014", "v2025_01_r4_20260615_0000"),
		BUILD_2025_203_16987 = of(CDRelease.of("v2025_01_r4"), "2025.203.16987", "v2025_01_r4_20260513_0000"),
		BUILD_2025_203_16959 = of(CDRelease.of("v2025_01_r4"), "2025.203.16959", "v2025_01_r4_20260415_0000"),
		BUILD_2025_203_16930 = of(CDRelease.of("v2025_01_r4"), "2025.203.16930", "v2025_01_r4_20260316_0000"),
		BUILD_2025_203_16907 = of(CDRelease.of("v2025_01_r4"), "2025.203.16907", "v2025_01_r4_20260218_0000"),
		BUILD_2025_203_16906 = of(CDRelease.of("v2025_01_r4"), "2025.203.16906", "v2025_01_r4_20260216_0000"),
		BUILD_2025_203_16877 = of(CDRelease.of("v2025_01_r4"), "2025.203.16877", "v2025_01_r4_20260115_0000"),
		BUILD_2025_203_16848 = of(CDRelease.of("v2025_01_r4"), "2025.203.16848", "v2025_01_r4_20251215_0724"),
		BUILD_2025_203_16822 = of(CDRelease.of("v2025_01_r4"), "2025.203.16822", "v2025_01_r4_20251117_0000"),
		BUILD_2025_203_16788 = of(CDRelease.of("v2025_01_r4"), "2025.203.16788", "v2025_01_r4_20251015_0000"),
		BUILD_2025_203_16762 = of(CDRelease.of("v2025_01_r4"), "2025.203.16762", "v2025_01_r4_20250919_0000"),

		//2025_r3
		BUILD_2025_201_16730 = of(CDRelease.of("v2025_01_r3"), "2025.201.16730", "v2025_01_r3_20250815_0712"),
		BUILD_2025_201_16693 = of(CDRelease.of("v2025_01_r3"), "2025.201.16693", "v2025_01_r3_20250715_0000"),
		BUILD_2025_201_16660 = of(CDRelease.of("v2025_01_r3"), "2025.201.16660", "v2025_01_r3_20250616_0000"),
		BUILD_2025_201_16623 = of(CDRelease.of("v2025_01_r3"), "2025.201.16623", "v2025_01_r3_20250515_1136"),

		//2024_r7
		BUILD_2024_205_16885 = of(CDRelease.of("v2024_01_r7"), "2024.205.16885", "v2024_01_r7_20261015_0010"),
		BUILD_2024_205_16852 = of(CDRelease.of("v2024_01_r7"), "2024.205.16852", "v2024_01_r7_20260915_0010"),
		BUILD_2024_205_16818 = of(CDRelease.of("v2024_01_r7"), "2024.205.16818", "v2024_01_r7_20260817_0010"),

		//2024_r6
		BUILD_2024_204_16772 = of(CDRelease.of("v2024_01_r6"), "2024.204.16772", "v2024_01_r6_20260715_0010"),
		BUILD_2024_204_16741 = of(CDRelease.of("v2024_01_r6"), "2024.204.16741", "v2024_01_r6_20260615_0010"),
		BUILD_2024_204_16712 = of(CDRelease.of("v2024_01_r6"), "2024.204.16712", "v2024_01_r6_20260513_0010"),
		BUILD_2024_204_16685 = of(CDRelease.of("v2024_01_r6"), "2024.204.16685", "v2024_01_r6_20260415_0010"),
		BUILD_2024_204_16656 = of(CDRelease.of("v2024_01_r6"), "2024.204.16656", "v2024_01_r6_20260316_0010"),
		BUILD_2024_204_16629 = of(CDRelease.of("v2024_01_r6"), "2024.204.16629", "v2024_01_r6_20260216_0010"),
		BUILD_2024_204_16598 = of(CDRelease.of("v2024_01_r6"), "2024.204.16598", "v2024_01_r6_20260115_0000"),
		BUILD_2024_204_16568 = of(CDRelease.of("v2024_01_r6"), "2024.204.16568", "v2024_01_r6_20251215_0000"),
		BUILD_2024_204_16542 = of(CDRelease.of("v2024_01_r6"), "2024.204.16542", "v2024_01_r6_20251117_0000")
		;


	/**
	 * Used only in the constant initializers, which run in declaration order when the class is
	 * initialized.
	 */
	@Nonnull
	private static BuildRelease of(@Nonnull CDRelease cdRelease, @Nonnull String version, @Nonnull String buildTag) {
		// The version string is parsed through Version.of, while the build tag is stored as given
		// and is what getBuild compares tag input against.
		return new BuildRelease(cdRelease, Version.of(version), buildTag);
		}

	/** accept the build number supplied in "buildOrTag" in either
	 * of suffix (without "BUILD_" prefix) or the build tag.<br>
	 * @return the matching build or null, if none */
	@Nullable
	public static BuildRelease getBuild(@Nullable final String buildOrTag) {
		// Input that StringUtil.isEmpty rejects returns null before any reflection is done.
		if (StringUtil.isEmpty(buildOrTag)) {
			return null;
			}
		// Only input starting with "v20" or "trunk_" is matched against build tags. For example,
		// "v2027_20261023_0210" finds BUILD_2027_9999_17464. All other input is treated as a
		// version.
		if (buildOrTag.startsWith("v20") || buildOrTag.startsWith("trunk_")) {
			// getDeclaredFields is not guaranteed to return fields in any particular order, so if
			// two constants share a tag, which one is returned is not fixed.
			for (Field field : AvailableBuilds.class.getDeclaredFields()) {
				// The name and type checks skip every declared field that is not a BUILD_
				// constant.
				if (field.getName().startsWith("BUILD_") && field.getType()==BuildRelease.class) {
					try {
						// Passing null to get is allowed because the fields are static.
						BuildRelease buildRelease = (BuildRelease)field.get(null);
						// Tags are compared with equals, so the match is exact and case sensitive;
						// "V2027_20261023_0210" finds nothing.
						if (buildOrTag.equals(buildRelease.buildTag())) {
							return buildRelease;
							}
						}
					catch (IllegalAccessException e) {
						// An access failure ends the search with null instead of going on to the
						// remaining fields.
						return null;
						}
					}
				}
			// Tag-shaped input that equals no build tag ends here; it is never retried as a
			// version.
			return null;
			}
		// Version input is mapped to a field name by replacing dots with underscores, e.g.
		// "2026.202.17326" becomes "BUILD_2026_202_17326". Input already written with underscores,
		// such as "2026_202_17326", maps to the same name.
		String fieldName = "BUILD_"+buildOrTag.replace('.','_');
		try {
			Field field = AvailableBuilds.class.getDeclaredField(fieldName);
			return (BuildRelease)field.get(null);
			}
		catch (NoSuchFieldException e) {
			// A version with no matching constant, e.g. "2027.9999.99999", gives null here.
			return null;
			}
		catch (IllegalAccessException e) {
			return null;
			}
		}


	/** @param release if not null, only releases matching this value will be returned, otherwise no filtering will happen.
	 * @return all builds (matching the provided filter) */
	@Nonnull
	public static List<BuildRelease> getBuilds(@Nullable CDRelease release) {
		// The list follows getDeclaredFields order, which is not guaranteed to match the
		// declaration order above.
		final ArrayList<BuildRelease> result = new ArrayList<>();
		for (Field field : AvailableBuilds.class.getDeclaredFields()) {
			if (field.getName().startsWith("BUILD_") && field.getType()==BuildRelease.class) {
				try {
					BuildRelease buildRelease = (BuildRelease)field.get(null);
					// The release is compared by reference (==), unlike getBuildsByReleases, which
					// uses equals.
					if (release==null || buildRelease.cdRelease()==release) {
						result.add(buildRelease);
						}
					}
				catch (IllegalAccessException e) {
					// Unlike getBuild, an access failure here is thrown as an unchecked exception
					// instead of being turned into an empty answer.
					throw new RuntimeException(e);
					}
				}
			}
		return result;
		}

	/** Return a set of builds by given releases
	 * @param releases the releases to return builds from. If null or empty all builds will be returned
	 */
	@Nonnull
	public static Set<BuildRelease> getBuildsByReleases(final CDRelease... releases) {
		// A TreeSet orders the result by BuildRelease's natural ordering, and builds that compare
		// as equal are kept only once.
		final TreeSet<BuildRelease> result = new TreeSet<>();
		for (Field field : AvailableBuilds.class.getDeclaredFields()) {
			if (field.getName().startsWith("BUILD_") && field.getType()==BuildRelease.class) {
				try {
					BuildRelease buildRelease = (BuildRelease)field.get(null);
					// A null or zero-length varargs array means no filtering, so every build is
					// added.
					if (releases==null || releases.length==0) {
						result.add(buildRelease);
						}
					else for (CDRelease r : releases) {
						// The break stops the scan after the first matching release, so listing a
						// release twice does not add anything extra.
						if (buildRelease.cdRelease().equals(r)) {
							result.add(buildRelease);
							break;
							}
						}
					}
				catch (IllegalAccessException e) {
					// Access failures are thrown as unchecked exceptions, the same as in
					// getBuilds.
					throw new RuntimeException(e);
					}
				}
			}
		// The set may be empty when no build belongs to any of the given releases.
		return result;
		}

	/**
	 * accept the build number supplied in "buildOrTag"
	 * @param buildOrTag to use
	 * @return whether the build is available or not.
	 */
	public static boolean isBuildAvailable(@Nullable String buildOrTag) {
		// Accepts the same tag or version forms as getBuild; null, empty or unknown input gives
		// false.
		return getBuild(buildOrTag) != null;
	}
}
