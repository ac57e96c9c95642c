package ch.abacus.java.prefs;

import java.util.prefs.Preferences;

import javax.annotation.Nonnull;

/**
 * Implement for complex value types stored in preferences.
 */
public interface ComplexPrefsType<ValueType> {

	/**
	 * read fills the given non-null value from the node instead of returning a new one.
	 */
	void read(final Preferences node, @Nonnull final ValueType pValue);

	void write(final Preferences node, @Nonnull final ValueType pValue);

}
