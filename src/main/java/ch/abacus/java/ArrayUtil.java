/*
 * Static helpers for arrays: lookups that tolerate null and out-of-range indices, length and
 * emptiness checks, copying, concatenation, insertion and removal for byte, String and generic
 * arrays, text rendering, and parsing of key=value argument lists. Null or empty results are
 * mostly folded onto shared zero-length constants. Many methods return one of their inputs
 * unchanged, not a copy, when nothing needs adding or removing, so a result may share storage with
 * an argument. Generic helpers such as create and trim obtain empty results from emptyArray, whose
 * concurrent per-class cache is seeded with the public constants. Parsing, rendering and numeric
 * conversions are handed to StringUtil and IntUtil.
 */
package ch.abacus.java;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ArrayUtil {

    /**
     * Zero-length arrays cannot be modified, so one instance per type is shared by every method
     * below that returns an empty result.
     */
    public static final boolean[] EMPTY_BOOLEAN_ARRAY = new boolean[0];
    public static final Boolean[] EMPTY_BOOLEANS_ARRAY = new Boolean[0];
    public static final int[] EMPTY_INT_ARRAY = new int[0];
    public static final Integer[] EMPTY_INTEGER_ARRAY = new Integer[0];
    public static final long[] EMPTY_LONG_ARRAY = new long[0];
    public static final Long[] EMPTY_LONGS_ARRAY = new Long[0];
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    public static final char[] EMPTY_CHAR_ARRAY = new char[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class[0];
    
    /**
     * Maps a component class to its shared zero-length array. The static block seeds it so that
     * emptyArray returns the same instances as the public constants for these six classes; any
     * other class is added on first request.
     */
    private static final ConcurrentHashMap<Class<?>,Object[]> EMPTY_ARRAY_CACHE = new ConcurrentHashMap<Class<?>, Object[]>();

    static {
        EMPTY_ARRAY_CACHE.put(Boolean.class, EMPTY_BOOLEANS_ARRAY);
        EMPTY_ARRAY_CACHE.put(Integer.class, EMPTY_INTEGER_ARRAY);
        EMPTY_ARRAY_CACHE.put(Long.class, EMPTY_LONGS_ARRAY);
        EMPTY_ARRAY_CACHE.put(String.class, EMPTY_STRING_ARRAY);
        EMPTY_ARRAY_CACHE.put(Object.class, EMPTY_OBJECT_ARRAY);
        EMPTY_ARRAY_CACHE.put(Class.class, EMPTY_CLASS_ARRAY);
    }
    
    private ArrayUtil() {
        // do nothing
    }

    /**
     * Returns defaultValue for a null array or for any index outside 0..length-1 instead of
     * throwing; for example, index 3 on a three-element array yields defaultValue.
     */
    public static int get(@Nullable final int[] intArray, final int index, final int defaultValue) {
        if (intArray != null && index >= 0 && index < intArray.length) {
            return intArray[index];
        }
        return defaultValue;
    }

    /**
     * Uses the same bounds rule; the int default is narrowed by IntUtil.asByte only when it is
     * used.
     */
    public static byte get(@Nullable final byte[] byteArray, final int index, final int defaultValue) {
        if (byteArray != null && index >= 0 && index < byteArray.length) {
            return byteArray[index];
        }
        return IntUtil.asByte(defaultValue);
    }

    /**
     * An out-of-range index or a null array yields the empty string.
     */
    @Nonnull
    public static String get(@Nullable final String[] stringArray, final int index) {
        return get(stringArray, index, "");
    }

    public static <T> T get(@Nullable final T[] array, final int index, @Nullable T defaultValue) {
        if (array != null && index >= 0 && index < array.length) {
            return array[index];
        }
        return defaultValue;
    }
    
    public static <T> boolean isInRange(@Nullable final T[] array, final int index) {
        return (array != null && index >= 0 && index < array.length);
    }
    
    public static <T> int length(@Nullable final T[] array) {
        return array != null ? array.length : 0;
    }
    
    public static int length(@Nullable final int[] array) {
        return array != null ? array.length : 0;
    }
    
    public static int length(@Nullable final long[] array) {
        return array != null ? array.length : 0;
    }
    
    public static int length(@Nullable final byte[] array) {
        return array != null ? array.length : 0;
    }

    public static int length(@Nullable final short[] array) {
        return array != null ? array.length : 0;
    }
    
    public static int length(@Nullable final char[] array) {
        return array != null ? array.length : 0;
    }

    /**
     * Rotates by one step toward higher indices, so the last element moves to the front.
     */
    public static boolean rotateArray(@Nullable final Object[] array) {
        return rotateArray(array, 1);
    }

    /**
     * Rotates in place. A positive count moves elements toward higher indices and wraps the tail
     * to the front; a negative count moves them the other way. The count is reduced modulo the
     * length, so a full turn changes nothing and returns false, as do null, a length of 0 or 1,
     * and a zero count. Example: {a,b,c,d,e} with count 2 saves {d,e}, shifts a..c to indices 2..4
     * and writes the saved pair to 0..1, giving {d,e,a,b,c}; count -1 gives {b,c,d,e,a}.
     */
    public static boolean rotateArray(@Nullable final Object[] array, int count) {
        if (array == null || array.length <= 1 || count == 0) {
            return false;
        }

        // The buffer is sized from the unreduced count, but only its first reduced-count slots are
        // used.
        final Object[] buffer = new Object[Math.abs(count)];

        if (count > 0) {
            count = count % array.length;
            if (count == 0) {
                return false;
            }
            System.arraycopy(array, array.length - count, buffer, 0, count);
            // System.arraycopy behaves as if it copied through a temporary when source and
            // destination overlap, so shifting within the same array is correct.
            System.arraycopy(array, 0, array, count, array.length - count);
            System.arraycopy(buffer, 0, array, 0, count);
        }
        else {
            count = (-count) % array.length;
            if (count == 0) {
                return false;
            }
            System.arraycopy(array, 0, buffer, 0, count);
            System.arraycopy(array, count, array, 0, array.length - count);
            System.arraycopy(buffer, 0, array, array.length - count, count);
        }
        return true;
    }

    @Nonnull
    public static int[] toArrayInt(@Nullable List<Integer> integers) {
        if (integers == null || integers.isEmpty()) {
            return EMPTY_INT_ARRAY;
        }
        final int[] result = new int[integers.size()];
        for (int i=0; i<integers.size();i++) {
            result[i] = integers.get(i);
        }
        return result;
    }
    
    @Nonnull
    public static String[] toArrayString(@Nullable final List<String> strings) {
        if (strings == null || strings.isEmpty()) {
            return EMPTY_STRING_ARRAY;
        }
        final String[] result = new String[strings.size()];
        // toArray fills the presized array in place because its length matches the list size
        // exactly.
        strings.toArray(result);
        return result;
    }
    
    @Nonnull
    public static String[] toArrayString(@Nullable final Set<String> strings) {
        if (strings == null || strings.isEmpty()) {
            return EMPTY_STRING_ARRAY;
        }
        final String[] result = new String[strings.size()];
        strings.toArray(result);
        return result;
    }

    @Nonnull
    public static String[] toArrayString(@Nullable final List<String> strings, final int offset) {
        if (strings == null || strings.isEmpty()) {
            return EMPTY_STRING_ARRAY;
        }
        
        return toArrayString(strings, offset, strings.size() - offset);
    }
    
    @Nonnull
    public static String[] toArrayString(@Nullable final List<String> strings, final int offset, final int count) {
        if (strings == null || strings.isEmpty()) {
            return EMPTY_STRING_ARRAY;
        }
        
        final String[] result = new String[count];
        for (int i=0; i<count;i++) {
            result[i] = strings.get(i + offset);
        }
        return result;
    }
        
    @Nullable
    public static <T> T[] clone(@Nullable final T[] array) {
        return (array != null) ? array.clone() : null;
    }

    /**
     * When array is null, defaultValue itself is returned without being cloned.
     */
    public static <T> T[] clone(@Nullable final T[] array, @Nullable final T[] defaultValue) {
        return (array != null) ? array.clone() : defaultValue;
    }

    @Nullable
    public static int[] clone(@Nullable final int[] array) {
        return (array != null) ? array.clone() : null;
    }

    public static int[] clone(@Nullable final int[] array, @Nullable final int[] defaultValue) {
        return (array != null) ? array.clone() : defaultValue;
    }

    @Nullable
    public static long[] clone(@Nullable final long[] array) {
        return (array != null) ? array.clone() : null;
    }

    public static long[] clone(@Nullable final long[] array, @Nullable final long[] defaultValue) {
        return (array != null) ? array.clone() : defaultValue;
    }

    @Nonnull
    public static String[] insertAtStart(final String element, @Nullable final String[] array) {
        if (array == null || array.length == 0) {
            return new String[]{element};
        }
        
        final String[] newArray = new String[array.length + 1];
        System.arraycopy(array, 0, newArray, 1, array.length);
        newArray[0] = element;
        
        return newArray;
    }

    @Nonnull
    public static String[] insertsAtStart(@Nullable final String[] array, final String... elements) {
        if (array == null || array.length == 0) {
            return (elements == null) ? EMPTY_STRING_ARRAY : elements;
        }

        if (elements == null || elements.length == 0) {
            return array;
        }
        
        final String[] newArray = new String[elements.length + array.length];
        System.arraycopy(elements, 0, newArray, 0, elements.length);
        System.arraycopy(array, 0, newArray, elements.length, array.length);
        
        return newArray;
    }


    /**
     * The HashSet drops duplicates and does not keep the order of items; a null varargs array
     * gives an empty mutable set.
     */
    @SafeVarargs
    @Nonnull
    public static <T> Set<T> asSet(@Nullable T... items) {
        final HashSet<T> result = new HashSet<>();
        if (items != null) result.addAll(Arrays.asList(items));
        return result;
    }

    /**
     * translate array to string
     * prefix is {
     * suffix is }
     * separator is ", "
     * null is translated as String "null" 
     */
    @Nonnull
    public static String toString(@Nullable final Object[] values) {
        return toString(values, ", ", "{", "}");
    }
    
    /**
     * translate array to string
     * prefix is [
     * suffix is ]
     * separator is ", "
     * null is translated as String "null" 
     */
    @Nonnull
    public static String toString(@Nullable final int[] values) {
        if (values == null) {
            return "null";
        }
        
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        
        for (int o : values) {
            // The builder already holds the one-character opening bracket, so a length above one
            // means an element has been written and a separator is due.
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(o);
        }
        
        sb.append("]");
        
        return sb.toString();
    }
    
    /**
     * translate array to string
     * prefix is [
     * suffix is ]
     * separator is ", "
     * null is translated as String "null" 
     */
    @Nonnull
    public static String toString(@Nullable final long[] values) {
        if (values == null) {
            return "null";
        }
        
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        
        for (long o : values) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(o);
        }
        
        sb.append("]");
        
        return sb.toString();
    }

    /**
     * translate array to string
     * no prefix
     * no suffix
     * separator is given parameter
     * null is translated as String "null"
     */

    @Nonnull
    public static String toString(@Nullable final Object[] values, @Nullable final String separator) {
        return toString(values, separator, null, null);
    }

    /**
     * translate array to string
     * prefix is [
     * suffix is ]
     * separator is ,
     * null is translated as String "null" 
     */
    @Nonnull
    public static String toArrayString(@Nullable final Object[] values) {
        return toString(values, ",", "[", "]");
    }
    
    /**
     * translate array to string
     * null is translated as String "null"
     */
    @Nonnull
    public static String toString(@Nullable final Object[] values, @Nullable final String separator, @Nullable final String prefix, final @Nullable String postfix) {
        
        if (values == null) {
            return "null";
        }
        
        final StringBuilder sb = new StringBuilder();
        for (Object o : values) {
            // An empty builder marks the first element, so the prefix is written in place of a
            // separator.
            if (sb.isEmpty()) {
                if (prefix != null) {
                    sb.append(prefix);
                }
            }
            else {
                if (separator != null) {
                    sb.append(separator);
                }
            }
            sb.append(StringUtil.valueOf(o));
        }

        // With a non-null prefix the builder can be empty here only when the array had no
        // elements, so the prefix still comes before the postfix; an empty array gives {} through
        // the one-argument overload.
        if (sb.isEmpty() && prefix != null) {
            sb.append(prefix);
        }

        if (postfix != null) {
            sb.append(postfix);
        }
        
        return sb.toString();
    }
    
    @SafeVarargs
    public static <T> boolean contains(@Nullable T item, @Nullable T... items) {
        if (items == null) {
            return false;
        }
        for (T t: items) {
            if (Objects.equals(t, item)) {
                return true;
            }
        }
        return false;
    }
    
    @Nonnull
    public static <T> List<T> unmodifiableList(@Nonnull T[] array) {
        return List.of(array);
    }

    @Nonnull
    public static byte[] concat(@Nullable byte[] buffer1, @Nullable byte[] buffer2) {
        if (buffer1 == null || buffer1.length == 0) {
            return buffer2 == null ? EMPTY_BYTE_ARRAY : buffer2;
        }
        if (buffer2 == null || buffer2.length == 0) {
            return buffer1;
        }
        
        final byte[] result = new byte[buffer1.length + buffer2.length];
        System.arraycopy(buffer1, 0, result, 0, buffer1.length);
        System.arraycopy(buffer2, 0, result, buffer1.length, buffer2.length);
        
        return result;
    }
    
    @Nonnull
    public static byte[] concat(@Nullable byte[] buffer1, int off1, int len1, @Nullable byte[] buffer2) {
        if (buffer1 == null || len1 == 0) {
            return buffer2 == null ? EMPTY_BYTE_ARRAY : buffer2;
        }
        if (buffer2 == null || buffer2.length == 0) {
            return Arrays.copyOfRange(buffer1, off1, len1 + off1);
        }
        
        // This check runs after the shortcuts, so it applies only when both sides contribute
        // bytes.
        if (off1 + len1 > buffer1.length) {
            throw new IndexOutOfBoundsException("off1(" + off1 + ") + len1("+ len1 +") exceed buffer1 len("+buffer1.length+")");
        }
        
        final byte[] result = new byte[len1 + buffer2.length];
        System.arraycopy(buffer1, off1, result, 0, len1);
        System.arraycopy(buffer2, 0, result, len1, buffer2.length);
        
        return result;
    }
    
    @Nonnull
    public static byte[] concat(@Nullable byte[] buffer1, @Nullable byte[] buffer2, int off2, int len2) {
        if (buffer1 == null || buffer1.length == 0) {
            return buffer2 == null ? EMPTY_BYTE_ARRAY : Arrays.copyOfRange(buffer2, off2, len2 + off2);
        }
        if (buffer2 == null || len2 == 0) {
            return buffer1;
        }

        if (off2 + len2 > buffer2.length) {
            throw new IndexOutOfBoundsException("off2(" + off2 + ") + len1("+ len2 +") exceed buffer2 len("+buffer2.length+")");
        }
        
        final byte[] result = new byte[buffer1.length + len2];
        System.arraycopy(buffer1, 0, result, 0, buffer1.length);
        System.arraycopy(buffer2, off2, result, buffer1.length, len2);
        
        return result;
    }
    
    /**
     * True only when b2's length equals len and the region of b1 starting at off matches b2 byte
     * for byte. A null array, or a region that runs past b1's end, gives false rather than an
     * exception.
     */
    public static boolean equals(@Nullable final byte[] b1, final int off, final int len, @Nullable final byte[] b2) {
        if (b1 == null) return false;
        if (b2 == null) return false;
        if (len != b2.length) return false;
        if (off + len > b1.length) return false;
        
        for (int i=0; i< len; i++) {
            if (b1[off+i] != b2[i]) return false;
        }
        
        return true;
    }
    
    /**
     * Returns a copy of src without len bytes starting at off; any length that runs past the end
     * cuts everything from off onward. Example: ten bytes with off 3 and len 4 keep bytes 0..2 and
     * 7..9 in a six-byte result. A zero len, or an off at or beyond the end, returns src itself.
     */
    public static byte [] remove(@Nonnull byte[] src, int off, int len) {
        if (len == 0) return src;
        if (off >= src.length) return src;
        if (len < 0) throw new IllegalArgumentException("len must not be negative");
        if (off < 0) throw new IllegalArgumentException("off must not be negative");
        
        // Handled on its own because off + Integer.MAX_VALUE overflows to a negative number for
        // any positive off and would slip past the check below.
        if (len == Integer.MAX_VALUE) {
            len = src.length - off;
        }
        else {
            if (off + len > src.length) {
                len = src.length - off;
            }
        }

        byte[] copy = new byte[src.length - len];

        if (off > 0) {
            System.arraycopy(src, 0, copy, 0, off);
        }

        // Copies the tail that follows the removed range; when the range reaches the end, this
        // copies zero bytes.
        System.arraycopy(src, off + len, copy, off, src.length - off - len);
        
        return copy;
    }

    public static boolean isEmpty(@Nullable final byte[] buffer) {
        return buffer == null || buffer.length == 0;
    }

    public static boolean isEmpty(@Nullable final int[] ints) {
        return ints == null || ints.length == 0;
    }

    public static boolean isEmpty(@Nullable final Object[] objects) {
        return objects == null || objects.length == 0;
    }

    /**
     * Returns a new array with len bytes from source, starting at sourceOff, spliced in before
     * target index targetOff; a targetOff equal to target.length appends. A len that runs past the
     * end of source is shortened to what remains. Example: target {1,2,3}, targetOff 1, source
     * {9,8}, sourceOff 0 and len 2 give {1,9,8,2,3}. A null source or a zero len returns target
     * itself.
     */
    public static byte [] insert(@Nonnull byte [] target, int targetOff, @Nullable byte [] source, int sourceOff, int len) {
        if (source == null || len == 0) return target;
        if (targetOff > target.length) throw new IllegalArgumentException("targetOff exceeds length of target");
        if (len < 0) throw new IllegalArgumentException("len must not be negative");
        if (sourceOff >= source.length) throw new IllegalArgumentException("sourceOff exceeds length of source");

        if (sourceOff + len > source.length) {
            len = source.length - sourceOff;
        }
        
        byte[] result = new byte[target.length + len];

        // Inserting at either end needs only two copies; the general case splits target around
        // targetOff.
        if (targetOff == 0) {
            System.arraycopy(source, sourceOff, result, 0, len);
            System.arraycopy(target, 0, result, len, target.length);
        }
        else if (targetOff == target.length) {
            System.arraycopy(target, 0, result, 0, target.length);
            System.arraycopy(source, sourceOff, result, target.length, len);
        }
        else {
            System.arraycopy(target, 0, result, 0, targetOff);
            System.arraycopy(source, sourceOff, result, targetOff, len);
            System.arraycopy(target, targetOff, result, targetOff + len, target.length - targetOff);
        }
        
        return result;
    }

    /**
     * Delegates to equals with offset 0, so a null ref or a prefix longer than ref gives false.
     */
    public static boolean startsWith(@Nullable byte [] ref, @Nonnull byte [] outsourcedPrefix) {
        return equals(ref, 0, outsourcedPrefix.length, outsourcedPrefix);
    }

    @Nonnull
    public static byte[] emptyByteArray() {
        return EMPTY_BYTE_ARRAY;
    }

    @Nonnull
    public static Object[] emptyObjectArray() {
        return EMPTY_OBJECT_ARRAY;
    }
    
    @Nonnull
    public static Class<?>[] emptyClassArray() {
        return EMPTY_CLASS_ARRAY;
    }

    @Nonnull
    public static int[] emptyIntArray() {
        return EMPTY_INT_ARRAY;
    }

    @Nonnull
    public static long[] emptyLongArray() {
        return EMPTY_LONG_ARRAY;
    }

    @Nonnull
    public static String[] emptyStringArray() {
        return EMPTY_STRING_ARRAY;
    }

    @Nonnull
    public static byte[] newBytes(final int size) {
        // A size of zero reuses the shared empty array; a negative size reaches new and throws
        // NegativeArraySizeException.
        return size != 0 ? new byte[size] : EMPTY_BYTE_ARRAY;
    }

    @Nonnull
    public static int[] newInts(final int size) {
        return size != 0 ? new int[size] : EMPTY_INT_ARRAY;
    }

    @Nonnull
    public static long[] newLongs(final int size) {
        return size != 0 ? new long[size] : EMPTY_LONG_ARRAY;
    }

    @Nonnull
    public static String[] newStrings(final int size) {
        return size != 0 ? new String[size] : EMPTY_STRING_ARRAY;
    }

    @Nonnull
    public static String[] newStrings(@Nullable final String... strings) {
        if (strings == null) return EMPTY_STRING_ARRAY;
        if (strings.length == 0) return EMPTY_STRING_ARRAY;
        // A varargs array with entries is returned itself, not copied.
        return strings;
    }

	
	/**
	 * Looks up the cached zero-length array for cls and creates one by reflection on a miss. When
	 * threads race, putIfAbsent keeps a single instance per class: a caller whose insert loses
	 * re-reads the map and returns the winner's array, so every caller gets the same object. cls
	 * must be a reference type, because the reflective result is cast to Object[].
	 */
	@Nonnull
	public static <T> T[] emptyArray(@Nonnull final Class<T> cls) {
		Object[] result = EMPTY_ARRAY_CACHE.get(cls);
		if (result == null) {
			result = (Object[])Array.newInstance(cls, 0);
			if (EMPTY_ARRAY_CACHE.putIfAbsent(cls, result) != null) {
				result = EMPTY_ARRAY_CACHE.get(cls);
			}
		}
		//noinspection unchecked
		return (T[]) result;
	}

	/**
	 * Creates a strict typed array of the given size.
	 * For a size of zero or less the shared empty array of the component type is returned.
	 */
	public static <T> T[] create(@Nonnull final Class<T> cls, final int size) {
		// The unchecked cast holds because Array.newInstance builds an array whose runtime
		// component type is cls.
		return (size>0 ? (T[]) Array.newInstance(cls, size) : emptyArray(cls));
	}


	/**
	 * Returns the given values as they are.
	 * If no values are passed the shared empty array of the component type is returned.
	 */
	@SafeVarargs
	public static <T> T[] create(Class<T> cls, @Nullable T... values) {
		// Varargs arrays are returned without copying, so later changes made through either
		// reference are visible through both.
		return (values!=null && values.length>0 ? values : emptyArray(cls));
	}

    /**
     * Folds null and zero-length arrays onto the shared constant and otherwise returns the
     * argument, so callers can skip null checks.
     */
    @Nonnull
    public static byte[] normalizeArray(@Nullable byte[] array) {
        return (array == null || array.length == 0 ? EMPTY_BYTE_ARRAY : array);
    }

    @Nonnull
    public static int[] normalizeArray(@Nullable int[] array) {
        return (array == null || array.length == 0 ? EMPTY_INT_ARRAY : array);
    }

    @Nonnull
    public static long[] normalizeArray(@Nullable long[] array) {
        return (array == null || array.length == 0 ? EMPTY_LONG_ARRAY : array);
    }

    @Nonnull
    public static String[] normalizeArray(@Nullable String[] array) {
        return (array == null || array.length == 0 ? EMPTY_STRING_ARRAY : array);
    }

    /**
     * Returns an array of newSize strings holding the leading entries of array, cut short or
     * padded with nulls. The argument itself comes back when its size already matches, and a
     * non-positive size gives the shared empty array. Example: {a,b,c} resized to 2 gives {a,b};
     * resized to 5 it gives {a,b,c,null,null}.
     */
    @Nonnull
    public static String[] resize(@Nullable String[] array, final int newSize) {
    	if (newSize <= 0) return EMPTY_STRING_ARRAY;
    	if (array == null || array.length == 0) return new String[newSize];
		if (array.length == newSize) return array;
		final String[] result = new String[newSize];
        System.arraycopy(array, 0, result, 0, Math.min(newSize, array.length));
        return result;
    }

    @Nonnull
    public static String[] append(@Nullable String[] array, @Nullable String... args) {
        if (array == null || array.length == 0) {
            return (args == null || args.length == 0 ? EMPTY_STRING_ARRAY : args);
        }
        if (args == null || args.length == 0) {
            return array;
        }
        final String[] result = new String[array.length + args.length];
        System.arraycopy(array, 0, result, 0, array.length);
        System.arraycopy(args, 0, result, array.length, args.length);
        return result;
    }

    /**
     * Follows the same rules as the String overload: an empty side yields the other array
     * uncopied.
     */
    @Nonnull
    public static byte[] append(@Nullable byte[] b1, @Nullable byte[] b2) {
        if (b1 == null || b1.length == 0) {
            return (b2 == null || b2.length == 0 ? EMPTY_BYTE_ARRAY : b2);
        }
        if (b2 == null || b2.length == 0) {
            return b1;
        }
        final byte[] result = new byte[b1.length + b2.length];
        System.arraycopy(b1, 0, result, 0, b1.length);
        System.arraycopy(b2, 0, result, b1.length, b2.length);
        return result;
    }

    /**
     * Joins the numbers with separator placed only between them; a null separator runs the digits
     * together, and a null array gives the empty string. Example: {1,20,3} with "," gives
     * "1,20,3".
     */
    public static String intsToStringList(@Nullable final int[] values, @Nullable String separator) {
        if (values == null) return "";
        final StringBuilder sb = new StringBuilder();
        for (int v : values) {
            if (separator != null && !sb.isEmpty()) {
                sb.append(separator);
            }
            sb.append(v);
        }
        return sb.toString();
    }

    public static String intsToStringList(@Nullable final int... values) {
        return intsToStringList(values, ",");
    }

    /**
     * Splits text on commas and keeps each piece that StringUtil.isInt accepts, parsed with
     * StringUtil.parseInt; other pieces are dropped without error. The loop handles each piece
     * that ends at a comma, and the text after the last comma is handled afterwards: "4,5,6"
     * yields "4" and "5" inside the loop and "6" after it. Null text, or no accepted pieces, gives
     * the shared empty array.
     */
    public static int[] stringListToInts(@Nullable String text) {
        if (text == null) return emptyIntArray();
        
        final ArrayList<Integer> values = new ArrayList<>();
        
        int start = 0;
        int commaIndex = text.indexOf(',');
        
        while (commaIndex >= 0) {
            final String s = text.substring(start, commaIndex);
                    
            if (StringUtil.isInt(s)) {
                values.add(StringUtil.parseInt(s, 0));
            }
            
            start = commaIndex + 1;
            commaIndex = text.indexOf(',', start);
        }
        
        final String s = text.substring(start);
        if (StringUtil.isInt(s)) {
            values.add(StringUtil.parseInt(s, 0));
        }
        
        if (values.isEmpty()) return emptyIntArray();
        
        final int[] result = new int[values.size()];
        for (int i=0; i<result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * Behaves like the String resize, except that padding positions hold zero bytes.
     */
    @Nonnull
    public static byte[] resize(@Nullable byte[] array, final int newSize) {
    	if (newSize <= 0) return EMPTY_BYTE_ARRAY;
    	if (array == null || array.length == 0) return new byte[newSize];
		if (array.length == newSize) return array;
		final byte[] result = new byte[newSize];
        System.arraycopy(array, 0, result, 0, Math.min(newSize, array.length));
        return result;
    }

    /**
     * Strips leading and trailing zero bytes and keeps zeros in between; for example, {0,5,0,7,0}
     * gives {5,0,7}. For an all-zero buffer, start runs up to the length, the end scan stops at
     * once, size comes out as 0 and the shared empty array is returned.
     */
    @Nonnull
    public static byte[] trim(@Nullable byte[] buffer) {
        if (buffer == null || buffer.length == 0) return EMPTY_BYTE_ARRAY;

        int start = 0;
        while (start < buffer.length && buffer[start] == 0) start++;

        int end = buffer.length - 1;
        while (end > start && buffer[end] == 0) end--;

        final int size = end + 1 - start;
        if (size < 1) return EMPTY_BYTE_ARRAY;

        final byte[] result = new byte[size];
        System.arraycopy(buffer, start, result, 0, size);

        return result;
    }

    /**
     * Folds the bytes into an int by XOR. Each byte is sign-extended and shifted by 8*((i-2)%4);
     * Java's % keeps the sign and shifts use only the low five bits, so the shifts for i = 0, 1, 2
     * and 3 are 16, 24, 0 and 8, and then the cycle repeats. The index times a fixed constant,
     * wrapping on overflow, is mixed in as well. Null and empty buffers get the distinct values
     * Integer.MIN_VALUE and Integer.MAX_VALUE.
     */
    public static int xorIntHash(@Nullable final byte[] buffer) {
        if (buffer == null) return Integer.MIN_VALUE;
        if (buffer.length == 0) return Integer.MAX_VALUE;
        int result = 0;
        for (int i=0; i<buffer.length; i++) {
            result ^= buffer[i] << (8 * ((i-2)%4));
            result ^= (i * 2147399484);
        }
        return result;
    }

    /**
     * Orders byte arrays position by position: the first differing pair decides, with each byte
     * passed through IntUtil.byteToUnsignedInt before the subtraction. If one array is a prefix of
     * the other, the shorter one sorts first; for example, {1,2} against {1,2,3} has no differing
     * byte, so 2-3 decides. Null sorts before any array, and the same reference, two nulls
     * included, compares equal. IntUtil.signum reduces the difference before it is returned.
     */
    public static int unsignedCompareBytes(@Nullable final byte[] b1, @Nullable final byte[] b2) {
        if (b1 == b2) return 0;
        if (b1 == null) return -1;
        if (b2 == null) return 1;

        int res = 0;
        for (int i = 0; i < b1.length && i < b2.length; i++) {
            res = IntUtil.byteToUnsignedInt(b1[i]) - IntUtil.byteToUnsignedInt(b2[i]);
            if (res != 0) break;
        }
        if (res == 0) {
            res = b1.length - b2.length;
        }
        return IntUtil.signum(res);
    }

    @SafeVarargs
    @Nonnull
    public static <T> List<T> asUnmodifiableList(@Nullable T... array) {
        // No entries give Collections.emptyList; otherwise List.of copies the entries and rejects
        // nulls.
        if (array == null || array.length == 0) return Collections.emptyList();
        return List.of(array);
    }

    /**
     * Finds the first entry of the form key=value and returns the text after the equals sign,
     * which may be empty; null entries are skipped. Example: args {"port=80"} with key "port"
     * gives "80", while key "por" does not match, because its tag is "por=".
     */
    @Nullable
    public static String getArgValue(@Nullable final String[] args, final String key) {
        if (args == null || key == null) return null;
        final String tag = key + "=";
        for (String arg: args) {
            if (arg != null && arg.startsWith(tag)) {
                return arg.substring(tag.length());
            }
        }
        return null;
    }

    public static int getArgValueInt(final String[] args, final String key, final int defaultValue) {
        // The value text, or null when the key is absent, is passed to StringUtil.parseInt
        // together with defaultValue.
        return StringUtil.parseInt(getArgValue(args, key), defaultValue);
    }

    @SuppressWarnings("unused")
    public static boolean getArgValueBoolean(@Nullable final String[] args, @Nullable final String key) {
        return getArgValueBoolean(args, key, false);
    }

    public static boolean getArgValueBoolean(@Nullable final String[] args, @Nullable final String key, final boolean defaultValue) {
        return StringUtil.parseBoolean(getArgValue(args, key), defaultValue);
    }

    public static String [] setArgValue(final String[] args, String key, int value) {
        return setArgValue(args, key, String.valueOf(value));
    }

    /**
     * Drops every existing key= entry and appends one key=value entry at the end, so the key
     * appears only once afterwards. When args is non-null, a null value only removes the key.
     */
    public static String [] setArgValue(String[] args, String key, String value) {
        String [] newArgs;
        if (args != null) {
            args = removeArgValue(args, key);
            if (value == null) return args;
            newArgs = new String[args.length+1];
            System.arraycopy(args, 0, newArgs, 0, args.length);
        }
        else {
            newArgs = new String[1];
        }
        newArgs[newArgs.length-1] = key + "=" + value;
        return newArgs;
    }

    /**
     * Counts the matching entries first so the result can be sized exactly, then copies the other
     * entries in order; with no matches, args itself is returned. Example: {"a=1","b=2","a=3"}
     * without key a gives {"b=2"}.
     */
    public static String[] removeArgValue(final String[] args, String key) {
        if (args == null) return null;
        final String tag = key + "=";
        int count = 0;
        for (String arg: args) {
            if (arg.startsWith(tag)) {
                count++;
            }
        }
        if (count == 0) return args;
        final String [] result = new String[args.length - count];
        int newIndex = 0;
        for (String arg: args) {
            if (!arg.startsWith(tag)) {
                result[newIndex++] = arg;
            }
        }
        return result;
    }

    @Nullable
    public static String[] nullOnEmpty(@Nullable String[] array) {
        return (array == null || array.length == 0 ? null : array);
    }

    @SuppressWarnings("unchecked")
	@Nonnull
	public static <T> T[] removeDuplicates(@Nonnull final T[] list) {
		if (list.length == 0) return list;
		final HashSet<T> set = new HashSet<>();
		Collections.addAll(set, list);
		return set.toArray((T[]) Array.newInstance(list.getClass().getComponentType(), set.size()));
	}

    @SuppressWarnings("unchecked")
    @Nonnull
	public static <T> T[] remove(@Nonnull final T[] values, @Nullable final T value) {
    	int found = 0;
    	if (value == null) {
			for (T v: values) {
				if (v == null) found++;
			}
		}
		else {
			for (T v: values) {
				if (value.equals(v)) found++;
			}
		}

		if (found == 0) {
			return values;
		}
		int len = values.length - found;
		if (len < 0) len = 0;
		final T[] result = (T[]) Array.newInstance(values.getClass().getComponentType(), len);

		// found restarts as the skip offset, so result[i] takes values[i + found].
		found = 0;
    	if (value == null) {
			for (int i=0;i<len; i++) {
				while (values[i + found] == null) found++;
				result[i] = values[i + found];
			}
		}
		else {
			for (int i=0;i<len; i++) {
				while (value.equals(values[i + found])) found++;
				result[i] = values[i + found];
			}
		}
		return result;
	}

    /**
     * Boxes each int; a null or empty input gives the shared empty Integer array.
     */
    @Nonnull
    public static Integer[] intToInteger(@Nullable int[] intArray) {
        if (intArray == null || intArray.length == 0) return EMPTY_INTEGER_ARRAY;
        final Integer[] result = new Integer[intArray.length];
        for (int i=0; i<result.length; i++) {
            result[i] = intArray[i];
        }
        return result;
    }

    @Nonnull
    public static Long[] longToLong(@Nullable long[] longArray) {
        if (longArray == null || longArray.length == 0) return EMPTY_LONGS_ARRAY;
        final Long[] result = new Long[longArray.length];
        for (int i=0; i<result.length; i++) {
            result[i] = longArray[i];
        }
        return result;
    }

    /**
     * If one side is null or empty, the other is returned uncopied; a new array is built only when
     * both sides have entries.
     */
    @Nonnull
    public static String[] concat(@Nullable String[] s1, @Nullable String[] s2) {
        if (s1 == null || s1.length == 0) {
            return s2 == null ? EMPTY_STRING_ARRAY : s2;
        }
        if (s2 == null || s2.length == 0) {
            return s1;
        }
        final String[] result = new String[s1.length + s2.length];
        System.arraycopy(s1, 0, result, 0, s1.length);
        System.arraycopy(s2, 0, result, s1.length, s2.length);
        return result;
    }
    
    /**
     * Compares each element with plain ==; a null array contains nothing.
     */
    public static boolean contains(int item, @Nullable int... items) {
        if (items == null) {
            return false;
        }
        for (int t: items) {
            if (t == item) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(char item, @Nullable char... items) {
        if (items == null) {
            return false;
        }
        for (char t: items) {
            if (t == item) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(byte item, @Nullable byte... items) {
        if (items == null) {
            return false;
        }
        for (byte t: items) {
            if (t == item) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(long item, @Nullable long... items) {
        if (items == null) {
            return false;
        }
        for (long t: items) {
            if (t == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a name=value string for every property name that stringPropertyNames returns,
     * defaults included; the order follows that set's iteration.
     */
    @Nonnull
    public static String[] toArray(final Properties p) {
        if (p == null) return emptyStringArray();
        final Set<String> names = p.stringPropertyNames();
        final String[] result = new String[names.size()];
        int i = 0;
        for (String name: names) {
            result[i++] = name + "=" + p.getProperty(name);
        }
        return result;
    }

    public static void swap(int[] x, int a, int b) {
        int t = x[a];
        x[a] = x[b];
        x[b] = t;
    }

    /**
     * Calls consumer once for each ordering of arr, generating the orderings in place by swapping.
     * The same array is passed every time and is changed again after each callback returns, so a
     * consumer that keeps a permutation must copy it. Each swap is undone, so arr ends in its
     * original order; a null or empty array produces no calls.
     */
    public static void permute(@Nullable int[] arr, @Nonnull Consumer<int[]> consumer) {
        if (arr != null) {
            permute(arr, 0, consumer);
        }
    }

    /**
     * Fixes index k by swapping each candidate from k onward into it, recursing on the rest and
     * swapping back. The consumer fires at depth k = length-1, after that level's one-step loop,
     * so three elements produce 6 calls.
     */
    private static void permute(@Nonnull int[] arr, int k, @Nonnull Consumer<int[]> consumer) {
        for (int i = k; i < arr.length; i++) {
            swap(arr, i , k);
            permute(arr, k + 1, consumer);
            swap(arr, k , i);
        }
        if (k == arr.length - 1) {
            consumer.accept(arr);
        }
    }

    /**
     * Returns a new zero-filled array that is larger than the argument, without copying its
     * contents: 4 entries for null or empty, double the length below 1000 entries, otherwise 1000
     * more. Example: 600 gives 1200 and 1500 gives 2500.
     */
    @Nonnull
    public static int[] grow(@Nullable int[] intArray) {
        return intArray == null || intArray.length == 0 ? new int[4] : new int[intArray.length < 1000 ? intArray.length * 2 : intArray.length + 1000];
    }

    @Nonnull
    public static long[] grow(@Nullable long[] longArray) {
        return longArray == null || longArray.length == 0 ? new long[4] : new long[longArray.length < 1000 ? longArray.length * 2 : longArray.length + 1000];
    }

    /**
     * Returns a new zero-filled array of half the length without copying contents, or null for
     * null or fewer than 4 entries; for example, 9 gives 4.
     */
    @Nullable
    public static int[] shrink(@Nullable int[] intArray) {
        return intArray == null || intArray.length < 4 ? null : new int[intArray.length / 2];
    }

    @Nullable
    public static long[] shrink(@Nullable long[] longArray) {
        return longArray == null || longArray.length < 4 ? null : new long[longArray.length / 2];
    }

    /**
     * Sets every slot to null so the array no longer holds its references.
     */
    public static void clear(@Nullable final Object[] array) {
        if (array != null) Arrays.fill(array, null);
    }

    /**
     * Walks src and dst from their ends while entries match by Objects.equals and returns src cut
     * before the matching tail, or src itself when the last entries differ. The loop needs both
     * indices above zero before comparing, so entries at index 0 are never compared. Example: src
     * {a,b,c} with dst {x,b,c} steps from 2,2 down to 0,0 and returns {a}; with dst {b,c} the walk
     * stops once dl reaches 0 and returns {a,b}.
     */
    @Nonnull
    public static <T> T[] mergeBackwards(@Nonnull T[] src, @Nonnull T[] dst) {
        int sl = src.length - 1;
        int dl = dst.length - 1;
        while (sl > 0 && dl > 0 && Objects.equals(src[sl], dst[dl])) {
            sl--;
            dl--;
        }
        if (sl == src.length - 1) return src;
        sl++;
        return Arrays.copyOf(src, sl);
    }

    /**
     * Appends each entry of add that is not already present, keeping src's entries first and in
     * order; list.contains scans the list for each added entry. Duplicates already inside src
     * remain. When either side is null, the other side is returned itself.
     */
    @Nonnull
    public static String[] appendNewItems(@Nullable String[] src, @Nullable String[] add) {
        if (src == null) {
            return add == null ? EMPTY_STRING_ARRAY : add;
        }
        if (add == null) return src;
        final ArrayList<String> list = new ArrayList<>(Arrays.asList(src));
        for (String s: add) {
            if (!list.contains(s)) list.add(s);
        }
        return list.toArray(EMPTY_STRING_ARRAY);
    }

    /**
     * Flattens the arrays in order, keeping the first occurrence of each string and dropping
     * nulls; the HashSet answers membership tests while the list keeps the order. Example: {a,b}
     * and {b,c} give {a,b,c}.
     */
    @Nonnull
    public static String[] mergeAndRemoveDuplicates(@Nullable String[]... src) {
        final ArrayList<String> result = new ArrayList<>();
        final HashSet<String> checkSet = new HashSet<>();
        if (src != null) {
            for (String[] sa: src) {
                if (sa == null) continue;
                for (String s: sa) {
                    if (s != null && !checkSet.contains(s)) {
                        result.add(s);
                        checkSet.add(s);
                    }
                }
            }
        }
        return result.toArray(EMPTY_STRING_ARRAY);
    }

    /**
     * Keeps the entries of values in order except those listed in excludes; a null in excludes
     * also removes null values, because HashSet accepts null.
     */
    @Nonnull
    public static String[] remove(@Nullable String[] values, @Nullable String[] excludes) {
        if (values == null) return emptyStringArray();
        if (excludes == null || excludes.length == 0) return values;
        final HashSet<String> excl = new HashSet<>(Arrays.asList(excludes));
        final ArrayList<String> result = new ArrayList<>();
        for (String s: values) {
            if (!excl.contains(s)) result.add(s);
        }
        return result.toArray(EMPTY_STRING_ARRAY);
    }

    @Nonnull
    @SuppressWarnings("unchecked")
    public static <T> T[] trim(@Nonnull T[] values, int startCount, int endCount) {
        if (startCount < 0) startCount = 0;
        if (endCount < 0) endCount = 0;

        int len = values.length - ( startCount + endCount);
        if (len <= 0) return emptyArray((Class<T>) values.getClass().getComponentType());
        final T[] result = (T[]) Array.newInstance(values.getClass().getComponentType(), len);
        System.arraycopy(values, startCount, result, 0, len);
        return result;
    }

    /**
     * Null and zero-length arrays count as all zero.
     */
    public static boolean isZero(@Nullable byte[] buffer) {
        if (buffer == null) return true;
        for (byte b: buffer) {
            if (b != 0) return false;
        }
        return true;
    }
    public static boolean isZero(@Nullable int[] buffer) {
        if (buffer == null) return true;
        for (int b: buffer) {
            if (b != 0) return false;
        }
        return true;
    }
    public static boolean isZero(@Nullable long[] buffer) {
        if (buffer == null) return true;
        for (long b: buffer) {
            if (b != 0) return false;
        }
        return true;
    }

    /**
     * A null array gives an empty stream instead of throwing.
     */
    @Nonnull
    public static <T> Stream<T> stream(@Nullable T[] array) {
        return array != null ? Arrays.stream(array, 0, array.length) : Stream.empty();
    }
}
