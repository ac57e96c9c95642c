/*
 * Read access to string properties by key, with an optional default and the set of known names.
 */
package ch.abacus.java;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface PropertiesProvider {
  boolean containsKey(@Nullable String key);

  @Nullable
  String getProperty(@Nullable String key);

  @Nullable
  String getProperty(@Nullable String key, @Nullable String defaultValue);

  @Nonnull Set<String> propertyNames();
}
