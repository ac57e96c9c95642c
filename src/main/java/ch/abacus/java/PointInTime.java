package ch.abacus.java;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Class representing a point in time on a certain time line. Time stamps
 * are immutable. New time stamps can be calculated from existing ones.
 * The actual value of the time value is hidden to the outside.<br/>
 */
public final class PointInTime {

  @Nonnull
  private final TimeLine mTimeLine;
  /**
   * The value only means something on its own time line; add, age and reached all delegate to it.
   */
  private final long mValue;

  private PointInTime(@Nonnull TimeLine timeLine, long value) {
    mTimeLine = timeLine;
    mValue = value;
  }

  public PointInTime(@Nonnull TimeLine timeLine) {
    this(timeLine, timeLine.now());
  }

  public static PointInTime now() {
    return new PointInTime(TimeLine.SYSTEM);
  }

  public static PointInTime nowNanos() {
    return new PointInTime(TimeLine.SYSTEM_NANOS);
  }

  public PointInTime add(long duration, @Nonnull TimeUnit unit) {
    // Returns a new instance; this one never changes.
    return new PointInTime(mTimeLine, mTimeLine.add(mValue, duration, unit));
  }

  /**
   * The argument is taken as milliseconds and converted by the time line.
   */
  public PointInTime add(long millis) {
    return add(millis, TimeUnit.MILLISECONDS);
  }

  public long value() {
    return mValue;
  }

  public long age(@Nonnull TimeUnit unit) {
    return mTimeLine.durationSince(mValue, unit);
  }

  public boolean reached() {
    return mTimeLine.reached(mValue);
  }

}
