/*
 * Issues and checks signed tokens that hold a creation time and optional extra data, keyed by a
 * secret from a PersistentUniqueId tied to a file. createNewKey writes the time as a long, lets a
 * DataProvider append its data and signs the bytes with CryptUtil.sign. verify runs
 * CryptUtil.verify, reads the long back and checks it against the age window, and only then lets a
 * DataProvider read the rest in the same order. When the id caches, the HMAC key is also kept in
 * an AtomicReference, and clearCache resets both caches.
 */
package ch.abacus.java.security;

import ch.abacus.java.io.ByteArrayInputStream;
import ch.abacus.java.io.ByteArrayOutputStream;
import ch.abacus.java.io.DataProvider;
import ch.abacus.java.io.EOFRuntimeException;
import ch.abacus.java.io.NullableStringDataProvider;
import ch.abacus.java.io.StringDataProvider;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.spec.SecretKeySpec;

/**
 * Local file based authorization
 */
public class LocalFileAuthorization {

    private final PersistentUniqueId mUniqueId;

    private final String mAlgorithm;

    /**
     * Holds the HMAC key only when caching is on; null means it has not been built yet.
     */
    private final AtomicReference<SecretKeySpec> mKeySpec = new AtomicReference<>();

    /**
     * How far into the future a time stamp may lie, in ms.
     */
    private final long mMinAgeMS;

    private final long mMaxAgeMS;

    public static final String REQUEST_CHECK_ATTRIBUTE = "ch.abacus.server.servlets.filters.LocalFileAuthorizationFilter";

    /**
     * Default properties: Size of 32 bytes and HmacSHA256 Algorithm
     *
     * @param location the file location
     * @param cache true to cache the key
     */
    public LocalFileAuthorization(File location, boolean cache) {
        // Defaults: a 32-byte key, HmacSHA256, stamps up to 300000 ms (5 minutes) in the future
        // and up to 600000 ms (10 minutes) old.
        this(location, 32, "HmacSHA256", 300000, 600000, cache);
    }

    /**
     * @param location the file location
     * @param keySize the key size in bytes
     * @param algorithm the key algorithm as understood by Mac.getInstance(String)
     * @param minAgeMS the allowed time stamp offset into the future in ms
     * @param maxAgeMS the maximum age in ms to detect replay attacks
     * @param cache true to cache the key
     */
    public LocalFileAuthorization(File location, int keySize, String algorithm, int minAgeMS, int maxAgeMS, boolean cache) {
        mUniqueId = new PersistentUniqueId(location, keySize, cache);
        mAlgorithm = algorithm;

        mMinAgeMS = minAgeMS;
        mMaxAgeMS = maxAgeMS;
    }

    public SecretKeySpec getSecretKeySpec() {
        if (mUniqueId.isCache()) {
            SecretKeySpec result = mKeySpec.get();

            if (result != null) {
                return result; // More efficient for repetitive needs
            }

            // If two threads race, both build a key but only the first is stored, and both return
            // the stored one, so callers share a single instance.
            mKeySpec.compareAndSet(null, mUniqueId.createSecretKeySpec(mAlgorithm));

            return mKeySpec.get();
        }

        // Without caching, a new key spec is built on every call.
        return mUniqueId.createSecretKeySpec(mAlgorithm);
    }

    public SecretKeySpec getAESKeySpec() {
        // Never cached here, unlike getSecretKeySpec.
        return mUniqueId.createSecretKeySpec("AES");
    }

    public void clearCache() {
        mUniqueId.clearCache();
        mKeySpec.set(null);
    }

    /**
     * @return a signed representation of a time stamp of System.currentTimeMillis()
     */
    public String createNewKey() {
        return createNewKey(null);
    }

    /**
     * @param additionalData any optional additional data to include in signature
     * @return a signed representation of a time stamp of System.currentTimeMillis() and any optionally given additional data
     */
    public String createNewKey(@Nullable DataProvider additionalData) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        // The time stamp must come first, because verify reads it before handing the remaining
        // bytes to the DataProvider.
        bout.writeLong(System.currentTimeMillis());

        if (additionalData != null) {
            additionalData.writeData(bout);
        }

        // The result is Base64(bytes):Base64(MAC), as built by CryptUtil.sign.
        return CryptUtil.sign(bout.toByteArray(), getSecretKeySpec());
    }

    public String createString(@Nonnull String value) {
        return createNewKey(new StringDataProvider(value));
    }

    @Nullable
    public String verifyString(String key) {
        NullableStringDataProvider dataProvider = new NullableStringDataProvider();

        // verify calls readData only after the signature and time checks pass, so on failure the
        // provider is never filled and is returned as it was.
        verify(key, dataProvider);

        return dataProvider.getValue();
    }

    /**
     * @param key the key to use for verification
     * @return false means not verified, true the string to check is correctly signed and its content is valid.
     */
    public boolean verify(String key) {
        return verify(key, null);
    }

    /**
     * @param key the key to use for verification
     * @param additionalData any optional additional data to read
     * @return false means not verified, true the string to check is correctly signed and its content is valid.
     */
    public boolean verify(String key, @Nullable DataProvider additionalData) {
        return verify(key, additionalData, mMaxAgeMS, mMinAgeMS);
    }

    /**
     * @param key the key to use for verification
     * @param additionalData any optional additional data to read
     * @param maxAgeMS maximum time stamp age in ms to detect replay attacks
     * @param minAgeMS allowed time stamp offset into the future in ms
     * @return false means not verified, true the string to check is correctly signed and its content is valid.
     */
    public boolean verify(String key, @Nullable DataProvider additionalData, long maxAgeMS, long minAgeMS) {
        // Null, empty or badly formed tokens and wrong signatures all come back as null here,
        // which means false.
        byte[] data = CryptUtil.verify(key, getSecretKeySpec());
        if (data == null) {
            return false; // not signed
        }

        ByteArrayInputStream bin = new ByteArrayInputStream(data);

        long timeStamp;
        try {
            // A payload shorter than eight bytes ends in EOFRuntimeException and counts as not
            // verified.
            timeStamp = bin.readLong();
        } catch (EOFRuntimeException e) {
            return false;
        }
        long age = System.currentTimeMillis() - timeStamp;
        // With the defaults, a stamp 6 minutes ahead gives age -360000 < -300000 and fails, and
        // one 11 minutes old gives 660000 > 600000 and fails.
        if (age > maxAgeMS || age < -minAgeMS) {
            return false; // timeStamp out of bounds
        }

        if (additionalData != null) {
            // The provider must read the bytes after the time stamp in the same order its
            // counterpart wrote them in createNewKey.
            additionalData.readData(bin);
        }

        return true;
    }

}
