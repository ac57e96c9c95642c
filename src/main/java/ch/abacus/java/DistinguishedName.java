/*
 * Wraps an X500Principal so certificate code takes a distinguished name that is only built through
 * CN, which escapes the common name before parsing it.
 */
package ch.abacus.java;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name, e.g. the subject or issuer of a certificate made by
 * {@link CertUtil#generateCertificate}.
 */
@Immutable
public final class DistinguishedName {

    private final X500Principal mPrincipal;

    private DistinguishedName(@Nonnull X500Principal principal) {
        mPrincipal = principal;
    }

    /**
     * The name made of a single common name, "CN=commonName". Characters with a meaning in the
     * RFC 2253 syntax (such as ',' or '+') are escaped, so they stay part of the name.
     *
     * @param commonName the common name, e.g. a host name
     * @return the distinguished name
     */
    @Nonnull
    public static DistinguishedName CN(@Nonnull String commonName) {
        // Example: CN("a,b") escapes the comma and gives "CN=a\,b", one attribute value instead of
        // a broken second attribute.
        return new DistinguishedName(new X500Principal("CN=" + Rdn.escapeValue(commonName)));
    }

    /**
     * @return this name as X500Principal
     */
    @Nonnull
    public X500Principal toX500Principal() {
        return mPrincipal;
    }

    /**
     * @return the name in RFC 2253 form, e.g. "CN=localhost"
     */
    @Override
    public String toString() {
        // getName without a format argument returns the RFC 2253 form.
        return mPrincipal.getName();
    }
}
