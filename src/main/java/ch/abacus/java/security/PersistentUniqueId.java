package ch.abacus.java.security;

import ch.abacus.java.Base64Coder;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.FileUtil;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

import javax.annotation.Nonnull;
import javax.crypto.spec.SecretKeySpec;

/**
 * create or read a persistent unique id. The id consists of random bytes that are stored in a file and recreated if the
 * file is missing or has the wrong size.
 */
public class PersistentUniqueId {

    private final File mFile;
    private final int mSize;
    /**
     * When false, every call goes back to the file.
     */
    private boolean mCache;
    private String mId;
    /**
     * Raw bytes behind mId. initialize always sets both together.
     */
    private byte[] mIdBuffer;

    /**
     * Constructor.
     *
     * @param file  file to store the id.
     * @param size  len pf unique id
     * @param cache unique id is stored in memory
     */
    public PersistentUniqueId(File file, int size, boolean cache) {
        mFile = file;
        // Ids shorter than 16 bytes are refused.
        if (size < 16) {
            throw new RuntimeException("size must be at least 16");
        }
        mSize = size;
        mCache = cache;
    }

    /**
     * create a new instance of the persistent unique id
     *
     * @param file the file to store the id
     */
    public PersistentUniqueId(File file) {
        // 32 random bytes, kept in memory after the first read.
        this(file, 32, true);
    }

    private void initialize() {
        // Callers hold the instance lock, since getId and createSecretKeySpec are synchronized.
        if (mId == null  || !mCache) {
            mIdBuffer = readFromFile();
            mId = new String(Base64Coder.encode(mIdBuffer));
        }
    }

    /**
     * clear cached unique id.
     * unique id is recreated on next request.
     */
    public synchronized void clearCache() {
        // Only the memory copy is dropped. The next request reads the file again and gets the same
        // bytes while the file is unchanged.
        mId = null;
        mIdBuffer = null;
    }

    /**
     * sets cache flag.
     * sequential calls to {@link #getId()} or {@link #createSecretKeySpec(String)}
     * will not read the id again if flag is true.
     * @param cache cache flag
     */
    public synchronized void setCache(boolean cache) {
        mCache = cache;
    }

    /**
     * cache flag.
     * sequential calls to {@link #getId()} or {@link #createSecretKeySpec(String)}
     * will not read the id again if flag is true.
     * @return cache flag
     */
    public boolean isCache() {
        return mCache;
    }

    /**
     * create a string containing the unique id, Base64 encoded. The id is consistent as long as its file is kept.
     *
     * @return the read unique id
     */
    @Nonnull
    public synchronized String getId() {
        initialize();
        return mId;
    }

    /**
     * Get unique id as secret key.
     *
     * @param algorithm Transformation of the requested key.
     * @return the readily created key that may be used for cryptography.
     */
    public synchronized SecretKeySpec createSecretKeySpec(String algorithm) {
        initialize();
        return new SecretKeySpec(mIdBuffer, algorithm);
    }

    public File getFile() {
        return mFile;
    }

    public int getSize() {
        return mSize;
    }

    @Nonnull
    private byte[] readFromFile() {
        File keyFile = getFile();
        boolean exists = keyFile.exists();
        // The parent directory is created before the first write. The parent is null for a bare
        // relative name, and then nothing is created.
        if (!exists) {
            File lockFileDirectory = keyFile.getParentFile();
            if (lockFileDirectory != null && !lockFileDirectory.exists() && !lockFileDirectory.mkdirs()) {
                throw new RuntimeException("Could not create directory: " + lockFileDirectory);
            }
        }
        try {
            byte[] buffer = null;
            if (keyFile.exists()) {
                buffer = FileUtil.readFile(keyFile);
            }
            // A file of any other length, including an empty one, is overwritten with fresh random
            // bytes, so the id changes.
            if (buffer == null || buffer.length != mSize) {
                buffer = new byte[mSize];
                SecureRandom sr = new SecureRandom();
                sr.nextBytes(buffer);
                FileUtil.writeFile(keyFile, buffer);
            }
            return buffer;
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked along with the file.
            throw ExceptionUtil.toUnchecked(e, keyFile);
        }
    }
}
