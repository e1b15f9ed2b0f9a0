package com.solvolor.babymonitor;

import java.nio.ByteBuffer;
import java.util.TreeMap;

// Cuts a serialised packet into blocks that fit a UDP datagram and joins them back on the other side.
// Block: numFrame (int), block index (short), block count (short), then the data.
public class NetworkDataManage {

    /**
     * int numFrame 4 + short index 2 + short count 2.
     */
    public static final int HEADER_SIZE = 8;
    /**
     * One block is at most 1408 bytes on the wire.
     */
    public static final int BLOCK_DATA_SIZE = 1400;
    // incomplete frames kept while waiting for their blocks
    private static final int MAX_FRAMES = 8;

    public final Split split = new Split();
    public final Join join = new Join();

    public static class Split {
        private byte[][] blocks = new byte[0][];

        /**
         * Each call replaces the blocks of the previous packet.
         */
        public void pack(byte[] data, int numFrame) {
            // Example: 3000 bytes give blocks of 1400, 1400 and 200. Empty data still gives one
            // header-only block.
            int count = Math.max(1, (data.length + BLOCK_DATA_SIZE - 1) / BLOCK_DATA_SIZE);
            blocks = new byte[count][];
            for (int i = 0; i < count; i++) {
                int offset = i * BLOCK_DATA_SIZE;
                int len = Math.min(BLOCK_DATA_SIZE, data.length - offset);
                blocks[i] = ByteBuffer.allocate(HEADER_SIZE + len)
                        .putInt(numFrame).putShort((short) i).putShort((short) count)
                        .put(data, offset, len).array();
            }
        }

        public int getQuantityBlocks() {
            return blocks.length;
        }

        public byte[] getDataBlock(int i) {
            return blocks[i];
        }

        public int getLengthBlock(int i) {
            return blocks[i].length;
        }
    }

    public static class Join {
        private final TreeMap<Integer, byte[][]> frames = new TreeMap<>();

        // takes one received block; gives the whole packet once its last block is in, else null
        public byte[] add(byte[] block, int length) {
            if (length < HEADER_SIZE) return null;
            // ByteBuffer is big-endian by default, matching pack.
            ByteBuffer buf = ByteBuffer.wrap(block, 0, length);
            int numFrame = buf.getInt();
            int index = buf.getShort() & 0xffff;
            int count = buf.getShort() & 0xffff;
            // This also rejects a count of 0.
            if (index >= count) return null;

            byte[][] parts = frames.get(numFrame);
            // A frame number seen again with a different block count starts over.
            if (parts == null || parts.length != count) {
                parts = new byte[count][];
                frames.put(numFrame, parts);
                // Beyond MAX_FRAMES, the lowest frame number is dropped.
                if (frames.size() > MAX_FRAMES) frames.remove(frames.firstKey());
            }
            // A repeated block overwrites the earlier copy.
            parts[index] = new byte[length - HEADER_SIZE];
            buf.get(parts[index]);

            int total = 0;
            for (byte[] part : parts) {
                if (part == null) return null;
                total += part.length;
            }
            // complete: older frames still missing blocks are dropped
            frames.headMap(numFrame, true).clear();
            ByteBuffer packet = ByteBuffer.allocate(total);
            for (byte[] part : parts) packet.put(part);
            return packet.array();
        }
    }
}
