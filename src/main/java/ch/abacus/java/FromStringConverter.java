package ch.abacus.java;

import javax.annotation.Nonnull;

/**
 * A converter from string which cannot return null.
 */
@FunctionalInterface
public interface FromStringConverter<T> {

    /**
     * @param value
     *        The string to convert
     * @return the converted object
     */
    @Nonnull
    T fromString(String value);
}
