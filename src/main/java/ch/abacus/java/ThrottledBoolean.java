/*
 * Caches a boolean from a supplier and re-reads it only when a private copy of the throttle lets
 * the call pass; get, is and not all go through getAsBoolean.
 */
package ch.abacus.java;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class ThrottledBoolean implements BooleanSupplier, Supplier<Boolean> {
  private final Throttle mThrottle;
  private final BooleanSupplier mSupplier;
  private boolean mValue;

  public ThrottledBoolean(@Nonnull Throttle throttle, @Nonnull BooleanSupplier supplier) {
    // The copy starts with fresh counters, so other users of the passed throttle never use up this
    // instance's passes.
    mThrottle = throttle.copy();
    mSupplier = supplier;
    mValue = mSupplier.getAsBoolean();
  }

  @Override
  public boolean getAsBoolean() {
    // With fiveSeconds the first call passes too, so the supplier runs again; later calls within
    // 5000 ms return the cached value.
    if (mThrottle.pass()) {
      mValue = mSupplier.getAsBoolean();
    }
    return mValue;
  }

  @Override
  public Boolean get() {
    return getAsBoolean();
  }

  public boolean is() {
    return getAsBoolean();
  }

  public boolean not() {
    return !getAsBoolean();
  }

  public static ThrottledBoolean fiveSeconds(@Nonnull BooleanSupplier supplier) {
    return new ThrottledBoolean(new Throttle(5000), supplier);
  }
}
