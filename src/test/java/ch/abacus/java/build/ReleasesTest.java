/*
 * Checks that CD releases, build releases, build tags, release ranges and class-file versions are
 * found from their text or byte forms, and that bad input is refused. Each test builds values from
 * strings or bytes and compares them with known constants. No state is shared between the tests,
 * so they can run in any order.
 */
package ch.abacus.java.build;

import ch.abacus.java.Version;

import java.io.ByteArrayInputStream;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Releases, builds, build tags and class-file versions. */
class ReleasesTest {

    @Test
    void releasesAndBuildsAreFoundFromTheirTexts() {
        // parse takes the year and the release number as two separate strings, and must land on
        // the same constant that the other parsers give.
        assertEquals(CDRelease.v2024_01_r7, CDRelease.parse("v2024", "205"));
        // Two database versions from the same year map to different releases, so the number after
        // the dot decides: 2059 gives r8 and 2051 gives r7, while 9999 matches no release and
        // throws.
        assertEquals(CDRelease.v2024_01_r8, CDRelease.fromDatabaseVersionString("2024.2059"));
        assertEquals(CDRelease.v2024_01_r7, CDRelease.fromDatabaseVersionString("2024.2051"));
        // Round trips: a release's own build version string and its short string parse back to the
        // same constant.
        assertEquals(CDRelease.v2024_01_r8, CDRelease.parseIniFileVersion(CDRelease.v2024_01_r8.getBuildVersionString()));
        assertEquals(CDRelease.v2025_01_r5, CDRelease.fromShortString(CDRelease.v2025_01_r5.toShortString()));
        // of also accepts branch names. "trunk" gives THIS, and the bare year name "v2024" gives
        // v2024_01_r8.
        assertEquals(CDRelease.THIS, CDRelease.of("trunk"));
        assertEquals(CDRelease.v2024_01_r8, CDRelease.of("v2024"));
        assertThrows(IllegalArgumentException.class, () -> CDRelease.fromDatabaseVersionString("2024.9999"));

        // getBuild accepts both a tag (prefix, yyyyMMdd, HHmm) and a dotted version. The tag here
        // resolves to the build whose version is 2027.9999.17464.
        BuildRelease byTag = AvailableBuilds.getBuild("v2027_20261023_0210");
        assertEquals("2027.9999.17464", byTag.version().toString());
        BuildRelease byVersion = AvailableBuilds.getBuild("2025.203.17165");
        assertEquals(CDRelease.v2025_01_r4, byVersion.cdRelease());
        // mended: a trunk tag was read as a version and not found
        assertEquals(AvailableBuilds.BUILD_2028_9999_17477, AvailableBuilds.getBuild("trunk_20261022_0200"));
        // For a listed build, toString and valueOf are inverses.
        assertEquals(byVersion, BuildRelease.valueOf(byVersion.toString()));
        assertFalse(AvailableBuilds.isBuildAvailable("2025.999.1"));
        // getBuilds filters by CD release, and every build returned must carry that release. For
        // v2026_01_r3 exactly four are expected.
        assertTrue(AvailableBuilds.getBuilds(CDRelease.v2026_01_r3).stream().allMatch(b -> b.cdRelease() == CDRelease.v2026_01_r3));
        assertEquals(4, AvailableBuilds.getBuilds(CDRelease.v2026_01_r3).size());

        // Each line holds a version and then a dd.MM.yy date, and lines that don't parse are
        // skipped, so three lines give two builds. The first tag joins its CD release with the
        // date, and the time is 0000 because none was given.
        List<BuildRelease> read = BuildRelease.readBuildReleases(new ByteArrayInputStream(
                "2025.201.16730 15.08.25\n2024.205.16885 15.10.26\nnot a build line\n".getBytes()));
        assertEquals(2, read.size());
        assertEquals("v2025_01_r3_20250815_0000", read.get(0).buildTag());

        // An upper year of 0 leaves the range open, and it prints as "from" the first release of
        // the start year.
        assertEquals("from v2024_00_r1", CDReleaseRange.createFromYearRange(2024, 0).toString());
        assertTrue(CDReleaseRange.latestSupportedRange().isAvailable(CDRelease.THIS));
        // The v2012 range does not include a release from 2013.
        assertFalse(CDReleaseRange.v2012.isAvailable(CDRelease.v2013_00_r1));
    }

    @Test
    void badInputIsRefused() {
        // Text after the build version makes valueOf throw. The two-argument form returns the
        // given fallback instead of throwing.
        assertThrows(IllegalArgumentException.class, () -> BuildRelease.valueOf("v2025_01_r3-2025.201.16730-badtag"));
        BuildRelease fallback = BuildRelease.createBase(CDRelease.v2024_01_r7);
        assertSame(fallback, BuildRelease.valueOf("nonsense", fallback));
        assertTrue(fallback.isBaseRelease());
        // A start year after the end year throws, but a range made only of years with no releases
        // gives null.
        assertThrows(IllegalArgumentException.class, () -> CDReleaseRange.createFromYearRange(2026, 2024));
        assertNull(CDReleaseRange.createFromYearRange(2030, 2031));
        // create returns null for text without a date and time, while the constructor throws on a
        // trailing suffix.
        assertNull(BuildTag.create("v2025_2025"));
        assertThrows(IllegalArgumentException.class, () -> new BuildTag("v2026_01_r3_20260630_0005_x"));
    }

    @Test
    void rootAndTrunkBuildTagsGiveTheirDateAndRelease() {
        // A full tag yields both its CD release and its date and time, here 2026-06-30 00:05.
        BuildTag full = new BuildTag("v2026_01_r3_20260630_0005");
        assertEquals(CDRelease.v2026_01_r3, full.getCDRelease());
        assertEquals(LocalDateTime.of(2026, 6, 30, 0, 5), full.getLocalDateTime());

        // mended: a root tag was cut at the length of a full CD release name
        BuildTag root = new BuildTag("v2025_20250703_0200");
        // A root tag carries only the year before the date, and its CD release is the root of that
        // year.
        assertTrue(root.isRoot());
        assertEquals("20250703_0200", root.getDateString());
        assertEquals(LocalDateTime.of(2025, 7, 3, 2, 0), root.getLocalDateTime());
        assertEquals(CDRelease.getYearRoot(2025), root.getCDRelease());

        // A trunk tag has the branch name in place of a release, and its date string is everything
        // after the first underscore.
        BuildTag trunk = new BuildTag("trunk_20261022_0200");
        assertEquals("20261022_0200", trunk.getDateString());
        assertEquals(CDRelease.of("trunk"), trunk.getCDRelease());
        // adjustRoot keeps the full tag's date and time but swaps its release part for the root
        // tag's year prefix.
        assertEquals("v2026_20260630_0005", BuildTag.adjustRoot(full.buildTag(), root.buildTag()));
    }

    @Test
    void classFileVersions() {
        // The class-file magic, then two bytes of minor version and two of major version, with
        // major 65 here.
        byte[] header = {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 65};
        assertEquals(JavaClassVersion.JDK_21, JavaClassVersion.fromStream(new ByteArrayInputStream(header)));
        assertEquals("21", JavaClassVersion.getJDK(JavaClassVersion.JDK_21));
        assertEquals("1.4", JavaClassVersion.getJDK(JavaClassVersion.JDK_1_4));
        // A stream too short for a header yields Version.EMPTY rather than an exception.
        assertEquals(Version.EMPTY, JavaClassVersion.fromStream(new ByteArrayInputStream(new byte[] {1, 2, 3})));
        // byCDRelease maps a release to the JDK version its class files use. v2005 has no mapping
        // and throws.
        assertEquals(JavaClassVersion.JDK_17, JavaClassVersion.byCDRelease(CDRelease.v2025_01_r4));
        // mended: 2011 lay between two JDK 6 years but had no case
        assertEquals(JavaClassVersion.JDK_6, JavaClassVersion.byCDRelease(CDRelease.v2011_02_r3));
        assertThrows(IllegalArgumentException.class, () -> JavaClassVersion.byCDRelease(CDRelease.v2005));
    }
}
