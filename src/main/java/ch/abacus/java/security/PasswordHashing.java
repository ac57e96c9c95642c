package ch.abacus.java.security;

import ch.abacus.java.HexUtil;
import ch.abacus.java.StringUtil;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Use method {@link #validatePassword(char[], java.lang.String) } to compare hashes, and
 * {@link #pbkdf2(char[], byte[], int, int)} to compute password hashes.
 */
public abstract class PasswordHashing {


    /**
     * iterations used for storing passwords
     */
    public final static int DEFAULT_ITERATIONS = 600000;

    /**
     * The pseudo-random function. This must be the one used in method {@link
     * #pbkdf2(char[], byte[], int, int)}
     */
    protected final static String ALGORITHM = "PBKDF2WithHmacSHA256";


    /**
     * Computes the PBKDF2 hash of a password.
     *
     * @param password   the password to hash.
     * @param salt       the salt
     * @param iterations the iteration count (slowness factor)
     * @param bytes      the length of the hash to compute in bytes
     * @return the PBDKF2 hash of the password
     * @throws NoSuchAlgorithmException when pbkdf2 hash is not supported
     * @throws InvalidKeySpecException when wrong key lenght
     */
    protected static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The key length is given in bits, so bytes = 32 gives a 256-bit result. PBEKeySpec
        // rejects an empty salt, or an iteration count or length that is not positive, with
        // IllegalArgumentException.
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
        SecretKeyFactory skf = SecretKeyFactory.getInstance(ALGORITHM);
        return skf.generateSecret(spec).getEncoded();
    }


    /**
     * Validates a password using a hash.
     *
     * @param password the password to check
     * @param goodHash the hash of the valid password
     * @return true if the password is correct, false if not
     */
    public static boolean validatePassword(@Nullable String password, @Nullable String goodHash) {
        // Either value null yields false rather than an exception.
        if (password != null && goodHash != null) {
            return validatePassword(password.toCharArray(), goodHash);
        }
        return false;
    }

    /**
     * Validates a password using a hash.
     *
     * @param password the password to check
     * @param goodHash the hash of the valid password
     * @return true if the password is correct, false if not
     */
    public static boolean validatePassword(char[] password, @Nullable String goodHash) {
        if (password == null || goodHash == null) {
            return false;
        }

        // Decode the hash into its parameters
        String[] params = StringUtil.splitToArray(goodHash, ':');
        // The stored form is iterations:saltHex:hashHex, e.g. "600000:<salt>:<hash>". Fewer than
        // three parts cannot be checked. Parts after the third are ignored.
        if (params.length < 3) {
            return false;
        }
        // Checked for null only through its length below; a null hash never equals the computed
        // one.
        byte[] hash = HexUtil.hexStringToBytes(params[2]);
        byte[] salt = HexUtil.hexStringToBytes(params[1]);
        if (salt == null) {
            return false;
        }
        byte[] testHash;

        try {
            // The output length is taken from the stored hash so both arrays have the same size. A
            // missing or non-numeric iteration count becomes 0.
            testHash = pbkdf2(password, salt, StringUtil.parseInt(params[0], 0), hash != null ? hash.length : 0);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            Logger.getLogger(PasswordHashing.class.getName()).log(Level.WARNING, "password hash validation crashed", ex);
            return false;
        }

        // The password is correct if both hashes match.
        return Arrays.equals(hash, testHash);
    }


    /**
     * Tests if password was created with with iteration
     *
     * @param hashPassword hash password with iteration
     * @return true if was storedAndHashed with iteration
     */
    public static boolean isPasswordWithHashIteration(@Nullable String hashPassword) {
        // An empty value is rejected with an exception instead of being answered with false.
        if (StringUtil.isEmpty(hashPassword)) {
            throw new IllegalStateException("empty hashPassword is illegal");
        }
        // A value without ':' yields -1 and so returns false.
        return getHashIteration(hashPassword) >= 0;
    }

    /**
     * Extract the iteration value from a hashPassword.
     *
     * @param hashPassword hash of the password.
     * @return the iteration
     */
    protected static int getHashIteration(@Nullable String hashPassword) {
        if (StringUtil.isEmpty(hashPassword)) {
            return -1;
        }
        // The text before the first ':' is the iteration count, e.g. "600000:..." gives 600000. A
        // non-numeric prefix throws instead of returning -1.
        int i = hashPassword.indexOf(':');
        int iteration = -1;
        if (i > -1) {
            String text = hashPassword.substring(0, i);
            try {
                iteration = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                throw new IllegalStateException("hash iteration cloud not be identified");
            }
        }
        return iteration;
    }
}
