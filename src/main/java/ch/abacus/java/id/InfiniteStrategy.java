package ch.abacus.java.id;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines the segments of an {@link InfiniteId}: the first segment, the successor of a segment,
 * which strings are valid segments and their order. The caller supplies the implementation.
 * {@link InfiniteFileStore} shares a store only for an equal strategy, so implementations should
 * implement equals (and hashCode) by their settings.
 */
public interface InfiniteStrategy
{
	/**
	 * The first (smallest) segment.
	 */
	@Nonnull String first();

	/**
	 * The segment after the given one, or null if the given one is the last segment, so that
	 * InfiniteId carries into the segment on its left.
	 */
	@Nullable String next(@Nonnull String segment);

	/**
	 * Whether the string is a segment of this strategy; other names (e.g. foreign files) are skipped.
	 */
	boolean isValidSegment(@Nonnull String segment);

	/**
	 * Compares two valid segments in the order of {@link #next(String)}: negative, zero or positive
	 * like {@link java.util.Comparator#compare(Object, Object)}.
	 */
	int compareSegments(@Nonnull String segment1, @Nonnull String segment2);
}
