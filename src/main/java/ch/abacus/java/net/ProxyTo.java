/*
 * Record that pairs a proxy host with its key; toString joins them, so host "a" with key "b" gives
 * "a (b)".
 */
package ch.abacus.java.net;

import javax.annotation.Nonnull;

/**
 * Immutable proxy host name together with the key it is known by.
 *
 * @param host The proxy host name.
 * @param key The key to work with for this host.
 */
public record ProxyTo(@Nonnull String host, @Nonnull String key) {

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return host + " (" + key + ")";
  }
}
