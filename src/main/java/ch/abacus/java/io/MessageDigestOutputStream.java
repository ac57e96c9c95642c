/*
 * Updates a message digest with every byte written and reports the result once, as hex. The first
 * getHexDigest call completes the digest and caches the string, so later writes still update the
 * digest object but never change the returned value.
 */
package ch.abacus.java.io;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Feeds everything written to it into a message digest, e.g. to check the hash of data that is
 * copied elsewhere at the same time. Nothing is stored.
 */
public class MessageDigestOutputStream extends OutputStream {

    private final MessageDigest mDigest;

    /**
     * Set by the first getHexDigest().
     */
    @Nullable
    private String mHexDigest;

    public MessageDigestOutputStream(@Nonnull MessageDigest digest) {
        mDigest = digest;
    }

    @Override
    public void write(int b) {
        // Only the low eight bits of b count, as the OutputStream contract requires.
        mDigest.update((byte) b);
    }

    @Override
    public void write(@Nonnull byte[] b, int off, int len) {
        mDigest.update(b, off, len);
    }

    /**
     * The digest of all bytes written, as lowercase hex. The first call completes the digest, so
     * bytes written after it are not included; it also works after close.
     */
    @Nonnull
    public String getHexDigest() {
        if (mHexDigest == null) {
            // digest() completes the hash and resets the MessageDigest, which is why the result is
            // cached here.
            mHexDigest = HexFormat.of().formatHex(mDigest.digest());
        }
        return mHexDigest;
    }
}
