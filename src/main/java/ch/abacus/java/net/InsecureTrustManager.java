/*
 * Trust manager whose checks never throw, so every certificate chain passes, plus a factory method
 * that builds TLS sockets on top of it. Each call of createInsecureSocketFactory creates its own
 * context.
 */
package ch.abacus.java.net;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that accepts every certificate chain, so self-signed servers can be reached.
 * It checks nothing: use it only for hosts that are trusted by other means.
 */
public final class InsecureTrustManager implements X509TrustManager {

    /** Accepts every client chain. */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // every chain is trusted
    }

    /** Accepts every server chain. */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // every chain is trusted
    }

    /** Names no issuers. */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array rather than null, since callers of getAcceptedIssuers expect an array.
        return new X509Certificate[0];
    }

    /**
     * Creates a socket factory of a TLS context that trusts every server through this manager.
     */
    @Nonnull
    public static SSLSocketFactory createInsecureSocketFactory() {
        try {
            // The name "TLS" lets the provider choose the protocol versions it supports.
            final SSLContext context = SSLContext.getInstance("TLS");
            // Without key managers no client certificate is offered; a null random source makes
            // the context use the default one.
            context.init(null, new TrustManager[] { new InsecureTrustManager() }, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Failures to get or set up the context become unchecked, so callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
