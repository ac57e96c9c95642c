package ch.abacus.java;

/**
 * A class that can be reused (That does not necessarely mean that it can be reset).
 */
public interface Reusable {
    /**
     * Unlike Resettable.reset, this need not restore the freshly constructed state, only one fit
     * for reuse.
     */
    void resetForReuse();
}
