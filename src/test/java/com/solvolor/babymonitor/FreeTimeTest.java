/*
 * Exercises the daily free-time limit of the unpaid app under Robolectric. One monitor session
 * uses up the last seconds and the limit dialog then leads to BuyActivity. A new day starts the
 * count again, and the timer is suspended once the app is paid, bought on the other phone (seen
 * through a UDP broadcast) or bought here. Each test starts a fresh BackgroundService in setUp and
 * stops it in tearDown; the s_timer preferences written by used() are what the service's timer
 * reads and updates.
 */
package com.solvolor.babymonitor;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.solvolor.babymonitor.BackgroundService.getAppBuySecondDevice;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.net.*;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

// Job 8, UserSettings.enableRestriction on. b_ buys: it runs last.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreeTimeTest {
    private ServiceController<BackgroundService> service;
    private SharedPreferences timer;
    private int played = 0;

    @Before
    public void setUp() throws Exception {
        UserSettings.enableRestriction = true;
        // Gives the child_disconnect resource a 300 ms duration so the shadow player can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.solvolor.babymonitor/"
                + R.raw.child_disconnect), new ShadowMediaPlayer.MediaInfo(300, 0));
        // Counts every MediaPlayer the app creates; running out of free time must create exactly
        // one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played++);
        // s_timer holds the day of the year (s_day) and the seconds already used that day
        // (time_rest).
        timer = RuntimeEnvironment.getApplication().getSharedPreferences("s_timer", 0);
        service = device();
    }

    @After
    public void tearDown() throws Exception {
        Start.stop(service);
    }

    // the device with the audio decoder the monitor mode starts
    static ServiceController<BackgroundService> device() throws Exception {
        // The codec passes nothing through; it only makes an mp4a-latm decoder available for the
        // monitor mode to create.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> { }));
        return Start.device();
    }

    /**
     * Opens the monitor screen with an empty BroadcastConnectStruct as its connection info.
     */
    static ActivityController<RemoteCameraActivity> monitor() {
        return Robolectric.buildActivity(RemoteCameraActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                RemoteCameraActivity.class).putExtra("BROADCAST_INFO", new BroadcastConnectStruct()));
    }

    // poll (running the main looper if idle) until c holds, fail after 5 s
    static void waitFor(BooleanSupplier c, boolean idle) throws Exception {
        // Sleeps 50 ms between tries when it idles the main looper and 1 ms otherwise, checking
        // the deadline before each idle.
        for (long end = System.currentTimeMillis() + 5000; !c.getAsBoolean(); Thread.sleep(idle ? 50 : 1)) {
            assertTrue(System.currentTimeMillis() < end);
            if (idle) shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Records that the given seconds were used on the given day of the year; commit writes at
     * once, so the service reads the new values on its next check.
     */
    private void used(int day, int seconds) {
        timer.edit().putInt("s_day", day).putInt("time_rest", seconds).commit();
    }

    private static int today() {
        // Pattern D is the day of the year, the same form the service writes to s_day, as the wait
        // in the second test relies on.
        return Integer.parseInt(new SimpleDateFormat("D", Locale.US).format(new Date()));
    }

    @Test
    public void a_freeTimeRunsOut() throws Exception {
        // 1798 of 1800 seconds used: two seconds remain, so the session ends well inside the 5 s
        // wait.
        used(today(), 1798);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // the monitor opens once the main screen has seen the Wi-Fi connected
        waitFor(() -> main.get().findViewById(R.id.btnMonitor).performClick()
                && shadowOf(main.get()).peekNextStartedActivity() != null, true);
        main.pause().stop();
        RemoteCameraActivity monitor = Robolectric.buildActivity(RemoteCameraActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        TextView rest = monitor.findViewById(R.id.textViewRestTimeParent);
        waitFor(() -> rest.getText().toString().equals("Free time left: 0 min today"), true);
        waitFor(monitor::isFinishing, true);
        // The count stops at exactly the 1800 s limit, not past it.
        assertEquals(1800, timer.getInt("time_rest", 0));
        assertEquals(1, played);
        main.restart().resume();
        assertEquals("Free time: 0m", ((TextView) main.get().findViewById(R.id.textTimeRest)).getText().toString());
        // Back on the main screen, the limit dialog's positive button leads to BuyActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BuyActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    // a new day starts from 30 minutes; paid version, bought on the other phone or here: no timer
    @Test
    public void b_newDayAndNoLimitWhenPaid() throws Exception {
        // Yesterday's day with the whole limit used: getRestTime reports the full 1800 because the
        // stored day is not today.
        used(today() - 1, 1800);
        assertEquals(1800, MainActivity.getRestTime(RuntimeEnvironment.getApplication()));
        service.get().startUserTimer();
        waitFor(() -> timer.getInt("s_day", 0) == today(), false);
        // Starting the timer on a new day resets time_rest and counts the first second, giving 1.
        assertEquals(1, timer.getInt("time_rest", 0));
        service.get().stopUserTimer();

        // The monitor is set up as the paid version; the flag is reset at once, so only the later
        // broadcasts and the purchase lift the limit.
        UserSettings.paidVersion = 1;
        monitor().setup();
        UserSettings.paidVersion = 0;
        // the other phone's broadcast (buy) between two of this phone's own (not bought)
        BroadcastConnectStruct bought = new BroadcastConnectStruct();
        bought.buy = true;
        byte[] data = new UdpBroadcast().serialise(bought);
        DatagramSocket phone = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
        phone.setBroadcast(true);
        DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName("127.255.255.255"),
                MainActivity.UDP_PORT_BROADCAST);
        monitor().create().start();
        phone.send(packet);
        // Each broadcast from the other phone sets the flag, and the app's own next broadcast,
        // which does not carry buy, clears it again.
        waitFor(() -> getAppBuySecondDevice(), false);
        waitFor(() -> !getAppBuySecondDevice(), false);
        phone.send(packet);
        waitFor(() -> getAppBuySecondDevice(), false);
        shadowOf(Looper.getMainLooper()).idle();
        // bought here, between two of its own broadcasts (from now on they carry buy)
        monitor().create().start();
        waitFor(() -> !getAppBuySecondDevice(), false);
        // purchaseState 0 for sku_forever completes the purchase, so the timer no longer counts
        // from here on.
        service.get().onPurchasesUpdated(PurchaseTest.result(0), PurchaseTest.purchase("sku_forever", 0));
        shadowOf(Looper.getMainLooper()).idle();
        used(today(), 100);
        // In 1.5 s a running timer would have counted at least once; time_rest still at 100 shows
        // that nothing was counted.
        Thread.sleep(1500);
        assertEquals(100, timer.getInt("time_rest", 0));
    }
}
