package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;

import java.util.IdentityHashMap;

import javax.annotation.Nullable;

/**
 * A simple identity HashSet implementation
 *
 * @see IdentityHashMap
 */
@Reviewed("false positive; NONE")
public class IdentitySet {
    /**
     * Every key maps to this marker, so a null result from put means the key was absent.
     */
    private static final Object NONE = new Object();
    private final IdentityHashMap<Object, Object> idMap = new IdentityHashMap<Object, Object>();

    /**
     * Puts this object instance into the set.
     *
     * @return true if the same object instance was not yet contained in the Set
     */
    public boolean tryPut(@Nullable Object object) {
        // Returns true only for the first put of an instance. Null is accepted as an element.
        return idMap.put(object, NONE) == null;
    }

    /**
     * Checks if the given object instance was already added to this collection
     */
    public boolean contains(@Nullable Object object) {
        return idMap.containsKey(object);
    }
    
    /**
     * Same effect as tryPut, without reporting whether the instance was new.
     */
    public void add(@Nullable Object object) {
        if (!idMap.containsKey(object))
            idMap.put(object, NONE);
    }

    public void remove(@Nullable Object object) {
        idMap.remove(object);
    }

}
