/*
 * Drives LineTagReplacer with a fixed AbstractReplace; render joins its lines with newlines, and
 * every line that survives comes back ending in one, the last included.
 */
package ch.abacus.java.tagrep;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Template lines with #if/#else/#end/#list. */
class LineTagReplacerTest {

    private static String render(String... lines) throws Exception {
        // Only "yes" is a true condition; the condition "bad" and the tag "boom" throw, "title"
        // becomes T, list tags go to evalListItem, and all else gives null.
        AbstractReplace replace = new AbstractReplace() {
            @Override
            public List<?> evalList(String p) {
                return p.equals("words") ? List.of("x", "y", "z") : p.equals("files") ? List.of(new java.io.File("/a/x1"), new java.io.File("y2")) : null;
            }

            @Override
            public String replaceTag(String tag) {
                if (tag.equals("boom")) {
                    throw new IllegalStateException(tag);
                }
                return isListTag(tag) ? evalListItem(tag) : tag.equals("title") ? "T" : null;
            }

            @Override
            public boolean evalIfExpression(String e) {
                if (e.equals("bad")) {
                    throw new IllegalArgumentException(e);
                }
                return e.equals("yes");
            }
        };
        return new LineTagReplacer(replace, "\n").replace(new StringReader(String.join("\n", lines)));
    }

    @Test
    void rendersConditionsAndLists() throws Exception {
        // A throwing tag becomes empty and a null one stays as written. A throwing #if drops both
        // branches. %files.name% gives the last path segment. The ";" after the comma is written
        // before every list item but the first. A null list or an unknown directive yields
        // nothing.
        assertEquals("head T [] %keep%\nyes\nB\nn x1\nn y2\nw x\n;w y\n;w z\ntail\n",
                render("head %title% [%boom%] %keep%", "#if yes", "yes", "#else", "no", "#end", "#if no", "A", "#else", "B", "#end",
                        "#if bad", "never", "#else", "never2", "#end", "#list files", "n %files.name%", "#end",
                        "#list words,;", "w %words.x%", "#end", "#list none", "nothing", "#end", "#unknown", "tail"));
        // An #if or #list with no expression drops its body but keeps the lines around it.
        assertEquals("a\nc\n", render("a", "#if", "b", "#end", "c"));
        assertEquals("tail\n", render("#if no", "#if yes", "inner", "#end", "#end", "tail"));   // mended: inner #if ignored the outer one
        assertEquals("a\nc\n", render("a", "#list", "b", "#end", "c"));
    }
}
