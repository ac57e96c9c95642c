package ch.abacus.java;

/**
 * consumes a key/value pair
 */
@FunctionalInterface
public interface KeyValueHandler<K,V> {
	/** consume a key/value pair */
	void handle(K key, V value); 
}
