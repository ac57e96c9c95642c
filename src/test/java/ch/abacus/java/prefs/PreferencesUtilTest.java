/*
 * Tests that store objects and string lists in a user preference node named per process, read them
 * back, and check the result. The node is removed after each test. The object test covers enums,
 * arrays with nulls, generic collections, Properties, a self-reference, a socket address and
 * primitives.
 */
package ch.abacus.java.prefs;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Objects and string lists in a temporary user preference node. */
class PreferencesUtilTest {

    /**
     * The process id in the node name keeps concurrent runs from sharing a node.
     */
    private final Preferences mRoot = Preferences.userRoot().node("ch_abacus_test_prefs_" + ProcessHandle.current().pid());

    public static class Item {
        String label = "";

        @Override
        public String toString() {
            return label;
        }
    }

    public static class Cfg {
        @Name("state")
        Thread.State threadState;
        long[] ids;
        Item[] items;
        @ComponentType(Item.class)
        ArrayList<Item> list;
        @ComponentType(Item.class)
        HashMap<String, Item> map;
        Properties props;
        Cfg self;
        Integer[] numbers;
        InetSocketAddress address;
        double ratio;
        char initial;
    }

    @AfterEach
    void tearDown() throws Exception {
        // flush persists the removal of the node.
        mRoot.removeNode();
        mRoot.flush();
    }

    @Test
    void objectRoundTrip() {
        Cfg c = new Cfg();
        c.threadState = Thread.State.BLOCKED;
        c.ids = new long[] {5, 6};
        c.items = new Item[] {new Item(), null};
        c.items[0].label = "a";
        c.list = new ArrayList<>(List.of(c.items[0]));
        c.map = new HashMap<>(Map.of("k", new Item()));
        c.props = new Properties();
        c.props.setProperty("p", "q");
        c.self = c;
        c.numbers = new Integer[] {1, null};
        // An unresolved IPv6 literal is used; its host string and port must come back.
        c.address = InetSocketAddress.createUnresolved("::1", 8080);
        c.ratio = 0.25;
        c.initial = 'x';
        PreferencesUtil.storeObject(mRoot.node("cfg"), c);
        assertEquals("BLOCKED", mRoot.node("cfg").get("state", null));
        Cfg d = new Cfg();
        PreferencesUtil.loadObject(mRoot.node("cfg"), d);
        assertEquals(Thread.State.BLOCKED, d.threadState);
        assertArrayEquals(new long[] {5, 6}, d.ids);
        // The null array element stays null, and the map's item with an empty label prints as
        // "k=".
        assertEquals("[a, null] [a] {k=}", Arrays.toString(d.items) + " " + d.list + " " + d.map);
        assertEquals("q", d.props.getProperty("p"));
        assertSame(d, d.self, "a cycle is stored as a reference and loaded back as one");
        assertEquals("::1 8080", d.address.getHostString() + " " + d.address.getPort());
        assertEquals("0.25 x", d.ratio + " " + d.initial);
    }

    @Test
    void stringListsKeepTheirPrefix() throws Exception {
        PreferencesUtil.storeStringList(mRoot, "a", List.of("1", "2", "3"));
        // "ab" begins with "a", so loading "a" must not pick up the entries of "ab".
        PreferencesUtil.storeStringList(mRoot, "ab", List.of("z"));
        assertEquals(List.of("1", "2", "3"), PreferencesUtil.loadStringList(mRoot, "a"));
        // With the flag set on both calls, storing ["9", "9"] loads back as ["9"]. The earlier
        // three entries are replaced, not kept.
        PreferencesUtil.storeStringList(mRoot, "a", List.of("9", "9"), true);
        assertEquals(List.of("9"), PreferencesUtil.loadStringList(mRoot, "a", true));
    }
}
