/*
 * Reads X.509 certificates from a stream through the platform CertificateFactory and creates new
 * version 3 certificates with Bouncy Castle. generateCertificate builds the certificate from two
 * DistinguishedNames and a key pair. It signs the certificate with a content signer for the named
 * algorithm and converts the result back into a JCA X509Certificate. The PEM reader and the
 * generator share no state.
 */
package ch.abacus.java;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Helpers for X.509 certificates: reading them from PEM text and making new ones.
 */
public final class CertUtil {

    private CertUtil() {
    }

    /**
     * Certificates in PEM form: Base64 blocks between "-----BEGIN CERTIFICATE-----" and
     * "-----END CERTIFICATE-----".
     */
    public static final class PEM {

        private PEM() {
        }

        /**
         * Reads all certificates of the stream, in their order. Text outside the blocks is
         * skipped. The stream is read to its end but not closed.
         *
         * @param in the PEM text (a DER encoded certificate is read as well)
         * @return the certificates
         * @throws CertificateException if a certificate cannot be parsed
         */
        @Nonnull
        public static X509Certificate[] importCertsFromStream(@Nonnull InputStream in) throws CertificateException {
            // The factory reads certificate after certificate until the stream ends, so one call
            // returns a whole chain in file order.
            final Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
            // The X.509 factory yields X509Certificate objects, which is why the typed array can
            // hold them.
            return certs.toArray(new X509Certificate[0]);
        }
    }

    /**
     * Makes an X.509 (version 3) certificate for the public key of keyPair, signed with its private
     * key, valid from now for the given number of days, with a random serial number. With the
     * issuer equal to the subject it is a self-signed certificate.
     *
     * @param subject            the subject of the certificate
     * @param issuer             the issuer named in the certificate
     * @param keyPair            the certified public key and the private key that signs
     * @param days               the validity in days
     * @param signatureAlgorithm the JCA signature algorithm, e.g. "SHA256withRSA"
     * @return the certificate
     * @throws GeneralSecurityException if the algorithm is unknown or signing fails
     */
    @Nonnull
    public static X509Certificate generateCertificate(@Nonnull DistinguishedName subject, @Nonnull DistinguishedName issuer,
            @Nonnull KeyPair keyPair, int days, @Nonnull String signatureAlgorithm) throws GeneralSecurityException {
        final Date notBefore = new Date();
        // The validity ends days times 86,400,000 ms after notBefore, e.g. 365 days gives
        // 31,536,000,000 ms. With 0 days the certificate starts and ends at the same instant.
        final Date notAfter = new Date(notBefore.getTime() + TimeUnit.DAYS.toMillis(days));
        // A positive 64-bit number, random so certificates of the same issuer differ.
        final BigInteger serial = new BigInteger(64, new SecureRandom());
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer.toX500Principal(), serial, notBefore,
                notAfter, subject.toX500Principal(), keyPair.getPublic());
        final ContentSigner signer;
        try {
            // The private key of keyPair always signs. So with an issuer other than the subject,
            // the certificate names that issuer but carries a signature made with the subject's
            // own key.
            signer = new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate());
        } catch (OperatorCreationException | IllegalArgumentException e) {
            // Both failures become a checked GeneralSecurityException whose message is the
            // algorithm name, so callers handle one exception type.
            throw new GeneralSecurityException(signatureAlgorithm, e);
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }
}
