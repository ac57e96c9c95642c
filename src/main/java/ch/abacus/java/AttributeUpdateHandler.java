package ch.abacus.java;

/**
 * interface for handling attribute updates
 */
public interface AttributeUpdateHandler<T> {
    /**
     * Receives both the previous and the new value of the named attribute.
     */
    void attributeUpdated(String attributeName, T oldValue, T value);
}
