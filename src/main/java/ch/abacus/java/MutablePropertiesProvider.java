/*
 * Properties provider that also accepts writes through setProperty. EMPTY is a shared no-op
 * instance that stores nothing and reports no keys, for callers that need a provider without any
 * backing data.
 */
package ch.abacus.java;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface MutablePropertiesProvider extends PropertiesProvider
{
   /**
    * Writes are discarded, containsKey is always false, lookups give null or the supplied default,
    * and the name set is empty.
    */
   MutablePropertiesProvider EMPTY = new MutablePropertiesProvider()
   {
      @Override
      public String setProperty(@Nonnull String key, @Nonnull String value)
      {
         return null;
      }


      @Override
      public boolean containsKey(@Nullable String key)
      {
         return false;
      }


      @Override
      public String getProperty(@Nullable String key)
      {
         return null;
      }


      @Nullable
      @Override
      public String getProperty(@Nullable String key, @Nullable String defaultValue)
      {
         return defaultValue;
      }


      @Nonnull
      @Override
      public Set<String> propertyNames()
      {
         return CollectionUtil.emptySet();
      }
   };


   /**
    * Both key and value are declared non-null; EMPTY returns null from this method.
    */
   String setProperty(@Nonnull String key, @Nonnull String value);
}
