/*
 * Drives command-line parsing in SystemUtil against an annotated target class. It also covers the
 * registered start arguments, the CmdArg builder with CmdLine lookups, and the ClientMain
 * run-and-exit cycle. Start arguments are shared static state, so the AfterEach hook clears them
 * after every test, and startArguments clears them again before registering its own.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.abacus.java.annotation.CommandLineOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * CmdArg/CmdLine, ClientMain, the registered start arguments and parseCommandLine.
 */
class CommandLineTest {

    /**
     * The parse target. Index 0 binds the first positional argument. The prefix option collects
     * "-Dname=value" arguments into a map with Integer values. A mandatory option makes parsing
     * fail when it is absent. Method options are called with the following argument, or with none
     * for help.
     */
    static class Options {
        @CommandLineOption(index = 0)
        String command;
        @CommandLineOption(value = "--out", aliases = {"-o"})
        String out;
        @CommandLineOption("--verbose")
        boolean verbose;
        @CommandLineOption(prefix = "-D")
        Map<String, Integer> defines;
        @CommandLineOption(value = "--count", mandatory = true)
        int count;
        /**
         * Not annotated: level and help are set only through the annotated methods below.
         */
        String level;
        boolean help;

        @CommandLineOption(value = "--level", aliases = {"-l"})
        void level(String level) {
            this.level = level;
        }

        @CommandLineOption(value = "--help", stopProcessing = true)
        void help() {
            help = true;
        }
    }

    @AfterEach
    void clearStartArguments() {
        // Without this, arguments registered in one test would still be found in the next.
        SystemUtil.clearStartArguments();
    }

    @Test
    void parseCommandLineFillsTheTarget() {
        Options o = new Options();
        // Each valued option takes the following argument, while "--verbose" on a boolean field
        // takes none.
        SystemUtil.parseCommandLine(new String[]{"copy", "--out", "f.txt", "--verbose", "-Da=1", "-Db=2", "--count", "3", "--level", "hi"}, o);
        assertEquals("copy", o.command);
        assertEquals("f.txt", o.out);
        assertTrue(o.verbose);
        assertEquals(Map.of("a", 1, "b", 2), o.defines);
        assertEquals(3, o.count);
        assertEquals("hi", o.level);

        // Leaving out the mandatory --count fails, and the message names the option.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> SystemUtil.parseCommandLine(new String[]{"copy"}, new Options()));
        assertTrue(e.getMessage().contains("--count"));
    }

    @Test
    void parseCommandLineAliasesEmptyArgumentsAndStop() {
        // An alias of a method option passes the following argument, as the value does.
        Options o = new Options();
        SystemUtil.parseCommandLine(new String[]{"copy", "-o", "g.txt", "-l", "lo", "--count", "1"}, o);
        assertEquals("g.txt", o.out);
        assertEquals("lo", o.level);

        // The default alias "" must not turn an empty argument into every option.
        o = new Options();
        SystemUtil.parseCommandLine(new String[]{"copy", "", "--count", "2"}, o);
        assertNull(o.out);
        assertEquals(2, o.count);

        // A mandatory option given before a stopping option counts as given.
        o = new Options();
        SystemUtil.parseCommandLine(new String[]{"copy", "--count", "2", "--help"}, o);
        assertTrue(o.help);
    }

    @Test
    void startArguments() {
        // "--portX=1" belongs to another key.
        assertEquals("80", Run.mainArgString("ch.abacus.java.SystemUtil.getStartKeyValue", "port", "--portX=1", "--port=80"));

        SystemUtil.clearStartArguments();
        // The forms mix a valued option ("--name bob"), a bare flag ("-v"), and the pairs "k=v"
        // and "/n=5"; "5" is parsed to an int, and -1 is the default for a missing key.
        SystemUtil.registerStartArguments(new String[]{"--name", "bob", "-v", "k=v", "/n=5"});
        assertEquals("bob", SystemUtil.getStartKeyValue("name"));
        assertEquals("v", SystemUtil.getStartKeyValue("k"));
        assertEquals(5, SystemUtil.getStartKeyValueInt("n", -1));
        assertNull(SystemUtil.getStartKeyValue("none"));
    }

    @Test
    void cmdArgAndCmdLine() {
        // option("file") matches "--file", and alias "f" also matches "--f". key("user") matches
        // "user=bob", and dashKey('p') with ignoreCase matches "-P=7".
        CmdArg file = CmdArg.builder().option("file").numberOfFollowingArgs(1).alias("f").build();
        CmdArg user = CmdArg.builder().key("user").build();
        CmdArg port = CmdArg.builder().dashKey('p').ignoreCase().build();
        CmdLine cl = CmdLine.create("--f", "a.txt", "user=bob", "-P=7", "--file", "b.txt");
        assertEquals("a.txt", cl.getValue(file));
        // getValue gives the first occurrence, while getValues gives all of them in argument
        // order.
        assertEquals(List.of("a.txt", "b.txt"), cl.getValues(file));
        assertEquals("bob", cl.getValue(user));
        // get converts the text "7" to the requested Integer type.
        assertEquals(7, cl.get(port, Integer.class));
        // requireValue throws for an argument that was not given.
        assertThrows(IllegalArgumentException.class, () -> cl.requireValue(CmdArg.shortOption("zz")));

        // alias() on a built argument gives the argument back with the extra spelling.
        CmdArg verbose = CmdArg.builder().option("verbose").numberOfFollowingArgs(0).build().alias().shortOption("v").build();
        assertEquals("verbose", verbose.getName());
        assertTrue(verbose.match("-v"));
        assertTrue(verbose.match("--verbose"));
        assertFalse(verbose.match("-x"));

        // optional() set before alias() is still set on the built argument.
        assertTrue(CmdArg.builder().option("x").optional().alias("y").build().isOptional());
        // Every alias of a chain is kept, not only the last and the first.
        assertTrue(CmdArg.builder().option("file").alias("f").alias("fi").build().match("--f"));
    }

    @Test
    void clientMain() {
        List<String> seen = new ArrayList<>();
        class Main extends ClientMain {
            Main(String... args) {
                super(args);
            }

            @Override
            protected void run() {
                // Each run records the raw key value, its int parse, a key=value argument, and the
                // value of the "-D" prefix argument ("x=1").
                seen.add(getArgumentKeyValue("port") + " " + getIntArgument("port") + " " + getArgumentKeyValue("mode") + " " + getPrefixArgument("-D"));
            }

            @Override
            protected void exit(int status) {
                seen.add("exit " + status);
            }
        }
        // runWithSystemExit calls run and then exit with 0 on success; overriding exit keeps the
        // test JVM alive.
        new Main("--port", "80", "mode=fast", "-Dx=1").runWithSystemExit();
        // "x" is no number: run fails and the exit code is 1.
        new Main("--port", "x").runWithSystemExit();
        assertEquals(List.of("80 80 fast x=1", "exit 0", "exit 1"), seen);
    }
}
