/*
 * Shows that a client and a server built on the same key file agree. The client writes a new
 * 32-byte key, and the server verifies tokens and signed strings made with it. A key file of
 * another size is replaced with a new key on next use, so earlier tokens stop verifying and the
 * persistent id changes.
 */
package ch.abacus.java.security;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A key file shared by the processes of one machine, and short-lived tokens signed with it. */
class LocalFileAuthorizationTest {

    @TempDir
    Path dir;

    @Test
    void tokensMadeWithTheKeyFileVerifyWhileFresh() {
        // The subdirectory does not exist yet, yet the key file ends up 32 bytes long, so creating
        // the key creates its directory.
        File keyFile = dir.resolve("sub/key.bin").toFile();
        LocalFileAuthorization client = new LocalFileAuthorization(keyFile, false);
        LocalFileAuthorization server = new LocalFileAuthorization(keyFile, true);
        String token = client.createNewKey();
        assertEquals(32, keyFile.length());
        assertTrue(server.verify(token));
        assertEquals("user=bob", server.verifyString(client.createString("user=bob")));
        // A plain token carries no string, so verifyString gives null.
        assertNull(server.verifyString(token));

        // A server using a different key file refuses the token.
        assertFalse(new LocalFileAuthorization(dir.resolve("other.bin").toFile(), true).verify(token));
        assertFalse(server.verify(token, null, -1, 0), "too old");
        assertFalse(server.verify("abc:def"));
        // Correctly signed bytes that hold no time stamp are refused.
        assertFalse(server.verify(CryptUtil.sign(new byte[3], server.getSecretKeySpec())), "no time stamp");
    }

    @Test
    void keyFileIsKeptOrRenewed() throws Exception {
        File keyFile = dir.resolve("id.bin").toFile();
        PersistentUniqueId id = new PersistentUniqueId(keyFile);
        String first = id.getId();
        // clearCache forces a read from the file, so an equal id from a new instance proves it was
        // persisted.
        id.clearCache();
        assertEquals(first, new PersistentUniqueId(keyFile, 32, false).getId());

        LocalFileAuthorization auth = new LocalFileAuthorization(keyFile, true);
        String token = auth.createNewKey();
        // a key file of the wrong size is replaced by a new key, so old tokens no longer verify
        Files.write(keyFile.toPath(), new byte[5]);
        // Clearing the cache makes the next use read the 5-byte file, which is then replaced.
        auth.clearCache();
        assertFalse(auth.verify(token));
        assertEquals(32, keyFile.length());
        assertNotEquals(first, new PersistentUniqueId(keyFile).getId());
        // Asking for an 8-byte id with the true flag on this 32-byte file throws.
        assertThrows(RuntimeException.class, () -> new PersistentUniqueId(keyFile, 8, true));
    }
}
