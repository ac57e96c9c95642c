/*
 * Declares a single operation that adds a value under a key and returns a value of the map's value
 * type.
 */
package ch.abacus.java;

public interface MapAppendable<K, V> {
	V add(K key, V value);
}
