/*
 * Host name check that passes every host; with it, a TLS connection no longer checks that the
 * certificate matches the host it reached.
 */
package ch.abacus.java.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier that accepts every host name, whatever the server certificate names.
 * Pairs with {@link InsecureTrustManager} for self-signed servers.
 */
public final class InsecureHostnameVerifier implements HostnameVerifier {

    /** Always true. */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
