package ch.abacus.java;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class that stores the time when it is created and can return the duration between stored time vs. current time at any moment.
 */
public class TimeKeeper {
  private static final Logger LOG = Logger.getLogger(TimeKeeper.class.getSimpleName());
  /**
   * Volatile so that a reset from one thread is seen by readers on other threads.
   */
  private volatile long mStartTime;
  private volatile int mAutoCheckInterval;


  /**
   * Instantiates the time keeper and sets the start time to NOW
   */
  public TimeKeeper() {
    this(0);
  }

  /**
   * @param offset Offset added to the NOW value. May be negative.
   */
  public TimeKeeper(long offset) {
    // A positive offset puts the start in the future, so getAge stays negative until that moment.
    mStartTime = currentTimeMillis() + offset;
  }

  /**
   * Resets the start time to NOW+offset
   * @param offset Offset added to the NOW value. May be negative.
   */
  public void reset(long offset) {
    mStartTime = currentTimeMillis() + offset;
  }

  /**
   * Resets the start time to NOW
   */
  public void reset() {
    reset(0);
  }

  /**
   * Returns the start time in millis (NOT an age)
   * @return The start time in millis (NOT an age)
   */
  public long getStartTime() {
    return mStartTime;
  }

  /**
   * Calculates the time delta between start and current time
   * @return Positive value is the "age", negative the "time difference to now".
   */
  public long getAge() {
    return currentTimeMillis() - mStartTime;
  }

  /**
   * This is the <em>only</em> place in the code where {@link System#currentTimeMillis()} is called.
   */
  protected long currentTimeMillis() {
    // Every clock read goes through here, so an override changes all ages and stale checks
    // consistently.
    return System.currentTimeMillis();
  }

  /**
   * Checks whether the timer is "stale" with respect to the provided checkTimeMS
   * @param checkTimeMS time in millis which is used as threshold for the stale check
   * @return TRUE if this timer is stale, FALSE if it isn't
   */
  public boolean isStale(long checkTimeMS) {
    // Negative ages count as stale too, which includes a keeper created with a positive offset
    // that has not yet been reached.
    long age = getAge();
    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine(checkTimeMS + " < " + age);
    }
    return (checkTimeMS < age || age < 0); // also check if duration is < 0 which happens when s/o changes system time
  }


  /**
   * Checks whether the timer is "stale" with respect to the provided checkTimeMS.
   * As side effect, if the timer is stale, it also gets reset!
   * @param checkTimeMS time in millis which is used as threshold for the stale check
   * @return TRUE if this timer is stale, FALSE if it isn't
   */
  public boolean checkStale(long checkTimeMS) {
    boolean result = isStale(checkTimeMS);
    if (result) {
      // Resets to now with offset 0, dropping any offset given earlier.
      reset();
    }
    return result;
  }

  /**
   * Milliseconds per week, day, hour, minute, second and millisecond.
   */
  private final static long[] POWERS = new long[]{
      TimeUnit.DAYS.toMillis(7), // weeks
      TimeUnit.DAYS.toMillis(1), // days
      TimeUnit.HOURS.toMillis(1), // hours
      TimeUnit.MINUTES.toMillis(1), // minutes
      TimeUnit.SECONDS.toMillis(1), // seconds
      TimeUnit.MILLISECONDS.toMillis(1) // millis
  };

  @Override
  public String toString() {
    return StringUtil.millisecondsToString(getAge());
  }

  public String toStringPrecise() {
    return StringUtil.millisecondsToSecondsStringPrecise(getAge());
  }

  public String consumePrecise() {
    try {
      return toStringPrecise();
    } finally {
      // The reset runs after the string is built, so the returned duration ends at this call and
      // the next one starts from here.
      reset();
    }
  }

  /**
   * Converts the given duration from weeks, days, hours, minutes, seconds and milliseconds to an age. The time for this instance is not considered
   * in this calculation. You can use this method in combination with {@link #compareTo} to check what to do with various timespans.
   * @param weeks The number of weeks.
   * @param days The number of days.
   * @param hours The number of hours.
   * @param minutes The number of minutes.
   * @param seconds The number of seconds.
   * @param milliseconds The number of milliseconds.
   */
  public static long toAge(int weeks, int days, int hours, int minutes, int seconds, int milliseconds) {
    // Each int is widened to long by its long factor, so large counts don't overflow int. E.g.
    // toAge(0, 1, 2, 0, 0, 500) = 86,400,000 + 7,200,000 + 500 = 93,600,500 ms.
    return (weeks * POWERS[0] + days * POWERS[1] + hours * POWERS[2] + minutes * POWERS[3] + seconds * POWERS[4] + milliseconds);
  }

  /**
   * Converts hours and minutes to an age.
   */
  public static long hoursToAge(int hours, int minutes) {
    // E.g. hoursToAge(1, 30) = 3,600,000 + 1,800,000 = 5,400,000 ms.
    return hours * POWERS[2] + minutes * POWERS[3];
  }

  /**
   * Converts the hours to an age.
   */
  public static long hoursToAge(int hours) {
    return hours * POWERS[2];
  }

  /**
   * Compares the Age of this time keeper to another age. If this methods returns {@code < 0} this time keeper has
   * a smaller age. If it returns 0, they have the same age. And if it returns {@code > 0} this time keeper has a
   * larger age.
   * @param age the other age.
   * @return a negative integer, zero, or a positive integer as this age is less than, equal to, or larger than the
   *         specified age.
   */
  public int compareTo(long age) {
    // Long.compare avoids the overflow that subtracting the two ages could cause.
    return Long.compare(getAge(), age);
  }

  /**
   * Factory method to create a time keeper and set start time to "now" (= default behaviour of Date).
   */
  public static TimeKeeper fromNow() {
    return new TimeKeeper();
  }

  /**
   * Returns a copy of this time keeper. Modification of the returned instance does not affect this instance.
   * @return A copy of this time keeper. Modification of the returned instance does not affect this instance.
   */
  public TimeKeeper copy() {
    TimeKeeper result = new TimeKeeper();
    // The constructor's own clock reading is replaced by this start time. mAutoCheckInterval is
    // not copied and stays 0, so autoCheckStale on the copy throws until it is set.
    result.mStartTime = this.mStartTime;
    return result;
  }

  /**
   * Returns a new time keeper whose start time is now plus the current age of this one.
   * @return A new time keeper started with the current age of this one as offset.
   */
  public TimeKeeper lap() {
    return new TimeKeeper(getAge());
  }

  /**
   * @return The AutoCheckInterval (maximum allowed age <em>in milliseconds</em>) that
   *         is used for automatic stale checks (see also {@link #autoCheckStale()})
   */
  public int getAutoCheckInterval() {
    return mAutoCheckInterval;
  }

  /**
   * Sets the AutoCheckInterval (maximum allowed age <em>in milliseconds</em>) that
   * is used for automatic stale checks (see also {@link #autoCheckStale()})
   */
  public void setAutoCheckInterval(int autoCheckInterval) {
    mAutoCheckInterval = autoCheckInterval;
  }

  /**
   * Sets the AutoCheckInterval (maximum allowed age <em>in milliseconds</em>) that is
   * used for automatic stale checks (see also {@link #autoCheckStale()})
   * @return <b>This</b> {@link TimeKeeper} (builder pattern)
   */
  public TimeKeeper autoCheckInterval(int autoCheckInterval) {
    setAutoCheckInterval(autoCheckInterval);
    return this;
  }

  /**
   * Checks whether the time keeper considers itself stale. The maximum allowed "age" can be defined with
   * {@link #setAutoCheckInterval(int)} or {@link #autoCheckInterval(int)}.
   *
   * @return True when the internal timer of this time keeper considers itself "stale" {@code isStale(getAutoCheckInterval())}.
   * @throws IllegalStateException if autoCheckInterval is not set up properly (i.e. <= 0).
   */
  public boolean autoCheckStale() {
    // The interval defaults to 0, so it must be set before use. A stale result also resets the
    // start time.
    int autoCheckInterval = getAutoCheckInterval();
    if (autoCheckInterval <= 0) {
      throw new IllegalStateException("autoCheckInterval must be > 0");
    }
    return checkStale(autoCheckInterval);
  }
}
