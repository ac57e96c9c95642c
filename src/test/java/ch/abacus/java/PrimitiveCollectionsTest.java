/*
 * Exercises sorted sets, maps, lists and ranges of int and long values, mostly through their
 * string forms, which show sort order and range notation directly. Key-set views are checked to
 * write through to their map, and immutable views to refuse changes while leaving the backing map
 * intact. Each test builds its own collections.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Sorted primitive sets, maps, lists and ranges.
 */
class PrimitiveCollectionsTest {

    @Test
    void runIntRangeParse() {
        // The named static method is called with the argument and its result comes back as text. A
        // reversed range is normalised to low-high, and an unparsable one prints as null.
        assertEquals("3-7", Run.mainArgString("ch.abacus.java.IntRange.parse", "3-7"));
        assertEquals("3-7", Run.mainArgString("ch.abacus.java.IntRange.parse", "7-3"));
        assertEquals("null", Run.mainArgString("ch.abacus.java.IntRange.parse", "x-5"));
    }

    @Test
    void intRangeParse() {
        // A leading minus belongs to the first bound, so "-3-5" spans -3 to 5, while "-5" alone
        // reads as 0 to 5.
        assertEquals(IntRange.of(-3, 5), IntRange.parse("-3-5"));
        assertEquals(IntRange.of(0, 5), IntRange.parse("-5"));
        // Spaces around the dash are allowed, and 3 to 7 inclusive holds 5 values.
        assertEquals(5, IntRange.parse("3 - 7").size());
        // A bound outside the int range is unparsable, not read as -1.
        assertNull(IntRange.parse("99999999999-1"));
        assertNull(IntRange.parse(""));
        // Crossed bounds from these make an empty range, not a swapped one.
        assertEquals(0, IntRange.fromZeroTo(0).size());
        assertEquals(0, IntRange.of(5).exclusiveTo().size());
        // Bounds beyond the int range work for LongRange, which prints the count as well:
        // 3000000000 to 3000000002 holds 3 values.
        assertEquals(LongRange.parse("3000000000-3000000002").toString(), "3000000000-3000000002 (3)");
    }

    @Test
    void intSet() {
        // Duplicates are dropped and values kept sorted, so the set is 1,3,5,9 before 3 is
        // removed.
        IntSet s = new IntSet(5, 3, 9, 3, 1);
        assertTrue(s.remove(3));
        assertEquals("[1,5,9]", s.toString());
        // 9 is in the set, so the first free value found from 9 is 10.
        assertEquals(10, s.findGap(9));
        // Parsing skips the unparsable x and the repeated 2, giving the set {2,4}.
        assertEquals(IntSet.fromString("[2, x,4,2]"), new IntSet(4, 2));
        // IntSet.of gives a set that refuses changes.
        assertThrows(UnsupportedOperationException.class, () -> IntSet.of(1).add(2));
        // A trimmed empty set has a zero-length array; the next add must grow it.
        IntSet empty = new IntSet();
        empty.trimToSize();
        empty.add(7);
        empty.add(2);
        assertEquals("[2,7]", empty.toString());
    }

    @Test
    void intMap() throws Exception {
        // A capacity of 0 still accepts puts, and entries stay sorted by key whatever order they
        // were put in.
        IntMap<String> zero = new IntMap<>(0);
        zero.put(4, "d");
        zero.put(1, "a");
        assertEquals("[1=a, 4=d]", zero.toString());
        assertEquals("[3=c]", IntMap.of(3, "c").subMap((k, v) -> true).toString());
        // Of the keys 1, 4 and 9, only 4 lies in 3-8.
        assertEquals("[4=b]", IntMap.of(1, "a", 4, "b", 9, "c").subMap(IntRange.of(3, 8)).toString());
        assertThrows(IntMap.NegativeKeyException.class, () -> zero.put(-1, "x"));

        IntMap<String> m = IntMap.of(1, "a", 2, "b", 3, "c");
        // The key set is a live view: removing from it, by value or by index, removes the matching
        // entry from m as well.
        IntSet keys = m.keySet();
        assertTrue(keys.remove(1));
        assertEquals("[2,3]", keys.toString());
        assertEquals("[2=b, 3=c]", m.toString());
        // Index 1 in [2,3] is the key 3.
        keys.removeByIndex(1);
        assertEquals("[2]", keys.toString());
        assertEquals("[2=b]", m.toString());
        IntMap<String> all = IntMap.of(1, "a", 2, "b", 3, "c");
        // Removing through the entry set clears the backing map.
        all.entrySet().removeIf(e -> true);
        assertEquals("[]", all.toString());

        // The immutable view throws on every change, and the final check confirms the failed calls
        // left m unchanged.
        IntMap<String> view = m.asImmutable();
        assertThrows(UnsupportedOperationException.class, () -> view.removeValue("b"));
        assertThrows(UnsupportedOperationException.class, () -> view.put(5, "e"));
        assertEquals("[2=b]", m.toString());
    }

    @Test
    void longTypes() {
        LongSet s = new LongSet();
        s.add(5L);
        // Values beyond the int range are kept and sorted by their full long value.
        s.add(3000000000L);
        s.add(1L);
        s.remove(1L);
        assertEquals("[5,3000000000]", s.toString());
        // A value whose low 32 bits continue the sequence 1,2,3 still sorts by its full value.
        assertEquals("[-4294967292,1,2,3]", new LongSet(1, 2, 3, 4L - (1L << 32)).toString());

        LongMap<String> m = new LongMap<>();
        m.put(3000000000L, "a");
        m.put(2, "b");
        m.put(7, "c");
        LongSet keys = m.keySet();
        // As with IntMap, the key set writes through, so removing 2 leaves 7 and 3000000000 in the
        // map.
        assertTrue(keys.remove(2));
        assertEquals("[7,3000000000]", keys.toString());
        assertThrows(UnsupportedOperationException.class, () -> m.asImmutable().removeValue("a"));
        assertEquals("a", m.get(3000000000L));

        LongArray a = new LongArray();
        a.add(5);
        a.add(4);
        // LongArray keeps insertion order rather than sorting.
        assertEquals("[5,4]", a.toString());
    }

    @Test
    void rangedIntSet() throws Exception {
        // "1-5,9" holds 6 values; contains is true inside a run and false in the gap at 6.
        RangedIntSet r = RangedIntSet.valueOf("1-5,9");
        assertEquals("1-5,9", r.toString());
        assertEquals(6, r.getValueCount());
        assertTrue(r.contains(4));
        assertFalse(r.contains(6));
        // toBytes and create round-trip to an equal set with the same values.
        RangedIntSet back = RangedIntSet.create(r.toBytes());
        assertEquals(r, back);
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 9}, back.toArray());
        // More than 4 stored elements make the read array grow; the values read so far stay.
        for (String stored : new String[]{"1-2,4-6,9", "0,2,4,6,8,10,12,14,16,18"}) {
            assertEquals(stored, RangedIntSet.create(RangedIntSet.valueOf(stored).toBytes()).toString());
        }
        // Unparsable parts are skipped.
        assertEquals("2,7-8", RangedIntSet.valueOf("2,x,7-8,1-y").toString());
        // An emptied set keeps its array; a clone of it must not write into that array.
        RangedIntSet emptied = RangedIntSet.valueOf("5");
        emptied.removeValue(5);
        RangedIntSet copy = emptied.clone();
        emptied.addValue(1);
        copy.addValue(2);
        assertEquals("1 2", emptied + " " + copy);
        // or takes an immutable argument and returns the union, here 1-3 plus 7.
        assertEquals("1-3,7", RangedIntSet.valueOf("1-3").or(RangedIntSet.valueOf("7").asImmutable()).toString());
    }
}
