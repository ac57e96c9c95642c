/*
 * Holds a browser command-line switch constant, sets the jxbrowser.license.key system property,
 * and reads two boolean flags from system properties.
 */
package ch.abacus.java.jxbrowser;

public final class JxBrowserUtil {
  /** @noinspection SpellCheckingInspection*/
  public static final String DISABLE_GOOGLE_REQUESTS = "--disable-features=OptimizationGuideModelDownloading," +
      "OptimizationHintsFetching,OptimizationTargetPrediction,OptimizationHints";

  private JxBrowserUtil() {}

  /**
   * Sets up the license.
   */
  public static void initLicense() {
    System.setProperty(
        "jxbrowser.license.key",
        "YOUR_JXBROWSER_LICENSE_KEY");
  }

  /**
   * True only for the value "true" in any letter case; an unset property or any other value gives
   * false.
   */
  public static boolean isDisableSandbox() {
    return "true".equalsIgnoreCase(System.getProperty("ch.abacus.BasicBrowserEngine.disableSandbox"));
  }

  public static boolean isDoNotDeElevate() {
    return "true".equalsIgnoreCase(System.getProperty("ch.abacus.BasicBrowserEngine.doNotDeElevate"));
  }
}
