package ch.abacus.java;

/**
 * Implemented by objects that hold resources (e.g. windows) which are released by
 * {@link #dispose()}.
 */
public interface Disposable {
    /**
     * Releases the resources of this object.
     */
    void dispose();
}
