/*
 * Drives MainActivity under Robolectric with a running BackgroundService. It covers the buttons,
 * the free-time text and the moon and star animation, and where help, camera and monitor lead
 * under each Wi-Fi state and camera permission. It also covers the update button, which appears
 * while UserSettings.appVersionLatest is above the installed versionCode and opens the store page,
 * or the browser when no store app is found. The Wi-Fi and update checks run over and over, so the
 * helpers retry while idling the main looper until the result appears or five seconds pass;
 * tearDown resets appVersionLatest before stopping the service.
 */
package com.solvolor.babymonitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

// Jobs 1 (main screen) and 10 (update)
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ServiceController<BackgroundService> service;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        service = Start.device();
    }

    @After
    public void tearDown() throws Exception {
        UserSettings.appVersionLatest = 0;
        Start.stop(service);
    }

    /**
     * Polls every 50 ms and idles the main looper each time so posted UI work runs; the assertion
     * fails after 5 s.
     */
    static void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // clicks until the Wi-Fi check (once a second) gives the expected result; the opened screen or null
    private Intent click(MainActivity a, int id, boolean opens) throws Exception {
        // A one-element array lets the lambda hand the last started intent back out.
        Intent[] started = new Intent[1];
        until(() -> {
            // Cleared on each try so only the toast of this click is counted.
            ShadowToast.reset();
            a.findViewById(id).performClick();
            started[0] = shadowOf(a).getNextStartedActivity();
            BroadcastConnectStruct info = started[0] == null ? null
                    : (BroadcastConnectStruct) started[0].getSerializableExtra("BROADCAST_INFO");
            // the last broadcast is the app's own one (loopback), once a second
            return opens ? info != null && "127.0.0.1".equals(info.ip)
                    : started[0] == null && ShadowToast.shownToastCount() == 1;
        });
        // When nothing opens, the single toast must be the Wi-Fi disabled message.
        if (!opens) assertEquals(a.getString(R.string.text_wifi_disabled), ShadowToast.getTextOfLatestToast());
        return started[0];
    }

    @Test
    public void mainScreen() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // All three buttons are visible from the start.
        for (int id : new int[] { R.id.btnCamera, R.id.btnMonitor, R.id.btn_help })
            assertTrue(a.findViewById(id).isShown());
        // No time used yet: the full 30 minutes after the clock icon string.
        assertEquals(a.getString(R.string.timeRestClockIconMain) + " 30m",
                ((TextView) a.findViewById(R.id.textTimeRest)).getText().toString());
        // moon (alpha 0.5 in the layout) and 20 stars (0) twinkle
        until(() -> a.findViewById(R.id.imageViewMoon).getAlpha() < 0.5f);
        for (int i = 1; i <= 20; i++) {
            // Stars are looked up by resource name, imageViewStart1 to imageViewStart20.
            View star = a.findViewById(a.getResources().getIdentifier("imageViewStart" + i, "id", a.getPackageName()));
            assertTrue(star.isShown() && star.getAlpha() > 0);
        }

        a.findViewById(R.id.btn_help).performClick();
        assertEquals(TrainingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        assertEquals(CameraActivity.class.getName(), click(a, R.id.btnCamera, true).getComponent().getClassName());
        assertEquals(RemoteCameraActivity.class.getName(), click(a, R.id.btnMonitor, true).getComponent().getClassName());
        // Each Wi-Fi state is followed by the clicks it allows: (true, false) refuses both
        // screens, (true, true) opens the monitor again and (false, false) refuses it.
        Start.wifi(true, false);
        click(a, R.id.btnCamera, false);
        click(a, R.id.btnMonitor, false);
        Start.wifi(true, true);
        click(a, R.id.btnMonitor, true);
        Start.wifi(false, false);
        click(a, R.id.btnMonitor, false);

        // no camera permission: asked for; denied -> toast, granted -> the camera opens
        Start.wifi(true, true);
        // Waits until the restored Wi-Fi is seen, shown by the camera opening, before the
        // permission checks.
        click(a, R.id.btnCamera, true);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.btnCamera).performClick();
        // Robolectric records the permission request as a started activity with this action;
        // getNextStartedActivity also removes it, so the later assertNull sees only what the
        // answers start.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(a).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
        // Denied: a toast and no screen started.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(a.getString(R.string.permission_camera), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Granted answer to the same request: the camera opens without another click.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(CameraActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // below Android 6 the permissions come with the install: the camera opens straight away
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is changed by reflection and restored in finally
        // so that later code and tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            a.findViewById(R.id.btnCamera).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(CameraActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void update() throws Exception {
        // Installed versionCode 7 against a latest of 8 makes an update available.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 7;
        UserSettings.appVersionLatest = 8;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        View update = a.findViewById(R.id.btnUpdate);
        until(() -> update.getVisibility() == View.VISIBLE);
        // Back to equal versions, the periodic check hides the button again, so it is checked
        // again and not set only once.
        UserSettings.appVersionLatest = 7;
        until(() -> update.getVisibility() == View.GONE);

        // Both the store link and the browser link use the package name as the id.
        String page = "com.solvolor.babymonitor";
        update.performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + page), store.getData());
        // The store intent is started on the application and carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // no store app: the browser
        Uri browser = Uri.parse("https://play.google.com/store/apps/details?id=" + page);
        // checkActivities makes starting an intent that nothing resolves fail, so the market link
        // is refused and only the registered https intent can open.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, browser), new ResolveInfo());
        update.performClick();
        assertEquals(browser, shadowOf(app).getNextStartedActivity().getData());

        // closed: the update check and the moon's animation stop
        controller.pause().stop().destroy();
        // Sleep, then idle, so pending timer and animation callbacks run before the moon's alpha
        // is sampled.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        View moon = a.findViewById(R.id.imageViewMoon);
        float alpha = moon.getAlpha();
        // A newer version now would show the button if the check still ran; after 1.5 s the button
        // stays gone and the moon's alpha has not moved.
        UserSettings.appVersionLatest = 8;
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, update.getVisibility());
        assertEquals(alpha, moon.getAlpha(), 0);
    }
}
