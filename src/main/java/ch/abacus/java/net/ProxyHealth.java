package ch.abacus.java.net;

import javax.annotation.Nonnull;

/**
 * Immutable class for a proxy host with its health state.
 *
 * @see Health
 */
public class ProxyHealth implements Comparable<ProxyHealth> {
  private final Health mHealth;
  private final ProxyTo mHost;

  /**
   * Create a proxy health.
   *
   * @param host The proxy host name with its key to work with.
   * @param health The health state.
   */
  public ProxyHealth(@Nonnull ProxyTo host, @Nonnull Health health) {
    mHealth = health;
    mHost = host;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return mHost + " -> " + mHealth;
  }

  /** Return true, if the health is ok. */
  public boolean isHealthy() {
    return mHealth.isHealthy();
  }

  /** Return the share in percent. */
  public int getShare() {
    return mHealth.getShare();
  }

  /** Return a weighted share (if it is at least 50, multiply with itself). */
  public int getWeightedShare() {
    // Example: a share of 60 gives 3600, while 49 stays 49. Hosts at or above 50 therefore
    // outweigh smaller shares by far.
    return getShare() >= 50 ? (getShare() * getShare()) : getShare();
  }

  /** Return the host. */
  public ProxyTo getHost() {
    return mHost;
  }

  /** {@inheritDoc} */
  @Override
  public int compareTo(@Nonnull ProxyHealth o) {
    // Ascending by share. The subtraction relies on shares staying in percent range so it cannot
    // overflow.
    return getShare() - o.getShare();
  }
}
