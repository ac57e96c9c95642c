/*
 * Presents a Properties object as a read-only Map of strings: queries delegate to the wrapped
 * Properties, while each mutator throws IllegalStateException. Changes made to the underlying
 * Properties elsewhere show through. values and entrySet build fresh unmodifiable snapshots on
 * each call.
 */
package ch.abacus.java;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class UnmodifiableStringProperties extends AbstractMap<String, String>
{
	private final Properties  mProperties;

	public UnmodifiableStringProperties(@Nullable final Properties properties)
	{
		// A null argument yields an empty map instead of failing.
		mProperties = properties != null ? properties : new Properties();
	}

	@Override
	public int size()
	{
		return mProperties.size();
	}

	@Override
	public boolean isEmpty()
	{
		return mProperties.isEmpty();
	}

	@Override
	public boolean containsKey(final Object key)
	{
		return mProperties.containsKey(key);
	}

	@Override
	public boolean containsValue(final Object value)
	{
		return mProperties.containsValue(value);
	}

	@Override
	public String get(final Object key)
	{
		// The key is converted to text first, so a null key looks up "null"; getProperty also
		// consults the Properties defaults.
		return mProperties.getProperty(String.valueOf(key));
	}

	@Override
	public String put(final String key, final String value)
	{
		throw new IllegalStateException("Unmodifiable");
	}

	@Override
	public String remove(final Object key)
	{
		throw new IllegalStateException("Unmodifiable");
	}

	@Override
	public void putAll(final Map<? extends String, ? extends String> m)
	{
		throw new IllegalStateException("Unmodifiable");
	}

	@Override
	public void clear()
	{
		throw new IllegalStateException("Unmodifiable");
	}

	@Override
	public Set<String> keySet()
	{
		// stringPropertyNames includes keys from the defaults and only pairs whose key and value
		// are both strings.
		return Collections.unmodifiableSet(mProperties.stringPropertyNames());
	}

	@Override
	public Collection<String> values()
	{
		// Values are collected into a list, so duplicate values are kept.
		return mProperties.values().stream().map(String::valueOf).collect(Collectors.toUnmodifiableList());
	}

	@Override
	public Set<Entry<String, String>> entrySet()
	{
		return mProperties.entrySet().stream()
			.map(t -> new KeyValuePair<>(String.valueOf(t.getKey()), String.valueOf(t.getValue())))
			.collect(Collectors.toUnmodifiableSet());
	}
}
