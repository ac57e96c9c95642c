package ch.abacus.java;

/**
 * The interface to a simple setter method.
 *
 * @param <T> the type to which the value is set.
 */
public interface SetInterface<T> {
    /**
     * Assigns the given value to whatever this setter targets.
     */
    void set(T value);
}
