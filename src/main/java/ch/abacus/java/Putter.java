/*
 * Functional interface that stores one value under a key.
 */
package ch.abacus.java;

@FunctionalInterface
public interface Putter<K,V>
{
  void put(K key, V value);
}
