/*
 * Covers MavenArtifact text forms and ordering, repository file paths, the tab-separated artifact
 * map, the pom and jar readers, and one real Maven run. Most tests only read and write files under
 * dir. The export test runs only when mvn is on PATH and the dependency plugin and its
 * dependencies are already in the local repository; otherwise assumptions skip it. A
 * .mvn/maven.config in dir forces offline mode, so no run reaches the network.
 */
package ch.abacus.java.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Maven artifacts, the artifact map, pom readers and a real offline mvn run. */
class MavenTest {

    @TempDir
    Path dir;

    /**
     * This is the repository-relative folder of the plugin version pinned in the test pom, used to
     * tell whether it is cached locally.
     */
    private static final String DEPENDENCY_PLUGIN = "org/apache/maven/plugins/maven-dependency-plugin/3.6.1";

    @Test
    void exportJarArtifactRunsMavenOffline() throws Exception {
        File repo = MavenUtil.getMavenRepository();
        // The scan looks only for an executable named exactly mvn in each PATH entry. Where only
        // mvn.cmd exists, it finds nothing and the test is skipped.
        boolean mvnOnPath = List.of(System.getenv("PATH").split(File.pathSeparator)).stream().anyMatch(p -> new File(p, "mvn").canExecute());
        Assumptions.assumeTrue(mvnOnPath && new File(repo, DEPENDENCY_PLUGIN).isDirectory(), "mvn and maven-dependency-plugin 3.6.1 needed offline");
        // a pom pinning the plugin the project itself uses, and -o for every mvn run in this folder
        Files.writeString(dir.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>t</artifactId><version>1</version>"
                + "<packaging>pom</packaging><build><plugins><plugin><groupId>org.apache.maven.plugins</groupId>"
                + "<artifactId>maven-dependency-plugin</artifactId><version>3.6.1</version></plugin></plugins></build></project>");
        Files.createDirectories(dir.resolve(".mvn"));
        Files.writeString(dir.resolve(".mvn/maven.config"), "-o\n");
        // any goal of the plugin resolves the plugin's own dependencies: offline it fails exactly when the export would
        Process probe = new ProcessBuilder("mvn", "-B", "-q", "dependency:help").directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Assumptions.assumeTrue(probe.waitFor() == 0, "maven-dependency-plugin 3.6.1 and its dependencies needed offline");

        // The export copies the jar into dir under the name artifactId-version.jar, which the next
        // assertion checks.
        MavenUtil.exportJarArtifactToDir(dir.toFile(), MavenArtifact.valueOf("com.google.code.findbugs:jsr305:3.0.2:jar"));
        assertTrue(Files.size(dir.resolve("jsr305-3.0.2.jar")) > 0);
        // an artifact that is not in the local repository copies nothing
        MavenUtil.exportJarArtifactToDir(dir.toFile(), MavenArtifact.valueOf("com.google.code.findbugs:jsr305:0.0.1"));
        assertFalse(Files.exists(dir.resolve("jsr305-0.0.1.jar")));
    }

    @Test
    void artifactTextsAndRepositoryPaths() {
        MavenArtifact full = MavenArtifact.create("org.x", "lib", "1.2", "jar");
        // mended: toString wrote packaging before version, so -Dartifact and valueOf read them swapped
        assertEquals("org.x:lib:1.2:jar", full.toString());
        // Parsing the printed form gives back an equal artifact, so the text form and valueOf
        // agree on field order.
        assertEquals(full, MavenArtifact.valueOf(full.toString()));
        assertEquals("lib-1.2.jar", MavenArtifact.create("org.x", "lib", "1.2").toFileName());
        // Text with five colon-separated parts yields null, not an exception.
        assertNull(MavenArtifact.valueOf("a:b:c:d:e"));
        // Versions compare by their numeric parts, so 1.10 ranks above 1.9, unlike a plain string
        // comparison.
        assertTrue(MavenArtifact.valueOf("org.x:lib:1.10").compareTo(MavenArtifact.valueOf("org.x:lib:1.9")) > 0);

        // The folder does not need to exist, since getMavenArtifactFile only builds the path.
        File repo = new File("/repo");
        // mended: dots in the artifactId were turned into folders
        assertEquals(new File(repo, "jakarta/annotation/jakarta.annotation-api/2.1.1/jakarta.annotation-api-2.1.1.jar"),
                MavenUtil.getMavenArtifactFile(repo, MavenArtifact.valueOf("jakarta.annotation:jakarta.annotation-api:2.1.1")));
    }

    @Test
    void artifactMapLoadsAndFinds() throws IOException {
        Path map = dir.resolve("map.txt");
        // Each line is an artifact key, a tab, and a path. The content has two versions of one
        // library, a comment, a key without version, a group-only key, and a line with no tab,
        // which loading must skip.
        Files.writeString(map, "org.x:lib:1.0:jar\tlib/lib-1.0.jar\norg.x:lib:2.0:jar\tlib/lib-2.0.jar\n# comment\n"
                + "org.x:tool\ttool/tool.jar\norg.y\ty/y.jar\nno tab here\n");
        MavenArtifactMap m = MavenUtil.loadMap(map.toFile());
        // Looking up a key without a version returns the paths of every version, in version order.
        assertEquals(List.of("lib/lib-1.0.jar", "lib/lib-2.0.jar"), toList(m.get(MavenArtifact.valueOf("org.x:lib"))));
        // Of 1.0 and 2.0, the latest is 2.0, returned with its packaging as written in the map.
        assertEquals("org.x:lib:2.0:jar", m.getLatestVersion(MavenArtifact.valueOf("org.x:lib:1.0")).toString());
        // Reverse lookup by path returns the key exactly as written, without version or packaging.
        assertEquals(MavenArtifact.valueOf("org.x:tool"), m.getArtifactByPath("tool/tool.jar"));
        // mended: a group-only line failed loading (null TreeMap key), an artifact without version broke findLike
        assertEquals(List.of("y/y.jar"), toList(m.get(MavenArtifact.valueOf("org.y"))));
        // The group wildcard matches only the two lib entries. The tool and group-only entries,
        // which lack a version, are not among the results.
        assertEquals(List.of("lib/lib-1.0.jar", "lib/lib-2.0.jar"), new ArrayList<>(m.findLike(MavenArtifact.valueOf("org.*"))));
        // Both artifactId and version accept a trailing wildcard, so only lib 2.0 matches.
        assertEquals(List.of("lib/lib-2.0.jar"), new ArrayList<>(m.findLike(MavenArtifact.valueOf("org.x:l*:2*"))));
        // A missing map file gives an empty map instead of an error.
        assertTrue(MavenUtil.loadMap(dir.resolve("missing.txt").toFile()).isEmpty());
    }

    @Test
    void pomReaders() throws IOException {
        Path pom = dir.resolve("lib-1.0.pom");
        // The pom has no groupId or version of its own, so both are taken from the parent, giving
        // org.parent:lib:7.
        Files.writeString(pom, """
                <project>
                  <parent><groupId>org.parent</groupId><artifactId>par</artifactId><version>7</version></parent>
                  <artifactId>lib</artifactId>
                  <properties><enc>UTF-8</enc></properties>
                  <modules><module>a</module><module>b</module></modules>
                  <dependencies>
                    <dependency><groupId>g1</groupId><artifactId>d1</artifactId><version>1</version><scope>test</scope>
                      <exclusions><exclusion><groupId>gx</groupId><artifactId>x</artifactId></exclusion></exclusions></dependency>
                    <dependency><groupId>g2</groupId><artifactId>d2</artifactId><version>2</version></dependency>
                  </dependencies>
                  <dependencyManagement><dependencies><dependency><groupId>gm</groupId><artifactId>m</artifactId><version>3</version></dependency></dependencies></dependencyManagement>
                  <build><plugins><plugin><artifactId>maven-surefire-plugin</artifactId><configuration><argLine>
                     --add-opens java.base/java.lang=ALL-UNNAMED
                     -Xmx1g
                  </argLine></configuration></plugin></plugins></build>
                </project>
                """);
        assertEquals("org.parent:lib:7", MavenUtil.readMavenArtifactStringFromPom(pom.toFile()));
        List<MavenDependencyItem> deps = new ArrayList<>();
        MavenUtil.readMavenDependenciesFromPom(pom.toFile(), deps);
        // Only the two direct dependencies are read; the entry under dependencyManagement is not
        // included.
        assertEquals(2, deps.size());
        assertEquals("test", deps.get(0).getScope());
        assertEquals("gx:x", deps.get(0).getExclusions().get(0).toString());
        assertEquals(List.of("a", "b"), MavenUtil.readModulesFromPom(pom.toFile()));
        // Only the --add-opens line of argLine is returned, trimmed, and the -Xmx line is dropped.
        assertEquals(List.of("--add-opens java.base/java.lang=ALL-UNNAMED"), MavenUtil.readAddOpensFromSureFirePlugin(pom.toFile()));
        assertEquals("UTF-8", MavenUtil.readPropertiesFromPom(pom).getProperty("enc"));
        // A pom file that does not exist yields null.
        assertNull(MavenUtil.readMavenArtifactStringFromPom(dir.resolve("none.pom").toFile()));

        // a jar without pom.properties falls back to the pom beside it; one with it reads that
        File bare = dir.resolve("lib-1.0.jar").toFile();
        writeJar(bare, null);
        assertEquals("lib", MavenUtil.readMavenProperties(bare).get(0).getProperty("artifactId"));
        File withProps = dir.resolve("other.jar").toFile();
        writeJar(withProps, "groupId=g\nartifactId=other\nversion=3\n");
        Properties p = MavenUtil.readMavenProperties(withProps).get(0);
        // The properties are joined as groupId:artifactId:version.
        assertEquals("g:other:3", MavenUtil.toMavenArtifactString(p));
    }

    /**
     * The pom.properties path is always under META-INF/maven/g/other, whatever the text says. The
     * a/A.txt entry keeps the jar from being empty.
     */
    private static void writeJar(File file, String pomProperties) throws IOException {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("a/A.txt"));
            out.write('a');
            if (pomProperties != null) {
                out.putNextEntry(new ZipEntry("META-INF/maven/g/other/pom.properties"));
                out.write(pomProperties.getBytes());
            }
        }
    }

    /**
     * Copies an Iterable into a List so it can be compared with List.equals.
     */
    private static List<String> toList(Iterable<String> values) {
        List<String> result = new ArrayList<>();
        values.forEach(result::add);
        return result;
    }
}
