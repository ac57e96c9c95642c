/*
 * Builds a patch with PatchBuilder from a small installation tree under dir, writes it as a patch
 * jar and loads it back. The tests check items, affected versions, release tags and platform
 * rules, along with the CSV and manifest forms, builder validation and PatchId parsing. PatchItem
 * keeps the current platform in static state that isApplicable reads. resetPlatform clears it
 * after every test so a platform set in one test cannot leak into another. Build releases are
 * looked up from AvailableBuilds by their version text.
 */
package ch.abacus.java.build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Build a patch, write it as *.patch.jar, load it back; its CSV, ids and rules. */
class PatchTest {

    @TempDir
    Path dir;

    /**
     * These builds are looked up once when the class loads, and every test that uses builder()
     * depends on both being known to AvailableBuilds.
     */
    private static final BuildRelease BR_2025 = AvailableBuilds.getBuild("2025.203.17165");
    private static final BuildRelease BR_2026 = AvailableBuilds.getBuild("2026.202.17326");

    @AfterEach
    void resetPlatform() {
        // Setting null clears the platform set by the applicability checks.
        PatchItem.setCurrentPlatform(null);
    }

    /**
     * The layout matches the paths named in builder(): two cfg files and java/lib.jar, which has
     * one class entry the jar patch selects and one text entry it leaves out.
     */
    private Path makeInstallation() throws IOException {
        Path abac = Files.createDirectories(dir.resolve("abac"));
        Files.createDirectories(abac.resolve("java"));
        Files.createDirectories(abac.resolve("cfg"));
        Files.writeString(abac.resolve("cfg/app.properties"), "k=v\n");
        Files.writeString(abac.resolve("cfg/new.txt"), "new\n");
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(abac.resolve("java/lib.jar")))) {
            zos.putNextEntry(new ZipEntry("a/B.class"));
            zos.write(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 65});
            zos.putNextEntry(new ZipEntry("a/C.txt"));
            zos.write('c');
        }
        return abac;
    }

    private static PatchBuilder builder() {
        // There are four items in order. A new file applies on Ubuntu for one CD release, and a
        // replaced file on all platforms for the 2026 build. A jar patch covers Windows and Ubuntu
        // on the 2025 build and packs only a/B.class. A fixed release tag completes the set.
        return new PatchBuilder().name("my patch").timeStamp("20261015_101530").javaClassVersion(JavaClassVersion.JDK_21)
                .fileNew(Set.of(PatchItem.Platform.Ubuntu), Set.of(CDRelease.v2024_01_r7), "cfg/new.txt")
                .fileReplaceRelease(PatchItem.ALL_PLATFORMS, Set.of(BR_2026), "cfg/app.properties")
                .jarPatchBuild(Set.of(PatchItem.Platform.Windows, PatchItem.Platform.Ubuntu), Set.of(BR_2025), "java/lib.jar", new TreeSet<>(Set.of("a/B.class")))
                .fixedReleaseTag(CDRelease.v2025_01_r4, "15.10.2026");
    }

    @Test
    void patchIsWrittenAndLoadedBack() throws IOException {
        Path abac = makeInstallation();
        PatchInfo patch = builder().stopServices("svc1", "svc2").build();
        Path out = Files.createDirectories(dir.resolve("out"));
        // Given a source root and an output folder, updatePatchFile names the file after the
        // timestamp and name, keeping the space in the name.
        patch.updatePatchFile(abac.toString(), out.toString());

        Path file = out.resolve("20261015_101530_my patch.patch.jar");
        assertEquals(file, patch.getPatchFilePath(out.toString()));
        try (ZipFile zip = new ZipFile(file.toFile())) {
            assertEquals("new\n", new String(zip.getInputStream(zip.getEntry("resources/cfg/new.txt")).readAllBytes(), StandardCharsets.UTF_8));
            // Jar patch entries are stored under the build tag, the platform and the jar path,
            // followed by the entry name.
            assertNotNull(zip.getEntry("resources/" + BR_2025.buildTag() + "/Windows/java/lib.jar/a/B.class"));
            assertNull(zip.getEntry("resources/" + BR_2025.buildTag() + "/java/lib.jar/a/C.txt"));
            Manifest mf = new Manifest(zip.getInputStream(zip.getEntry(PatchInfo.MANIFEST_FILE_PATH)));
            // Build-Jdk-Spec comes from the javaClassVersion set in builder().
            assertEquals("21", mf.getMainAttributes().getValue("Build-Jdk-Spec"));
        }
        assertEquals(0, patch.checkResources(file));

        PatchInfo back = PatchInfo.load(file.toString());
        assertEquals(patch.getId(), back.getId());
        assertEquals(patch.getAllAffectedVersions(), back.getAffectedVersions());
        // The first three items must survive the round trip unchanged. The fourth holds the
        // stopServices names as its archive items, and the loaded affected versions equal those
        // the builder computed.
        assertEquals(patch.getPatches().subList(0, 3), back.getPatches().subList(0, 3));
        assertEquals(List.of("svc1", "svc2"), back.getPatches().get(3).getArchiveItems());
        assertEquals(Map.of(CDRelease.v2025_01_r4, patch.releaseTags().get(CDRelease.v2025_01_r4)), back.releaseTags());
        assertEquals(file.toString(), back.getSourcePatchPath());

        // On Ubuntu the jar patch applies to the 2025 build, while an unknown build tag matches no
        // item.
        PatchItem.setCurrentPlatform(PatchItem.Platform.Ubuntu);
        assertTrue(back.isApplicable(BR_2025.buildTag(), null));
        assertFalse(back.isApplicable("v2020_01_r2_20200101_0000", null));
        PatchItem.setCurrentPlatform(PatchItem.Platform.Darwin);
        assertTrue(back.isApplicable(BR_2026.buildTag(), null)); // the item without platforms
        // Darwin is not among the jar patch platforms, so nothing applies to the 2025 build.
        assertFalse(back.isApplicable(BR_2025.buildTag(), null));

        // writing again updates the existing file in place
        patch.updatePatchFile(abac.toString(), file, true);
        assertEquals(patch.getId(), PatchInfo.load(file.toString()).getId());
        Path notAPatch = abac.resolve("java/lib.jar");
        // A jar without a patch manifest and a file that does not exist both fail with
        // IOException.
        assertThrows(IOException.class, () -> PatchInfo.load(notAPatch.toString()));
        assertThrows(IOException.class, () -> PatchInfo.load(dir.resolve("none.patch.jar").toString()));
    }

    @Test
    void builderCollectsTheReleasesOfEveryItem() {
        PatchBuilder b = builder();
        // mended: the *Release variants left their releases out of buildReleases()/cdReleases()
        assertTrue(b.buildReleases().contains(BR_2026));
        // cdReleases gathers the CD release of the new-file item, the fixed tag's release, and the
        // CD releases derived from the build releases, such as v2026_01_r4 from the 2026 build.
        assertEquals(Set.of(CDRelease.v2024_01_r7, CDRelease.v2025_01_r4, CDRelease.v2026_01_r4), b.cdReleases());
        PatchInfo built = b.build();
        assertEquals(built.getAllAffectedVersions(), built.getAffectedVersions());
        // Adding an item after build() still updates the builder; the 2024 build maps to
        // v2024_01_r6.
        b.fileDeleteRelease(Set.of(), Set.of(AvailableBuilds.getBuild("2024.204.16772")), "cfg/old.txt");
        assertTrue(b.cdReleases().contains(CDRelease.v2024_01_r6));

        // A second tag for the same release throws IllegalStateException. A tag naming another
        // release, or a date in the wrong format, throws IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> b.fixedReleaseTag(CDRelease.v2025_01_r4, "16.10.2026"));
        assertThrows(IllegalArgumentException.class, () -> b.fixedReleaseTag(CDRelease.v2024_01_r7, "v2025_01_r4_20261015_0000"));
        assertThrows(IllegalArgumentException.class, () -> b.fixedReleaseTag(CDRelease.v2024_01_r6, "2026/10/15"));
        // The timestamp must use the underscore form, and a name containing a slash is refused,
        // since the name becomes part of a file name.
        assertThrows(IllegalArgumentException.class, () -> b.timeStamp("2026-10-15"));
        assertThrows(IllegalArgumentException.class, () -> b.name("bad/name"));
    }

    @Test
    void csvAndEqualityRules() throws IOException {
        PatchInfo patch = builder().build();
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        patch.writeCSV(csv);
        List<String> lines = csv.toString(StandardCharsets.UTF_8).lines().toList();
        // The second line is the replace item. ALL_PLATFORMS shows as an empty column, followed by
        // the derived CD release, the path and the build tag.
        assertEquals("ReplaceFile,,[v2026_01_r4],cfg/app.properties,,[" + BR_2026.buildTag() + "]", lines.get(1));

        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        mf.getMainAttributes().putValue("Abacus-Patch-Name", PatchInfo.PATCH_PREFIX + patch.getId());
        // The unknown name in AffectedVersions is dropped when read, leaving only v2025_01_r4.
        mf.getMainAttributes().putValue("AffectedVersions", "[v2025_01_r4,vUnknown]");
        // The line with an unknown action is skipped, so two items remain, and the first equals
        // the patch's second item.
        PatchInfo read = PatchInfo.createFromManifestAndCSV(mf, List.of(lines.get(1), "NoSuchAction,,,x", lines.get(2)),
                new Properties(), new TreeSet<>(Set.of(BR_2025, BR_2026)));
        assertEquals(Set.of(CDRelease.v2025_01_r4), read.getAffectedVersions());
        assertEquals(2, read.getPatches().size());
        assertEquals(patch.getPatches().get(1), read.getPatches().get(0));

        // mended: hashCode used affectedVersions, which equals leaves out
        PatchInfo other = new PatchInfo(patch.getId(), Set.of(), patch.getPatches(), patch.releaseTags(), null);
        assertEquals(patch, other);
        assertEquals(patch.hashCode(), other.hashCode());

    }

    @Test
    void patchIds() {
        // The id is the timestamp followed by the name, and the name may itself contain
        // underscores.
        PatchId id = PatchId.parse("20261015_101530_name_x");
        assertEquals("name_x", id.getName());
        assertEquals("2026-10-15", id.getBuildDateString());
        assertEquals(id, PatchId.parse(id.toString()));
        assertTrue(PatchId.createManual("fix").isManualPatch());
        assertTrue(PatchId.createNewTest("t").isTestPatch());
        // An impossible month, an empty name, a slash, and the reserved name ManualPatch are all
        // refused.
        assertThrows(IllegalArgumentException.class, () -> PatchId.parse("20261315_101530_x"));
        assertThrows(IllegalArgumentException.class, () -> PatchId.parse("20261015_101530_"));
        assertThrows(IllegalArgumentException.class, () -> PatchId.createNew("a/b"));
        assertThrows(IllegalArgumentException.class, () -> PatchId.createNew("ManualPatch"));
        PatchId listed = PatchId.parse("20251205_090707_server_mailing_20251203");
        // A build tag dated on the day given by the name's suffix is listed; a tag from the day
        // before is not.
        assertTrue(listed.isBlackListedDueBuildTag("v2025_01_r4_20251203_0000"));
        assertFalse(listed.isBlackListedDueBuildTag("v2025_01_r4_20251202_0000"));
        // Underscore-separated parts are capitalized and joined.
        assertEquals("PatchAbc", PatchId.projectNameToName("patch_abc"));
        // The suffix 25r5 maps to the CD release v2025_01_r5.
        assertEquals(CDRelease.v2025_01_r5, PatchId.fromSHFClassNameOfPatchIdString("p1_20250101_25r5"));
        // SHF support starts at v2024_01_r4, and the release just before it is not supported.
        assertTrue(PatchInfo.isSHFSupported(CDRelease.v2024_01_r4));
        assertFalse(PatchInfo.isSHFSupported(CDRelease.v2024_01_r3));
    }
}
