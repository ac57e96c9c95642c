/*
 * Caches an int from a supplier and re-reads it only when a private copy of the throttle passes;
 * the boxed get delegates to getAsInt.
 */
package ch.abacus.java;

import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class ThrottledInt implements IntSupplier, Supplier<Integer> {
  private final Throttle mThrottle;
  private final IntSupplier mSupplier;
  private int mValue;

  public ThrottledInt(@Nonnull Throttle throttle, @Nonnull IntSupplier supplier) {
    mThrottle = throttle.copy();
    mSupplier = supplier;
    mValue = mSupplier.getAsInt();
  }

  @Override
  public int getAsInt() {
    // A rejected pass leaves mValue as is, so callers may get a value up to one throttle interval
    // old.
    if (mThrottle.pass()) {
      mValue = mSupplier.getAsInt();
    }
    return mValue;
  }

  @Override
  public Integer get() {
    return getAsInt();
  }

  public static ThrottledInt fiveSeconds(@Nonnull IntSupplier supplier) {
    return new ThrottledInt(new Throttle(5000), supplier);
  }
}
