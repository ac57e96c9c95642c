package ch.abacus.java;

/**
 * @param <T> the type of input object to accept
 */
@FunctionalInterface
public interface Acceptable<T> {

    /**
     * Returns the true status for the matching criteria.
     *
     * @param t the input value for for which we want to match
     * @return true if the input value matches
     */
    boolean accept( T t );

}
