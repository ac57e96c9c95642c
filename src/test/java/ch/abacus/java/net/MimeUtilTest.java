/*
 * Tests MimeUtil's lookups between MIME types and file extensions, which are driven by a resource
 * table, and its parsing of the type and charset out of Content-Type values.
 */
package ch.abacus.java.net;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** MIME types to extensions and back, content-type parsing. */
class MimeUtilTest {

    @Test
    void mapsTypesAndExtensionsFromTheResource() {
        assertEquals("pdf", MimeUtil.getDefaultExtensionForContentType("application/pdf"));
        // The extension lookup ignores case, so "PDF" finds the same type as "pdf".
        assertEquals("application/pdf", MimeUtil.getContentTypeForExtension("PDF"));
        assertEquals("application/pdf", MimeUtil.getContentTypeForFilename("report.pdf"));
        // The type lookup ignores case and keeps the table's order of extensions.
        assertEquals(List.of("bin", "exe", "dll", "class"), MimeUtil.getExtensionsForMimeType("Application/Octet-Stream"));
        // Parameters after ';' are ignored for the lookup.
        assertEquals(List.of("xml", "xsl", "xsd"), MimeUtil.getExtensionsForContentType("application/xml;charset=UTF-8"));
        // A "*" subtype gathers the extensions of every audio type.
        assertTrue(MimeUtil.getExtensionsForMimeType("audio/*").containsAll(List.of("mp3", "wav")));
        // An unknown type gives an empty list, while an unknown extension gives null.
        assertEquals(List.of(), MimeUtil.getExtensionsForMimeType("no/such"));
        assertNull(MimeUtil.getContentTypeForExtension("nosuchext"));
    }

    @Test
    void extractsTypeAndCharsetFromContentType() {
        assertEquals("text/html", MimeUtil.extractMimeTypeFromContentType("text/html;charset=UTF-8"));
        // A space after ';' is allowed before "charset=".
        assertEquals("UTF-8", MimeUtil.extractEncodingFromContentType("text/html; charset=UTF-8"));
        assertNull(MimeUtil.extractEncodingFromContentType("text/html"));
        assertNull(MimeUtil.extractEncodingFromContentType(""));
    }
}
