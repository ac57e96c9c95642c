/*
 * Collects string key/value pairs through chained add calls and produces either a
 * java.util.Properties or a PropertiesProvider snapshot of them. A later add with the same name
 * overwrites the earlier value.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.NonEmpty;

import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PropertiesBuilder {
  private final HashMap<String, String> mProperties = new HashMap<>();

  public PropertiesBuilder add(@Nonnull @NonEmpty String name, String value) {
    // A null value is skipped rather than stored, so it neither adds the key nor removes an
    // earlier value.
    if (value != null)
      mProperties.put(name, value);
    return this;
  }

  public PropertiesBuilder add(@Nonnull @NonEmpty String name, int value) {
    mProperties.put(name, String.valueOf(value));
    return this;
  }

  public PropertiesBuilder add(@Nonnull @NonEmpty String name, boolean value) {
    mProperties.put(name, String.valueOf(value));
    return this;
  }

  /**
   * Each call returns a new Properties object filled from the current map.
   */
  public Properties buildProperties() {
    final Properties properties = new Properties();
    properties.putAll(mProperties);
    return properties;
  }

  public PropertiesProvider buildPropertiesProvider() {
    return new PropertiesProvider() {
      @SuppressWarnings("unchecked")
      private final HashMap<String, String> mCopyOfProperties = (HashMap<String, String>) mProperties.clone();

      @Override
      public boolean containsKey(@Nullable String key) {
        return mCopyOfProperties.containsKey(key);
      }

      @Override
      @Nullable
      public String getProperty(@Nullable String key) {
        return mCopyOfProperties.get(key);
      }

      @Override
      @Nullable
      public String getProperty(@Nullable String key, @Nullable String defaultValue) {
        final String result = getProperty(key);
        return result != null ? result : defaultValue;
      }

      @Override
      @Nonnull
      public Set<String> propertyNames() {
        // The key set of the provider's own copy, not of the builder's map.
        return mCopyOfProperties.keySet();
      }
    };
  }
}
