/*
 * Tracks whether a lifetime in seconds has passed since a creation time in milliseconds. Both
 * values are held in atomics and can be reset later, so the same object can be renewed instead of
 * replaced.
 */
package ch.abacus.java;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Expired {
   private final AtomicLong mCreationTimeMS = new AtomicLong();
   private final AtomicInteger mExpirationTimeSeconds = new AtomicInteger();

   public Expired(int expirationTimeSeconds) {
      this(System.currentTimeMillis(), expirationTimeSeconds);
   }

   public Expired(long creationTimeMS, int expirationTimeSeconds) {
      mCreationTimeMS.set(creationTimeMS);
      mExpirationTimeSeconds.set(expirationTimeSeconds);
   }

   public boolean is() {
      // The seconds are widened to long before multiplying, so large values cannot overflow int.
      // E.g. created at 0 with 30 seconds, is() turns true once more than 30000 ms have passed.
      return System.currentTimeMillis() - mCreationTimeMS.get() > mExpirationTimeSeconds.get() * 1000L;
   }

   public long getCreationTimeMS() {
      return mCreationTimeMS.get();
   }

   public int getExpirationTimeSeconds() {
      return mExpirationTimeSeconds.get();
   }

   /**
    * Negative times are rejected, while the no-argument overload stamps the current time.
    */
   public void updateCreationTime(long time) {
      if (time < 0L) {
         throw new IllegalArgumentException();
      }
      mCreationTimeMS.set(time);
   }

   public void updateCreationTime() {
      mCreationTimeMS.set(System.currentTimeMillis());
   }

   public void updateExpirationSeconds(int seconds) {
      if (seconds < 0) {
         throw new IllegalArgumentException();
      }
      mExpirationTimeSeconds.set(seconds);
   }

}
