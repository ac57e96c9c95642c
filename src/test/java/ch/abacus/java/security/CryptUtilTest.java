/*
 * Round-trips the CryptUtil helpers and checks that they refuse wrong keys or altered input. It
 * covers HMAC signatures over strings and bytes, URL-form and salted signatures, and signed time
 * stamps with the Basic header built from one. It also covers AES with a fixed key and a per-call
 * form, hex and Base64 digests, and random ids. Verification answers null or false on failure
 * instead of throwing, while an empty key is rejected when signing.
 */
package ch.abacus.java.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** HMAC signing, signed time stamps, AES, hashes, secure ids and the basic auth header. */
class CryptUtilTest {

    @Test
    void signedTextsVerifyOnlyWithTheirKeyAndUnchanged() {
        String signed = CryptUtil.signString("user=bob:role", "k1");
        assertEquals("user=bob:role", CryptUtil.verifySignedString(signed, "k1"));
        // A wrong key, an altered payload and an unsigned string all give null rather than an
        // exception.
        assertNull(CryptUtil.verifySignedString(signed, "k2"));
        assertNull(CryptUtil.verifySignedString(signed.replace("bob", "eve"), "k1"));
        assertNull(CryptUtil.verifySignedString("no signature", "k1"));
        // An empty key is refused when signing, not discovered later at verification.
        assertThrows(IllegalArgumentException.class, () -> CryptUtil.signString("t", ""));

        SecretKeySpec key = CryptUtil.hmacKey("secret");
        String data = CryptUtil.sign("data:1".getBytes(StandardCharsets.UTF_8), key);
        assertEquals("data:1", new String(CryptUtil.verify(data, key), StandardCharsets.UTF_8));
        assertNull(CryptUtil.verify(data, CryptUtil.hmacKey("other")));
        // A string that is not in the signed form yields null.
        assertNull(CryptUtil.verify("a:b:c", key));
        String url = CryptUtil.signURL("a/b?c".getBytes(StandardCharsets.UTF_8), key);
        assertEquals("a/b?c", new String(CryptUtil.verifyURL(url, key), StandardCharsets.UTF_8));
        // One appended character breaks the signature, so verifyURL yields null.
        assertNull(CryptUtil.verifyURL(url + "x", key));

        // the salt is 8 hex characters whatever the random int, so every salted signature verifies
        for (int i = 0; i < 200; i++) {
            assertEquals("t" + i, CryptUtil.verifySignedStringSalted(CryptUtil.signStringSalted("t" + i, "key"), "key"));
        }
        assertNull(CryptUtil.verifySignedStringSalted(CryptUtil.signStringSalted("t", "key"), "key2"));
    }

    @Test
    void signedTimeStampsAndBasicAuthHeader() {
        SecretKeySpec key = CryptUtil.hmacKey("secret");
        assertTrue(CryptUtil.verifySignedTimeStamp(CryptUtil.signedTimeStamp(key), key));
        assertFalse(CryptUtil.verifySignedTimeStamp(CryptUtil.signedTimeStamp(key), CryptUtil.hmacKey("x")));
        // The stamp 1000 is correctly signed but far too old, and the next one is an hour in the
        // future; both are refused.
        assertFalse(CryptUtil.verifySignedTimeStamp(CryptUtil.sign("1000".getBytes(), key), key));
        long inAnHour = System.currentTimeMillis() + 3_600_000L;
        assertFalse(CryptUtil.verifySignedTimeStamp(CryptUtil.sign(String.valueOf(inAnHour).getBytes(), key), key));
        // A null stamp is false rather than an exception.
        assertFalse(CryptUtil.verifySignedTimeStamp(null, key));

        String header = CryptUtil.basicAuthHeaderValue("bob", "accessKey");
        assertTrue(header.startsWith("Basic "));
        // substring(6) skips "Basic " and decodes the Base64 user:stamp pair.
        String userAndStamp = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        assertTrue(userAndStamp.startsWith("bob:"));
        // substring(4) drops "bob:", leaving a stamp that verifies with the access key used as the
        // HMAC key.
        assertTrue(CryptUtil.verifySignedTimeStamp(userAndStamp.substring(4), CryptUtil.hmacKey("accessKey")));
        assertThrows(IllegalArgumentException.class, () -> CryptUtil.basicAuthHeaderValue("bob", ""));
    }

    @Test
    void aesHashesAndIds() {
        SecretKeySpec aes = CryptUtil.aesSHA1Key("password");
        String encrypted = CryptUtil.cryptStringAES("Grüezi mitenand", aes);
        assertEquals("Grüezi mitenand", CryptUtil.decryptStringAES(encrypted, aes));
        // Decrypting with another key throws rather than returning garbled text.
        assertThrows(RuntimeException.class, () -> CryptUtil.decryptStringAES(encrypted, CryptUtil.aesSHA1Key("x"))); // ECB: same text, same result
        // A null key passes the text through unchanged.
        assertEquals("plain", CryptUtil.cryptStringAES("plain", null));
        String a = CryptUtil.dynCryptStringAES("x", aes);
        assertEquals("x", CryptUtil.dynDecryptStringAES(a, aes));

        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", CryptUtil.sha256String("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CryptUtil.sha1String("abc"));
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", CryptUtil.md5Base64Encoded("abc"));
        assertEquals("", CryptUtil.md5Base64Encoded(null));

        assertEquals(43, CryptUtil.createSecureIdBase64().length());
        // Two calls give different ids.
        assertNotEquals(CryptUtil.createSecureIdBase32(), CryptUtil.createSecureIdBase32());
        // 32 lowercase hex digits, two for each byte of a 16-byte key.
        assertTrue(CryptUtil.createAES16ByteHexKey().matches("[0-9a-f]{32}"));
        assertEquals("plain", CryptUtil.deObfuscateN("plain"));
    }
}
