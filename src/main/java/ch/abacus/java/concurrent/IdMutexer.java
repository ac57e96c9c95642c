/*
 * Returns one shared String instance per distinct id value for use as a synchronized monitor; the
 * weak map lets the entry disappear once nobody holds that instance.
 */
package ch.abacus.java.concurrent;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

// Ensures equal strings use the same mutex.
public class IdMutexer
{
	private final static WeakHashMap<String, WeakReference<String>> mMutexes = new WeakHashMap<>();

	public static Object getMutex(final String id)
	{
		synchronized (mMutexes) {
			WeakReference<String> obj = mMutexes.get(id);
			String mutex;
			if (null != obj) {
				mutex = obj.get();
				if (null != mutex)
					return mutex;
			}
			mMutexes.put(id, new WeakReference<>(id));
		}
		return id;
	}
}
