package ch.abacus.java.net;

/**
 * Interface for setting url scheme.
 *<p>
 * Scheme should be something like http or also socks.
 */
public interface SetSchemeInterface {
  /**
   * Implementations receive a scheme name such as http or socks.
   */
  void setScheme(String scheme);
}
