package com.solvolor.babymonitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

// Job 5: discovery by UDP broadcast; the other phone is 127.0.0.2
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private ServiceController<BackgroundService> service;
    private DatagramSocket phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) phone.close();
        // service stays null in the test that starts and stops its own service.
        if (service != null) Start.stop(service);
    }

    private void send(byte[] data) throws Exception {
        phone.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.255.255.255"), MainActivity.UDP_PORT_BROADCAST));
    }

    private byte[] struct(int mode) {
        BroadcastConnectStruct s = new BroadcastConnectStruct();
        s.mode = mode;
        s.ip = "127.0.0.2";
        // Serialised with UdpBroadcast, the same class that later shows a packet without its
        // header is refused.
        return new UdpBroadcast().serialise(s);
    }

    // polls until done; the other phone (mode >= 0) broadcasts its mode every ~100 ms meanwhile
    private void until(int mode, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        for (int i = 0; !done.getAsBoolean(); i++) {
            // The deadline is checked on each pass, so a packet that never comes fails the test
            // after 5 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sends on every other 50 ms pass; a negative mode only polls and idles.
            if (i % 2 == 0 && mode >= 0) send(struct(mode));
            Thread.sleep(50);
            // Idles the main looper so posted callbacks and view changes run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Used only to show that UdpBroadcast refuses a subclass of BroadcastConnectStruct.
     */
    static class OtherStruct extends BroadcastConnectStruct {
    }

    @Test
    public void serviceStopFreesTheStreamPort() throws Exception {
        Start.stop(Start.device());
        // Binding the stream port right after stop throws if the service still holds it.
        new DatagramSocket(MainActivity.UDP_PORT_STREAM).close();
    }

    @Test
    public void discovery() throws Exception {
        service = Start.device();
        phone = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
        phone.setBroadcast(true);
        // Copy-on-write lists, so the callback can add entries while the test thread reads them.
        List<BroadcastConnectStruct> got = new CopyOnWriteArrayList<>();
        List<String> from = new CopyOnWriteArrayList<>();
        service.get().setOnUdpCallback(new BackgroundService.ServiceCallback() {
            public void udpReceive(byte[] data, int length) { }
            public void udpReceive(NetworkProtocol dataIn) { }
            public void udpBroadcastReceive(BroadcastConnectStruct data, String ip) {
                got.add(data);
                from.add(ip);
            }
        });

        // the app broadcasts its mode, Wi-Fi IP and not bought, each second (comes back to it on loopback)
        service.get().setTypeOutData(1);
        until(-1, () -> got.stream().anyMatch(s -> s.mode == 1 && "127.0.0.1".equals(s.ip) && !s.buy));
        service.get().setTypeOutData(0);
        // After the switch to mode 0, the latest struct received must report mode 0.
        until(-1, () -> got.get(got.size() - 1).mode == 0);

        // without the sync header: nothing arrives
        byte[] plain = struct(2);
        // Cutting 4 bytes off the front removes the header.
        plain = Arrays.copyOfRange(plain, 4, plain.length);
        assertNull(new UdpBroadcast().deserialize(plain));
        got.clear();
        send(plain);
        send(struct(2));
        until(-1, () -> from.contains("127.0.0.2"));
        for (BroadcastConnectStruct s : got) assertNotNull(s.ip);
        // a struct of any other class is not read
        assertNull(new UdpBroadcast().deserialize(new UdpBroadcast().serialise(new OtherStruct())));

        // the main screen pulses the button of the mode the other phone needs
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View camera = a.findViewById(R.id.rlCamera), monitor = a.findViewById(R.id.rlMonitor);
        // Mode 1 from the other phone makes the monitor button pulse, with a scale other than 1,
        // while the camera button stays at 1.
        until(1, () -> monitor.getScaleX() != 1);
        assertEquals(1, camera.getScaleX(), 0);
        // Mode 0 stops the pulse, and the scale returns to 1.
        until(0, () -> monitor.getScaleX() == 1);
        // Mode 2 pulses the camera button instead.
        until(2, () -> camera.getScaleX() != 1);
        assertEquals(1, monitor.getScaleX(), 0);
        until(0, () -> camera.getScaleX() == 1);
    }
}
