/*
 * Collects static arithmetic helpers that work on single values. The decimal helpers pair up:
 * stringSize tells how many chars getChars will write. getChars writes digits backwards from a
 * caller-chosen end index, so the caller sizes the buffer and places the text.
 */
package ch.abacus.java;

import javax.annotation.Nonnull;

/**
 * Helpers for int, long and byte arithmetic: checked narrowing, unsigned byte conversion, sign,
 * clamped differences and decimal digits.
 */
public final class IntUtil {

    private IntUtil() {
    }

    /**
     * Narrows to a byte.
     *
     * @throws ArithmeticException if the value lies outside -128..127
     */
    public static byte asByte(int value) {
        if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE) {
            throw new ArithmeticException("byte overflow: " + value);
        }
        return (byte) value;
    }

    /**
     * Narrows to an int.
     *
     * @throws ArithmeticException if the value lies outside the int range
     */
    public static int asInt(long value) {
        return Math.toIntExact(value);
    }

    /**
     * @param bits up to 8 binary digits, e.g. "00011111"
     * @return the byte with these bits, e.g. 0x1F
     */
    public static byte binaryByte(@Nonnull String bits) {
        return (byte) Integer.parseInt(bits, 2);
    }

    /**
     * @return the byte read as unsigned, 0..255
     */
    public static int byteToUnsignedInt(byte b) {
        return b & 0xFF;
    }

    /**
     * @return the low 8 bits of the value as a byte, so 255 gives (byte) -1
     */
    public static byte unsignedIntToByte(int value) {
        return (byte) value;
    }

    /**
     * @return -1, 0 or 1
     */
    public static int signum(int value) {
        return Integer.signum(value);
    }

    /**
     * @return a - b, clamped to the int range
     */
    public static int diffLong(long a, long b) {
        // a - b is computed in long and only the result is clamped, e.g. diffLong(5_000_000_000L,
        // 0) gives 2147483647.
        long diff = a - b;
        if (diff > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (diff < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) diff;
    }

    /**
     * @return the absolute difference between the two values
     */
    public static long distanceLong(long a, long b) {
        return Math.abs(b - a);
    }

    /**
     * @return value kilobytes in bytes (value * 1024)
     */
    public static int kilo(int value) {
        return value * 1024;
    }

    /**
     * @return the smallest of the values
     */
    public static int min(@Nonnull int... values) {
        // At least one value is required; an empty call throws ArrayIndexOutOfBoundsException.
        int result = values[0];
        for (int i = 1; i < values.length; i++) {
            if (values[i] < result) {
                result = values[i];
            }
        }
        return result;
    }

    /**
     * @return a * b / c, with the product computed in long so it does not overflow
     */
    public static int mulDiv(int a, int b, int c) {
        // Example: mulDiv(100_000, 100_000, 1_000) multiplies to 10,000,000,000 in long, which int
        // cannot hold, and returns 10,000,000. A c of 0 throws ArithmeticException.
        return (int) ((long) a * b / c);
    }

    /**
     * @return a / b rounded up, e.g. roundUpDiv(10, 4) is 3
     */
    public static int roundUpDiv(int a, int b) {
        // Math.ceilDiv rounds toward positive infinity, so roundUpDiv(-10, 4) is -2; a b of 0
        // throws ArithmeticException.
        return Math.ceilDiv(a, b);
    }

    /**
     * @param x a value of at least 0
     * @return the number of decimal digits of x
     */
    public static int stringSize(int x) {
        int size = 1;
        // Each pass adds a digit while x reaches the next power of ten, e.g. 999 stops at limit
        // 1000 with size 3, and a negative x gives 1. The cap of 10, the digit count of
        // Integer.MAX_VALUE, ends the loop before an overflowed limit would be compared.
        for (int limit = 10; size < 10 && x >= limit; limit *= 10) {
            size++;
        }
        return size;
    }

    /**
     * @param x a value of at least 0
     * @return the number of decimal digits of x
     */
    public static int stringSize(long x) {
        int size = 1;
        // Same count for long; 19 is the digit count of Long.MAX_VALUE.
        for (long limit = 10; size < 19 && x >= limit; limit *= 10) {
            size++;
        }
        return size;
    }

    /**
     * Writes the decimal digits of i, with a leading '-' when negative, into buf so that the last
     * digit stands at endIndex - 1. The caller reserves the room, see {@link #stringSize(int)}.
     */
    public static void getChars(int i, int endIndex, @Nonnull char[] buf) {
        // Widening to long lets both overloads share one loop. A negative value needs the digit
        // count of its magnitude plus one char for the '-'.
        getChars((long) i, endIndex, buf);
    }

    /**
     * Writes the decimal digits of l, with a leading '-' when negative, into buf so that the last
     * digit stands at endIndex - 1. The caller reserves the room, see {@link #stringSize(long)}.
     */
    public static void getChars(long l, int endIndex, @Nonnull char[] buf) {
        int pos = endIndex;
        // Counted on the negative side, where Long.MIN_VALUE fits too.
        long rest = l < 0 ? l : -l;
        do {
            // rest is never positive, so rest % 10 lies in -9..0 and '0' minus it is the digit.
            // For -42: -42 % 10 is -2, giving '2'; then rest -4 gives '4'; and '-' comes last, so
            // "-42" ends at endIndex - 1.
            buf[--pos] = (char) ('0' - (int) (rest % 10));
            rest /= 10;
        } while (rest != 0);
        if (l < 0) {
            buf[--pos] = '-';
        }
    }
}
