package ch.abacus.java;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Proxy for a map. The methods are redirected to a mutable HashMap or a read only map, the so called proxy map. This map tries first to get the key into the mutable
 * (extended) map and then to the proxy map if the key is not already set in the mutable map. The remove method is ONLY applied to the mutable map!
 * <p>
 * Methods which requires to iterate all keys are copying them to a local set which may have a performance impact if too many elements are present.
 *
 */
public class MapProxy<K, V> implements Map<K, V> {

	/** the lock for locking each single action */
	private final ReentrantLock			mLock	= new ReentrantLock();

	/** the map to look for inside the get method */
	private final Map<K, V>				mProxy;

	/**
	 * the (local) lazy loading map. this will be created as soon as {@link #put(Object, Object)} or {@link #putAll(Map)}
	 * methods are invoked!
	 */
	private HashMap<K, V>				mMap;

	/**
	 *
	 * @param proxy
	 *            the map to proxy
	 */
	public MapProxy(@Nullable Map<K, V> proxy) {
		mProxy = proxy;
	}

	@Override
	public void clear() {
		mLock.lock();
		try {
			// Drops only the local overrides; proxy entries remain, so isEmpty can still be false
			// afterwards.
			mMap = null;
		}finally {
			mLock.unlock();
		}
	}

	@Override
	public boolean containsKey(Object key) {
		mLock.lock();
		try {
			if (mMap != null) {
				boolean result = mMap.containsKey(key);
				if (result) {
					return true;
				}
			}
		}finally {
			mLock.unlock();
		}
		// The proxy map is read after the lock is released, so its own thread behaviour applies.
		// The lock guards only the local map.
		return (mProxy != null && mProxy.containsKey(key));
	}

	@Override
	public boolean containsValue(Object value) {
		mLock.lock();
		try {
			if (mMap != null) {
				boolean result = mMap.containsValue(value);
				if (result) {
					return true;
				}
			}
		}finally {
			mLock.unlock();
		}
		return (mProxy != null && mProxy.containsValue(value));
	}

	@Override
	@Nonnull
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		HashSet<Entry<K, V>> result = new HashSet<>();
		mLock.lock();
		try {
			if (mMap != null) {
				result.addAll(mMap.entrySet());
				if (mProxy != null) {
					for (Entry<K, V> e : mProxy.entrySet()) {
						if (!mMap.containsKey(e.getKey())) {
							result.add(e);
						}
					}
				}
				return result;
			}
		}finally {
			mLock.unlock();
		}
		if (mProxy != null) {
			result.addAll(mProxy.entrySet());
		}
		return result;
	}

	@Override
	public V get(Object key) {
		mLock.lock();
		try {
			if (mMap != null) {
				// Uses containsKey rather than a null check, so a null stored locally hides the
				// proxy's value.
				if (mMap.containsKey(key)) {
					return mMap.get(key);
				}
			}
		}finally {
			mLock.unlock();
		}
		return (mProxy != null ? mProxy.get(key) : null);
	}

	@Override
	public boolean isEmpty() {
		mLock.lock();
		try {
			if (mMap != null) {
				if (!mMap.isEmpty()) {
					return false;
				}
			}
		}finally {
			mLock.unlock();
		}
		return (mProxy == null || (mProxy.isEmpty()));
	}

	@Override
	@Nonnull
	public Set<K> keySet() {
		// The returned sets are copies, so changes to them reach neither map. Each call locks on
		// its own, so a sequence of calls is not atomic.
		HashSet<K> result = new HashSet<>();
		if (mProxy != null) {
			result.addAll(mProxy.keySet());
		}
		mLock.lock();
		try {
			if (mMap != null) {
				result.addAll(mMap.keySet());
			}
		}finally {
			mLock.unlock();
		}
		return result;
	}

	@Override
	public V put(K key, V value) {
		mLock.lock();
		try {
			if (mMap == null) {
				mMap = new HashMap<>();
			}
			return mMap.put(key, value);
		}finally {
			mLock.unlock();
		}
	}

	@Override
	public void putAll(@Nonnull Map<? extends K, ? extends V> t) {
		mLock.lock();
		try {
			if (mMap == null) {
				mMap = new HashMap<>();
			}
			mMap.putAll(t);
		}finally {
			mLock.unlock();
		}
	}

	@Override
	public V remove(Object key) {
		mLock.lock();
		try {
			// Only local entries are removed. A key known only to the proxy stays visible, and
			// removing a local override uncovers the proxy's value again.
			return (mMap != null ? mMap.remove(key) : null);
		}finally {
			mLock.unlock();
		}
	}

	@Override
	public int size() {
		int size;
		List<K> keys;
		mLock.lock();
		try {
			if (mMap != null) {
				size = mMap.size();
				keys = new ArrayList<>(mMap.keySet());
			} else {
				size = 0;
				keys = null;
			}
		}finally {
			mLock.unlock();
		}
		if (mProxy == null) {
			return size;
		} else {
			// keys present in both maps are counted once
			size += mProxy.size();
			// E.g. local {a,b} and proxy {b,c,d} give 2 + 3 - 1 = 4.
			if (keys != null) {
				for (K k : keys) {
					if (mProxy.containsKey(k)) {
						size--;
					}
				}
			}
			return size;
		}
	}

	@Override
	@Nonnull
	public Collection<V> values() {
		// Values of proxy keys shadowed by local entries are left out. Equal values may still
		// appear more than once.
		ArrayList<V> result = new ArrayList<>();
		mLock.lock();
		try {
			if (mMap != null) {
				result.addAll(mMap.values());
				if (mProxy != null) {
					for (Entry<K, V> e : mProxy.entrySet()) {
						if (!mMap.containsKey(e.getKey())) {
							result.add(e.getValue());
						}
					}
				}
				return result;
			}
		}finally {
			mLock.unlock();
		}
		if (mProxy != null) {
			result.addAll(mProxy.values());
		}
		return result;
	}
}
