/*
 * Builds a lookup from source to target characters by sorting the pairs once. map finds a
 * character by binary search in mFrom and returns the target at the same index of mTo. reverted
 * builds a new map from the two arrays swapped and sorted again.
 */
package ch.abacus.java;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Immutable mapping of single characters to single characters, e.g. for {@link Escaper}.
 * Characters without a mapping map to themselves.
 * <p>
 * The pairs are held in two parallel arrays sorted by the source character, so a lookup is a
 * binary search.
 */
@Immutable
public final class CharCharMap {

    /** The mapped characters, sorted ascending. */
    private final char[] mFrom;

    /** mTo[i] is the character that mFrom[i] maps to. */
    private final char[] mTo;

    private CharCharMap(@Nonnull char[] from, @Nonnull char[] to) {
        mFrom = from;
        mTo = to;
    }

    /**
     * Creates the map that maps from.charAt(i) to to.charAt(i). Both strings must have the same
     * length, and from must not hold a character twice.
     *
     * @param from the source characters
     * @param to   the characters they map to, position by position
     * @return the map
     */
    @Nonnull
    public static CharCharMap create(@Nonnull String from, @Nonnull String to) {
        // If to is shorter than from, the packing loop throws ArrayIndexOutOfBoundsException;
        // characters of to beyond the length of from are ignored.
        return create(from.toCharArray(), to.toCharArray());
    }

    @Nonnull
    private static CharCharMap create(@Nonnull char[] from, @Nonnull char[] to) {
        // Each pair is packed into one long with the source character above the target, so
        // sorting the (always positive) longs sorts the pairs by source character.
        final long[] pairs = new long[from.length];
        for (int i = 0; i < pairs.length; i++) {
            // Example: from "ba" and to "yx" give ('b'<<16|'y') and ('a'<<16|'x'). After sorting
            // the 'a' pair comes first, so mFrom becomes "ab" and mTo becomes "xy".
            pairs[i] = (long)from[i] << 16 | to[i];
        }
        Arrays.sort(pairs);
        final char[] sortedFrom = new char[pairs.length];
        final char[] sortedTo = new char[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            sortedFrom[i] = (char)(pairs[i] >>> 16);
            sortedTo[i] = (char)pairs[i];
        }
        return new CharCharMap(sortedFrom, sortedTo);
    }

    /**
     * Returns the inverse map, which maps each target character back to its source. The targets
     * must be distinct for the inverse to be well defined.
     *
     * @return the inverse map
     */
    @Nonnull
    public CharCharMap reverted() {
        // The arrays are only read here; create builds new sorted arrays, so this map stays
        // unchanged.
        return create(mTo, mFrom);
    }

    /**
     * @param c the character to map
     * @return the character c maps to, or c itself if it has no mapping
     */
    public char map(char c) {
        final int index = Arrays.binarySearch(mFrom, c);
        // A negative index means c is not in mFrom, e.g. map('c') on the map above returns 'c'.
        return index >= 0 ? mTo[index] : c;
    }
}
