/*
 * Checks lookups of MIME types by file name, content type, plain string and database key, as well
 * as each type's extension list and text flag.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * MIME types of file names.
 */
class AbaMimeTypeTest {

    @Test
    void fromFileNames() {
        // Extensions match regardless of case and only the last dot counts, so "Report.2024.PDF"
        // is PDF and "a.tar.xlsx" is XLSX.
        assertSame(AbaMimeType.APPLICATION_PDF, AbaMimeType.getAbaMimeTypeFromFile("Report.2024.PDF"));
        assertSame(AbaMimeType.APPLICATION_EXCEL_XLSX, AbaMimeType.getAbaMimeTypeFromFile("a.tar.xlsx"));
        assertSame(AbaMimeType.APPLICATION_X_JAVASCRIPT, AbaMimeType.getAbaMimeTypeFromFile("app.js"));
        // A missing extension and an unknown one both give null rather than a default.
        assertNull(AbaMimeType.getAbaMimeTypeFromFile("noext"));
        assertNull(AbaMimeType.getAbaMimeTypeFromFile("x.unknown"));
        assertSame(AbaMimeType.IMAGE_JPEG, AbaMimeType.getAbaMimeTypeFromFile(new File("dir.d/photo.JPEG"), AbaMimeType.APPLICATION_OCTET_STREAM));
        // A dot in a directory name is not an extension: "dir.d/photo" falls back to the given
        // default.
        assertSame(AbaMimeType.APPLICATION_OCTET_STREAM, AbaMimeType.getAbaMimeTypeFromFile(new File("dir.d/photo"), AbaMimeType.APPLICATION_OCTET_STREAM));
    }

    @Test
    void fromStringsAndKeys() {
        // Case and the parameters after ';' are ignored in a content type.
        assertSame(AbaMimeType.TEXT_HTML, AbaMimeType.getAbaMimeTypeFromContentType("Text/HTML; charset=UTF-8"));
        assertSame(AbaMimeType.VIDEO_IPHONE_SEG, AbaMimeType.getAbaMimeTypeFromString("video/mp2t"));
        assertNull(AbaMimeType.getAbaMimeTypeFromString(""));
        assertEquals("JPG", AbaMimeType.IMAGE_JPEG.getDBKey());
        assertSame(AbaMimeType.IMAGE_JPEG, AbaMimeType.getAbaMimeTypeFromDBString("JPG"));
        // The order of the list is part of the expectation, not only its contents.
        assertEquals(List.of("jpg", "jpeg", "jfif", "pjp", "pjpeg"), AbaMimeType.IMAGE_JPEG.getFileExtensions());
        assertTrue(AbaMimeType.TEXT_CSS.isTextMimeType());
        assertFalse(AbaMimeType.APPLICATION_JSON.isTextMimeType());
    }
}
