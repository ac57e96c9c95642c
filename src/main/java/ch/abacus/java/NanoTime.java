package ch.abacus.java;

import java.math.BigDecimal;

/**
 * Measures elapsed time from a start point taken with System.nanoTime.
 */
public class NanoTime
{
   //region Static
   private static final long BASE_TO_SECONDS = 1_000_000_000;
   //endregion


   /**
    * Stores the start time in nano seconds as returned by {@link System#nanoTime()}.
    */
   private volatile long mStartTime;


   /**
    * Create this age object and set the start time to the time when the constructor
    * is called, adjusted by offset.
    *
    * @param offset the amount of nanos to start even before this constructor is called.
    */
   public NanoTime(long offset)
   {
      // A positive offset moves the start later, so the age stays negative until it has passed. To
      // start earlier, pass a negative offset.
      mStartTime = System.nanoTime() + offset;
   }


   /**
    * Initializes the timer with no offset, to zero.
    */
   public NanoTime()
   {
      this(0);
   }


   /**
    * Reset the time pointer to the time when this method is called with additional offset.
    *
    * @param offset The offset will be <b>added</b> to the new reset time.
    */
   public void reset(long offset)
   {
      mStartTime = System.nanoTime() + offset;
   }


   /**
    * Resets the age, with no offset.
    */
   public void reset()
   {
      reset(0);
   }


   public long getStartTime()
   {
      return mStartTime;
   }


   /**
    * @return the age of this.
    * @see #getStartTime()
    */
   public long getAge()
   {
      // Subtracting System.nanoTime values stays correct even if the counter wraps.
      return System.nanoTime() - mStartTime;
   }


   // Nanoseconds per week, day, hour, minute, second, millisecond and nanosecond.
   private static final long[] POWERS = {604800000000000L, 86400000000000L, 3600000000000L, 60000000000L, 1000000000L, 1000000L, 1L};


   @Override
   public String toString()
   {
      return StringUtil.nanosecondsToString(getAge());
   }


   public String toStringSeconds()
   {
      // Dividing by 10^9 is exact, so BigDecimal.divide cannot throw here; the result is then
      // rounded to 8 places. For example, 1234567895 ns gives 1.23456790.
      return StringUtil.valueOf(BigDecimal.valueOf(getAge()).divide(BigDecimal.valueOf(BASE_TO_SECONDS)).setScale(8, BigDecimal.ROUND_HALF_UP)) + "s";
   }


   public static long toAge(int weeks, int days, int hours, int minutes, int seconds, int milliseconds, int nanoseconds)
   {
      // Each int is widened to long by multiplying with a long factor, so the product does not
      // overflow int. For example, (0, 1, 2, 0, 0, 0, 0) gives 93600000000000.
      return (weeks * POWERS[0]) +
             (days * POWERS[1]) +
             (hours * POWERS[2]) +
             (minutes * POWERS[3]) +
             (seconds * POWERS[4]) +
             (milliseconds * POWERS[5]) +
             nanoseconds;
   }


   /**
    * It is often more convenient to express relatively long times in {@code int} hours and minutes.
    * <pre>
    * For example:
    *    long age = hoursToAge(9, 30);
    * rather than:
    *    long age = NanoTime.toAge(0, 0, 9, 30, 0, 0, 0);
    * The maximum is ~292 years, which is plenty for hours and minutes.
    * </pre>
    */
   public static long hoursToAge(int hours, int minutes)
   {
      // For example, (9, 30) gives 32400000000000 + 1800000000000 = 34200000000000.
      return (hours * POWERS[2]) + (minutes * POWERS[3]);
   }


   public static long hoursToAge(int hours)
   {
      return hours * POWERS[2];
   }


   /**
    * Compares a value with this.age.
    * The value sign is the same as with {@link Long#signum(long)}.
    */
   public int compareTo(long age)
   {
      // The age is read once so both comparisons use the same instant.
      long thisVal = getAge();
      return thisVal < age ? -1 : thisVal == age ? 0 : 1;
   }


   public static NanoTime fromNow()
   {
      return new NanoTime();
   }
}
