/*
 * Plain mutable holder for proxy configuration: direct and PAC mode flags, separate HTTP and HTTPS
 * host and port, a flag to use the HTTP proxy for all protocols, a no-proxy list, credentials and
 * a PAC URL. Setters store values without checking them or one another, so direct and pac can both
 * be true.
 */
package ch.abacus.java.net;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MutableProxySettings {

    private boolean direct;
    private boolean pac;
    @Nullable
    private String httpHost;
    /**
     * Defaults to 0 until set, and any int is accepted.
     */
    private int httpPort;
    private boolean useHttpForAllProtocols;
    @Nullable
    private String httpsHost;
    private int httpsPort;
    @Nullable
    private Collection<String> noProxyFor;
    @Nullable
    private String user;
    @Nullable
    private String password;
    @Nullable
    private String pacUrl;

    public MutableProxySettings() {
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    public boolean isPac() {
        return pac;
    }

    public void setPac(boolean pac) {
        this.pac = pac;
    }

    @Nullable
    public String getHttpHost() {
        return httpHost;
    }

    public void setHttpHost(@Nullable String httpHost) {
        this.httpHost = httpHost;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public boolean isUseHttpForAllProtocols() {
        return useHttpForAllProtocols;
    }

    public void setUseHttpForAllProtocols(boolean useHttpForAllProtocols) {
        this.useHttpForAllProtocols = useHttpForAllProtocols;
    }

    @Nullable
    public String getHttpsHost() {
        return httpsHost;
    }

    public void setHttpsHost(@Nullable String httpsHost) {
        this.httpsHost = httpsHost;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    @Nonnull
    public Collection<String> getNoProxyFor() {
        // When a list was set, the stored HashSet itself is returned, so changes made through it
        // alter these settings.
        if (this.noProxyFor == null) {
            return Collections.emptySet();
        }
        return this.noProxyFor;
    }

    public void setNoProxyFor(@Nullable Collection<String> noProxyFor) {
        if (noProxyFor == null) {
            this.noProxyFor = null;
        } else {
            // Copying keeps later changes to the caller's collection out of these settings and
            // drops duplicates, so ["a", "a", "b"] is stored as two entries in no fixed order.
            this.noProxyFor = new HashSet<>(noProxyFor);
        }
    }

    @Nullable
    public String getUser() {
        return user;
    }

    public void setUser(@Nullable String user) {
        this.user = user;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    public void setPassword(@Nullable String password) {
        this.password = password;
    }

    @Nullable
    public String getPacUrl() {
        return pacUrl;
    }

    public void setPacUrl(@Nullable String pacUrl) {
        this.pacUrl = pacUrl;
    }

    @Override
    public String toString() {
        // The password is left out, and noProxyFor prints as null when unset, unlike the empty set
        // from getNoProxyFor.
        return "MutableProxySettings{" + "direct=" + direct + ", pac=" + pac + ", httpHost='" + httpHost + '\'' + ", httpPort=" + httpPort + ", useHttpForAllProtocols=" + useHttpForAllProtocols
                + ", httpsHost='" + httpsHost + '\'' + ", httpsPort=" + httpsPort + ", noProxyFor=" + noProxyFor + ", user='" + user + '\'' + ", pacUrl='" + pacUrl + '\'' + '}';
    }

}
