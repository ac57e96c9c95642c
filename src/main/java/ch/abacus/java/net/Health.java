/*
 * Value object that pairs a host's health flag with a percentage share; the share is stored as
 * given, with no range check.
 */
package ch.abacus.java.net;

/**
 * Immutable health state of a host: whether it is healthy and its share in percent.
 *
 * @see ProxyHealth
 */
public final class Health {
  private final boolean mHealthy;
  private final int mShare;

  /**
   * Create a health state.
   *
   * @param healthy True, if the host works.
   * @param share The share in percent (0 to 100).
   */
  public Health(boolean healthy, int share) {
    mHealthy = healthy;
    mShare = share;
  }

  /** Return true, if the health is ok. */
  public boolean isHealthy() {
    return mHealthy;
  }

  /** Return the share in percent. */
  public int getShare() {
    return mShare;
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    // Gives, for example, "healthy 50%" or "unhealthy 0%".
    return (mHealthy ? "healthy " : "unhealthy ") + mShare + "%";
  }
}
