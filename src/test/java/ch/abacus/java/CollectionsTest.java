/*
 * Exercises the array and collection helpers and the package's own map, list, set and iterator
 * types. Each test builds small literal inputs and compares the result with the expected contents,
 * order or exception. The assertions pin edge cases: replaced entries in the bidirectional maps,
 * sub-map bounds of ImmutableSortedMap, order after removal in SequenceHashMap, and writes layered
 * over a base map in MapProxy.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Array and collection helpers, other collections.
 */
class CollectionsTest {

    @Test
    void arrayAndCollectionHelpers() {
        Object[] rotated = {1, 2, 3, 4, 5};
        // Rotating by 2 moves the last two elements to the front, in the passed array itself:
        // {1,2,3,4,5} becomes {4,5,1,2,3}.
        assertTrue(ArrayUtil.rotateArray(rotated, 2));
        assertArrayEquals(new Object[]{4, 5, 1, 2, 3}, rotated);
        // Removes two bytes starting at index 1, so {1,2,3,4} keeps only 1 and 4.
        assertArrayEquals(new byte[]{1, 4}, ArrayUtil.remove(new byte[]{1, 2, 3, 4}, 1, 2));
        // Inserts one byte, taken from offset 0 of {9}, at index 1 of {1,2}.
        assertArrayEquals(new byte[]{1, 9, 2}, ArrayUtil.insert(new byte[]{1, 2}, 1, new byte[]{9}, 0, 1));
        // The non-numeric entry "x" is skipped rather than making the call fail.
        assertArrayEquals(new int[]{1, 3}, ArrayUtil.stringListToInts("1,x,3"));
        // Every occurrence of "b" is removed, not only the first.
        assertArrayEquals(new String[]{"a", "c"}, ArrayUtil.remove(new String[]{"a", "b", "c", "b"}, "b"));
        // setArgValue replaces the value of the existing "k=" argument, and getArgValue reads the
        // new value back.
        assertEquals("v", ArrayUtil.getArgValue(ArrayUtil.setArgValue(new String[]{"k=u"}, "k", "v"), "k"));

        assertEquals("[a, b]", CollectionUtil.toString(List.of("a", "b")));
        // Ten elements split into three parts of sizes 4, 3 and 3: the remainder goes to the first
        // part, and order is kept.
        List<List<Integer>> parts = CollectionUtil.split(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), 3);
        assertEquals("[[1, 2, 3, 4], [5, 6, 7], [8, 9, 10]]", parts.toString());
        List<String> sorted = new ArrayList<>(List.of("a", "c"));
        // -2 is -(1)-1, the binarySearch form for a key that was absent with insertion point 1,
        // and the element is inserted at that index.
        assertEquals(-2, CollectionUtil.sortedInsert(sorted, "b", String::compareTo));
        assertEquals("[a, b, c]", sorted.toString());
        // The result "a/b/x" shares the prefix "a/b" with the query, while "b" shares none;
        // neither key is a full prefix of the query.
        assertEquals("a/b/x", CollectionUtil.findNearestPathKey(new TreeMap<>(Map.of("a/b/x", "1", "b", "2")), "a/b/c/d"));
        // Popping an empty list throws rather than returning null.
        assertThrows(IndexOutOfBoundsException.class, () -> CollectionUtil.pop(new ArrayList<>()));
    }

    @Test
    void biDiMaps() {
        // The map keeps keys and values one-to-one, so each put can drop entries on the reverse
        // side as well as the forward side.
        BiDiHashMap<String, Integer> m = new BiDiHashMap<>();
        m.put("a", 1);
        m.put("a", 2);
        // The replaced value no longer points back to its key.
        assertNull(m.getOther(1));
        assertFalse(m.containsValue(1));
        m.put("b", 2);
        // A value taken over by another key leaves the old key.
        assertEquals(Map.of("b", 2), Map.copyOf(m));
        assertEquals(Map.of(2, "b"), m.getMapOther());

        BiDiTreeMap<String, Integer> t = new BiDiTreeMap<>();
        // putAllOther takes value-to-key pairs, so the keys become a, b and c.
        t.putAllOther(Map.of(2, "b", 1, "a", 3, "c"));
        assertEquals("a", t.removeOther(1));
        // An absent entry gives null in either direction.
        assertNull(t.remove("zz"));
        assertNull(t.removeOther(9));
        // The key set stays in sorted order after the removal.
        assertEquals("[b, c]", t.keySet().toString());
        assertThrows(UnsupportedOperationException.class, () -> t.keySet().clear());

        ImmutableBiDiMap<String, Integer> i = new ImmutableBiDiMap<>(Map.of("x", 7));
        assertEquals("x", i.getB(7));
    }

    @Test
    void immutableSortedMap() {
        TreeMap<Integer, String> tree = new TreeMap<>(Map.of(10, "a", 20, "b", 30, "c"));
        ImmutableSortedMap<Integer, String> m = ImmutableSortedMap.create(tree);
        // Each row is {from, fromInclusive, to, toInclusive} with 1 for inclusive. The rows cover
        // bounds on keys, between keys and outside them, and empty ranges such as 30 exclusive to
        // 30 inclusive.
        int[][] bounds = {{30, 0, 30, 1}, {5, 1, 10, 0}, {10, 0, 30, 0}, {15, 1, 25, 0}, {10, 1, 30, 1}, {20, 0, 20, 1}, {20, 0, 20, 0}};
        for (int[] b : bounds) {
            NavigableMap<Integer, String> expected = tree.subMap(b[0], b[1] == 1, b[2], b[3] == 1);
            // Copying into a TreeMap compares contents only, and the row text labels a failing
            // case.
            assertEquals(expected, new TreeMap<>(m.subMap(b[0], b[1] == 1, b[2], b[3] == 1)), java.util.Arrays.toString(b));
        }
        // 25 lies between the keys 20 and 30, so floor and ceiling give the neighbours on each
        // side.
        assertEquals(20, m.floorKey(25));
        assertEquals(30, m.ceilingKey(25));
        assertNull(m.lowerKey(10));
        assertNull(m.higherKey(30));
        // headMap excludes its bound, so 30 is left out.
        assertEquals("{10=a, 20=b}", m.headMap(30).toString());
        // Equal to a Map with the same mappings (as tree.equals(m) is); bounds beyond the keys give empty maps.
        assertTrue(m.equals(tree));
        assertTrue(m.headMap(5).isEmpty() && m.tailMap(35).isEmpty());
        assertThrows(UnsupportedOperationException.class, () -> m.put(1, "x"));
    }

    @Test
    void sequenceHashMap() {
        // Insertion order is kept. Putting the existing "z" again keeps its place, while "a",
        // removed and then added, moves to the end.
        SequenceHashMap<String, Integer> s = new SequenceHashMap<>();
        s.put("z", 1);
        s.put("a", 2);
        s.put("m", 3);
        s.remove("a");
        s.put("a", 4);
        s.put("z", 5);
        assertEquals("{z=5, m=3, a=4}", s.toString());
        LinkedHashMap<String, Integer> copy = new LinkedHashMap<>(s);
        // Equality and hashCode match a LinkedHashMap with the same entries, as the Map contract
        // requires.
        assertEquals(copy, s);
        assertEquals(copy.hashCode(), s.hashCode());
        assertTrue(s.entrySet().contains(Map.entry("m", 3)));
        // Removing through the entry set needs the value to match as well, so "m" stays mapped to
        // 3.
        assertFalse(s.entrySet().remove(Map.entry("m", 9)));
        assertEquals(3, s.get("m"));
        Iterator<String> keys = s.keySet().iterator();
        keys.next();
        // Removing through the key iterator removes the first key, "z", from the map itself.
        keys.remove();
        assertEquals("[m, a]", s.keySet().toString());
    }

    @Test
    void iteratorsAndLists() {
        // The function filters and maps at once: a null result drops the element, so "bb" never
        // appears.
        Filterator<String, String> f = new Filterator<>(List.of("a", "bb", "c").iterator(), x -> x.length() == 1 ? x.toUpperCase() : null);
        // next() works without a hasNext() call before it.
        assertEquals("A", f.next());
        assertEquals("C", f.next());
        assertThrows(NoSuchElementException.class, f::next);

        List<Integer> merged = new ArrayList<>();
        // Merges iterators that are each already sorted into one ascending sequence.
        new ComparableMergeIterator<>(List.of(List.of(1, 4, 7).iterator(), List.of(2, 3, 9).iterator())).forEach(merged::add);
        assertEquals(List.of(1, 2, 3, 4, 7, 9), merged);

        // The list is built on the given list, and elements are added at the end and in the
        // middle; index 6 is one past the six elements.
        ListsList<String> l = new ListsList<>(new ArrayList<>(List.of("a", "b")));
        l.addAll(List.of("c", "d"));
        l.addAll(1, List.of("x"));
        l.add("e");
        assertEquals(List.of("a", "x", "b", "c", "d", "e"), new ArrayList<>(l));
        assertThrows(IndexOutOfBoundsException.class, () -> l.get(6));
        // Both halves of the split [a, b] stay usable after a change through one of them.
        l.add(0, "z");
        assertEquals(List.of("z", "a", "x", "b", "c", "d", "e"), new ArrayList<>(l));

        WeakList<String> w = new WeakList<>();
        // A null element is refused, and add reports that by returning false.
        assertFalse(w.add(null));
        w.add("k");
        assertEquals(1, w.size());

        ArraySet<String> a = new ArraySet<>();
        a.add("b");
        a.add("a");
        // Duplicates are refused, and iteration keeps insertion order rather than sorting.
        assertFalse(a.add("b"));
        assertEquals("[b, a]", a.toString());
    }

    @Test
    void mapsAndPairs() {
        // Writes lie over the base map. Removing "a" still leaves the base value 1 visible, and
        // size counts a, b and c once each.
        MapProxy<String, Integer> p = new MapProxy<>(Map.of("a", 1, "b", 2));
        p.put("b", 3);
        p.put("c", 4);
        p.remove("a");
        assertEquals(1, p.get("a"));
        assertEquals(3, p.get("b"));
        assertEquals(3, p.size());
        assertEquals("[a, b, c]", new TreeSet<>(p.keySet()).toString());

        KeyValueStore<String, Integer> kv = new KeyValueStore<>();
        // add appends even for an existing key; set then leaves one A entry with the given value,
        // ahead of B.
        kv.add("A", 1);
        kv.add("B", 2);
        kv.add("A", 3);
        assertTrue(kv.set("A", 1));
        assertEquals("[A=1, B=2]", kv.toString());
        assertEquals(new KeyValuePair<>("k", "v"), KeyValuePair.parseString("k=v"));
        // A KeyValuePair cannot be changed through setValue.
        assertThrows(IllegalStateException.class, () -> new KeyValuePair<>("k", "v").setValue("w"));
        // toPair gives a Pair with the same parts, and the null value is kept.
        assertEquals(new Pair<>(1, null), new MutablePair<>(1, null).toPair());

        IdentitySet ids = new IdentitySet();
        String x = new String("x");
        // Membership is by reference: the same object is refused a second time, and an equal but
        // distinct string is not found.
        assertTrue(ids.tryPut(x));
        assertFalse(ids.tryPut(x));
        assertFalse(ids.contains(new String("x")));

        StringBuilder value = new StringBuilder("k");
        // The registry is built with StringBuilder::toString; an unregistered key gives null.
        WeakRegistry<String, StringBuilder> reg = new WeakRegistry<>(StringBuilder::toString);
        reg.register("k", value);
        assertEquals(value, reg.find("k"));
        assertNull(reg.find("y"));

        Properties props = new Properties();
        props.setProperty("a", "1");
        // Reads pass through, while both setProperty and removal through the key set view refuse
        // changes.
        ImmutableProperties ip = new ImmutableProperties(props);
        assertEquals("1", ip.getProperty("a"));
        assertThrows(UnsupportedOperationException.class, () -> ip.setProperty("b", "2"));
        assertThrows(UnsupportedOperationException.class, () -> ip.keySet().remove("a"));
    }
}
