/*
 * Wraps a Comparable so that comparisons read as predicates such as isLess or isGreaterOrEqual.
 * Static helpers turn a raw compareTo result, or a comparable plus an operand, into the same
 * predicates. Equality and hash code follow the wrapped Comparable, so two Comparers are equal
 * when their wrapped values are equal.
 */
package ch.abacus.java;

import javax.annotation.Nonnull;

@SuppressWarnings({"ConstantConditions", "BooleanMethodIsAlwaysInverted", "WeakerAccess"})
public class Comparer<T> implements Comparable<T>
{

  public final Comparable<T> mComparable;

  public Comparer(Comparable<T> comparable)
  {
    this.mComparable = comparable;
  }

  // True when the wrapped value orders before object, that is, when its compareTo returns a
  // negative number.
  public boolean isLess(T object)
  {
    return this.mComparable.compareTo(object) < 0;
  }

  public boolean isLessOrEqual(T object)
  {
    return this.mComparable.compareTo(object) <= 0;
  }
  public boolean isGreater(T object)
  {
    return this.mComparable.compareTo(object) > 0;
  }
  public boolean isGreaterOrEqual(T object)
  {
    return this.mComparable.compareTo(object) >= 0;
  }


  @Override
  public int compareTo(@Nonnull T o)
  {
    return this.mComparable.compareTo(o);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }
    // This is an exact class check, so a subclass instance is never equal to a plain Comparer.
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }
    @SuppressWarnings("rawtypes") Comparer comparer = (Comparer) o;
    return this.mComparable != null ? this.mComparable.equals(comparer.mComparable) : comparer.mComparable == null;
  }

  @Override
  public int hashCode()
  {
    return this.mComparable != null ? this.mComparable.hashCode() : 0;
  }

  // These interpret a raw compareTo result; for example, isLess(-3) is true and
  // isGreaterOrEqual(0) is true.
  public static boolean isLess(int value)
  {
    return value < 0;
  }
  public static boolean isLessOrEqual(int value)
  {
    return value <= 0;
  }
  public static boolean isGreater(int value)
  {
    return value > 0;
  }
  public static boolean isGreaterOrEqual(int value)
  {
    return value >= 0;
  }
  // Factory for fluent use, as in compare(a).isLess(b).
  public static <T> Comparer<T> compare(Comparable<T> comparable)
  {
    return new Comparer<T>(comparable);
  }
  public static <T> boolean isLess(Comparable<T> comparable, T o)
  {
    return isLess(comparable.compareTo(o));
  }
  public static <T> boolean isLessOrEqual(Comparable<T> comparable, T o)
  {
    return isLessOrEqual(comparable.compareTo(o));
  }
  public static <T> boolean isGreater(Comparable<T> comparable, T o)
  {
    return isGreater(comparable.compareTo(o));
  }
  public static <T> boolean isGreaterOrEqual(Comparable<T> comparable, T o)
  {
    return isGreaterOrEqual(comparable.compareTo(o));
  }
}
