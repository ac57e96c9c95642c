/*
 * Covers EnumUtil's cyclic stepping through an enum's constants and its lenient valueOf with a
 * default. It also covers index lookup, through Indexed or through the ordinal, and naming an int
 * constant by a wildcard pattern over a class's public fields.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * EnumUtil.
 */
class EnumUtilTest {

    enum Color {
        RED,
        GREEN {
            @Override
            public String toString() {
                return "green";
            }
        },
        BLUE,
        GRAY
    }

    /**
     * The indexes 2, 7 and 5 differ from the ordinals and are unsorted, so the maximum 7 comes
     * from B, not from the last constant.
     */
    enum Slot implements Indexed {
        A, B, C;

        @Override
        public int getIndex() {
            return new int[]{2, 7, 5}[ordinal()];
        }
    }

    public static final class Codes {
        public static final int OK = 0;
        public static final int ERR_IO = 1;
        public static final int ERR_NET = 2;
        static final int ERR_HIDDEN = 3;
    }

    @Test
    void nextAndValueOf() {
        assertSame(Color.GREEN, EnumUtil.next(Color.RED));
        // A constant with a body is a subclass; next still finds the enum's constants.
        assertSame(Color.BLUE, EnumUtil.next(Color.GREEN));
        // Stepping past the last constant wraps around to the first.
        assertSame(Color.RED, EnumUtil.next(Color.GRAY));
        // A null current constant gives the first one, while an empty array has nothing to return
        // and throws.
        assertSame(Color.RED, EnumUtil.next(Color.values(), null));
        assertThrows(IllegalArgumentException.class, () -> EnumUtil.next(new Color[0], null));

        assertSame(Color.BLUE, EnumUtil.valueOf(Color.class, "BLUE", Color.RED));
        // Matching is case-sensitive, so "blue" falls back to the default.
        assertSame(Color.RED, EnumUtil.valueOf(Color.class, "blue", Color.RED));
        // An empty name with a null default gives null.
        assertNull(EnumUtil.valueOf(Color.class, "", null));
        // Unlike valueOf, stringToEnum throws for an unknown name instead of using a default.
        assertThrows(IllegalArgumentException.class, () -> EnumUtil.stringToEnum(Color.class, "PINK"));
    }

    @Test
    void index() {
        // Color does not implement Indexed, so its ordinal is used: BLUE is 2, and GRAY gives the
        // maximum 3.
        assertEquals(2, EnumUtil.getIndex(Color.BLUE));
        assertEquals(7, EnumUtil.getIndex(Slot.B));
        assertEquals(7, EnumUtil.getMaxIndex(Slot.class));
        assertEquals(3, EnumUtil.getMaxIndex(Color.class));
    }

    @Test
    void intConstToString() {
        assertEquals("ERR_IO", EnumUtil.intConstToString(Codes.class, "ERR_*", 1));
        assertEquals("ERR_NET", EnumUtil.intConstToString(Codes.class, "ERR_*", 2));
        // OK is outside the pattern, ERR_HIDDEN is not public.
        assertNull(EnumUtil.intConstToString(Codes.class, "ERR_*", 0));
        assertNull(EnumUtil.intConstToString(Codes.class, "ERR_*", 3));
        assertEquals("OK", EnumUtil.intConstToString(Codes.class, "*", 0));
    }
}
