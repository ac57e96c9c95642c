package ch.abacus.java.build;

import ch.abacus.java.Base64Coder;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.IntMap;
import ch.abacus.java.IntSet;
import ch.abacus.java.Lazy;
import ch.abacus.java.LogUtil;
import ch.abacus.java.ObjectUtil;
import ch.abacus.java.ReflectionUtil;
import ch.abacus.java.StringUtil;
import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.annotation.TestOnly;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The set of known public keys used for verifying signatures of the ABAREG components.<br>
 * Public key store.<br>
   The year keys are stored under property names with a year suffix
 *
 * **/
@Reviewed("rv")
public class AbaRegPublicKeys {
	private static final Lazy<Logger>	LOG 								= ObjectUtil.lazy(LogUtil::getLogger);

	/** index of the global public key in the key map */
	private static final int			GLOBAL_YEAR_INDEX 				= 0;
	/** key store tag of the global public key */
	public static final String			KEY_STORE_GLOBAL_PUBLIC_KEY_TAG = "GlobalPublicKey";
	/** resource file name holding the year enhanced public key store */
	public static final String			RES_PUBLIC_KEYS					= "AbaRegPublicKeys.properties";

	public static final String	PROP_IGNORE_PRIVATE_KEY_CHECK		= "IgnorePrivateKeyCheck";
	public static final String	PROP_IGNORE_PUBLIC_KEY_COMPARE		= "IgnorePublicKeyCompare";
	public static final String	PROP_IGNORE_SERVER_SIGNATURE_CHECK	= "IgnoreServerSignatureCheck";

	/** The RSA algorithm name */
	private static final String			KEY_ALG = "RSA";

	/**
	 * Default global public key, used if the properties do not provide one
	 */
	private static final String SIGNATURE_CHECKSUM_PUBK = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAK8GKuwLHpIC+XztibhPP5w/7IRDYUgt06fSp9szni+zS4UE4AsrVwfG1iAwKRpzYxcn8YPF/uoVsrWihDLu58UCAwEAAQ==";

	/** the singleton instance of public keys.<br>
	 * The instance will be created once on demand.
	 * */
	private static final AtomicReference<AbaRegPublicKeys> mInstanceHolder = new AtomicReference<>();

	/** the map holding all keys by year */
	private final IntMap<AbaRegPublicKey> mKeys	= new IntMap<>();

/**
 * @return the singleton instance of the primary public key holder.<br>
 * The instance will be created once on first use, from the private properties of the cert library if available.<br>
 * If those could not be found (or were empty), it will be initialized from the resource key store.
 * */
@Nonnull
	public static AbaRegPublicKeys getInstance() {
		AbaRegPublicKeys result = mInstanceHolder.get();
		if (result == null) {
			try {
				// The cert library is called by class and method name through reflection, so this
				// class does not depend on it at compile time. If the call fails, the resource key
				// store is used instead.
				Properties properties = (Properties)ReflectionUtil.getStaticMethod("ch.abacus.lib.cert.AbaRegPKStore", "getPrivateProperties").invoke(null);
				// An empty property set counts as no result and also falls back to the resource
				// store.
				if (properties != null && properties.isEmpty() == false) {
					result = new AbaRegPublicKeys(properties);
					}
				}
			catch (IllegalAccessException | InvocationTargetException e) {
				// fall back to the resource key store
				}
			if (result == null) {
				result = createFromResource();
				}
			// Later calls get this instance without loading the keys again.
			mInstanceHolder.set(result);
			}
		return result;
		}

/** Overrides the default instance of public key holder. Useful for testing purposes.
 * */
@TestOnly
public static void setInstance(AbaRegPublicKeys newInstance) {
	mInstanceHolder.set(newInstance);
	}

/** this method initializes the public key store from the resource {@value AbaRegPublicKeys#RES_PUBLIC_KEYS}<br>
 * @return a new instance of a default public key store */
public static AbaRegPublicKeys createFromResource() {
	final Properties properties = new Properties();
	try {
		// A missing resource becomes a NullPointerException rather than an empty store. A read
		// error is only logged, and the store is built from whatever was loaded, which still
		// includes the global key.
		properties.load(Objects.requireNonNull(AbaRegPublicKey.class.getResourceAsStream(RES_PUBLIC_KEYS)));
	} catch (IOException e) {
		LogUtil.strange(e);
		}
	return new AbaRegPublicKeys(properties);
	}

/**
 * creates a new instance of public key holder
 * @param properties the properties listing all ABAREG public keys for each year
  * */
public AbaRegPublicKeys(Properties properties) {
	// collect all public keys
	for (String key : properties.stringPropertyNames()) {
		// Year keys are named "v" + four digit year + ... + "PublicKey", e.g. "v2025PublicKey"
		// gives 2025. Any key passing both checks has at least 10 characters, so substring(1,5)
		// cannot go out of range. Non-numeric years such as "vabcdPublicKey" parse to -1 and are
		// skipped.
		if (key.startsWith("v") && key.endsWith("PublicKey")) {
			final int year = StringUtil.parseInt(key.substring(1,5), -1);
			if (year != -1) {
				mKeys.put(year, new AbaRegPublicKey(year, properties.getProperty(key)));
				}
			}
		}
	// find global key
	String globalPublicKey = properties.getProperty(KEY_STORE_GLOBAL_PUBLIC_KEY_TAG);
	if (globalPublicKey==null) {
		// Without a "GlobalPublicKey" property, the built-in default key is used.
		globalPublicKey = SIGNATURE_CHECKSUM_PUBK;
		}
	// This is put after the loop, so it replaces any year-0 entry such as "v0000PublicKey".
	mKeys.put(GLOBAL_YEAR_INDEX, new AbaRegPublicKey(GLOBAL_YEAR_INDEX, globalPublicKey));
	}

/** @return all keys known */
@Nonnull
public AbaRegPublicKey[] values() {
	// The result includes the global key under year 0.
	return mKeys.toValuesArray(new AbaRegPublicKey[0]);
	}

/** @return the key of any known year or null if not found */
@Nullable
public AbaRegPublicKey byYear(int year) {
	return mKeys.get(year);
	}

/** @return returns the public key for a given year<br>
 * If the year is not known, the key is looked up in the cert library.
 * @throws MissingYearException if the key could not be identified */
@Nonnull
public PublicKey getPublicKeyByYear(final int year) throws MissingYearException {
	AbaRegPublicKey arp = mKeys.get(year);
	if (arp==null) {
		// try the cert library...
		try {
			// The key from the cert library is returned as it comes, without going through this
			// store's key factory.
			return (PublicKey)ReflectionUtil.getStaticMethod("ch.abacus.lib.cert.AbaRegPKStore", "getPublicKeyForYear", int.class).invoke(null, year);
		} catch (IllegalAccessException | InvocationTargetException e) {
			// key not available there either
			}
		}
	if (arp==null) {
		// Reached only when the year is not in the map and the reflective call failed.
		throw new MissingYearException(year);
		}
	try {
		// Stored keys are Base64 X.509 encodings. A malformed key raises an unchecked exception,
		// not MissingYearException.
		return getKeyFactory().generatePublic(new X509EncodedKeySpec(Base64Coder.decode(arp.getBase64Key())));
	} catch (InvalidKeySpecException e) {
		throw ExceptionUtil.toUnchecked(e);
		}
	}

/** @return an IntSet of all years, for that public keys are available */
@Nonnull
public IntSet availableYears() {
	return mKeys.keySet().clone();
	}

/**
 * Returns the ABAREG global public key.
 */
@Nonnull
public PublicKey getGlobalPublicKey() {
	try {
		AbaRegPublicKey arp = mKeys.get(GLOBAL_YEAR_INDEX);
		if (arp==null) {
			throw new IllegalStateException("missing global public key");
			}
		return getKeyFactory().generatePublic(new X509EncodedKeySpec(Base64Coder.decode(arp.getBase64Key())));
	} catch (InvalidKeySpecException e) {
		throw ExceptionUtil.toUnchecked(e);
		}
	}

/**
 * verify signature.
 * @param year the year for that the signature was created
 * @param base64signature the BASE64 signature
 * @param text the text that was signed
 * @return true if the signature could be verified using the signer's year public key
 */
public static boolean verifyYearSignature(final int year, @Nonnull String base64signature, @Nonnull String text) {
	try {
		// Year keys verify SHA512withRSA, while the global key uses SHA256withRSA, so the signer
		// must use the matching digest. A year without a key is not reported as false:
		// MissingYearException propagates to the caller.
		final Signature sig = Signature.getInstance("SHA512withRSA");
		sig.initVerify(getInstance().getPublicKeyByYear(year));
		sig.update(text.getBytes(StandardCharsets.UTF_8));
		return sig.verify(Base64Coder.decode(base64signature.toCharArray()));
	} catch (InvalidKeyException e) {
		// A key the signature engine rejects is logged only at FINE level and yields false.
		LOG.get().log(Level.FINE, "", e);
		return false;
	} catch (NoSuchAlgorithmException|SignatureException e) {
		LOG.get().warning(String.valueOf(e));
		return false;
		}
	}

/**
 * verify signature.
 * @param base64signature the BASE64 signature
 * @param text the text that was signed
 * @return true if the signature could be verified using the global public key
 */
public static boolean verifyGlobalSignature(@Nonnull String base64signature, @Nonnull String text) {
	try {
		// The digest is SHA-256 here, unlike the SHA-512 used for year keys.
		final Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(getInstance().getGlobalPublicKey());
		sig.update(text.getBytes(StandardCharsets.UTF_8));
		return sig.verify(Base64Coder.decode(base64signature.toCharArray()));
	} catch (InvalidKeyException e) {
		LOG.get().log(Level.FINE, "", e);
		return false;
	} catch (NoSuchAlgorithmException|SignatureException e) {
		LOG.get().warning(String.valueOf(e));
		return false;
		}
	}

/**
 * @deprecated use {@link #verifyGlobalSignature(String, String)}
 * @param signature the text that was signed
 * @param checksum the signature, BASE64 encoded
 * @return true on success
 */
@Deprecated
public static boolean verifySignature(final String signature, final String checksum) {
	try {
		// As the javadoc says, "signature" is the signed text and "checksum" the Base64 signature.
		// A null for either returns false without touching the key store.
		if (signature!=null && checksum!=null) {
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(getInstance().getGlobalPublicKey());
			sig.update(signature.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64Coder.decode(checksum.toCharArray()));
			}
		}
	catch (NoSuchAlgorithmException | SignatureException | InvalidKeyException e) {
		LogUtil.info(e.getMessage());
		}
	return false;
	}

/** @return a new key pair generator */
@Nonnull
public static KeyPairGenerator getKeyPairGeneratorInstance() {
	try {
		return KeyPairGenerator.getInstance(KEY_ALG);
		}
	catch (NoSuchAlgorithmException e) {
		throw ExceptionUtil.toUnchecked(e);
		}
	}

/** @return a new key factory */
@Nonnull
public static KeyFactory getKeyFactory() {
	try {
		return KeyFactory.getInstance(KEY_ALG);
		}
	catch (NoSuchAlgorithmException e) {
		throw ExceptionUtil.toUnchecked(e);
		}
	}

}
