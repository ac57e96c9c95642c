/*
 * Checks HTML-to-text conversion, named-character replacement and tag replacement by comparing
 * exact output strings. Each test builds its own input and runs the converter or a static helper,
 * so the tests share no state. The convert helper collects one converter run into a string so a
 * whole result can be compared at once.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * HTML to plain text and named HTML characters. HTML2TextConverter has no public entry in
 * the tree, so it is started here from its own package.
 */
class HtmlTextTest {

    /**
     * Runs one conversion into a StringWriter. showMarks and textOnly pass straight to the
     * converter, so each assertion picks its mode with these two flags.
     */
    private static String convert(String html, boolean showMarks, boolean textOnly) throws IOException {
        StringWriter out = new StringWriter();
        new HTML2TextConverter(new StringReader(html), out, showMarks, textOnly).convert();
        return out.toString();
    }

    @Test
    void htmlToText() throws IOException {
        String html = "<html><head><title>T</title><link rel=\"stylesheet\" href=\"x.css\"></head><body>"
            + "<h1>Title</h1><p>Hello &amp; <b>bold</b> &Auml;rger &#65;</p><ul><li>one</li><li>two</li></ul>"
            + "<img src=\"P.png\"><IMG alt=\"Logo\" src=\"l.png\"><br>end</body></html>";
        // In the default mode the title, heading, list items (here prefixed by two tabs) and image
        // alt text each get their own line. The entities &amp;, &Auml; and &#65; resolve to &, Ä
        // and A.
        assertEquals("T\nTitle\n\n\nHello & bold Ärger A\n\t\tone\n\t\ttwo\nLogo\nend", convert(html, false, false));
        // Text-only mode drops most of the line breaks seen above, keeping only the ones after the
        // list and the br.
        assertEquals("TitleHello &boldÄrger A\nonetwo\nend", convert(html, false, true));
        assertEquals("Hi", convert("<body class=\"x\">Hi</body>", false, true));
        String marked = convert(html, true, false);
        // With showMarks the bold text is wrapped in brackets. An image is shown by its src,
        // followed directly by the next image's alt text.
        assertEquals(true, marked.contains("& [bold]"), marked);
        assertEquals(true, marked.contains("[IMAGE P.png]Logo"), marked);
    }

    @Test
    void tableHeadAndEntityAtEnd() throws IOException {
        // <thead> is not a <th> cell.
        assertEquals("\n\tA\n\t1\n\n", convert("<table><thead><tr>A</tr></thead><tr>1</tr></table>", false, false));
        // An entity with no closing semicolon at the very end of the input still resolves, while a
        // lone & followed by a space stays as it is.
        assertEquals("x &", convert("x &amp", false, false));
        assertEquals("a & b", convert("a & b", false, false));
    }

    @Test
    void namedCharacters() {
        assertEquals("ä", HtmlNamedCharacters.getCharByName("auml"));
        assertEquals("&", HtmlNamedCharacters.getCharByName("AMP"));
        // Only the bare name is looked up, so a full entity with & and ; gives an empty string,
        // just as null does.
        assertEquals("", HtmlNamedCharacters.getCharByName("&amp;"));
        assertEquals("", HtmlNamedCharacters.getCharByName(null));
        // A name that matches no character stays as it stood, also from a lone '&' to a later ';'.
        assertEquals("a <b> & €&unknown; Tom & Jerry; x",
            HtmlNamedCharacters.replaceNamedCharacters("a &lt;b&gt; &amp; &euro;&unknown; Tom & Jerry; x"));
        assertEquals("", HtmlNamedCharacters.replaceNamedCharacters(null));
    }

    @Test
    void loneOpenStartsNoTag() {
        // An open that starts no known tag keeps only itself; the next tag is still replaced.
        assertEquals("Fish & Chips © 2024", HtmlNamedCharacters.replaceNamedCharacters("Fish & Chips &copy; 2024"));
        Properties props = new Properties();
        props.setProperty("SHOP", "Lidl");
        props.setProperty("B", "bee");
        assertEquals("50% off at Lidl", StringUtil.replaceTag("50% off at %SHOP%", props));
        // An unknown key such as NONE keeps its percent signs, and replacement carries on with the
        // next key.
        assertEquals("Lidl and %NONE% and bee", StringUtil.replaceTag("%SHOP% and %NONE% and %B%", props));
        // The numbered tags {0} and {1} are filled from the arguments by position, and a
        // non-numeric tag like {x} is left untouched.
        assertEquals("{x} zero one", StringUtil.nlsTagReplace("{x} {0} {1}", "zero", "one"));
    }
}
