package ch.abacus.java;

/**
 * Interface for creating item for missing keys.
 * <p>
 * Sub class must implement this as needed. Return 'null' if a map should contain null values!
 * <p>
 *
 * @param	<K>	the key type
 * @param	<V>	the value type
 */
public interface MapItemCreator<K,V> {

	/**
	 * This method will only be invoked if the given key is not contained in the map.
	 *
	 * @param key
	 *            the key to get the missing value for
	 * @return the value created for the key
	 */
    V create(K key);
}
