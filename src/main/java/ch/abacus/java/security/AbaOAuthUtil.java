package ch.abacus.java.security;

/**
 * OAUTH 3-leg Callback URL
 */
@SuppressWarnings("unused")
public class AbaOAuthUtil {
  public static final String OAUTH_CALLBACK = "/oauthcb";

  public static String getOauthCallback(int localPort) {
    return "http://localhost:" + localPort + OAUTH_CALLBACK;
  }
}
