/*
 * Runs the command-line entry points of several utilities and checks what they print or write. out
 * swaps System.out or System.err for a buffer around one call. KeyTool writes a real keystore in
 * the JUnit temporary directory. ClassLoaderStub runs in a separate JVM, started with freshly
 * compiled classes packed into jars, because it changes the system class path and may exit.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.java.net.NetUtil;
import ch.abacus.java.security.KeyTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mains of KnownAddOpens, AbaClientUtil, NetUtil, JniLibUtil, KeyTool and
 * ClassLoaderStub.
 */
class CommandMainsTest {

    /**
     * JUnit creates this directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /**
     * Lets lambdas that throw checked exceptions be passed to out.
     */
    interface Main {
        void run() throws Exception;
    }

    /** Runs a main and returns what it printed to System.out, or to System.err when err is set. */
    private static String out(boolean err, Main main) throws Exception {
        PrintStream old = err ? System.err : System.out;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make sure every byte is in the buffer and decodes with the same
        // charset below.
        PrintStream ps = new PrintStream(bout, true, StandardCharsets.UTF_8);
        if (err) {
            System.setErr(ps);
        } else {
            System.setOut(ps);
        }
        try {
            main.run();
        } finally {
            if (err) {
                System.setErr(old);
            } else {
                System.setOut(old);
            }
        }
        return bout.toString(StandardCharsets.UTF_8);
    }

    @Test
    void knownAddOpensPrintsOrWritesTheOptions() throws Exception {
        String printed = out(false, () -> KnownAddOpens.main(new String[0]));
        assertTrue(printed.contains("--add-opens=java.base/java.lang=ALL-UNNAMED "), printed);
        // Each space-separated token must be an --add-opens option; trim removes the space after
        // the last one.
        assertTrue(List.of(printed.trim().split(" ")).stream().allMatch(s -> s.startsWith("--add-opens=")), printed);

        // With a directory argument, the options go to all.known.add.opens.conf there, one per
        // line after a leading comment line.
        KnownAddOpens.main(new String[] {dir.toString()});
        List<String> lines = Files.readAllLines(dir.resolve("all.known.add.opens.conf"));
        assertTrue(lines.get(0).startsWith("#"));
        assertTrue(lines.contains("wrapper.java.additional=--add-opens=java.base/java.lang=ALL-UNNAMED"));
        // A directory that does not exist makes the main throw.
        assertThrows(RuntimeException.class, () -> KnownAddOpens.main(new String[] {dir.resolve("no/such").toString()}));
    }

    @Test
    void abaClientUtilAndNetUtilPrintTheirInformation() throws Exception {
        assertTrue(out(false, () -> AbaClientUtil.main(new String[0])).startsWith("AbaClient/1.2 ("));
        String interfaces = out(false, () -> NetUtil.main(new String[0]));
        // Assumes the machine has a loopback interface bound to 127.0.0.1.
        assertTrue(interfaces.contains("Loopback: true"), interfaces);
        assertTrue(interfaces.contains("127.0.0.1"), interfaces);
    }

    @Test
    void jniLibUtilWantsALibraryName() throws Exception {
        // Finding a library's file needs ClassLoader.initializePath and loadLibrary0 (JDK 14 and older).
        String err = out(true, () -> JniLibUtil.main(new String[0]));
        assertTrue(err.trim().endsWith("Specify a module."), err);
    }

    @Test
    void keyToolRunsTheJdkKeytool() throws Exception {
        String store = dir.resolve("keys.p12").toString();
        for (String alias : List.of("one", "two")) {
            // Two key pairs with different aliases go into the same PKCS12 store, which the first
            // call creates.
            KeyTool.main(new String[] {"-genkeypair", "-keystore", store, "-storetype", "PKCS12", "-storepass", "secret12", "-alias", alias,
                    "-keyalg", "EC", "-dname", "CN=" + alias, "-validity", "2"});
        }
        String list = out(false, () -> KeyTool.main(new String[] {"-list", "-keystore", store, "-storepass", "secret12"}));
        assertTrue(list.contains("2 entries"), list);
        // The listing shows each entry as its alias followed by a comma.
        assertTrue(list.contains("one,") && list.contains("two,"), list);
    }

    @Test
    void classLoaderStubStartsTheNamedClassWithTheGivenClassPath() throws Exception {
        Path src = Files.createDirectory(dir.resolve("src"));
        // Hello loads Greeting by name only at run time, so the call succeeds only if greeting.jar
        // really ends up on the class path.
        Files.writeString(src.resolve("Hello.java"), "public class Hello { public static void main(String[] a) throws Exception {"
                + " System.out.println(\"Hello \" + String.join(\",\", a) + \" \" + Class.forName(\"Greeting\").getMethod(\"text\").invoke(null)); } }");
        Files.writeString(src.resolve("Greeting.java"), "public class Greeting { public static String text() { return \"from a jar dir\"; } }");
        Path classes = Files.createDirectory(dir.resolve("classes"));
        // The system compiler exists only in a JDK and returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
                src.resolve("Hello.java").toString(), src.resolve("Greeting.java").toString()));
        Path libs = Files.createDirectories(dir.resolve("base/libs"));
        // hello.jar is named on the class path directly, while greeting.jar is reachable only
        // through the jar directory libs under base.
        jar(dir.resolve("hello.jar"), classes.resolve("Hello.class"));
        jar(libs.resolve("greeting.jar"), classes.resolve("Greeting.class"));

        // Jar directories are resolved against the base directory. "missing" does not exist and
        // must not make the start fail, and "a" and "b" go on to main.
        assertEquals("Hello a,b from a jar dir", stub("-Dch.abacus.mainclass=Hello", "-Dch.abacus.classpath=" + dir.resolve("hello.jar"),
                "-Dch.abacus.base.dir=" + dir.resolve("base"), "-Dch.abacus.jar.dirs=libs,missing", "a", "b").trim());
        // Without a main class the stub fails, and the first [ERROR] line from stderr is returned.
        assertEquals("[ERROR] Missing mainclass", stub("-Dch.abacus.classpath=" + dir.resolve("hello.jar")).trim());
    }

    private static void jar(Path jar, Path classFile) throws Exception {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The entry is the bare class file name, so the class sits in the default package at
            // the jar root.
            out.putNextEntry(new ZipEntry(classFile.getFileName().toString()));
            out.write(Files.readAllBytes(classFile));
        }
    }

    /**
     * Runs ClassLoaderStub in a child JVM (it adds to the system class path and may exit); returns its
     * output, stdout when it ends with 0, stderr otherwise.
     */
    private String stub(String... optionsAndArgs) throws Exception {
        // The child sees the test's class path plus the location the ClassLoaderStub class was
        // loaded from.
        String cp = System.getProperty("java.class.path") + File.pathSeparator
                + ClassLoaderStub.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // Uses the executable of the current JVM when known, or "java" from the path otherwise.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED", "-cp", cp));
        List<String> rest = List.of(optionsAndArgs);
        // The -D options must come before the class name to become system properties; everything
        // else follows it as program arguments.
        rest.stream().filter(s -> s.startsWith("-D")).forEach(cmd::add);
        cmd.add(ClassLoaderStub.class.getName());
        rest.stream().filter(s -> !s.startsWith("-D")).forEach(cmd::add);
        File out = dir.resolve("stub.out").toFile();
        File err = dir.resolve("stub.err").toFile();
        // Redirecting to files instead of pipes means the child cannot block on a full pipe that
        // nobody reads.
        Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "ClassLoaderStub did not end");
        // On a non-zero exit only the first [ERROR] line is returned, or "exit" with the code if
        // there is none.
        return p.exitValue() == 0 ? Files.readString(out.toPath()) : Files.readString(err.toPath()).lines()
                .filter(l -> l.startsWith("[ERROR]")).findFirst().orElse("exit " + p.exitValue());
    }
}
