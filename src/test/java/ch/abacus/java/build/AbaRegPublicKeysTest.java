/*
 * Tests that registration signature checks refuse what they are given. No registration library and
 * no key resource are present, so the shared instance can't be built and every static check
 * throws. The second case installs a store built from empty Properties through setInstance; reset
 * clears the instance after each test, so neither case sees the other's instance.
 */
package ch.abacus.java.build;

import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The registration (licence) signature check stays in force. No key is made here and no key
 * file is shipped, so every signature is refused.
 */
class AbaRegPublicKeysTest {

    /**
     * Valid Base64 text of 64 bytes, used as the signature that every check must refuse.
     */
    private static final String FAKE_SIGNATURE = Base64.getEncoder().encodeToString(new byte[64]);

    @AfterEach
    void reset() {
        AbaRegPublicKeys.setInstance(null);
    }

    @Test
    @SuppressWarnings("deprecation")
    void withoutTheRegistrationStoreEveryCheckRefuses() {
        // neither the registration library nor the key resource is there: the key store cannot be had
        assertThrows(RuntimeException.class, AbaRegPublicKeys::getInstance);
        assertThrows(RuntimeException.class, () -> AbaRegPublicKeys.verifyGlobalSignature(FAKE_SIGNATURE, "licence text"));
        assertThrows(RuntimeException.class, () -> AbaRegPublicKeys.verifyYearSignature(2025, FAKE_SIGNATURE, "licence text"));
        assertThrows(RuntimeException.class, () -> AbaRegPublicKey.verifySignature("licence text", FAKE_SIGNATURE));
        // createFromResource fails with NullPointerException because it finds no key resource.
        assertThrows(NullPointerException.class, AbaRegPublicKeys::createFromResource);
    }

    @Test
    void aStoreWithOnlyTheBuiltInGlobalKeyRefusesForgedSignatures() {
        // Empty Properties leave only the built-in global key, listed as year 0; it is an RSA key,
        // and asking for a year key throws.
        AbaRegPublicKeys keys = new AbaRegPublicKeys(new Properties());
        assertArrayEquals(new int[] {0}, keys.availableYears().toArray());
        assertEquals("RSA", keys.getGlobalPublicKey().getAlgorithm());
        assertThrows(RuntimeException.class, () -> keys.getPublicKeyByYear(2025));

        AbaRegPublicKeys.setInstance(keys);
        // As the shared instance, the global check returns false for the 64-byte signature and for
        // empty text, while a year check still throws because no year key exists.
        assertFalse(AbaRegPublicKeys.verifyGlobalSignature(FAKE_SIGNATURE, "licence text"));
        assertFalse(AbaRegPublicKeys.verifyGlobalSignature("", "licence text"));
        assertThrows(RuntimeException.class, () -> AbaRegPublicKeys.verifyYearSignature(2025, FAKE_SIGNATURE, "licence text"));
    }
}
