package ch.abacus.java.build;

import ch.abacus.java.Lazy;
import ch.abacus.java.LogUtil;
import ch.abacus.java.ObjectUtil;
import ch.abacus.java.annotation.Reviewed;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.util.Objects;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * A base64 encoded public key, valid for a given year.
 *  **/
@Reviewed("rv")
public final class AbaRegPublicKey {
	private static final Lazy<Logger>	LOG 					= ObjectUtil.lazy(LogUtil::getLogger);

	private final int			mYear;
	private final String			mBase64Key;

	/**
	 * Package-private, so only code in this package creates keys. Year 0 is used by
	 * AbaRegPublicKeys for the global key.
	 */
	AbaRegPublicKey(final int year, final String base64Key) {
		mYear			= year;
		// A null key string fails here with a NullPointerException, so getBase64Key never returns
		// null.
		mBase64Key		= Objects.requireNonNull(base64Key);
		}

	public int getYear() {
		return mYear;
		}

	@Nonnull
	public String getBase64Key() {
		return mBase64Key;
		}

	/** Returns the ABAREG global public key.
	 * @deprecated use {@link AbaRegPublicKeys#getInstance()} {@link AbaRegPublicKeys#getGlobalPublicKey() .getGlobalPublicKey()}
	 */
	@Deprecated
	public static PublicKey getGlobalPublicKey() {
		// Goes through the shared instance, so the first call may load the whole key store.
		return AbaRegPublicKeys.getInstance().getGlobalPublicKey();
		}

	/**
	 * Get a KeyFactory of type RSA.
	 * @deprecated use {@link AbaRegPublicKeys#getKeyFactory()}
	 */
	@Deprecated
	public static KeyFactory getKeyFactory() {
		return AbaRegPublicKeys.getKeyFactory();
		}

	/**
	 * @deprecated use {@link AbaRegPublicKeys#verifySignature(String, String)}
	 */
	@Deprecated
	public static boolean verifySignature(final String signature, final String checksum) {
		return AbaRegPublicKeys.verifySignature(signature, checksum);
		}
	}
