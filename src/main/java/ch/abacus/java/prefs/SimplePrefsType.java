/*
 * Converts one value to and from a named entry of a preferences node; read also receives the class
 * to produce.
 */
package ch.abacus.java.prefs;

import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** @param <ValueType>Target data type */
public interface SimplePrefsType<ValueType> {

  @Nullable
  ValueType read(Preferences preferences, String name, @Nonnull Class targetType);

  void write(Preferences preferences, String name, @Nonnull ValueType value);
}
