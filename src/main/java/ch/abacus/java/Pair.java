/*
 * Immutable holder of two possibly null values with value-based equality. EMPTY is a shared raw
 * instance whose values are both null.
 */
package ch.abacus.java;

import ch.abacus.java.annotation.Reviewed;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Reviewed("CR-ATK-204")
@Immutable
public final class Pair<A, B> {
  private final A mA;
  private final B mB;
  @SuppressWarnings("rawtypes")
  public static final Pair EMPTY = new Pair<>();

  @SuppressWarnings({"TypeParameterHidesVisibleType", "VariableNotUsedInsideIf"})
  public Pair(A a, B b) {
    mA = a;
    mB = b;
  }

  @SuppressWarnings("TypeParameterHidesVisibleType")
  private Pair() {
    this(null, null);
  }

  public A getA() {
    return mA;
  }

  /**
   * Throws NullPointerException when a is null, instead of returning null.
   */
  @Nonnull
  public A getANonNull() {
    //noinspection ConstantConditions
    return Objects.requireNonNull(mA);
  }

  public B getB() {
    return mB;
  }

  @Nonnull
  public B getBNonNull() {
    //noinspection ConstantConditions
    return Objects.requireNonNull(mB);
  }

  @Override
  public boolean equals(Object o) {

    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Pair<?, ?> that = (Pair<?, ?>) o;

    return Objects.equals(mA, that.mA) && Objects.equals(mB, that.mB);
  }

  @Override
  public int hashCode() {
    // Null values count as 0, so Pair(null, null) hashes to 0 and Pair(x, null) hashes to 31 times
    // x.hashCode().
    int result = mA != null ? mA.hashCode() : 0;
    result = 31 * result + (mB != null ? mB.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Renders as <a,b>; for example, a pair of 1 and null prints as <1,null>.
    return "<" + mA + "," + mB + ">";
  }

  public boolean isEmpty() {
    return mA == null && mB  == null;
  }

  /**
   * @return whether a is not null
   */
  @SuppressWarnings("unused")
  public boolean isA() {
    return mA != null;
  }

  /**
   * @return whether b is not null
   */
  public boolean isB() {
    return mB != null;
  }
}
