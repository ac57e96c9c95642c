package ch.abacus.java.security;

import ch.abacus.java.Base64Coder;
import ch.abacus.java.ExceptionUtil;
import ch.abacus.java.FileUtil;
import ch.abacus.java.StringUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.PasswordAuthentication;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * simple/basic username and password tuple
 */
@SuppressWarnings("unused")
public record BasicAuthentication(@Nonnull String user, @Nullable String key) {
  @Override
  public @Nonnull String toString() {
    // Masks the secret, even when key is null, so the value can be logged.
    return user + ":***";
  }

  /**
   * Example: user "a" and key "b" encode "a:b". A null key encodes only the user, without a colon.
   */
  public @Nonnull String toBasicAuthString() {
    return "Basic " + Base64Coder.encodeUTF8(key != null ? user + ":" + key
                                                         : user);
  }

  @Nonnull
  public static BasicAuthentication fromProperties(@Nonnull Properties properties) {
    return fromProperties(null, properties);
  }

  @Nonnull
  public static BasicAuthentication fromProperties(@Nullable String prefix,
                                                   @Nonnull Properties properties) {
    // When StringUtil.is accepts a prefix such as "db", the keys become "db.user" and
    // "db.authorization"; otherwise they are plain "user" and "authorization".
    String userKey = (StringUtil.is(prefix) ? prefix + "." : "") + "user";
    String user = properties.getProperty(userKey);
    if (user == null) {
      throw new IllegalArgumentException("Missing user");
    }
    String authKey = (StringUtil.is(prefix) ? prefix + "." : "") + "authorization";
    // A missing authorization property is passed on as null.
    return new BasicAuthentication(user, CryptUtil.deObfuscateN(properties.getProperty(authKey)));
  }

  @Nonnull
  public static BasicAuthentication fromProperties(@Nullable String prefix,
                                                   @Nonnull File propertiesFile)
    throws IOException {
    // A missing file is reported as IllegalStateException, which is kept apart from the
    // IOException raised while reading.
    if (!propertiesFile.exists()) {
      throw new IllegalStateException("Missing '" + propertiesFile + "'");
    }
    Properties properties = new Properties();
    try (FileReader reader = new FileReader(propertiesFile)) {
      properties.load(reader);
    }
    return fromProperties(prefix, properties);
  }

  @Nonnull
  public static BasicAuthentication fromAbaUserHome(@Nullable String prefix) {
    try {
      // Reads the file ".abacus_authorizations" in the user home directory, and wraps an
      // IOException as an unchecked exception.
      return fromProperties(prefix, new File(FileUtil.getUserHome(),
                                            ".abacus_authorizations"));
    } catch (IOException e) {
      throw ExceptionUtil.toUnchecked(e);
    }
  }

  @Nonnull
  public static BasicAuthentication fromENV(@Nonnull String userKey,
                                            @Nonnull String authKey) {
    String user = System.getenv(userKey);
    if (user == null) {
      throw new IllegalArgumentException("Missing user");
    }
    return new BasicAuthentication(user, CryptUtil.deObfuscateN(System.getenv(authKey)));
  }

  @Nonnull
  public static BasicAuthentication fromAbacusJenkinsENV(@Nonnull String id) {
    // Example: id "X" reads the variables X_USER and X_PW.
    String user = System.getenv(id + "_USER");
    if (user == null) {
      throw new IllegalArgumentException("Missing user");
    }
    return new BasicAuthentication(user, CryptUtil.deObfuscateN(System.getenv(id + "_PW")));
  }

  @Nonnull
  public static BasicAuthentication from(@Nonnull PasswordAuthentication passwordAuthentication) {
    return new BasicAuthentication(passwordAuthentication.getUserName(),
                                   new String(passwordAuthentication.getPassword()));
  }

}
