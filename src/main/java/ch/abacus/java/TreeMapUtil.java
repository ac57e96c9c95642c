/*
 * Tests whether a TreeMap with String keys holds any key starting with a given prefix. It reads
 * the map's private red-black tree through reflection and follows a single path from the root
 * instead of scanning all keys.
 */
package ch.abacus.java;

import java.lang.reflect.Field;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class TreeMapUtil
{
	private TreeMapUtil()
	{}

	private static final Field TREE_MAP_ROOT            = ReflectionUtil.getAccessibleField(TreeMap.class, "root");
	private static final Class TREE_MAP_ENTRY_CLASS     = ReflectionUtil.getInnerClass(TreeMap.class, "Entry");
	private static final Field TREE_MAP_ENTRY_KEY       = ReflectionUtil.getAccessibleField(TREE_MAP_ENTRY_CLASS, "key");
	private static final Field TREE_MAP_ENTRY_RIGHT     = ReflectionUtil.getAccessibleField(TREE_MAP_ENTRY_CLASS, "right");
	private static final Field TREE_MAP_ENTRY_LEFT      = ReflectionUtil.getAccessibleField(TREE_MAP_ENTRY_CLASS, "left");

	public static boolean containsStartsWith(@Nonnull final TreeMap<String,?> map, @Nullable final String k)
	{
		if (k == null) {
			return false;
		}

		Object p = ReflectionUtil.getFieldValue(map, TREE_MAP_ROOT);
		while (p != null) {
			String key = (String) ReflectionUtil.getFieldValue(p, TREE_MAP_ENTRY_KEY);

			if (key.startsWith(k)) {
				return true;
			}

			// The descent assumes natural String order: a key below k leads right, and a key above
			// k that does not start with k leads left. With root "banana" and k "ch", the walk
			// goes right to "cherry" and returns true.
			int cmp = k.compareTo(key);
			if (cmp < 0) {
				p = ReflectionUtil.getFieldValue(p, TREE_MAP_ENTRY_LEFT);
			} else if (cmp > 0) {
				p = ReflectionUtil.getFieldValue(p, TREE_MAP_ENTRY_RIGHT);
			} else
				break;
		}
		return p != null && ((String)ReflectionUtil.getFieldValue(p, TREE_MAP_ENTRY_KEY)).startsWith(k);
	}
}
