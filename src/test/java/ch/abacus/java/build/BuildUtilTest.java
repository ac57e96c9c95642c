/*
 * Runs the find, rmrf and sign commands of BuildUtil as separate programs in child JVMs, then
 * checks their output, exit codes and files. buildUtil builds the command line with this test's
 * class path plus BuildUtil's location and points user.home into the temp dir. It removes the
 * signer-related variables inherited from the parent, applies the ones given, and captures stdout
 * and stderr through files. The jars are made in the test with a pom.properties entry and entries
 * named after classes. The sign test starts a server process from stubs/signer on a free loopback
 * port and keeps it in a static field, so stopSigner can end it after all tests.
 */
package ch.abacus.java.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The BuildUtil commands find, sign and rmrf, each run as its own program (BuildUtil.main
 * turns logging off and keeps the first start arguments, so it runs in a child JVM).
 */
class BuildUtilTest {

    /**
     * The running JVM's own executable, or java from the path if it can't be found.
     */
    private static final String JAVA = ProcessHandle.current().info().command().orElse("java");
    /**
     * BuildUtil's code-source path is added to the test class path so the child can load
     * BuildUtil.
     */
    private static final String CLASS_PATH = System.getProperty("java.class.path") + File.pathSeparator
            + BuildUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();

    private static Process signer;

    @TempDir
    Path dir;

    record Result(int exit, String out, String err) {
    }

    /** Runs BuildUtil.main in a child JVM with the given JVM options, environment and arguments. */
    private Result buildUtil(List<String> jvmOptions, Map<String, String> env, String... args) throws Exception {
        // user.home inside the temp dir keeps the child from finding credentials in the real home.
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", CLASS_PATH, "-Duser.home=" + dir.resolve("home")));
        cmd.addAll(jvmOptions);
        cmd.add(BuildUtil.class.getName());
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // These are cleared first so inherited values can't turn signing on or change how it
        // works; the given variables are added after.
        List.of("ABA_SIGNER_AUTH_STRING", "ABABUILD_SIGNER", "ABA_SIGNER_COPY_ONLY", "JENKINS_HOME").forEach(pb.environment()::remove);
        pb.environment().putAll(env);
        // Output goes to files, so the child can't block on an unread pipe while the parent waits.
        File out = dir.resolve("child.out").toFile();
        File err = dir.resolve("child.err").toFile();
        Process p = pb.redirectOutput(out).redirectError(err).start();
        // A child still running after 60 s is killed, and the test fails with the command line.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("BuildUtil did not end: " + cmd);
        }
        return new Result(p.exitValue(), Files.readString(out.toPath()), Files.readString(err.toPath()));
    }

    /**
     * Writes META-INF/maven/org.ex/<artifactId>/pom.properties with version 1.2, then one entry
     * per class, with dots turned into slashes and .class added, each holding two bytes.
     */
    private static void jar(Path jar, String artifactId, String... classes) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("META-INF/maven/org.ex/" + artifactId + "/pom.properties"));
            out.write(("groupId=org.ex\nartifactId=" + artifactId + "\nversion=1.2\n").getBytes(StandardCharsets.UTF_8));
            for (String cls : classes) {
                out.putNextEntry(new ZipEntry(cls.replace('.', '/') + ".class"));
                out.write(new byte[] {1, 2});
            }
        }
    }

    @Test
    void findListsTheArtifactsHoldingMatchingClasses() throws Exception {
        Path jars = Files.createDirectory(dir.resolve("jars"));
        jar(jars.resolve("alpha.jar"), "alpha", "org.ex.alpha.Thing", "org.ex.alpha.Other");
        jar(jars.resolve("beta.jar"), "beta", "org.ex.beta.Thing");
        // The wildcard matches both Thing classes, and each artifact prints once as
        // groupId:artifactId.
        assertEquals("org.ex:alpha\norg.ex:beta\n", buildUtil(List.of(), Map.of(), "find", jars.toString(), "org.ex.*.Thing").out());
        // Path form and a "# comment" are accepted; --showVersion adds the version.
        assertEquals("org.ex:alpha:1.2\n", buildUtil(List.of(), Map.of(), "find", jars.toString(), "org/ex/alpha/Other # the other one",
                "--showVersion").out());
        // A single jar file is accepted as well, and no match gives empty output.
        assertEquals("", buildUtil(List.of(), Map.of(), "find", jars.resolve("beta.jar").toString(), "org.ex.alpha.*").out());
    }

    @Test
    void rmrfDeletesTheTreeButNotWhereItsLinksPoint() throws Exception {
        // keep.txt lies outside the tree and must survive the rmrf.
        Path outside = Files.writeString(Files.createDirectory(dir.resolve("outside")).resolve("keep.txt"), "keep");
        Path tree = dir.resolve("tree");
        Files.createDirectories(tree.resolve("a/b"));
        Files.writeString(tree.resolve("a/b/f.txt"), "x");
        // a/link points at the outside directory; rmrf must remove the link without following it.
        Files.createSymbolicLink(tree.resolve("a/link"), outside.getParent());
        assertEquals(0, buildUtil(List.of(), Map.of(), "rmrf", tree.toString()).exit());
        assertFalse(Files.exists(tree));
        assertTrue(Files.exists(outside));
    }

    @Test
    void signPostsTheJarToTheSigningService() throws Exception {
        // The server accepts only user:pwd.
        int port = startSigner("user:pwd");
        Path unsigned = dir.resolve("unsigned.jar");
        jar(unsigned, "alpha", "org.ex.alpha.Thing");
        // The base url of the signing service reaches the child as a system property.
        List<String> base = List.of("-Dch.abacus.jar.signer.base=http://127.0.0.1:" + port);

        // ABA_SIGNER_AUTH_STRING alone is enough; user.home holds neither .netrc nor .ssh/sign-token.
        Path signed = dir.resolve("signed.jar");
        Result ok = buildUtil(base, Map.of("ABA_SIGNER_AUTH_STRING", "user:pwd"), "sign", unsigned.toString(), signed.toString(), "AbacusCodeSign");
        assertEquals(0, ok.exit(), ok.err());
        try (JarFile jf = new JarFile(signed.toFile())) {
            // A .SF entry under META-INF shows the jar was signed.
            assertTrue(jf.stream().anyMatch(e -> e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")));
        }
        // mended: copy-only refused an existing target
        Result copy = buildUtil(List.of(), Map.of("ABA_SIGNER_COPY_ONLY", "true"), "sign", unsigned.toString(), signed.toString());
        assertEquals(0, copy.exit(), copy.err());
        assertEquals(-1, Files.mismatch(unsigned, signed));

        // Wrong credentials end with a non-zero exit and the server's 401 reported on stderr.
        Result bad = buildUtil(base, Map.of("ABA_SIGNER_AUTH_STRING", "user:wrong"), "sign", unsigned.toString(), dir.resolve("bad.jar").toString());
        assertNotEquals(0, bad.exit());
        assertTrue(bad.err().contains("Bad status code: 401"), bad.err());
    }

    /** Starts the signing-service stand-in (stubs/signer) on a free port and waits until it listens. */
    private int startSigner(String credentials) throws Exception {
        // Binding port 0 on loopback gets a free port; the socket is closed again so the server
        // can bind that port.
        int port;
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Path log = dir.resolve("signer.log");
        // The java launcher runs the single source file with the port and the credentials; its
        // output goes to the log polled below.
        signer = new ProcessBuilder(JAVA, "stubs/signer/SignerServer.java", String.valueOf(port), credentials)
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Polls every 100 ms, up to 300 times or about 30 s, for listening in the log, and fails
        // at once with the log text if the server exits first.
        for (int i = 0; i < 300 && !Files.readString(log).contains("listening"); i++) {
            assertTrue(signer.isAlive(), () -> "signer ended: " + readQuietly(log));
            Thread.sleep(100);
        }
        assertTrue(Files.readString(log).contains("listening"), "signer did not start");
        return port;
    }

    /**
     * Returns the log text, or the exception text if reading fails, so the failure message
     * supplier never throws.
     */
    private static String readQuietly(Path p) {
        try {
            return Files.readString(p);
        } catch (IOException e) {
            return e.toString();
        }
    }

    @AfterAll
    static void stopSigner() {
        // The field is null when the sign test didn't run; destroy asks the server process to end.
        if (signer != null) {
            signer.destroy();
        }
    }
}
