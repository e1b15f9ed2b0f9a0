/*
 * Round-trips a NetworkProtocol through NetworkProtocolParsing. Every field set on timeConfig, the
 * video frame, the audio list, control and battery must come back, and the version read back is 2.
 * Deserialising also accepts a buffer with trailing bytes after the packet, and it returns null
 * for bytes too short to parse and for a serialised subclass.
 */
package com.solvolor.babymonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NetworkProtocolParsingTest {
    /**
     * A subclass used only to check that deserialize rejects anything other than NetworkProtocol
     * itself.
     */
    static class OtherPacket extends NetworkProtocol {
    }

    @Test
    public void roundTrip() {
        NetworkProtocol np = new NetworkProtocol();
        np.timeConfig = 12;
        np.video.numFrame = 7;
        np.video.data = new byte[]{1, 2, 3};
        np.video.config_frame = new byte[]{9};
        NetworkProtocol.Frame audio = new NetworkProtocol.Frame();
        audio.data = new byte[]{4, 5};
        np.audio.add(audio);
        np.control.numPacket = 3;
        np.control.control.ip = "127.0.0.2";
        np.control.battery.level = 55;
        NetworkProtocolParsing parsing = new NetworkProtocolParsing();
        byte[] data = parsing.serialise(np);

        // a whole datagram buffer: the packet then bytes of an older, longer datagram
        byte[] datagram = new byte[data.length + 100];
        // The filler is not zero, so leftover bytes cannot pass for empty fields.
        java.util.Arrays.fill(datagram, (byte) 0x55);
        System.arraycopy(data, 0, datagram, 0, data.length);
        for (byte[] bytes : new byte[][]{data, datagram}) {
            NetworkProtocol back = parsing.deserialize(bytes);
            // verProtocol is never set above, so 2 is the value the serialiser writes by itself.
            assertEquals(2, back.verProtocol);
            assertEquals(12, back.timeConfig);
            assertEquals(7, back.video.numFrame);
            assertArrayEquals(np.video.data, back.video.data);
            assertArrayEquals(np.video.config_frame, back.video.config_frame);
            assertArrayEquals(audio.data, back.audio.get(0).data);
            assertEquals(3, back.control.numPacket);
            assertEquals("127.0.0.2", back.control.control.ip);
            assertEquals(55, back.control.battery.level);
        }
        assertNull(parsing.deserialize(new byte[]{1, 2, 3}));
        // a packet of any other class is not read
        assertNull(parsing.deserialize(parsing.serialise(new OtherPacket())));
    }
}
