/*
 * Creates PBKDF2 hashes in the form iterations:salt:hash and checks that only the right password
 * validates them. PasswordHashing accepts the same form and recognises it. Malformed, null and
 * non-hex inputs are refused.
 */
package ch.abacus.java.security;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** PBKDF2 password hashes made by PasswordHasher, checked by it and by PasswordHashing. */
class PasswordHasherTest {

    @Test
    void hashesValidateOnlyTheirPassword() throws Exception {
        String hash = PasswordHasher.LATEST_PER_2024.createHash("s3cret");
        String[] parts = hash.split(":");
        // Split at ':', the parts are the iteration count 600000 and then salt and hash of 48 and
        // 64 characters.
        assertEquals("600000", parts[0]);
        assertEquals(48, parts[1].length());
        assertEquals(64, parts[2].length());
        assertTrue(PasswordHasher.LATEST_PER_2024.validatePassword("s3cret", hash));
        assertFalse(PasswordHasher.LATEST_PER_2024.validatePassword("S3cret", hash));
        // PasswordHashing checks the SHA-256 form as well
        assertTrue(PasswordHashing.validatePassword("s3cret", hash));
        assertFalse(PasswordHashing.validatePassword("wrong", hash));
        assertTrue(PasswordHashing.isPasswordWithHashIteration(hash));

        PasswordHasher old = PasswordHasher.LATEST_PER_2020;
        String oldHash = old.createHash("pw".toCharArray());
        assertTrue(old.validatePassword("pw", oldHash));
        // Hashing the same password twice gives different results because each hash draws a new
        // salt.
        assertNotEquals(oldHash, old.createHash("pw"), "a new salt each time");
    }

    @Test
    void malformedHashesAreRefused() throws Exception {
        PasswordHasher fast = new PasswordHasher("PBKDF2WithHmacSHA256", 16, 32, 1000);
        String hash = fast.createHash("pw");
        assertFalse(fast.validatePassword("pw", "garbage"));
        // A null password or a null hash gives false rather than an exception.
        assertFalse(fast.validatePassword((String) null, hash));
        assertFalse(fast.validatePassword("pw", null));
        assertFalse(PasswordHashing.validatePassword("pw", "garbage"));
        // "zz" is not hex, so validation ends in false rather than throwing.
        assertFalse(PasswordHashing.validatePassword("pw", "1000:zz:00ff"));
        assertFalse(PasswordHashing.isPasswordWithHashIteration("plainpassword"));
        // An empty string and a form with a non-numeric count throw, while a string without any
        // colon is simply false.
        assertThrows(IllegalStateException.class, () -> PasswordHashing.isPasswordWithHashIteration(""));
        assertThrows(IllegalStateException.class, () -> PasswordHashing.isPasswordWithHashIteration("x:00:00"));
    }
}
