/*
 * Tests ByteBuffer insertion and removal, and BitSet range parsing, printing, byte round trips,
 * length limit and growth. The buffer helper writes the package-visible mBuffer directly after
 * making room, so each test starts from known bytes.
 */
package ch.abacus.java;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * ByteBuffer and BitSet.
 */
class ByteContainersTest {

    /**
     * insert first makes room for values.length bytes at index 0; the bytes are then set straight
     * in mBuffer.
     */
    private static ByteBuffer buffer(int... values) {
        ByteBuffer b = new ByteBuffer();
        b.insert(0, values.length);
        for (int i = 0; i < values.length; i++) {
            b.mBuffer[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    void byteBufferInsertAndRemove() {
        ByteBuffer b = buffer(1, 2, 3, 4, 5, 6);
        // remove(1, 2) drops the two bytes at indexes 1 and 2, so {1,2,3,4,5,6} becomes {1,4,5,6}.
        b.remove(1, 2);
        assertArrayEquals(new byte[]{1, 4, 5, 6}, b.toBytes());
        // A count past the end removes only what is there: from index 3 on there is just the 6.
        b.remove(3, 5);
        assertArrayEquals(new byte[]{1, 4, 5}, b.toBytes());
        b.insert(1, 2);
        assertArrayEquals(new byte[]{1, 0, 0, 4, 5}, b.toBytes());
        // Inserting at 7 while the size is 5 fills the gap, so the size becomes 7 + 1 = 8.
        b.insert(7, 1);
        assertEquals(8, b.getSize());
        b.remove(0, 8);
        assertTrue(b.isEmpty());
        assertEquals(0, b.getSize());
        assertThrows(IllegalArgumentException.class, () -> b.insert(-1, 1));
    }

    @Test
    void bitSetRoundTrips() throws Exception {
        // A reversed range such as "20-17" is accepted; after bit 2 is cleared, toString merges
        // runs back into ranges.
        BitSet s = new BitSet().setRange("1-3,9,20-17");
        s.reset(2);
        assertEquals("1,3,9,17-20", s.toString());
        assertTrue(s.getBit(9));
        assertFalse(s.getBit(10));
        assertEquals("1,3,9,17-20", BitSet.create(s.toBytes()).toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        s.write(out);
        assertArrayEquals(s.toBytes(), out.toByteArray());
        // An empty set survives the byte round trip and prints as "".
        assertEquals("", BitSet.create(new BitSet().toBytes()).toString());

        assertThrows(IllegalArgumentException.class, () -> new BitSet().setRange("1-x"));
        BitSet limited = new BitSet();
        limited.setMaxLength(8);
        // With a maximum length of 8, bit 8 is the first one out of range.
        assertThrows(IllegalArgumentException.class, () -> limited.set(8));
    }

    @Test
    void bitSetGrowsByDoubling() {
        BitSet s = new BitSet();
        for (int i = 0; i < 160; i += 3) {
            s.set(i);
        }
        // 20 bytes in use; the buffer doubles only when it is full.
        assertEquals(20, s.getSize());
        // Bit 159 lies in byte 159 / 8 = 19, hence 20 bytes in use; the capacity of 32 follows
        // from the doubling.
        assertEquals(32, s.getCapacity());
        assertTrue(s.getBit(159));
    }
}
