package ch.abacus.java.concurrent;

import ch.abacus.java.MapItemCreator;

import javax.annotation.Nonnull;

/**
 * Thread safe item provider. Instances of this interface allow to
 * deal with creating/releasing items keyed by some id.
 *
 * @param <K> The key type of the item.
 * @param <V> The value type of the item.*/
public interface ConcurrentItemProvider<K, V>
{
    /**
     * Create respectively return the item registered under the specified key.
     *
     * @param key     The item key.
     * @param creator The method to be called when value is absent.
     * @return The registered item.*/
    @Nonnull
    V createIfAbsent(@Nonnull K key, @Nonnull MapItemCreator<K, V> creator);

    /**
     * Release the item that is registered under the specified key, upon finishing.
     *
     * @param key The item key.*/
    void release(K key);
}
