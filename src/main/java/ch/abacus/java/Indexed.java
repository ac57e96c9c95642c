package ch.abacus.java;

/**
 * Defines an interface for all classes that have a index.
 */
@FunctionalInterface
public interface Indexed
{
    /**
     * Returns index.
     *
     * @return index
     */
    int getIndex();
}
