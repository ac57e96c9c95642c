/*
 * Holds an inclusive int interval from mFrom to mTo and offers size, containment, overlap and
 * adjacency tests, parsing from text, and iteration as ints, boxed Integers or an IntSet. The
 * public constructors swap the ends so that mFrom <= mTo. The private one keeps them as given,
 * which lets fromZeroTo, exclusiveTo and exclusiveFrom produce empty ranges whose mTo lies below
 * mFrom.
 */
package ch.abacus.java;

import java.util.Iterator;
import java.util.PrimitiveIterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A range of ints.
 *
 */
public class IntRange {
	private final int mFrom;
	private final int mTo;

	public IntRange(int from) {
		this(from, from);
	}

	/**
	 * The unused flag only selects this overload, which skips the ordering swap so an end below
	 * the start survives; fromZeroTo(0) gives 0 to -1, with size 0.
	 */
	private IntRange(boolean ordered, int from, int to) {
		this.mFrom = from;
		this.mTo = to;
	}

	public IntRange(int from, int to) {
		// Swaps so that mFrom <= mTo; new IntRange(7, 3) holds 3 to 7.
		if (from < to) {
			this.mFrom = from;
			this.mTo = to;
		} else {
			this.mFrom = to;
			this.mTo = from;
		}
	}

	public int getFrom() {
		return mFrom;
	}

	public int getTo() {
		return mTo;
	}

	@Override
	public String toString() {
		return mFrom == mTo ? String.valueOf(mFrom) : mFrom + "-" + mTo;
	}

	public int size() {
		// Counts both ends, so 3 to 7 gives 5.
		return mTo - mFrom + 1;
	}

	@Nonnull
	public static IntRange of(int from, int to) {
		return new IntRange(from, to);
	}

	@Nonnull
	public static IntRange of(int index) {
		return new IntRange(index, index);
	}

	public static IntRange fromZeroTo(int count) {
		return new IntRange(true, 0, count - 1);
	}

	public static IntRange fromOneTo(int count) {
		return new IntRange(1, count);
	}

	public void forEach(IntConsumer ic) {
		for (int i = mFrom; i <= mTo; i++) {
			ic.accept(i);
		}

	}

	public int delta() {
		return mTo - mFrom;
	}

	/**
	 * adds a delta to from
	 * substracts a delta from to
	 */
	@Nonnull
	public IntRange crop(int fromDelta, int toDelta) {
		// Uses the swapping constructor, so over-cropping flips the ends instead of making an
		// empty range: 0-10 cropped by 2 and 3 gives 2-7, and by 8 and 8 gives 2-8.
		return new IntRange(mFrom + fromDelta, mTo - toDelta);
	}

	@Nonnull
	public IntRange exclusiveTo() {
		return new IntRange(true, mFrom, mTo - 1);
	}

	@Nonnull
	public IntRange exclusiveFrom() {
		return new IntRange(true, mFrom + 1, mTo);
	}

	public int getStart() {
		return mFrom;
	}

	public int getEnd() {
		return mTo;
	}

	public int getLength() {
		return mTo - mFrom + 1;
	}

	@Nullable
	public static IntRange parse(@Nullable String range) {
		if (range == null) return null;
		range = range.trim();
		if (range.isEmpty()) return null;
		// A dash at position 0 is a sign or an open start. With no second dash, "-5" becomes 0 to
		// 5; "-3-5" carries on with the second dash and splits into "-3" and "5".
		int dash = range.indexOf('-');
		if (dash == 0) {
			dash = range.indexOf('-', 1);
			if (dash == -1) {
				range = range.substring(1);
				if (!StringUtil.isInt(range)) {
					return null;
				}
				return new IntRange(0, StringUtil.parseInt(range, -1));
			}
		}
		if (dash == -1) {
			if (!StringUtil.isInt(range)) {
				return null;
			} else {
				return new IntRange(StringUtil.parseInt(range, -1));
			}
		}
		// Both sides are trimmed, so "3 - 7" works, and reversed ends are reordered by the
		// constructor; if either part fails StringUtil.isInt, the result is null.
		String from = range.substring(0, dash).trim();
		String to = range.substring(dash + 1).trim();
		if (StringUtil.isInt(from) && StringUtil.isInt(to)) {
			return new IntRange(StringUtil.parseInt(from, -1), StringUtil.parseInt(to, -1));
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IntRange && equals((IntRange) obj);
	}

	@Override
	public int hashCode() {
		return 31 * mFrom + mTo;
	}

	public boolean equals(@Nonnull IntRange range) {
		return mFrom == range.mFrom && mTo == range.mTo;
	}

	public boolean contains(int i) {
		return i >= mFrom && i <= mTo;
	}

	public boolean overlaps(@Nullable IntRange r) {
		// Checking each range's ends against the other covers partial overlap and full containment
		// in either direction, as with 1-10 and 4-5.
		return r != null && (r.contains(mFrom) || r.contains(mTo) || this.contains(r.mFrom) || this.contains(r.mTo));
	}

	public boolean isNextTo(@Nullable IntRange r) {
		// True for touching but disjoint ranges like 1-3 and 4-6; overlapping or identical ranges
		// are not next to each other.
		return r != null && ((this.mFrom - r.mTo == 1) || (r.mFrom - this.mTo == 1));
	}

	public Iterable<Integer> asIterable() {
		return new Iterable<Integer>() {
			@Override
			@Nonnull
			public Iterator<Integer> iterator() {
				return new Iterator<Integer>() {
					// Starts one below mFrom so the first next() returns mFrom; past the end,
					// next() returns null instead of throwing.
					private int mCurrent = mFrom - 1;

					@Override
					public boolean hasNext() {
						return mCurrent < mTo;
					}

					@Nullable
					@Override
					public Integer next() {
						return hasNext() ? ++mCurrent : null;
					}

					@Override
					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}

			@Override
			public void forEach(Consumer<? super Integer> action) {
				Iterable.super.forEach(action);
			}

			@Override
			public Spliterator<Integer> spliterator() {
				// Passes size() as the element count and no extra characteristics; this counter
				// also starts one below mFrom.
				return Spliterators.spliterator(new PrimitiveIterator.OfInt() {
					int mCounter = mFrom - 1;

					@Override
					public int nextInt() {
						mCounter++;
						return mCounter;
					}

					@Override
					public boolean hasNext() {
						return mCounter < mTo;
					}
				}, size(), 0);
			}
		};
	}


	public IntSet asIntSet() {
		IntSet result = new IntSet();
		this.forEach(result::add);
		return result;
	}

	public static IntRange maxPositive() {
		return IntRange.of(0, Integer.MAX_VALUE);
	}
}
