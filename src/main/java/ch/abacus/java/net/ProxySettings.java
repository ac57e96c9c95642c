package ch.abacus.java.net;

import ch.abacus.java.New;
import ch.abacus.java.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/** Immutable version of the MutableProxySettings. */
@Immutable
public final class ProxySettings {
  private final boolean direct;
  private final boolean pac;
  @Nullable private final String httpHost;
  private final int httpPort;
  private final boolean useHttpForAllProtocols;
  @Nullable private final String httpsHost;
  private final int httpsPort;
  @Nonnull private final Set<String> noProxyFor;
  @Nullable private final String user;
  @Nullable private final String password;
  @Nullable private String pacUrl;

  /** Create an immutable proxy settings object. */
  public ProxySettings(@Nonnull MutableProxySettings mutableProxySettings) {
    this(mutableProxySettings.isDirect(), mutableProxySettings.isPac(),
        mutableProxySettings.getHttpHost(), mutableProxySettings.getHttpPort(), mutableProxySettings.isUseHttpForAllProtocols(),
        mutableProxySettings.getHttpsHost(), mutableProxySettings.getHttpsPort(),
        mutableProxySettings.getNoProxyFor(),
        mutableProxySettings.getUser(), mutableProxySettings.getPassword(),
        mutableProxySettings.getPacUrl());
  }

  /** Create an immutable proxy settings. */
  public ProxySettings(
      boolean direct, boolean pac,
      @Nullable String httpHost, int httpPort, boolean useHttpForAllProtocols,
      @Nullable String httpsHost, int httpsPort,
      @Nullable Collection<String> noProxyFor,
      @Nullable String user, @Nullable String password, @Nullable String pacUrl) {
    this.direct = direct;
    this.pac = pac;
    this.httpHost = httpHost;
    this.httpPort = httpPort;
    this.useHttpForAllProtocols = useHttpForAllProtocols;
    this.httpsHost = httpsHost;
    this.httpsPort = httpsPort;
    // Null becomes an empty set, so getNoProxyFor never returns null.
    if (noProxyFor == null) {
      this.noProxyFor = Collections.emptySet();
    } else {
      // The copy is detached from later changes to the caller's collection. It drops duplicates
      // and keeps the caller's iteration order.
      this.noProxyFor = Collections.unmodifiableSet(new LinkedHashSet<>(noProxyFor));
    }
    this.user = user;
    this.password = password;
    this.pacUrl = pacUrl;
  }

  /**
   * Return if the target application should be accessed without proxy.
   * Target in this sense means if ProxySettings are enclosed in another configuration object.
   * For this ProxySettings object alone this setting does nothing.
   */
  public boolean isDirect() {
    return direct;
  }

  /**
   * Return if a pac file should be used instead of parameters.
   */
  public boolean isPac() {
    return pac;
  }

  /**
   * The proxy host for http.
   */
  @Nullable
  public String getHttpHost() {
    return httpHost;
  }

  /**
   * The proxy port for http.
   */
  public int getHttpPort() {
    return httpPort;
  }

  /**
   * Flag if for each connection this proxy should be used, not only for http-connections.
   */
  public boolean isUseHttpForAllProtocols() {
    return useHttpForAllProtocols;
  }

  /**
   * The proxy host for https.
   */
  @Nullable
  public String getHttpsHost() {
    return httpsHost;
  }

  /**
   * The proxy port for https.
   */
  public int getHttpsPort() {
    return httpsPort;
  }

  /**
   * Hosts from this collection should not be accessed per proxy.
   */
  @Nonnull
  public Set<String> getNoProxyFor() {
    return noProxyFor;
  }

  /**
   * The user needed for proxy access.
   */
  @Nullable
  public String getUser() {
    return user;
  }

  /**
   * The password for proxy access.
   */
  @Nullable
  public String getPassword() {
    return password;
  }

  /**
   * The one address for all pac settings.
   */
  @Nullable
  public String getPacUrl() {
    return pacUrl;
  }

  /** Parse a no-proxy-for list separated by ',' or '|'. */
  @Nonnull
  public static Collection<String> parseHumanReadableNoProxyFor(@Nonnull String noProxyFor) {
    // Every space is removed, including inside entries, and '|' is treated like ','. Example:
    // "a.com | b.com,c" gives a.com, b.com and c. Consecutive separators leave an empty entry,
    // while trailing ones are dropped by String.split. Empty input yields one empty string.
    noProxyFor = noProxyFor.replace(" ", "");
    noProxyFor = noProxyFor.replace("|", ",");
    return New.asHashSet(noProxyFor.split(Pattern.quote(",")));
  }

  /** Create a readable version of no-proxy-for. */
  @Nonnull
  public static String makeNoProxyForHumanReadable(@Nonnull Collection<String> noProxyFor) {
    // Joins with ',' only, which parseHumanReadableNoProxyFor reads back.
    return StringUtil.listToString(noProxyFor, ",");
  }

  @Nonnull
  public static ProxySettings createSimple(@Nonnull String host, int port) {
    return new ProxySettings(false, false, host, port, true, host, port, New.asCollection("localhost", "127.0.0.1"), null, null, null);
  }

  /** Create a direct proxy. */
  public static ProxySettings createNoProxy() {
    // Empty hosts and port 0 stand in for nulls. With direct set to true, these proxy values are
    // not meant to be used.
    return new ProxySettings(true, false, "", 0, true, "", 0, null, null, null, null);
  }
}
