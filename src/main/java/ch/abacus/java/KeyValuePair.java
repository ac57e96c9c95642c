package ch.abacus.java;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * immutable key/value pair with equals/hashCode/toString, ordered by its key<br>
 * {@link #setValue(Object)} is not supported
 */
public final class KeyValuePair <K extends Comparable<K>, V>  implements  Comparable<KeyValuePair<K,V>>, KeyValueInterface<K, V>, Map.Entry<K,V>  {
	
	private final K mKey; //never null
	private final V mValue; // may be null
	
    /**
     * construct an immutable key/value pair.<br>
     * @param first the key, must not be null
     * @param last the value, may be null
     */    
    public KeyValuePair(@Nonnull K first,V last) {
		// Not checked for null; a null key fails later in hashCode and compareTo.
		mKey = first;
		mValue = last;
	}
    
    public KeyValuePair(@Nonnull K first) {
		mKey = first;
		mValue = null;
	}	
    
    @Nonnull
    public K getKey() {
		return mKey;
	}
	public V getValue() {
		return mValue;
	}

	public boolean isNullValue()
    {
        return mValue == null;
    }

    /** returns a new pair with the new value, or this pair if the value is unchanged */
    public KeyValuePair<K, V> updateValue(V newValue) {
        // Returns the same instance when unchanged; KeyValueStore.set tests identity to detect a
        // change.
        return !ObjectUtil.equals(mValue, newValue) ? new KeyValuePair<>(mKey, newValue) : this;
    }

    /**
     * Requires the same class and compares both key and value, whereas compareTo looks at the key
     * only.
     */
    @Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		KeyValuePair<?, ?> that = (KeyValuePair<?, ?>) o;

		return Objects.equals(mKey, that.mKey) && Objects.equals(mValue, that.mValue);
	}

	@Override
	public int hashCode() {
		int result = mKey.hashCode();
		result = 31 * result + (mValue != null ? mValue.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return mKey + "="+mValue;
	}
	@Override
	public int compareTo(KeyValuePair<K,V> o) {
		return mKey.compareTo(o.getKey());
	}

	/**
	 * Throws even though Map.Entry allows setValue.
	 */
	@Override public V setValue(V value) {
		throw new IllegalStateException("Unmodifiable");
	}

	@Nonnull
	public static KeyValuePair<String,String> parseString(String valueList) {
		return StringUtil.parseKeyValue(valueList);
	}
}
