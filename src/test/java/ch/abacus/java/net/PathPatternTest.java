/*
 * Tests PathPattern: it compiles path templates with "{name}" or "{name:regex}" parameters into
 * regex matchers, reads parameter values from a match, and replaces parameters through
 * resolveParams.
 */
package ch.abacus.java.net;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.regex.Matcher;

import org.junit.jupiter.api.Test;

/** Path patterns with parameters in curly braces. */
class PathPatternTest {

    @Test
    void matchesParametersWithAndWithoutRegex() {
        // "{id:\\d+}" limits id to digits, and "{name}" takes its default pattern.
        PathPattern pp = PathPattern.create("/a/{id:\\d+}/b/{name}");
        assertEquals(Set.of("id", "name"), pp.getParams());
        Matcher m = pp.getMatcher("/a/42/b/joe");
        assertTrue(m.matches());
        assertEquals("42", pp.getMatcherValue("id", m));
        assertEquals("joe", pp.getMatcherValue("name", m));
        // An unknown parameter gives the supplied default, and without one it throws.
        assertEquals("dflt", pp.getMatcherValue("x", m, "dflt"));
        assertThrows(IllegalArgumentException.class, () -> pp.getMatcherValue("x", m));
        assertFalse(pp.getMatcher("/a/x/b/joe").matches());
        // The regex "[a-z]{2}" has braces of its own inside the parameter's braces, so the parser
        // must count the nesting to find where the parameter ends.
        PathPattern inner = PathPattern.create("a/{n:[a-z]{2}}/{v}");
        Matcher m2 = inner.getMatcher("a/ab/xyz");
        assertTrue(m2.matches());
        assertEquals("ab", inner.getMatcherValue("n", m2));
        // An empty template gives null instead of a pattern.
        assertNull(PathPattern.create(""));
    }

    @Test
    void paramWithSpacesIsRecognised() {
        // Spaces around the name are trimmed, so "{ id }" defines "id".
        PathPattern pp = PathPattern.create("/a/{ id }/x");
        assertEquals(Set.of("id"), pp.getParams());
        Matcher m = pp.getMatcher("/a/7/x");
        assertTrue(m.matches());
        assertEquals("7", pp.getMatcherValue("id", m));
        // Each parameter, including its regex part, is replaced by what the function returns. null
        // leaves the original text unchanged, including a nested "{1,3}".
        assertEquals("/a/<id>/<sp>/{other}/{n:\\d{1,3}}",
                PathPattern.resolveParams("/a/{id:\\d{1,3}}/{ sp }/{other}/{n:\\d{1,3}}", n -> n.equals("other") || n.equals("n") ? null : "<" + n + ">"));
    }
}
