package ch.abacus.java;

import java.util.HashMap;

import javax.annotation.Nullable;

/**
 * The ID counter detects duplicated IDs, counts the number of occurences of a specific ID and helps to collect IDs
 * with the highest or lowest number of occurences
 *
 * @param <K>
 *        The type of the ID object
 */
public class IDCounter<K> {
    /**
     * The total always equals the sum of all per-ID counts.
     */
    private final MutableInt mAllCount = new MutableInt();
    /**
     * IDs whose count drops to zero are removed, so the map holds only counts of 1 or more.
     */
    private final HashMap<K, MutableInt> mIdCounter = new HashMap<K, MutableInt>();

    public void add(K id) {
        mAllCount.increment();
        mIdCounter.computeIfAbsent(id, k -> new MutableInt()).increment();
    }

    /**
     * An unknown ID is ignored and leaves the total unchanged. Removing the entry at zero keeps
     * itemCount and the lowest and highest lookups from seeing absent IDs.
     */
    public void remove(K id) {
        MutableInt counter = mIdCounter.get(id);
        if (counter == null) {
            // record id not found
            return;
        }
        counter.decrement();
        if (counter.get() == 0) {
            mIdCounter.remove(id);
        }
        mAllCount.decrement();
    }

    /**
     * @return the total number of all counted items, same as {@link #total()}
     */
    public int all() {
        return mAllCount.get();
    }

    /**
     * @return the total number of all counted items
     * @see #itemCount()
     */
    public int total() {
        return mAllCount.get();
    }

    /**
     * Number of distinct IDs, not of occurrences.
     */
    public int itemCount() {
        return mIdCounter.size();
    }

    public boolean isEmpty() {
        return mAllCount.get() == 0;
    }

    /**
     * @return Returns the ID with the lowest number of occurences or null
     */
    @Nullable
    public K getIDWithLowestCount() {
        // Returns null when empty. On ties the first ID in HashMap iteration order wins, and that
        // order is not defined.
        K result = null;
        int counter = Integer.MAX_VALUE;
        int pCounter;
        for (K id : mIdCounter.keySet()) {
            pCounter = mIdCounter.get(id).get();
            if (pCounter < counter) {
                result = id;
                counter = pCounter;
            }
        }
        return result;
    }

    /**
     * @return Returns the ID with the highest number of occurences or null
     */
    @Nullable
    public K getIDWithHighestCount() {
        K result = null;
        // Starting at 0 returns null for an empty counter, since every stored count is at least 1.
        // Ties resolve as in getIDWithLowestCount.
        int counter = 0;
        int pCounter;
        for (K id : mIdCounter.keySet()) {
            pCounter = mIdCounter.get(id).get();
            if (pCounter > counter) {
                result = id;
                counter = pCounter;
            }
        }
        return result;
    }

    public int getIDCount(K id) {
        final MutableInt counter = mIdCounter.get(id);
        // An unknown ID counts as 0.
        return counter == null ? 0 : counter.get();
    }

    /**
     * clear internal data
     */
    public void clear() {
        mIdCounter.clear();
        mAllCount.set(0);
    }

    public String stat() {
        return stat(0, Integer.MAX_VALUE);
    }

    /**
     * Every line, including the total line, counts toward maxLines. For example, maxLines 4 gives
     * the total, highest and lowest lines plus one entry line. Only entries with a count of at
     * least recordsThreshold are listed.
     */
    public String stat(int recordsThreshold, int maxLines) {
        final StringBuilder sb = new StringBuilder();
        final MutableInt lineCounter = new MutableInt();
        sb.append("Total: ").append(total()).append(" in ").append(itemCount()).append(" items").append("\n");
        lineCounter.increment();
        if (lineCounter.get() >= maxLines) {
            return sb.toString();
        }
        final K highest = getIDWithHighestCount();
        if (highest != null) {
            sb.append("Highest: ").append(highest).append("=").append(getIDCount(highest)).append("\n");

        } else {
            sb.append("Highest: n/a").append("\n");
        }
        lineCounter.increment();
        if (lineCounter.get() >= maxLines) {
            return sb.toString();
        }
        final K lowest = getIDWithLowestCount();
        if (lowest != null) {
            sb.append("Lowest: ").append(lowest).append("=").append(getIDCount(lowest)).append("\n");

        } else {
            sb.append("Lowest: n/a").append("\n");
        }
        lineCounter.increment();
        if (lineCounter.get() >= maxLines) {
            return sb.toString();
        }
        try {
            // Comparing c2 to c1 reverses the counters' natural order.
            mIdCounter.entrySet().stream().sorted((c1, c2) -> c2.getValue().compareTo(c1.getValue())).forEach(me -> {
                if (me.getValue().get() >= recordsThreshold) {
                    sb.append(me.getKey()).append("=").append(me.getValue()).append("\n");
                    lineCounter.increment();
                    if (lineCounter.get() >= maxLines) {
                        // leaves the forEach once enough lines are written
                        ControlFlowBreakRuntimeException.throwIt();
                    }
                }
            });

        } catch (ControlFlowBreakRuntimeException e) {
        }
        return sb.toString();
    }
}
