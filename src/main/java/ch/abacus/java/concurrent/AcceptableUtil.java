/*
 * Gives a bounded retry loop over an Acceptable, and factories for Acceptables that compare a
 * Number's int value with a fixed int.
 */
package ch.abacus.java.concurrent;

import ch.abacus.java.Acceptable;

import javax.annotation.Nullable;

public final class AcceptableUtil
{
    private AcceptableUtil() {
    }

    public static <T> void tryUntil(Acceptable<T> acceptable, @Nullable T value, int maxCount) {
        // accept is checked before the count, so there are up to maxCount + 1 calls: with maxCount
        // 2 and a value never accepted, accept runs at count 0, 1 and 2. The method returns
        // without any signal either way.
        for (int count = 0; !acceptable.accept(value) && (count < maxCount); ++count);
    }

    public static Acceptable<Number> equals(final int i) {
        return new Acceptable<>()
        {
            @Override
            public boolean accept(Number number) {
                // intValue truncates, so equals(3) accepts 3.7.
                return number.intValue() == i;
            }
        };
    }

    public static Acceptable<Number> notEquals(final int i) {
        return new Acceptable<>()
        {
            @Override
            public boolean accept(Number number) {
                return number.intValue() != i;
            }
        };
    }
}
