package ch.abacus.java;

/**
 * Converts a value of the source type into a value of the destination type.
 *
 * @param <S> the source type
 * @param <D> the destination type
 */
@FunctionalInterface
public interface Converter<S, D> {
    /**
     * @param sourceValue the value to convert
     * @return the converted value; implementations may return null where their callers allow it
     */
    D convert(S sourceValue);
}
