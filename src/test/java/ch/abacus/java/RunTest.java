/*
 * Tests Run.mainArgString, which takes a "Class.method" target and text arguments, calls the
 * matching static method and returns its result as text. The cases cover how text becomes typed
 * arguments, how one overload is chosen among several, and how failures come out: an unknown class
 * as a RuntimeException with the ClassNotFoundException as its cause, the called method's own
 * exception unwrapped, and an unknown method name as empty output.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The generic runner "Run pkg.Class.method arg...".
 */
class RunTest {

    @Test
    void callsStaticMethodAndPrintsResult() {
        assertEquals("1.10.2", Run.mainArgString("ch.abacus.java.Version.parse", "1.10.2"));
        // A target without a package also resolves, since the result matches the JVM's own
        // java.version property.
        assertEquals(System.getProperty("java.version"), Run.mainArgString("System.getProperty", "java.version"));
        // Text arguments are converted through the parameter type's valueOf.
        assertEquals("7", Run.mainArgString("java.lang.Math.max", "3", "7"));
    }

    @Test
    void picksTheOverloadWithTheFewestParameters() {
        // Integer also declares parseInt(CharSequence,int,int,int), which cannot take a text argument.
        assertEquals("12", Run.mainArgString("java.lang.Integer.parseInt", "12"));
        // Two text arguments select parseInt(String, int); "16" becomes the radix, so "ff" gives
        // 255.
        assertEquals("255", Run.mainArgString("java.lang.Integer.parseInt", "ff", "16"));
    }

    /** The one-parameter join sorts first and can't take text, so Run must pass it over. */
    static class Overloads {
        static String join(File f) {
            return "file";
        }

        static String join(String a, String b) {
            return a + "+" + b;
        }
    }

    @Test
    void passesOverMethodsThatCannotTakeTheArguments() {
        // With only "x" given, join(String, String) is still chosen, and the result "x+" shows the
        // missing second argument reaching it as empty text.
        assertEquals("x+", Run.mainArgString("ch.abacus.java.RunTest$Overloads.join", "x"));
        // getRelative(File, File) and (Path, Path) can't take text, getRelative(String, String) can.
        assertEquals("c/d.txt", Run.mainArgString("ch.abacus.java.FileUtil.getRelative", "/a/b", "/a/b/c/d.txt"));
        // No abs takes "x": the run ends in the conversion failure.
        assertThrows(NumberFormatException.class, () -> Run.mainArgString("java.lang.Math.abs", "x"));
    }

    @Test
    void reportsBadTargetsAndArguments() {
        // The class lookup failure is wrapped, so the test unwraps it through getCause.
        RuntimeException e = assertThrows(RuntimeException.class, () -> Run.mainArgString("no.such.Type.run"));
        assertInstanceOf(ClassNotFoundException.class, e.getCause());
        // The invoked method's own exception comes through unwrapped.
        assertThrows(NumberFormatException.class, () -> Run.mainArgString("java.lang.Integer.parseInt", "x"));
        // An unknown method name prints nothing.
        assertEquals("", Run.mainArgString("java.lang.Math.noSuchMethod", "1"));
    }
}
