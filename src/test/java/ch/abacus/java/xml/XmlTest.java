/*
 * Exercises the XML helpers on small inline documents: XPath lookup, well-formedness checks,
 * structural equality, DOM paths and output, the difference callbacks of DOMUtil.compare, SAX
 * events and JAXB unmarshalling. Several cases feed XXE, a DOCTYPE declaring an external entity,
 * and expect it to be refused or left unread.
 */
package ch.abacus.java.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** XMLUtil, DOMUtil, SimpleSaxParser and the JAXB unmarshaller. */
class XmlTest {

    private static final String XXE = "<!DOCTYPE r [<!ENTITY e SYSTEM \"file:///etc/passwd\">]><r>&e;</r>";

    /**
     * JAXB binds the root element r to this class and its public field i to a child element i.
     */
    @XmlRootElement(name = "r")
    public static class R {
        public String i;
    }

    /**
     * getBytes uses the platform charset, which does not matter for the ASCII strings passed here.
     */
    private static Document doc(String s) {
        return XMLUtil.getDocument(new ByteArrayInputStream(s.getBytes()));
    }

    @Test
    void parseCheckPathsAndEquals(@TempDir Path dir) throws Exception {
        File f = dir.resolve("a.xml").toFile();
        Files.writeString(f.toPath(), "<r><i n='1'>one</i><i n='2'>two</i></r>");
        assertEquals("two", XMLUtil.getXMLStringItem(f, "/r/i[@n='2']"));
        File xxe = Files.writeString(dir.resolve("x.xml"), XXE).toFile();
        assertThrows(RuntimeException.class, () -> XMLUtil.getXMLStringItem(xxe, "/r"));
        StringBuilder messages = new StringBuilder();
        // checkXML appends its findings to the builder; the same builder is reused, so the FATAL
        // ERROR check below relies on this first call having added nothing.
        XMLUtil.checkXML(f, messages);
        assertEquals("", messages.toString(), "a well-formed file has no findings");
        XMLUtil.checkXML(Files.writeString(dir.resolve("b.xml"), "<r><i></r>").toFile(), messages);
        assertTrue(messages.toString().startsWith("FATAL ERROR: "), messages.toString());
        // Equality ignores the order of children (b,c against c,b) but not their count (two b
        // against one).
        assertTrue(XMLUtil.equals(doc("<a x='1'><b/><c>t</c></a>"), doc("<a x='1'><c>t</c><b/></a>")));
        assertFalse(XMLUtil.equals(doc("<a><b/><b/></a>"), doc("<a><b/></a>")));

        Document d = doc("<r><p><q>1</q></p><p><q>2</q><s>x</s></p></r>");
        // The first p has no s, so the path lookup goes on to the second p; getElements collects
        // one q from each p.
        assertEquals("x", DOMUtil.getElementText(d.getDocumentElement(), "p", "s"));
        assertEquals(2, DOMUtil.getElements(d.getDocumentElement(), "p", "q").size());
        DOMUtil.addElement(d.getDocumentElement(), "new", "txt");
        // Serialization indents: the appended element sits on its own line, four spaces in.
        assertTrue(new String(DOMUtil.documentToBytesUTF8(d)).contains("\n    <new>txt</new>"));
    }

    @Test
    void compareReportsEachDifferenceOnce() throws Exception {
        List<String> reports = new ArrayList<>();
        DOMUtil.CompareHandler h = new DOMUtil.CompareHandler() {
            public boolean ignoreAttribute(Element e, String an) {
                return false;
            }

            public boolean ignoreElement(Element e) {
                return e.getTagName().equals("skip");
            }

            public boolean diffElement(DOMUtil.CompareResultType t, Element s, Element d) {
                return reports.add(t + " " + s.getTagName() + "/" + d.getTagName());
            }

            public boolean diffAttribute(DOMUtil.CompareResultType t, Element s, Element d, String an) {
                return reports.add(t + " @" + an);
            }
        };
        DOMUtil.compare(new ByteArrayInputStream("<r><x a='1'><y>1</y></x><skip/><z/></r>".getBytes()),
                new ByteArrayInputStream("<r><x a='2'><y>2</y></x><w/><skip/></r>".getBytes()), h);
        // Traced: the differing child y of x is reported before x's own attribute a; z exists only
        // in the source and is reported with the destination parent r; w exists only in the
        // destination, with the source parent r; skip is ignored on both sides though it sits at
        // different positions.
        assertEquals(List.of("DiffValue y/y", "DiffValue @a", "MissingDestination z/r", "MissingSource r/w"), reports);
        reports.clear();
        // Siblings are paired by position (1 with 3, 2 with 4), and the returned 2 matches the two
        // callbacks.
        assertEquals(2, DOMUtil.compare(doc("<r><x><y>1</y><y>2</y></x></r>").getDocumentElement(),
                doc("<r><x><y>3</y><y>4</y></x></r>").getDocumentElement(), h));
        assertEquals(List.of("DiffValue y/y", "DiffValue y/y"), reports);
        reports.clear();
        // An attribute only in the source is MissingDestination, one only in the destination
        // MissingSource.
        DOMUtil.compare(doc("<r a='1'/>").getDocumentElement(), doc("<r b='2'/>").getDocumentElement(), h);
        assertEquals(List.of("MissingDestination @a", "MissingSource @b"), reports);
    }

    @Test
    void saxParserAndUnmarshaller() throws Exception {
        List<String> events = new ArrayList<>();
        SimpleSaxParser p = new SimpleSaxParser() {
            public void startElement(String q, Attributes at) {
                events.add("<" + q);
            }

            public void endElement(String q, String v) {
                events.add(q + "=" + v);
            }
        };
        // endElement receives the element's text; r has no text of its own, so it ends with an
        // empty value.
        p.saxParse(new StringReader("<r><i>one</i><i>two</i></r>"));
        assertEquals(List.of("<r", "<i", "i=one", "<i", "i=two", "r="), events);
        assertThrows(SAXException.class, () -> p.saxParse(new StringReader(XXE)));
        Unmarshaller u = XMLUtil.newUnmarshaller(JAXBContext.newInstance(R.class));
        assertEquals("one", ((R) u.unmarshal(new StringReader("<r><i>one</i></r>"))).i);
        assertEquals("two", ((R) u.unmarshal(new StreamSource(new StringReader("<r><i>two</i></r>")))).i);   // mended: read only the (null) system id
        // With the entity reference inside i, unmarshalling succeeds and i is an empty string,
        // neither null nor the entity's contents.
        assertEquals("", ((R) u.unmarshal(new StringReader(XXE.replace("&e;", "<i>&e;</i>")))).i, "external entities are not read");
    }
}
