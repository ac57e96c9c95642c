/*
 * Tests VirtualFileId: parsing "[prefix:attrs]path" strings into prefix, attributes and path
 * elements; deriving new ids by changing the extension or moving to a parent or child; normalising
 * relative paths; matching wildcard patterns; ordering; and handling bad input. ClientFileType
 * maps local Windows, UNC and POSIX names to "[Client:...]" ids and back to display strings.
 */
package ch.abacus.java.io;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Parse and build "[prefix:attrs]path" ids; client file types. */
class VirtualFileIdTest {

    @Test
    void parseAndBuild() {
        // The second argument is what parse returns on failure (null here). The empty element
        // between "//" is dropped.
        VirtualFileId id = VirtualFileId.parse("[Store:v1]docs//a.tar.gz", null);
        assertEquals("Store", id.getPrefix());
        assertEquals("v1", id.getAttributes());
        assertEquals(List.of("docs", "a.tar.gz"), id.getPathElements());
        // Only the part after the last dot counts, so "a.tar.gz" has the extension "gz".
        assertEquals("gz", id.getExtension());
        assertEquals("[Store:v1]docs/a.tar.zip", id.replaceExtension("zip").toString());
        assertEquals("[Store:v1]docs", id.getParent().toString());
        // The parent of a one-element path is the root: prefix and attributes remain, and the path
        // is empty.
        assertEquals("[Store:v1]", id.getParent().getParent().toString());
        assertTrue(id.getParent().getParent().isRoot());
        assertEquals("[Store:v1]docs/x/y", id.getParent().createChild("x", "y").toString());
        assertEquals(id, VirtualFileId.parse(id.toString(), null));
        // "." is removed, "b/.." cancels out and a ".." above the root is dropped, so
        // "../a/./b/../c" becomes "a/c".
        assertEquals("[P]a/c", VirtualFileId.create("P", null, "../a/./b/../c").getAbsoluteFileId().toString());
        // "**" spans several levels. With the flag set to true, differences in case between
        // "A*"/"b" and "ab"/"B" still match.
        assertTrue(VirtualFileId.parse("[P]**", null).matchPath(VirtualFileId.parse("[P]a/b", null), false));
        assertTrue(VirtualFileId.parse("[P]A*/b", null).matchPath(VirtualFileId.parse("[P]ab/B", null), true));
        // A pattern with more elements than the path does not match.
        assertFalse(VirtualFileId.parse("[P]a/b/c", null).matchPath(VirtualFileId.parse("[P]a/b", null), false));
        assertTrue(VirtualFileId.parse("[P]a", null).compareTo(VirtualFileId.parse("[P]b", null)) < 0);
        // mistakes
        assertNull(VirtualFileId.parse("no/prefix", null));
        assertSame(VirtualFileId.EMPTY, VirtualFileId.parse("[unclosed", VirtualFileId.EMPTY));
        // parseSafe throws instead of returning a fallback.
        assertThrows(IllegalArgumentException.class, () -> VirtualFileId.parseSafe("[unclosed"));
        assertFalse(VirtualFileId.isIDString("plain"));
    }

    @Test
    void clientFileTypes() {
        // The drive "C:" becomes the attribute and the backslashes become slashes. A display
        // string turns it back into a Windows path with forward slashes.
        VirtualFileId win = ClientFileType.getVirtualFileIdFromFile("C:\\dir\\a.txt");
        assertEquals("[Client:C:]dir/a.txt", win.toString());
        assertEquals(ClientFileType.Windows, ClientFileType.parseFromId(VirtualFileId.parse(win.toString(), null)));
        assertEquals("C:/dir/a.txt", ClientFileType.getDisplayStringFromVirtualFileId(win));
        VirtualFileId unc = ClientFileType.getVirtualFileIdFromFile("\\\\srv\\share\\a.txt");
        assertEquals(ClientFileType.UNC, ClientFileType.parseFromId(unc));
        assertEquals("//srv/share/a.txt", ClientFileType.getDisplayStringFromVirtualFileId(unc));
        // A trailing slash is dropped from the display string.
        VirtualFileId posix = ClientFileType.getVirtualFileIdFromFile("/home/u/");
        assertEquals("/home/u", ClientFileType.getDisplayStringFromVirtualFileId(posix));
        assertEquals(ClientFileType.Temp, ClientFileType.parseFromId(VirtualFileId.parse("[Client:Temp]x", null)));
        assertTrue(ClientFileType.Temp.isVirtual());
        // A relative name gives null, since it belongs to none of the client file types.
        assertNull(ClientFileType.getVirtualFileIdFromFile("relative/a"));
        // Ids whose prefix is not "Client" are rejected.
        assertThrows(IllegalArgumentException.class,
                () -> ClientFileType.getDisplayStringFromVirtualFileId(VirtualFileId.parse("[Other]x", null)));
    }
}
