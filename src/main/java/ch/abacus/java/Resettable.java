package ch.abacus.java;

/**
 * A class that can reset itself. After a call to reset(), the Object is again as it was when it was returned by the
 * constructor.
 */
@FunctionalInterface
public interface Resettable {
    /**
     * As the only abstract method, this lets a lambda or method reference act as a Resettable.
     */
    void reset();
}
