package ch.abacus.java;

/**
 * Releases objects of a type, the counterpart of {@link Creator} (both are joined in
 * {@link Factory}).
 *
 * @param <T> the type of the disposed objects
 */
@FunctionalInterface
public interface Disposer<T> {
    /**
     * Releases the resources held by the given object; it must not be used afterwards.
     *
     * @param object the object to dispose
     */
    void dispose(T object);
}
