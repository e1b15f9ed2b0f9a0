/*
 * Checks NetworkDataManage's two sides. The split side cuts a payload into numbered blocks that
 * each fit HEADER_SIZE plus BLOCK_DATA_SIZE. The join side returns the rebuilt payload only when
 * the last missing block of a frame arrives, and null before that. Blocks fed in reverse order
 * inside an oversized receive buffer still join, and an older incomplete frame is dropped once a
 * newer frame completes.
 */
package com.solvolor.babymonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Random;

public class NetworkDataManageTest {

    private static byte[] data(int length) {
        byte[] data = new byte[length];
        // Seeded with the length, so each size gives the same bytes on every run.
        new Random(length).nextBytes(data);
        return data;
    }

    @Test
    public void splitAndJoin() {
        NetworkDataManage manage = new NetworkDataManage();

        // one block
        byte[] small = data(100);
        manage.split.pack(small, 1);
        assertEquals(1, manage.split.getQuantityBlocks());
        assertArrayEquals(small, manage.join.add(manage.split.getDataBlock(0), manage.split.getLengthBlock(0)));

        // many blocks, each fits a datagram, joined out of order (in a bigger buffer, as received)
        byte[] big = data(5000);
        manage.split.pack(big, 2);
        int count = manage.split.getQuantityBlocks();
        assertEquals(4, count);
        byte[] result = null;
        for (int i = count - 1; i >= 0; i--) {
            assertTrue(manage.split.getLengthBlock(i) <= NetworkDataManage.HEADER_SIZE + NetworkDataManage.BLOCK_DATA_SIZE);
            // Only the first getLengthBlock bytes hold the block; the rest of the 64 KiB buffer
            // stays zero, so join has to go by the length it is given.
            byte[] buffer = new byte[65536];
            System.arraycopy(manage.split.getDataBlock(i), 0, buffer, 0, manage.split.getLengthBlock(i));
            // No result until the last block arrives.
            assertNull(result);
            result = manage.join.add(buffer, manage.split.getLengthBlock(i));
        }
        assertArrayEquals(big, result);

        // frame 3 loses a block: nothing; frame 4 completes; frame 3's late block finds it dropped
        NetworkDataManage.Split old = new NetworkDataManage.Split();
        // A separate Split for frame 3 keeps its blocks available while manage.split packs frame
        // 4.
        old.pack(data(3000), 3);
        assertNull(manage.join.add(old.getDataBlock(0), old.getLengthBlock(0)));
        assertNull(manage.join.add(old.getDataBlock(2), old.getLengthBlock(2)));
        byte[] next = data(1500);
        manage.split.pack(next, 4);
        assertNull(manage.join.add(manage.split.getDataBlock(1), manage.split.getLengthBlock(1)));
        assertArrayEquals(next, manage.join.add(manage.split.getDataBlock(0), manage.split.getLengthBlock(0)));
        assertNull(manage.join.add(old.getDataBlock(1), old.getLengthBlock(1)));
    }
}
