package ch.abacus.java;

/**
 * Implemented by objects that can tell whether they hold any content, so callers such as
 * ObjectUtil and StringTableBuilder can test emptiness without knowing the concrete type.
 */
public interface Emptyable {
    /**
     * @return true if this object holds no content
     */
    boolean isEmpty();
}
