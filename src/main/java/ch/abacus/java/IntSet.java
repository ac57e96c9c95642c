/*
 * Keeps a set of distinct ints in a sorted array that grows and shrinks on demand, so lookups are
 * binary searches and index order is ascending value order. Every mutator goes through find, which
 * gives either the position of a value or its encoded insertion point, and then through _insert or
 * _remove, which reallocate or shift the array as needed. asImmutable and EMPTY give read-only
 * views whose mutators throw. The same sorted prefix drives equals, hashCode, toString, write and
 * toBytes.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;
import ch.abacus.java.io.ByteArrayOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Reviewed("CR-ATK-186")
public class IntSet implements Cloneable, Emptyable {
	
	/**
	 * Shared read-only empty set: its array is null and its count is zero, and every mutator
	 * throws.
	 */
	public static final IntSet EMPTY = new IntSet().asImmutable();
	
	/**
	 * Ascending and free of duplicates; only the first mCount slots hold values, and it is null
	 * when no array has been allocated yet or after clear.
	 */
	private int[] mSet;
	private int mCount;
	
	/**
	 * Each value goes through add, so input order does not matter and duplicates collapse: (3,1,3)
	 * gives [1,3]; a null array gives an empty set.
	 */
	public IntSet(int... values) {
		if (values != null) {
			for (int value : values) {
				add(value);
			}
		}
	}
	
	/**
	 * Takes over the source's array reference and count as they are at this moment, without
	 * copying the elements; asImmutable relies on this.
	 */
	IntSet(IntSet set) {
		mSet = set.mSet;
		mCount = set.mCount;
	}
	
	public int[] getSet() {
		int[] newSet = new int[mCount];
		if(mCount > 0) {
			System.arraycopy(mSet, 0, newSet, 0, mCount);
		}
		return newSet;
	}
	
	/**
	 * dest needs room for mCount ints from destPos on, or System.arraycopy throws
	 * IndexOutOfBoundsException.
	 */
	public void getValues(int[] dest, int destPos) {
		if(mCount > 0) {
			System.arraycopy(mSet, 0, dest, destPos, mCount);
		}
	}
	
	public int size(){
		return mCount;
	}
	
	/**
	 * Indexes follow ascending value order, so index 0 is the smallest value.
	 */
	public int getByIndex(int index){
		if (index < 0 || index >= mCount) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return mSet[index];
	}
	
	public boolean contains(int value) {
		return find(value) >=0;
	}

	public void onContains(int value,@Nullable Runnable r) {
		if(r != null && find(value) >=0){
			r.run();
		}
	}

	/**
	 * Gives the first index probed by find; using the value itself means a set packed from 0, such
	 * as {0,1,2,3}, is hit on the first probe.
	 */
	protected int startFindValue(int value) {
		return value;
	}
	
	/**
	 * Returns the index of value, or -(insertionPoint + 1) when it is absent; e.g. in {2,5,9},
	 * find(6) probes 6, falls back to index 1 (5 < 6), then index 2 (9 > 6), and returns -3,
	 * meaning insert at 2.
	 */
	protected int find(int value) {
    	if(mSet == null){
    		return -1;
    	}
        int low = 0;
        int high = mCount - 1;
        if (low <= high) {
        	int mid = startFindValue(value);
	        //--- quick end
	        if (mid == (mCount + 1) && (mid == mSet[high] + 1)) { //value = last element + 1
	        	return -mid; //insert after end
	        }
	        // A guess outside the used range falls back to the plain midpoint; >>> keeps the sum
	        // from going negative on overflow.
	        if (mid > high || mid < low) {
	        	mid = (low + high) >>> 1;
        	}
	        //---- main work
	        int midVal = mSet[mid];
	        
	        if (midVal < value) {
	            low = mid + 1;
	        } else if (midVal <= value) {
	            return mid;
	        } else {
	            high = mid - 1;
	        }
            while (low <= high) {
                mid = (low + high) >>> 1;
    	        midVal = mSet[mid];
    	        
    	        if (midVal < value) {
    	            low = mid + 1;
    	        } else if (midVal <= value) {
    	            return mid;
    	        } else {
    	            high = mid - 1;
    	        }
            }
        }	        
	    return -(low + 1); //insert pos
	}
	
	/**
	 * ensure this value is set in set
	 * @param value
	 */
	public void add(int value) {
		int index = find(value);
		if(index < 0){
			// Undoes find's encoding: -3 becomes index 2; an existing value is left as it is, so
			// add never stores a duplicate.
			_insert(-(index+1), value);
		}
	}
	
	public void add(int... values) {
		if (values != null) {
			for (int value : values) {
				add(value);
			}
		}
	}

	public void clear() {
		mCount = 0;
		mSet = null;
	}
	
	public void setCapacity(int capacity) {
		// A capacity smaller than mCount, or equal to the current length, is ignored once an array
		// exists; a negative capacity throws NegativeArraySizeException.
		if(mSet == null || (capacity != mSet.length && capacity >= mCount)){
			int[] oldSet = mSet;
			mSet = new int[capacity];
			if(oldSet != null && oldSet.length > 0){
				System.arraycopy(oldSet, 0, mSet, 0, mCount);
			}
		}
	}
	
	public void trimToSize() {
		setCapacity(mCount);
	}
	
	public boolean remove(int value) {
		int index = find(value);
		if (index >= 0) {
			_remove(index);
			return true;
		}
		return false;
	}

	public void removeByIndex(int index) {
		if(index < 0 || index >= mCount){
			throw new ArrayIndexOutOfBoundsException(index);
		}
		_remove(index);
	}

	protected void insertByIndex(int index, int value){
		if(index < 0 || index > mCount){
			throw new ArrayIndexOutOfBoundsException(index);
		}
		_insert(index,value);
	}
	
	/**
	 * Capacity grows 4, 8, 16, … by doubling; an empty array (after trimToSize) restarts at 4.
	 */
	private static int[] grow(int[] intArray) {
		return intArray == null || intArray.length == 0 ? new int[4] : new int[intArray.length * 2];
	}
	/**
	 * A length-4 array shrinks to null, so removing the last value of a four-slot set frees the
	 * array.
	 */
	private static int[] shrink(int[] intArray) {
		return intArray.length == 4 ? null : new int[intArray.length / 2];
	}
	
	/**
	 * When the array is full or null, a larger one is allocated and the values are copied around
	 * the gap at index; otherwise the tail is shifted right by one in place.
	 */
	private void _insert(int index, int value) {
		int[] result = mSet;
		if(mSet == null  ||  mCount >= mSet.length){
			result = grow(mSet);
		}
		if(mSet != null){
			if(index == 0){
				System.arraycopy(mSet, 0, result, 1, mCount);
			} else if(index == mCount){
				if(mSet != result){ 
					System.arraycopy(mSet, 0, result, 0, mCount);
				}
			} else { //index > 0 && index < mCount
				if(mSet != result) { 
					System.arraycopy(mSet, 0, result, 0, index);
				}
				System.arraycopy(mSet, index, result, index + 1, mCount - index);
			}
		}
		result[index] = value;
		++mCount;
		mSet = result;
	}

	private void _remove(int index) {
		if (mSet == null) {
			return;
		}
		int[] result = mSet;
		// E.g. length 16 with 5 values: 5 <= 16/3 = 5, so the values move to a length-8 array and
		// 4 remain after the removal.
		if(mCount <= mSet.length / 3){ //shrink when at most a third is used
			result = shrink(mSet);
		}
		if(result != null){
			if(index == 0){
				System.arraycopy(mSet, 1, result, 0, mCount - 1);
			} else if(index == mCount){
				if(mSet != result){
					System.arraycopy(mSet, 0, result, 0, mCount - 1);
				}
			} else {
				if(mSet != result){
					System.arraycopy(mSet, 0, result, 0, index);
				}
				System.arraycopy(mSet, index + 1, result, index,  mCount - index - 1);
			}
		}
		--mCount;
		// May be null here; the next _insert then starts again at four slots.
		mSet = result; 
	}
	
	@Override
	public String toString() {
		return toString("[", ",", "]");
	}
	
	public String toString(@Nullable String prefix,@Nullable String delim,@Nullable String postfix) {
		if(prefix == null){
			prefix = "";
		}
		if(delim  == null){
			delim = "";
		}
		if(postfix == null){
			postfix = "";
		}
		if(mCount == 0){
			return prefix + postfix;
		}
		StringBuilder sb = new StringBuilder(prefix); 
		for(int  i = 0;i < mCount;i++){
			if(i > 0){
				sb.append(delim);
			}
			sb.append(mSet[i]);
		}
		sb.append(postfix);
		return sb.toString();
	}
	@Override
	public IntSet clone() {
		try {
			IntSet result = (IntSet)super.clone();
			// The array is copied so the clone and the source do not share storage.
			result.mSet = ArrayUtil.clone(result.mSet);
			return  result;
		} catch (CloneNotSupportedException e) {
			throw ExceptionUtil.toUnchecked(e);
		}
	}
	
	/**
	 * Both arrays are sorted, so comparing slot by slot tells whether the sets hold the same
	 * values; an immutable view can equal a mutable set.
	 */
	private boolean equals(IntSet o) {
		if(mCount != o.mCount){
			return  false;
		}
		for(int i = 0;i < mCount;i++ ){
			if(mSet[i] != o.mSet[i]){
				return false;
			}
		}
		return true;
	}
	@Override
	public int hashCode() {
        // Only the used prefix is hashed: {} gives 0, and {5} gives 31*(31*1+5)+1 = 1117.
        int result = mCount > 0 ? Arrays.hashCode(Arrays.copyOf(mSet, mCount)) : 0;
        result = 31 * result + mCount;
        return result;		
	}
	@Override
	public boolean equals(Object obj) {
		return obj instanceof IntSet && equals((IntSet)obj);
	}
	
	public int[] toArray() {
		if(mSet == null){
			return ArrayUtil.EMPTY_INT_ARRAY; 
		}
		int[] result = new int[mCount];
		System.arraycopy(mSet, 0, result, 0, mCount);
		return result;
	}
	
	public int last(int defaultValue) {
		if (mCount ==0) {
			return defaultValue;
		}
		return mSet[mCount - 1];
	}
	/** the smallest/first Value or  param DefaultValue  */
	public int first(int defaultValue) {
		if (mCount ==0) {
			return defaultValue;
		}
		return mSet[0];
	}
	
	/**
	 * the smallest Value not set in the streak of the start value<br>
	 * e.g startValue = 100<br>
	 * values{1,10,100,101,102, 105 ,106, 200} returns 103<br>
	 * values{1,10,100,101,102,103,104, -200} returns 105<br>
	 * values{1,10,100, 100, -1} returns 101
	 * @param startValue the first value in the (test)range
	 */
	public int findGap(int startValue) {
		int pos = find(startValue);
		if (pos < 0){
			return startValue; // not exists
		}
		// E.g. {100,101,102,105} and 100: 101 and 102 match the following slots, 103 differs from
		// 105, so 103 is returned.
		do {
			++startValue;
			++pos;
		}while (pos < mCount && startValue == mSet[pos]);
		return startValue;
	}

	public IntSet asImmutable() {
		// addAll, removeIf and trimToSize reach these overrides through add, removeByIndex and
		// setCapacity; removeIf throws only if the filter matches a value.
		return new IntSet(this){
			@Override
			public void add(int value) {
				throw new UnsupportedOperationException("not allowed on immutable set");
			}
			@Override
			public void add(int... values) {
				throw new UnsupportedOperationException("not allowed on immutable set");
			}
			@Override
			public void clear() {
				throw new UnsupportedOperationException("not allowed on immutable set");
			}
			@Override
			public void setCapacity(int capacity) {
				throw new UnsupportedOperationException("not allowed on immutable set");
			}
			@Override
			public boolean remove(int value) {
				throw new UnsupportedOperationException("not allowed on immutable set");
			}
			@Override
			public void removeByIndex(int index) {
				throw new UnsupportedOperationException("not allowed on immutable set");
			}
			@Override protected void insertByIndex(int index, int value) {
				throw new UnsupportedOperationException("not allowed on immutable set");
			}
		};
	}

	public int copyTo(@Nonnull int[] array, int off, int len) {
		if(off < 0 || len < 0){
			throw new IllegalArgumentException();
		}
		if(off >= array.length || len == 0 || mCount <= 0 ){
			return 0;
		}
		len = IntUtil.min(len, mCount, array.length - off);
		if(len <= 0){
			return 0;
		}
		System.arraycopy(mSet, 0, array, off, len);
		return len;
	}
	
	@Override
	public boolean isEmpty() {
		return mCount == 0; 
	}

	public void  write(DataOutputStream dout)  throws IOException {
		dout.writeInt(mCount);
		for(int i = 0;i < mCount;i++){
			dout.writeInt(mSet[i]);
		}
	}
	
	public byte[] toBytes() {
		// The buffer is sized for the count plus one int per value, the same layout that write
		// produces.
		ByteArrayOutputStream bout = new ByteArrayOutputStream((mCount + 1) * Integer.BYTES);
		bout.writeInt(mCount);
		for(int i = 0;i < mCount;i++){
			bout.writeInt(mSet[i]);
		}
		return bout.toByteArray();
	}
	
	@Nonnull
	public static IntSet fromString(@Nullable String ints){
		IntSet result = new IntSet();
		// Surrounding brackets are stripped and the text is split on commas; pieces that
		// StringUtil.isInt rejects are skipped, and repeated values collapse.
		if(StringUtil.is(ints)){
			ints = ints.trim();
			ints = StringUtil.leftTrim(ints, '[');
			ints = StringUtil.rightTrim(ints, ']');
			for(String s : StringUtil.split(ints, ',')){
				s = s.trim();
				if(StringUtil.isInt(s)){
					result.add(StringUtil.parseInt(s, -1));
				}
			}
		}
		return result;
	}
	
    public boolean removeIf(IntPredicate filter) {
        Objects.requireNonNull(filter);
        boolean removed = false;
        // Walking from the end means that a removal shifts only slots that have already been
        // tested.
        for(int i = mCount - 1; i >= 0;i--){
        	if(filter.test(mSet[i])){
             	removeByIndex(i);
        		removed = true;
        	}	
        }
        return removed;
    }

    public void addAll(@Nullable IntSet intSet){
    	if(intSet != null){
    		for(int i = 0; i < intSet.size(); i++){
    			add(intSet.getByIndex(i));
    		}
    	}
    }
    
    public void forEach(@Nullable IntConsumer consumer){
    	if(consumer != null){
    		for(int i = 0; i < size(); i++){
    			consumer.accept(getByIndex(i));
    		}
    	}
    }

    public void forEachReverse(@Nullable IntConsumer consumer){
    	if(consumer != null){
    		for(int i = size() - 1; i >= 0; i--){
    			consumer.accept(getByIndex(i));
    		}
    	}
    }

    @Nonnull
    public static IntSet of(int... values) {
    	return new IntSet(values).asImmutable();
	}

    @Nonnull
    public static IntSet of(IntRange... intRanges){
    	IntSet result = new IntSet();
    	if(intRanges != null){
	    	for(IntRange ir : intRanges){
	    		ir.forEach(result::add);
	    	}
    	}
    	return result;
    }
    
    public int max() {
    	// An empty set gives 0, the same as a set whose largest value is 0.
    	return last(0);
	}
}
