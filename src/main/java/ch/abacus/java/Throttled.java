package ch.abacus.java;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Keep a supplier from resolving itself too often.
 *
 * It returns the object stored in {@link #mValue} or calls {@link #mSupplier} and refreshes the value stored in
 * {@link #mValue} iff {@link Throttle#pass} passes.
 */
public class Throttled<T> implements Supplier<T> {
  private final Throttle mThrottle;
  private final Supplier<T> mSupplier;
  private T mValue;

  /**
   * Works on its own copy of the throttle, so the caller's instance keeps its state. The supplier
   * runs here and again on the first get(), which passes.
   */
  public Throttled(@Nonnull Throttle throttle, @Nonnull Supplier<T> supplier) {
    mThrottle = throttle.copy();
    mSupplier = supplier;
    mValue = supplier.get();
  }

  @Override
  public T get() {
    if (mThrottle.pass()) {
      mValue = mSupplier.get();
    }
    return mValue;
  }

  public static <S> Throttled<S> fiveSeconds(@Nonnull Supplier<S> supplier) {
    return new Throttled<>(new Throttle(5000), supplier);
  }
}
