/*
 * Delegates every set operation to a key set backed by a ConcurrentHashMap, so AbstractSet's bulk
 * methods inherit its thread safety. Adding or looking up null throws a NullPointerException, as
 * the map allows no null keys, and size is only a snapshot while other threads change the set.
 */
package ch.abacus.java.concurrent;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A thread-safe hash set over the keys of a {@link ConcurrentHashMap}. Its iterator never throws
 * a ConcurrentModificationException and may or may not show changes made while iterating. Null
 * elements are not allowed.
 */
@ThreadSafe
public class ConcurrentHashSet<E> extends AbstractSet<E> {

    private final Set<E> mSet = ConcurrentHashMap.newKeySet();

    @Override
    public boolean add(@Nonnull E e) {
        return mSet.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return mSet.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return mSet.contains(o);
    }

    @Override
    @Nonnull
    public Iterator<E> iterator() {
        return mSet.iterator();
    }

    @Override
    public int size() {
        return mSet.size();
    }
}
