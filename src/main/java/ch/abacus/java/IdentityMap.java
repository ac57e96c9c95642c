/*
 * Thin wrapper over IdentityHashMap, so keys match only when they are the same instance, not when
 * equals holds. Both methods delegate directly.
 */
package ch.abacus.java;

import java.util.IdentityHashMap;
import java.util.function.Function;

public class IdentityMap {

    private final IdentityHashMap<Object, Object> mIdentityHashMap = new IdentityHashMap<>();

    public Object computeIfAbsent(Object object, Function<Object, Object> mappingFunction) {
        return mIdentityHashMap.computeIfAbsent(object, mappingFunction);
    }

    public Object put(Object object, Object proxy) {
        return mIdentityHashMap.put(object, proxy);
    }
}
