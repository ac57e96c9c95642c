/*
 * Tests ObjectUtil's deep comparison, serialisation round trips, lazy values and member listing,
 * using the small serialisable Node graph as data. Each test builds fresh objects, so the tests
 * share no state.
 */
package ch.abacus.java;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ObjectUtil.
 */
class ObjectUtilTest {

    /**
     * Mixes a public string, a package-private primitive array and a reference to another Node, so
     * copies and listings must cover all three kinds. It must be Serializable for the round trips
     * below.
     */
    public static class Node implements Serializable {
        public String name;
        int[] values = {1, 2};
        Node child;

        Node(String name) { this.name = name; }
    }

    @Test
    void nullSafeAndDeepEquals() {
        assertFalse(ObjectUtil.equals(null, "x"));
        // Nested arrays are compared by content, including a primitive array inside an Object
        // array.
        assertTrue(ObjectUtil.equals(new Object[]{"a", new int[]{1}}, new Object[]{"a", new int[]{1}}));
        assertFalse(ObjectUtil.equals(new int[]{1, 2}, new int[]{1, 3}));
        // Arrays of different component types are not equal, even when they hold the same number.
        assertFalse(ObjectUtil.equals(new int[]{1}, new long[]{1}));
    }

    @Test
    void equalsMapContentComparesEveryValue() {
        Node n = new Node("5");
        // Map values are compared loosely to field values: the Integer 5 matches the String "5",
        // but a list holding "6" matches nothing.
        assertTrue(ObjectUtil.equalsMapContent(n, Map.of("name", 5)));
        assertFalse(ObjectUtil.equalsMapContent(n, Map.of("name", 6)));
        assertFalse(ObjectUtil.equalsMapContent(n, Map.of("name", List.of("6"))));
    }

    @Test
    void serialiseAndDeflateRoundTrip() {
        Node n = new Node("root");
        n.child = new Node("leaf");
        // Serialising and reading back gives a separate graph, with the child and the array
        // restored.
        Node copy = (Node) ObjectUtil.toJavaObject(ObjectUtil.toJavaBuffer(n));
        assertEquals("leaf", copy.child.name);
        assertArrayEquals(new int[]{1, 2}, copy.values);

        // The bytes from deflate's output stream feed inflate, which rebuilds the same graph.
        Node inflated = (Node) ObjectUtil.inflate(new ByteArrayInputStream(ObjectUtil.deflate(n).toByteArray()));
        assertEquals("root", inflated.name);
        assertEquals("leaf", inflated.child.name);
    }

    @Test
    void lazyValuesAreCreatedOnce() throws InterruptedException {
        AtomicInteger created = new AtomicInteger();
        Lazy<String> lazy = ObjectUtil.lazy(() -> "v" + created.incrementAndGet());
        // Creating the lazy value does not run the supplier; only the first get does, and the
        // second reuses the result.
        assertEquals(0, created.get());
        assertEquals("v1", lazy.get());
        assertEquals("v1", lazy.get());

        // With a 20 ms reload time, an immediate second get returns the cached value. After 60 ms
        // the supplier runs once more, giving first + 1.
        Lazy<Integer> reload = ObjectUtil.lazyReload(created::incrementAndGet, 20);
        int first = reload.get();
        assertEquals(first, reload.get());
        Thread.sleep(60);
        assertEquals(first + 1, reload.get());
    }

    @Test
    void listMembersListsEachFieldOnce() {
        Node n = new Node("root");
        String text = ObjectUtil.listMembers(n);
        assertTrue(text.startsWith(Node.class.getName() + " {"), text);
        // An array field is shown through its default toString, hence the [I@ prefix, and a null
        // reference as null.
        assertTrue(text.contains("values [I@"), text);
        assertTrue(text.contains("child null"), text);
        // The public field used to be listed twice: once as declared, once as public.
        assertEquals(1, text.split("name root", -1).length - 1, text);
    }
}
