/*
 * Hashes passwords with PBKDF2 and checks them against stored strings of the form
 * iterations:salt:hash, with salt and hash as hex. createHash draws a fresh salt and derives a key
 * with the instance's settings. validatePassword takes the iteration count, salt and hash length
 * from the stored string, and only the algorithm from the instance. Both paths meet in pbkdf2.
 */
package ch.abacus.java.security;

import ch.abacus.java.HexUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.Reviewed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * use this to generate hashes to save on the server
 */
@Reviewed("false positive")
public class PasswordHasher
{
  /**
   * Preset with a 24-byte salt, a 32-byte derived key and 600000 iterations, producing a
   * 64-hex-digit hash part.
   */
  public static final PasswordHasher LATEST_PER_2024 = new PasswordHasher("PBKDF2WithHmacSHA256", 24, 32, 600000);
  /**
   * Same settings as the no-argument constructor.
   */
  public static final PasswordHasher LATEST_PER_2020 = new PasswordHasher("PBKDF2WithHmacSHA1", 24, 24, 1000);

  private final String mAlgorithm;
  private final int mSaltBytes;
  private final int mHashBytes;
  private final int mIterations;

  /** @deprecated use constructor with parameters */
  @Deprecated
  public PasswordHasher()
  {
    // Keeps older stored hashes checkable by an instance with these settings.
    this("PBKDF2WithHmacSHA1", 24, 24, 1000);
  }

  /**
   * @param algorithm  ... new name right now: PBKDF2WithHmacSHA256 old was: PBKDF2WithHmacSHA1
   * @param saltBytes  24
   * @param hashBytes  new 32, old 24
   * @param iterations new 600000, old 1000
   */
  public PasswordHasher(@Nonnull String algorithm, int saltBytes, int hashBytes, int iterations)
  {
    mAlgorithm = algorithm;
    mSaltBytes = saltBytes;
    mHashBytes = hashBytes;
    mIterations = iterations;
  }

  public String createHash(@Nonnull String password) throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    return createHash(password.toCharArray());
  }

  public String createHash(@Nonnull char[] password) throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    // Generate a random salt
    SecureRandom random = new SecureRandom();
    // A new salt per call means the same password gives a different string each time, so stored
    // strings can't be compared directly.
    byte[] salt = new byte[mSaltBytes];
    random.nextBytes(salt);

    // Hash the password
    byte[] hash = pbkdf2(password, salt, mIterations, mHashBytes);
    // format iterations:salt:hash
    return mIterations + ":" + HexUtil.bytesToHexString(salt) + ":" + HexUtil.bytesToHexString(hash);
  }

  public boolean validatePassword(@Nullable String password, @Nullable String goodHash) throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    if (password != null && goodHash != null)
      return validatePassword(password.toCharArray(), goodHash);
    return false;
  }

  public boolean validatePassword(char[] password, @Nullable String goodHash) throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    if (password == null || goodHash == null)
      return false;

    // Decode the hash into its parameters
    String[] params = StringUtil.splitToArray(goodHash, ':');
    // Fewer than three parts fails; parts past the third are ignored.
    if (params.length < 3)
      return false;

    // The stored hash's length sets how many bytes are derived, so 32 stored bytes lead to a
    // 32-byte test hash.
    byte[] hash = HexUtil.hexStringToBytes(params[2]);
    // Compute the hash of the provided password, using the same salt, iteration count, and hash length
    byte[] testHash = pbkdf2(password, HexUtil.hexStringToBytes(params[1]), StringUtil.parseInt(params[0], 0), hash != null ? hash.length : 0);
    // Compare the hashes in constant time
    return MessageDigest.isEqual(hash, testHash);
  }

  private byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes) throws NoSuchAlgorithmException, InvalidKeySpecException
  {
    // PBEKeySpec wants the key length in bits, so 32 bytes becomes 256.
    PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
    SecretKeyFactory skf = SecretKeyFactory.getInstance(mAlgorithm);
    return skf.generateSecret(spec).getEncoded();
  }
}
