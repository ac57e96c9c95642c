package ch.abacus.java;

/**
 * Keeps track of "applications".
 * Up to {@link #allowBatchesOf} applications are allowed in a row. After this, only when a time of
 * {@link #allowBatchEveryMs} ms has passed since the last allowed application, it is allowed again.
 */
public class Throttle {
  /**
   * Every call to pass() is counted, rejected ones included, while passAgainAfter moves only on a
   * pass. E.g. with 2 per 1000 ms: calls 1 and 2 pass, call 3 within 1000 ms of call 2 is
   * rejected, and a later call starts a new batch at 1.
   */
  private final int allowBatchesOf; // passing in a new batch after this value is passed is blocked until the next batchTimeInMillis
  private long seenInThisBatch;  // if number of "seen" is above "allowBatchesOf", no new one is allowed until next ms
  private final long allowBatchEveryMs;
  private long passAgainAfter;
  private long rejected; // rejected calls since the last pass
  private long rejectedBeforeLastPass;

  /**
   * Instantiates a Throttle that allows new batches of {@code allowBatchesOf} {@code allowBatchEveryMs}—aware
   * applications.
   *
   * @param allowBatchesOf    maximum of new applications seen while performing
   * @param allowBatchEveryMs minimum time needed to wait for a new batch
   */
  public Throttle(int allowBatchesOf, long allowBatchEveryMs) {
    this.allowBatchesOf = allowBatchesOf;
    this.allowBatchEveryMs = allowBatchEveryMs;

    passAgainAfter = System.currentTimeMillis() - 1; // so that the very first application passes
  }

  /**
   * Delegates to {@link #Throttle(int allowBatchesOf, long allowBatchEveryMs)} with {@code allowBatchesOf == 0}.
   *
   * @param allowBatchEveryMs minimum time needed to wait for a new batch
   */
  public Throttle(long allowBatchEveryMs) {
    this(0, allowBatchEveryMs);
  }

  /**
   * Checks whether you can perform your task (No).
   *
   * @return true iff we allow to perform it (Yes).
   */
  public boolean pass() {
    long now = System.currentTimeMillis();
    seenInThisBatch++;
    if (seenInThisBatch > allowBatchesOf) {
      if (now < passAgainAfter) {
        // note that successive calls to this method will always return false in this case until the time passed into `passAgainAfter`
        rejected++;
        return false;
      }
      // the waiting time has passed, so reset.
      // the previous batch is replaced by the new one,
      // but as a new batch starts with this very application, the count starts over with 1 instead of 0
      seenInThisBatch = 1;
    }
    passAgainAfter = now + allowBatchEveryMs; // set next timeout
    rejectedBeforeLastPass = rejected;
    rejected = 0;

    return true;
  }

  /**
   * @return true iff we just now started throttling.
   */
  public boolean startedThrottling() {
    return rejected == 1; // only the first rejected call since the last pass counts, so this is true iff the last call to pass() started blocking
  }

  /**
   * @return the number of calls rejected between the previous pass and the last one
   */
  public long getRejectedBeforeLastPass() {
    return rejectedBeforeLastPass;
  }

  public long getSeenInThisBatch() {
    return seenInThisBatch;
  }

  /**
   * @return A new, independent copy of this throttle.
   */
  public Throttle copy() {
    // Only the settings are copied; count and window start fresh, so the first pass of the copy
    // succeeds.
    return new Throttle(allowBatchesOf, allowBatchEveryMs);
  }
}
