package ch.abacus.java.security;

import ch.abacus.java.Base32Coder;
import ch.abacus.java.Base64Coder;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.HexUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.NonEmpty;
import ch.abacus.java.annotation.Reviewed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * CryptUtil.
 * <ul>
 * <li>AES encryption / decryption of strings with a static or given key - not for use for real security tasks</li>
 * <li>Signing / verifying of strings with HMAC key based access</li>
 * <li>several helpers</li>
 * </ul>
 */
@Reviewed("CR-ATK-186")
public class CryptUtil {

    /**
     * Shared by every random helper here; fillWithSecureRandomBytes, createAES16ByteHexKey and
     * getSaltString lock on it while filling a buffer.
     */
    private static final SecureRandom SEC_RAND = new SecureRandom();

    /**
     * MessageDigest.isEqual does not stop at the first differing byte, so the time taken does not
     * reveal how much of a computed signature matched; every verify method compares encoded
     * signatures through this.
     */
    private static boolean constantTimeEquals(@Nonnull String a, @Nonnull String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private static final Key STD_OBFUSCATE_KEY = new SecretKeySpec(sha1_16(new char[] { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' }), "AES");

    /**
     * Turns each char into two bytes, high byte first (big-endian UTF-16 code units), so the
     * output is always twice the input length; 'A' (0x0041) becomes 0x00, 0x41, and an empty array
     * gives an empty array.
     */
    private static byte[] charsToBytes(char[] chars) {
        byte[] b = new byte[chars.length << 1];

        for (int i = 0; i < chars.length; i++) {
            int bpos = i << 1;

            b[bpos] = (byte) ((chars[i] & 0xFF00) >> 8);
            b[bpos + 1] = (byte) (chars[i] & 0x00FF);
        }

        return b;
    }

    public static byte[] sha1_16(@Nonnull char[] c) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");

            md.update(charsToBytes(c));

            return Arrays.copyOfRange(md.digest(), 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new Error(e); // Could never happen
        }
    }

    @Nonnull
    public static MessageDigest getSHA1Digest() {
        try {
            return MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            throw new Error(e); // Could never happen
        }
    }

    public static byte[] sha1_32(@Nonnull char[] c) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");

            md.update(charsToBytes(c));

            return Arrays.copyOfRange(md.digest(), 0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new Error(e); // Could never happen
        }
    }

    /**
     * A null key disables encryption and returns the input unchanged; otherwise the ciphertext is
     * Base64 encoded. Nothing random is mixed in, so the same string and key always give the same
     * output, unlike dynCryptStringAES.
     */
    public static String cryptStringAES(String s, @Nullable Key key) {
        if (key == null) {
            return s;
        }

        return new String(Base64Coder.encode(cryptStringAESBytes(s, key)));
    }

    public static byte[] cryptStringAESBytes(String s, @Nullable Key key) {
        try {
            // A new Cipher is created per call, so concurrent callers never share cipher state.
            Cipher cipher = Cipher.getInstance("AES"); // Defaults to ECB, PKCS#5 padding
            cipher.init(Cipher.ENCRYPT_MODE, key);

            int blockSize = cipher.getBlockSize();

            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            { // Encode String with DataOutputStream
                DataOutputStream dout = new DataOutputStream(bout);

                // writeUTF stores a two-byte length followed by modified UTF-8, so a string whose
                // encoding exceeds 65535 bytes fails with an IOException that surfaces as an
                // unchecked exception.
                dout.writeUTF(s);

                dout.flush();
            }

            // Rounds the plaintext up to whole blocks with zeros, which decryptStringAESBytes
            // ignores because readUTF reads only the prefixed length. Example: "abc" gives 2+3=5
            // bytes, padded to 16; the padding mode then adds a full block, so doFinal returns 32
            // bytes.
            while (bout.size() % blockSize != 0) {
                // pad with zeros to a multiple of the block size
                bout.write(0);
            }

            return cipher.doFinal(bout.toByteArray());
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IOException | BadPaddingException | IllegalBlockSizeException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    /**
     * Inverse of cryptStringAES: a null key passes the text through, otherwise the text is Base64
     * decoded and decrypted. Damaged input or a wrong key usually ends in an unchecked exception
     * rather than null.
     */
    public static String decryptStringAES(String s, @Nullable Key key) {
        if (key == null) {
            return s;
        }

        byte[] b = Base64Coder.decode(s);

        return decryptStringAESBytes(b, key);
    }

    public static String decryptStringAESBytes(byte[] data, @Nullable Key key) {
        try {
            Cipher cipher = Cipher.getInstance("AES"); // Defaults to ECB, PKCS#5 padding
            cipher.init(Cipher.DECRYPT_MODE, key);

            byte[] out = cipher.doFinal(data);

            ByteArrayInputStream bin = new ByteArrayInputStream(out);

            // Decode String with DataInputStream
            DataInputStream din = new DataInputStream(bin);

            // Reads only the length-prefixed string and stops there, so the zero padding after it
            // is never returned.
            return din.readUTF();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IOException | BadPaddingException | IllegalBlockSizeException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    /**
     * Signs String with HmacSHA1 key and adds the signature to the end of the string followed by ':' as last token.
     *
     * @param text The text to sign
     * @param key nonEmpty string key to use
     * @return A signed string representation of the text
     */
    @Nonnull
    public static String signString(@Nonnull String text, @Nonnull String key) {
        // SecretKeySpec refuses an empty byte array anyway; this check fails earlier with a
        // clearer message.
        if (StringUtil.isEmpty(key)) {
            throw new IllegalArgumentException("key must not be empty");
        }

        SecretKeySpec skp = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1");

        try {
            Mac hmac = Mac.getInstance(skp.getAlgorithm());

            hmac.init(skp);

            hmac.update(text.getBytes(StandardCharsets.UTF_8));

            // Output is the text, ':', then the Base32 form of the 20-byte HmacSHA1 result.
            // verifySignedString splits at the last ':', so colons inside the text round-trip as
            // long as the encoding holds none.
            return text + ':' + Base32Coder.encode(hmac.doFinal());
        } catch (GeneralSecurityException exception) {
            throw ExceptionUtil.toUnchecked(exception);
        }
    }

    /**
     * Verifies signed String with HmacSHA1 key.
     *
     * @param signedText signed text representation
     * @param key nonEmpty string key to use
     * @return the unsigned string representation of the text if signature was ok, null otherwise
     */
    @Nullable
    public static String verifySignedString(@Nonnull String signedText, @Nonnull String key) {
        // Empty input returns null before the key is checked, so an empty signedText never throws,
        // even with an empty key.
        if (StringUtil.isEmpty(signedText)) { // Not signed
            return null;
        }
        if (StringUtil.isEmpty(key)) {
            throw new IllegalArgumentException("key must not be empty");
        }

        // The last ':' is used so that the text part may itself contain colons.
        int pos = signedText.lastIndexOf(':');
        if (pos == -1) {
            return null; // no ':' no signed string
        }

        String text = StringUtil.substring(signedText, 0, pos);

        SecretKeySpec skp = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1");

        try {
            Mac hmac = Mac.getInstance(skp.getAlgorithm());

            hmac.init(skp);

            hmac.update(text.getBytes(StandardCharsets.UTF_8));

            // The whole remainder after the separator is compared, so a truncated or extended
            // signature fails. The catch also turns IllegalArgumentException into null, so
            // malformed input never throws here.
            return constantTimeEquals(StringUtil.substring(signedText, pos + 1), Base32Coder.encode(hmac.doFinal()))
                    ? text
                    : null;
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Signs data with a high quality hmac key.
     *
     * @param data the data to sign
     * @param key <b>secret</b> key used for signing
     * @return signature of the data: originalDataBase64:calculatedSignatureBase64
     */
    public static String sign(byte[] data, @Nonnull SecretKeySpec key) {
        try {
            Mac hmac = Mac.getInstance(key.getAlgorithm());
            hmac.init(key);

            hmac.update(data);

            // The data travels inside the token as Base64 before ':', followed by the Base64 MAC;
            // verify splits on ':' and needs exactly two parts.
            return new String(Base64Coder.encode(data)) + ':' + new String(Base64Coder.encode(hmac.doFinal()));
        } catch (GeneralSecurityException exception) {
            throw ExceptionUtil.toUnchecked(exception);
        }
    }

    /**
     * @param data the string to check
     * @param key the key to use for verification
     * @return the original data if signature was ok, null otherwise
     *
     * @see #sign(byte[], SecretKeySpec)
     */
    @Nullable
    public static byte[] verify(String data, @Nonnull SecretKeySpec key) {
        if (StringUtil.isEmpty(data)) { // Not signed
            return null;
        }

        // Anything other than exactly two parts, including no ':' at all, gives null.
        String[] originalDataAndSignature = StringUtil.splitToArray(data, ':');
        if (originalDataAndSignature.length != 2) {
            return null; // no ':' no signed string
        }

        try {
            Mac hmac = Mac.getInstance(key.getAlgorithm());
            hmac.init(key);

            // The MAC is recomputed over the decoded bytes, the same bytes sign hashed, and the
            // decoded bytes are what a match returns.
            byte[] result = Base64Coder.decode(originalDataAndSignature[0]);
            hmac.update(result);

            return constantTimeEquals(originalDataAndSignature[1], new String(Base64Coder.encode(hmac.doFinal())))
                    ? result
                    : null;
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Signs data with a high quality hmac key for use in an URL.
     *
     * @param data the data to sign
     * @param key <b>secret</b> key used for signing
     * @return signature of the data: originalData.signature
     */
    public static String signURL(byte[] data, @Nonnull SecretKeySpec key) {
        try {
            Mac hmac = Mac.getInstance(key.getAlgorithm());
            hmac.init(key);

            hmac.update(data);

            // The URL-safe alphabet uses '-' and '_' instead of '+' and '/', and never '.', so '.'
            // can separate data from signature; '=' padding is kept.
            Base64.Encoder encoder = Base64.getUrlEncoder();

            return encoder.encodeToString(data) + '.' + encoder.encodeToString(hmac.doFinal());
        } catch (GeneralSecurityException exception) {
            throw ExceptionUtil.toUnchecked(exception);
        }
    }

    /**
     * @param data the string to check
     * @param key the key to use for verification
     * @return the original data if signature was ok, null otherwise
     *
     * @see #signURL(byte[], SecretKeySpec)
     */
    @Nullable
    public static byte[] verifyURL(String data, @Nonnull SecretKeySpec key) {
        if (StringUtil.isEmpty(data)) { // Not signed
            return null;
        }

        // Splits on '.', which the URL alphabet never produces, and requires exactly two parts.
        String[] originalDataAndSignature = StringUtil.splitToArray(data, '.');
        if (originalDataAndSignature.length != 2) {
            return null; // no '.' no signed string
        }

        try {
            Mac hmac = Mac.getInstance(key.getAlgorithm());
            hmac.init(key);

            byte[] result = Base64.getUrlDecoder().decode(originalDataAndSignature[0]);
            hmac.update(result);

            // The fresh MAC is re-encoded with the same padded URL encoder that signURL used, so
            // equal MACs give identical strings.
            return constantTimeEquals(originalDataAndSignature[1], Base64.getUrlEncoder().encodeToString(hmac.doFinal()))
                    ? result
                    : null;
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * @param key the key to sign the time stamp with
     * @return a signed representation of a time stamp of System.currentTimeMillis()
     */
    public static String signedTimeStamp(@Nonnull SecretKeySpec key) {
        // The payload is the millisecond count as ASCII decimal digits, so the token has the form
        // Base64(digits):Base64(MAC) as built by sign.
        return sign(String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII), key);
    }

    /**
     * @param dataString the string to check for validity
     * @param key the key to use for verification
     * @return true the string to check is correctly signed and its content is valid, false otherwise
     * @see #signedTimeStamp(SecretKeySpec)
     */
    public static boolean verifySignedTimeStamp(@Nullable String dataString, @Nullable SecretKeySpec key) {
        // 600000 ms is ten minutes.
        return verifySignedTimeStamp(dataString, key, 600000); // 10 minutes valid
    }

    /**
     * @param dataString the string to check for validity
     * @param key the key to use for verification
     * @param maxAgeMS maximum time stamp age in ms to detect replay attacks
     * @return true the string to check is correctly signed and its content is valid, false otherwise
     * @see #signedTimeStamp(SecretKeySpec)
     */
    public static boolean verifySignedTimeStamp(@Nullable String dataString, @Nullable SecretKeySpec key, int maxAgeMS) {
        // Null or empty input and a null key give false instead of an exception.
        if (StringUtil.isEmpty(dataString) || key == null) {
            return false;
        }

        byte[] data = verify(dataString, key);
        if (data == null) {
            return false; // not signed
        }

        String timeStamp = new String(data, StandardCharsets.US_ASCII);

        // Text that does not parse falls back to Long.MAX_VALUE, which makes age hugely negative,
        // so it fails the lower bound. A stamp may lie up to 60000 ms in the future and be up to
        // maxAgeMS old; with the default, a stamp 11 minutes old gives age 660000 > 600000 and
        // fails.
        long age = System.currentTimeMillis() - StringUtil.parseLong(timeStamp, Long.MAX_VALUE);
        return age >= -60_000L && age <= maxAgeMS; // by 1 mins into future
    }

    public static final String OBFUSCATE_PREFIX = "OBF:";

    /**
     * Obfuscates String, for any value which might be obfuscated a second time nothing is done and the input value is returned
     *
     * @param string value to obfuscate
     * @return obfuscated value
     */
    @Nonnull
    public static String obfuscate(@Nonnull String string) {
        if (string.startsWith(OBFUSCATE_PREFIX)) { // Already obfuscated
            return string;
        }

        return OBFUSCATE_PREFIX + dynCryptStringAES(string, STD_OBFUSCATE_KEY);
    }

    /**
     * For any value which needs not to be deobfuscated nothing is done and the input value is returned. This is the inverse of {@link #obfuscate(String)}
     *
     * @param string value to deobfuscate
     * @return deobfuscated value
     */
    @Nonnull
    public static String deobfuscate(@Nonnull String string) {
        // A value without the prefix is taken as plain text and returned as is; decryption
        // failures on prefixed values surface as unchecked exceptions.
        if (!string.startsWith(OBFUSCATE_PREFIX)) { // Not obfuscated
            return string;
        }

        return dynDecryptStringAES(string.substring(OBFUSCATE_PREFIX.length()), STD_OBFUSCATE_KEY);
    }

    /**
     * For any value which needs not to be decrypted nothing is done and the input value is returned. This is the inverse of {@link #obfuscate(String)}
     *
     * @param string value to deobfuscate
     * @return deobfuscated value
     */
    @Nullable
    public static String deObfuscateN(@Nullable String string) {
        if (string == null) { // Not encrypted
            return null;
        }
        if (!string.startsWith(OBFUSCATE_PREFIX)) { // Not encrypted
            return string;
        }

        return dynDecryptStringAES(string.substring(OBFUSCATE_PREFIX.length()), STD_OBFUSCATE_KEY);
    }

    /**
     * Like cryptStringAESBytes, but it appends the current time after the string and returns
     * Base32 instead of Base64, so identical inputs encrypted in different milliseconds differ.
     */
    public static String dynCryptStringAES(String s, @Nullable Key key) {
        if (key == null) {
            return s;
        }

        try {
            Cipher cipher = Cipher.getInstance("AES"); // Defaults to ECB, PKCS#5 padding
            cipher.init(Cipher.ENCRYPT_MODE, key);

            int blockSize = cipher.getBlockSize();

            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            { // Encode String with DataOutputStream
                DataOutputStream dout = new DataOutputStream(bout);

                dout.writeUTF(s);

                // The decrypting side never reads this long back, because readUTF stops before it.
                // Example: "abc" takes 5 bytes plus 8 = 13, zero-padded to 16, then a full padding
                // block gives 32 bytes of ciphertext.
                dout.writeLong(System.currentTimeMillis()); // Adds the current time as salt to the input
                dout.flush();
            }

            while (bout.size() % blockSize != 0) {
                // pad with zeros to a multiple of the block size
                bout.write(0);
            }

            byte[] out = cipher.doFinal(bout.toByteArray());

            return Base32Coder.encode(out);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IOException | BadPaddingException | IllegalBlockSizeException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    /**
     * A null key passes the text through; otherwise the text is Base32 decoded and decrypted, and
     * the length-prefixed string is read, ignoring the time salt and zero padding that follow it.
     */
    public static String dynDecryptStringAES(String s, @Nullable Key key) {
        if (key == null) {
            return s;
        }

        try {
            Cipher cipher = Cipher.getInstance("AES"); // Defaults to ECB, PKCS#5 padding
            cipher.init(Cipher.DECRYPT_MODE, key);

            byte[] b = Base32Coder.decode(s);

            byte[] out = cipher.doFinal(b);

            ByteArrayInputStream bin = new ByteArrayInputStream(out);

            // Decode String with DataInputStream
            DataInputStream din = new DataInputStream(bin);

            return din.readUTF();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IOException | BadPaddingException | IllegalBlockSizeException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    /**
     * Null yields an empty string rather than a hash. The result is the 16-byte digest as 24
     * Base64 characters.
     */
    @Nonnull
    public static String md5Base64Encoded(@Nullable String value) {
        if (value == null) {
            return "";
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            // The bytes come from the platform default charset, so non-ASCII input can hash
            // differently on machines with different defaults; md5 uses UTF-8 instead.
            md.update(value.getBytes()); // platform encoding

            return new String(Base64Coder.encode(md.digest()));
        } catch (NoSuchAlgorithmException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    /**
     * Returns the raw 16-byte MD5 of the UTF-8 bytes. A missing algorithm becomes an unchecked
     * exception here rather than an Error as in the SHA helpers.
     */
    @Nonnull
    public static byte[] md5(@Nonnull CharSequence c) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(c.toString().getBytes(StandardCharsets.UTF_8));

            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw ExceptionUtil.toUnchecked(e);
        }
    }

    /**
     * Fills the caller's array in place under the SecureRandom lock and returns that same array,
     * so it can be passed straight to an encoder; a zero-length array comes back unchanged.
     */
    @Nonnull
    public static byte[] fillWithSecureRandomBytes(@Nonnull byte[] buffer) {
        synchronized (SEC_RAND) {
            SEC_RAND.nextBytes(buffer);
        }

        return buffer;
    }

    /**
     * Random content of 16 bytes of SecureRandom
     *
     * @return hex 128 bit
     */
    @Nonnull
    public static String createAES16ByteHexKey() {
        byte[] buffer = new byte[16];

        synchronized (SEC_RAND) {
            SEC_RAND.nextBytes(buffer);
        }

        return HexUtil.bytesToHexString(buffer);
    }

    @Nonnull
    public static String createSecureIdBase64() {
        return StringUtil.rightTrim(new String(Base64Coder.encode(fillWithSecureRandomBytes(new byte[32]))), '=');
    }

    @Nonnull
    public static String createSecureIdBase32() {
        // 32 random bytes (256 bits) in Base32.
        return Base32Coder.encode(fillWithSecureRandomBytes(new byte[32]));
    }

    /**
     * Random content of 16 * 1 bytes of SecureRandom base32 encoded
     *
     * @return base 32 encoded
     */
    @Nonnull
    public static String createSecureTraceId() {
        // Trace ids and span ids are generated the same way, 16 random bytes in Base32.
        return Base32Coder.encode(fillWithSecureRandomBytes(new byte[16]));
    }

    /**
     * Random content of 16 * 1 bytes of SecureRandom base32 encoded
     *
     * @return base 32 encoded
     */
    @Nonnull
    public static String createSecureSpanId() {
        return Base32Coder.encode(fillWithSecureRandomBytes(new byte[16])); // 128 bits (16 bytes)
    }

    /**
     * Hashes the UTF-8 bytes into a 32-byte digest; sha256String renders it as 64 hex characters.
     */
    public static byte[] sha256(@Nonnull CharSequence c) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            md.update(c.toString().getBytes(StandardCharsets.UTF_8));

            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new Error(e); // Could not happen
        }
    }

    public static String sha256String(@Nonnull CharSequence c) {
        return HexUtil.bytesToHexString(sha256(c));
    }

    /**
     * Unlike sha1_16, which hashes two bytes per char, this hashes UTF-8 bytes and returns all 20
     * digest bytes as 40 hex characters.
     */
    public static String sha1String(@Nonnull CharSequence c) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");

            md.update(c.toString().getBytes(StandardCharsets.UTF_8));

            return HexUtil.bytesToHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new Error(e); // Could never happen
        }
    }

    /**
     * The key bytes are the string's UTF-8 encoding, tagged HmacSHA256 so that Mac.getInstance in
     * sign and verify picks that algorithm.
     */
    public static SecretKeySpec hmacKey(@Nonnull @NonEmpty String key) {
        if (StringUtil.isEmpty(key)) { // Security issue
            throw new IllegalArgumentException("Empty key is not allowed");
        }

        return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
    }

    /**
     * Builds "Basic " plus the Base64 of userName, ':' and a fresh signedTimeStamp keyed with
     * accessKey. The header therefore carries a time-limited MAC rather than the key itself, and
     * the decoded value has the form userName:Base64(time):Base64(MAC).
     */
    public static String basicAuthHeaderValue(@Nonnull @NonEmpty String userName, @Nonnull @NonEmpty String accessKey) {
        if (StringUtil.isEmpty(userName)) {
            throw new IllegalArgumentException("userName is empty");
        }
        if (StringUtil.isEmpty(accessKey)) {
            throw new IllegalArgumentException("accessKey is empty");
        }

        // Creates a HMAC access for the given user / accessKey
        return "Basic " + Base64Coder.encodeUTF8(userName + ':' + signedTimeStamp(hmacKey(accessKey)));
    }

    /**
     * @param password the password to derive the AES key from
     * @return SecretKeySpec with 16 Bytes
     */
    @Nonnull
    public static SecretKeySpec aesSHA1Key(String password) {
        // Derives a 16-byte AES key through sha1_16, so the same password always yields the same
        // key.
        return new SecretKeySpec(sha1_16(password.toCharArray()), "AES");
    }

    /**
     * Collects the service type of every service in every installed provider; the TreeSet removes
     * duplicates and sorts the names.
     */
    public static Set<String> getServiceTypes() {
        TreeSet<String> result = new TreeSet<>();

        for (Provider provider : Security.getProviders()) {
            for (Provider.Service s : provider.getServices()) {
                result.add(s.getType());
            }
        }

        return result;
    }

    public static void showAvailableCiphers() {
        // Prints one line per cipher service, giving the algorithm and then the provider name in
        // parentheses.
        listAvailableCiphersServices(s -> System.out.println(s.getAlgorithm() + " (" + s.getProvider().getName() + ')'));
    }

    /**
     * Walks providers in preference order and passes each service of type "Cipher" to the
     * consumer, so the same algorithm can appear once per provider.
     */
    public static void listAvailableCiphersServices(@Nonnull Consumer<Provider.Service> consumer) {
        for (Provider provider : Security.getProviders()) {
            for (Provider.Service s : provider.getServices()) {
                if ("Cipher".equals(s.getType())) {
                    consumer.accept(s);
                }
            }
        }
    }

    /**
     * Signs String with HmacSHA256 key extended by a 8 chars salt hex representation and adds the signature to the end of the string followed by ':' as last token.
     *
     * @param text the text to sign
     * @param key nonEmpty string key to use
     * @return A signed string representation of the text
     */
    @Nonnull
    public static String signStringSalted(@Nonnull String text, @Nonnull String key) {
        if (StringUtil.isEmpty(key)) {
            throw new IllegalArgumentException("key must not be empty");
        }

        // A fresh random salt per call, in upper-case hex, is prepended to the key string, so the
        // same text signed twice gives different signatures; verifySignedStringSalted reads it
        // back as the eight characters after the last ':'.
        String salt = HexUtil.intToHex(SEC_RAND.nextInt()).toUpperCase();

        SecretKeySpec skp = new SecretKeySpec((salt + key).getBytes(StandardCharsets.UTF_8), "HmacSHA256");

        try {
            Mac hmac = Mac.getInstance(skp.getAlgorithm());

            hmac.init(skp);

            hmac.update(text.getBytes(StandardCharsets.UTF_8));

            // The form is text, ':', the salt, then the Base32 MAC, with no separator between salt
            // and MAC.
            return text + ':' + salt + Base32Coder.encode(hmac.doFinal());
        } catch (GeneralSecurityException exception) {
            throw ExceptionUtil.toUnchecked(exception);
        }
    }

    /**
     * Verifies signed String with HmacSHA256 key extended by a 8 chars salt hex representation.
     *
     * @param signedText signed text representation
     * @param key nonEmpty string key to use
     * @return the unsigned string representation of the text if signature was ok, null otherwise
     */
    @Nullable
    public static String verifySignedStringSalted(@Nonnull String signedText, @Nonnull String key) {
        if (StringUtil.isEmpty(signedText)) { // Not signed
            return null;
        }
        if (StringUtil.isEmpty(key)) {
            throw new IllegalArgumentException("key must not be empty");
        }

        int pos = signedText.lastIndexOf(':');
        if (pos == -1) {
            return null; // no ':' no signed string
        }

        String text = StringUtil.substring(signedText, 0, pos);

        // Takes the eight characters after the last ':' as the salt and rebuilds the same salted
        // key that signStringSalted used.
        String salt = StringUtil.substring(signedText, pos + 1, pos + 9);

        SecretKeySpec skp = new SecretKeySpec((salt + key).getBytes(StandardCharsets.UTF_8), "HmacSHA256");

        try {
            Mac hmac = Mac.getInstance(skp.getAlgorithm());

            hmac.init(skp);

            hmac.update(text.getBytes(StandardCharsets.UTF_8));

            // The whole tail, salt included, is compared with the salt plus the recomputed MAC.
            // Changing the salt changes the key, so a tampered salt fails the match.
            return constantTimeEquals(StringUtil.substring(signedText, pos + 1), salt + Base32Coder.encode(hmac.doFinal()))
                    ? text
                    : null;
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return null;
        }
    }

    public static String getSaltString(int len) {
        // Zero and negative lengths are rejected.
        if (len < 1) {
            throw new IllegalArgumentException("len must be positive");
        }

        byte[] buffer = new byte[len];

        synchronized (SEC_RAND) {
            SEC_RAND.nextBytes(buffer);
        }

        // ISO-8859-1 maps every byte to exactly one char from 0 to 255, so the result has exactly
        // len chars, many of them non-printable.
        return new String(buffer, StandardCharsets.ISO_8859_1);
    }

}
