package ch.abacus.java;

import ch.abacus.java.concurrent.PeriodicTaskExecutor;
import ch.abacus.java.concurrent.Task;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Registry that stores objects as weak references. <br>
 * Removes entries automatically when there are no more references.
 *
 * @param <K> Key
 * @param <V> Value (weakly held)
 */
public final class WeakRegistry<K, V> {

    private final Map<K, WeakReference<V>> mValsByKey = New.map();
    /**
     * References created by register() are enqueued here once the collector clears them.
     */
    private ReferenceQueue<V> mWeakRefQueue = new ReferenceQueue<>();

    public interface KeyAccessor<K, V> {
        K keyFor(V value);
    }

    /**
     * @param keyAccessor knows how to create the key for the stored object.
     */
    public WeakRegistry(KeyAccessor<K, V> keyAccessor) {
        // check for GC'ed objects and clean up the registry every second
        PeriodicTaskExecutor.global().repeatWithPause(1000L, new Task() {

            /** prune unused objects */
            @Override public void run() throws Exception {

                Reference<? extends V> ref;
                // Each run drains every enqueued reference. Runs repeat with a pause of 1000 ms.
                while ((ref = mWeakRefQueue.poll()) != null) {
                    V val = ref.get();
                    if (null != val) {
                        mValsByKey.remove(keyAccessor.keyFor(val));
                    } else {
                        // enqueued weak references are already cleared, so drop the entry holding this reference
                        mValsByKey.values().remove(ref);
                    }
                }
            }
        });
    }

    /**
     * Retrieve value from registry if it is known there.
     *
     * @param key key of value
     * @return the found value or else {@code null}
     */
    @CheckForNull
    public V find(@Nonnull K key) {
        WeakReference<V> foundRef = mValsByKey.get(key);
        if (null == foundRef) {
            return null;
        }
        V found = foundRef.get();
        if (null == found) {
            // A cleared entry is dropped on lookup, before the periodic cleanup reaches it.
            mValsByKey.remove(key);
            return null;
        }
        return found;
    }

    /**
     * (Re)-register the passed value with the given key.
     *
     * @param key unique key
     * @param val value to register
     * @return the newly registered value
     */
    public V register(@Nonnull K key, @Nonnull V val) {
        // Replaces any earlier reference for the key. The cleanup removes entries by their
        // reference object, so the replaced reference cannot evict this one.
        mValsByKey.put(key, new WeakReference<>(val, mWeakRefQueue));
        return val;
    }

    /**
     * Returns a list with all live objects in the registry. Objects will be strongly referenced in the result.
     * 
     * @return list of objects
     */
    @Nonnull
    public List<V> valueList() {
        ArrayList<V> result = new ArrayList<>();
        // Snapshot of live values. They stay strongly reachable while the caller holds the list.
        for (WeakReference<V> wr : mValsByKey.values()) {
            V v = wr.get();
            if (v != null) {
                result.add(v);
            }
        }
        return result;
    }
    
    /**
     * Removes the value with the given ID.
     * @param key the value ID
     */
    public void remove(@Nonnull K key) {
        // The removed reference may still be enqueued later. The cleanup then finds no entry for
        // it.
        mValsByKey.remove(key);
    }
}
