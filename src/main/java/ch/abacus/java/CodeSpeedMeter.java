/*
 * Accumulates a call count and elapsed nanoseconds over repeated run calls, and formats the total
 * and the average time for logging.
 */
package ch.abacus.java;

import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CodeSpeedMeter
{

  private static final Logger LOG = Logger.getLogger(CodeSpeedMeter.class.getSimpleName());

  private final String mId;
  private long mCount;
  private long mTime;

  public CodeSpeedMeter(String id)
  {
    this.mId = id;
  }

  public final void reset()
  {
    this.mCount = 0;
    this.mTime = 0;
  }

  public final CodeSpeedMeter run(Throwing t)
  {
    try
    {
      long startTime = System.nanoTime();
      try
      {
        // The finally block counts the run and adds its time even when it throws. The throwable is
        // then logged and swallowed, so run returns this for chaining.
        t.run();
      }
      finally
      {
        long endTime = System.nanoTime();
        this.mCount++;
        this.mTime += endTime - startTime;
      }
    }
    catch (Throwable e)
    {
      LOG.log(Level.WARNING, "", e);
    }
    return this;
  }

  public long getCount()
  {
    return this.mCount;
  }

  public long getTimeNanos()
  {
    return this.mTime;
  }

  public long getAvgNanos()
  {
    if(this.mCount<=0)
    {
      // With no runs it returns MAX_VALUE rather than dividing by zero.
      return Long.MAX_VALUE;
    }
    return this.mTime / this.mCount;
  }



  public String getId()
  {
    return mId;
  }

  @Override
  public String toString()
  {
    return this.mId + " " + toTimeString(this.mTime) + (this.mCount > 1
                                                        ? " / " + this.mCount + " => " + toTimeString(this.getAvgNanos())
                                                        : "");
  }


  private final static long SEC_NANOS = 1000000000L;
  private final static long MLS_NANOS = 1000000L;
  private final static long MIC_NANOS = 1000L;

  public static String toTimeString(long nanos)
  {
    // The comparisons are strict, so exactly 1000000000 ns prints as "1000ms". Dividing by a power
    // of ten always terminates, so divide without a scale cannot throw here; for example, 1500000
    // ns gives "1.5ms".
    if (nanos > SEC_NANOS)
    {
      return new BigDecimal(nanos).divide(new BigDecimal(SEC_NANOS)).toPlainString() + 's';
    }
    if (nanos > MLS_NANOS)
    {
      return new BigDecimal(nanos).divide(new BigDecimal(MLS_NANOS)).toPlainString() + "ms";
    }
    if (nanos > MIC_NANOS)
    {
      return new BigDecimal(nanos).divide(new BigDecimal(MIC_NANOS)).toPlainString() + (char) 181 + 's'; // Mikro-Zeichen (µ)
    }
    return nanos + "ns";
  }

}
