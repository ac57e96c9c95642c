/*
 * Manages a password-protected JKS keystore file and a 4096-bit RSA key pair generator, each
 * created lazily and cached in a field of this manager. The keystore is loaded from the file on
 * first use, or started empty in memory if the file does not exist yet.
 * createStoredPrivateKeyPairIfAbsent returns the private key entry already stored under an alias.
 * If there is none, it generates a key pair, builds a certificate chain through createChain and
 * createMainCert, and lets subclasses add entry attributes. It then stores the entry and rewrites
 * the whole file. One password protects both the file and every entry.
 */
package ch.abacus.java.security;

import ch.abacus.java.CertUtil;
import ch.abacus.java.DistinguishedName;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.LogUtil;
import ch.abacus.java.annotation.NonEmpty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * KeyStore file manager
 */
@SuppressWarnings("unused")
public class AbaKeyStoreFileManager {

  private static final Logger LOG = LogUtil.getLogger("ch.abacus.java.security.AbaKeyStoreFileManager");

  private final @Nonnull File mFile;
  /**
   * Used both to check the keystore file's integrity on load and store, and to protect each
   * private key entry.
   */
  private final char[] mPassword;

  /**
   * Null until the first getKeyStoreInstance call; after that it is the in-memory copy that all
   * reads and writes go through.
   */
  private KeyStore           mKeyStoreInstance;
  private KeyPairGenerator   mKeyPairGenerator;

  public AbaKeyStoreFileManager(@Nonnull File file, String password) {
    mFile = file;
    mPassword = password.toCharArray();
  }

  public final @Nonnull File getFile() {
    return mFile;
  }

  private @Nonnull KeyStore createKeyStoreInstance() throws KeyStoreException {
    return KeyStore.getInstance("JKS");
  }

  /**
   * Loads only once, so later changes to the file on disk are not seen. load(null, null) is needed
   * to initialize an empty keystore before any entry can be read or set. A wrong password surfaces
   * as an IOException from load.
   */
  private @Nonnull KeyStore getKeyStoreInstance()
    throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
    if (mKeyStoreInstance == null) {
      mKeyStoreInstance = createKeyStoreInstance();
      if (getFile().exists()) {
        try (InputStream iStream = new FileInputStream(getFile())) {
          mKeyStoreInstance.load(iStream, mPassword);
          LOG.info("KeyStore: " + getFile().getAbsolutePath() + " loaded");
        } catch (NoSuchAlgorithmException | CertificateException e) {
          throw ExceptionUtil.toUnchecked(e, getFile().toString());
        }
      } else {
        mKeyStoreInstance.load(null, null);
        LOG.info("new KeyStore initialized");
      }
    }
    return mKeyStoreInstance;
  }

  /**
   * Builds a new generator on every call; getGenerator caches the first one. Subclasses can
   * override this, but createMainCert signs with SHA256withRSA, which needs an RSA key.
   */
  protected @Nonnull KeyPairGenerator createGenerator()
    throws NoSuchAlgorithmException, NoSuchProviderException {
    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
    keyPairGenerator.initialize(4096);
    return keyPairGenerator;
  }

  private @Nonnull KeyPairGenerator getGenerator()
    throws NoSuchAlgorithmException, NoSuchProviderException {
    if (mKeyPairGenerator == null) {
      mKeyPairGenerator = createGenerator();
    }
    return mKeyPairGenerator;
  }

  public KeyPair generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException {
    return getGenerator().generateKeyPair();
  }

  /**
   * Subject and issuer are each a DN made of a CN only, and 365 is passed as the validity argument
   * to CertUtil.
   */
  protected Certificate createMainCert(String subject, String issuer, KeyPair keyPair) throws GeneralSecurityException, IOException {
    return CertUtil.generateCertificate(DistinguishedName.CN(subject),
                                        DistinguishedName.CN(issuer),
                                        keyPair,
                                        365,
                                        "SHA256withRSA");
  }

  /**
   * The default chain holds one certificate, with subject localhost and issuer junit, made for the
   * given key pair. Index 0 must certify the key pair's public key.
   */
  protected Certificate[] createChain(KeyPair keyPair) throws GeneralSecurityException, IOException {
    return new Certificate[] {
      createMainCert("localhost", "junit", keyPair)
    };
  }

  /**
   * Hook called with an empty set; whatever is added ends up stored with the new private key
   * entry.
   */
  @SuppressWarnings("SameReturnValue")
  protected void initPrivateKeyEntryAttributes(@Nonnull Set<KeyStore.Entry.Attribute> attributes) {
    // override and add additional info/attribures
  }

  public KeyStore.PrivateKeyEntry createStoredPrivateKeyPairIfAbsent(@Nonnull @NonEmpty String alias)
    throws GeneralSecurityException, IOException {
    final KeyStore ks = getKeyStoreInstance();

    // getEntry returns null for an unknown alias. An alias that holds a different entry type makes
    // this cast fail.
    @SuppressWarnings("resource") KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)ks.getEntry(alias, new KeyStore.PasswordProtection(mPassword));
    if (keyEntry != null) {
      return keyEntry;
    }

    final KeyPair keyPair = generateKeyPair();
    final Certificate[] chain = createChain(keyPair);

    final PrivateKey privateKey = keyPair.getPrivate();
    final Set<KeyStore.Entry.Attribute> attrs = new HashSet<>();
    initPrivateKeyEntryAttributes(attrs);
    keyEntry = new KeyStore.PrivateKeyEntry(privateKey, chain, attrs);
    // setEntry changes only the in-memory keystore. The store below rewrites the entire file, so
    // without it the new key would be lost.
    ks.setEntry(alias, keyEntry, new KeyStore.PasswordProtection(mPassword));
    try (FileOutputStream fos = new FileOutputStream(getFile())) {
      ks.store(fos, mPassword);
    }
    LOG.info(getFile().getAbsolutePath() + "' created!");
    return keyEntry;
  }
}
