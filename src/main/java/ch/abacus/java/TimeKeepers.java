/*
 * Records a sequence of timed segments, each an Item holding start, age and name. Each next call
 * closes the running segment into an Item and restarts one shared keeper, and finish closes the
 * last segment. The items feed averages, totals and end-time estimates. list, avgTime(TimeUnit)
 * and estimatedEndTimeFor read start and age as milliseconds.
 */
package ch.abacus.java;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TimeKeepers
{
	public static record Item(long start,
							  long age,
							  @Nullable String name)
	{}

	private final ArrayList<Item> items = new ArrayList<>();
	private TimeKeeper currentKeeper;
	private String lastName;

	private void collectLast()
	{
		if (currentKeeper != null) {
			items.add(new Item(currentKeeper.getStartTime(), currentKeeper.getAge(), lastName));
		}
	}

	@Nonnull
	private TimeKeeper createNew()
	{
		// The same keeper object is reset and reused, so a keeper returned by an earlier next
		// keeps running as the new segment.
		if (currentKeeper != null) {
			currentKeeper.reset();
		} else {
			currentKeeper = createTimeKeeperFromNow();
		}
		return currentKeeper;
	}

	/**
	 * Hook for subclasses to supply the keeper; createNew calls it only when no keeper exists yet.
	 */
	@Nonnull
	protected TimeKeeper createTimeKeeperFromNow()
	{
		return TimeKeeper.fromNow();
	}

	@Nonnull
	public TimeKeeper next()
	{
		collectLast();
		// The name belongs to the segment now starting and is stored with it when that segment is
		// later collected.
		lastName = null;
		return createNew();
	}

	@Nonnull
	public TimeKeeper next(String name)
	{
		collectLast();
		lastName = name;
		return createNew();
	}

	public void finish()
	{
		collectLast();
		// Clearing the keeper stops a second finish from recording the same segment again; a
		// following next creates a fresh keeper.
		currentKeeper = null;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isEmpty()
	{
		return items.isEmpty();
	}

	public long avgTime()
	{
		return estimatedTimeFor(1);
	}

	public long estimatedTimeFor(int factor)
	{
		if (items.isEmpty()) {
			throw new IllegalStateException("Cannot estimate time for empty items.");
		}
		long allTime = 0;
		for (Item item : items) {
			allTime += item.age;
		}
		// Integer division: ages 100 and 200 with factor 3 give 300 * 3 / 2 = 450.
		return allTime * factor / items.size();
	}

	public long estimatedTimeForAll()
	{
		return estimatedTimeFor(size());
	}

	public long totalTime()
	{
		long allTime = 0;
		for (Item item : items) {
			allTime += item.age;
		}
		return allTime;
	}

	public long avgTime(TimeUnit unit)
	{
		long avg = avgTime();
		return unit.convert(avg, TimeUnit.MILLISECONDS);
	}

	public void reset()
	{
		currentKeeper = null;
		items.clear();
	}

	public void list()
	{
		MutableInt counter = new MutableInt(1);
		items.forEach(item -> {
			LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(item.start), ZoneId.systemDefault());
			System.out.println(dateTime + " #" + counter + " " + item.name + " " + StringUtil.millisecondsToSecondsStringPrecise(item.age));
			counter.increment();
		});
	}

	public long startTime()
	{
		if (!items.isEmpty()) {
			return items.getFirst().start;
		} else if (currentKeeper != null) {
			return currentKeeper.getStartTime();
		} else {
			return -1;
		}
	}

	@Nullable
	public LocalDateTime estimatedEndTimeFor(int factor)
	{
		if (items.isEmpty()) {
			return null;
		}
		long startTime = startTime();
		if (startTime < 0) {
			return null;
		}
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(startTime), ZoneId.systemDefault()).plus(estimatedTimeFor(factor), ChronoUnit.MILLIS);
	}
}
