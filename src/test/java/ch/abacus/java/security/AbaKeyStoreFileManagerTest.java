/*
 * Creates a JKS file through AbaKeyStoreFileManager and checks the generated certificate's names,
 * algorithm, signature and validity. It shows that asking again for the same alias, through the
 * same manager or a new one, returns the stored key rather than a new one. It then loads the file
 * with KeyStore directly to confirm it holds exactly one alias, and checks that a wrong password
 * fails.
 */
package ch.abacus.java.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import ch.abacus.java.CertUtil;
import ch.abacus.java.DistinguishedName;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A JKS keystore file holding a generated key with a self-signed certificate. */
class AbaKeyStoreFileManagerTest {

    @TempDir
    Path dir;

    @Test
    void keyEntryIsCreatedOnceAndKeptInTheFile() throws Exception {
        File file = dir.resolve("keys.jks").toFile();
        AbaKeyStoreFileManager manager = new AbaKeyStoreFileManager(file, "changeit");
        KeyStore.PrivateKeyEntry entry = manager.createStoredPrivateKeyPairIfAbsent("server");
        X509Certificate cert = (X509Certificate) entry.getCertificate();
        assertEquals("CN=localhost", cert.getSubjectX500Principal().getName());
        assertEquals("CN=junit", cert.getIssuerX500Principal().getName());
        assertEquals("SHA256withRSA", cert.getSigAlgName());
        // verify throws unless the certificate was signed with the key matching its own public
        // key; checkValidity throws outside its validity window.
        cert.verify(cert.getPublicKey());
        cert.checkValidity();
        // An unknown signature algorithm is a GeneralSecurityException, as the callers expect.
        KeyPair keyPair = new KeyPair(cert.getPublicKey(), entry.getPrivateKey());
        // Builds the key pair from the generated entry so the only invalid input is the algorithm
        // name.
        assertThrows(GeneralSecurityException.class,
                () -> CertUtil.generateCertificate(DistinguishedName.CN("a"), DistinguishedName.CN("a"), keyPair, 1, "NoSuchAlg"));

        // Equal private keys show the entry was reused; the next call uses a new manager, so the
        // key must have come from the file.
        assertEquals(entry.getPrivateKey(), manager.createStoredPrivateKeyPairIfAbsent("server").getPrivateKey());
        assertEquals(entry.getPrivateKey(), new AbaKeyStoreFileManager(file, "changeit").createStoredPrivateKeyPairIfAbsent("server").getPrivateKey());
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            ks.load(in, "changeit".toCharArray());
        }
        assertEquals(List.of("server"), Collections.list(ks.aliases()));
        // A wrong keystore password surfaces as IOException when the file is loaded.
        assertThrows(IOException.class, () -> new AbaKeyStoreFileManager(file, "wrong").createStoredPrivateKeyPairIfAbsent("server"));
    }
}
