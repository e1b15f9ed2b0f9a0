/*
 * Sets up a simulated phone under Robolectric and opens the app's launcher screen on it. device()
 * must run before any activity starts: it grants permissions, sets Wi-Fi through wifi() and
 * registers the created BackgroundService's binder, so that an activity's bindService reaches that
 * same service instance. The test then walks the visible view tree with print() and draws the
 * decor view into a bitmap.
 */
package com.solvolor.babymonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.net.InetAddress;

// The start: does Android's part under Robolectric as a phone would (the app's permissions granted,
// a connected Wi-Fi on this machine's loopback network, BackgroundService running for the screens to
// bind), launches the manifest's launcher activity and prints what the screen shows (target/screen.png).
// mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static ServiceController<BackgroundService> device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants exactly the permissions the manifest requests, so the app's permission checks
        // pass as if the user had accepted them.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        wifi(true, true);
        // create() runs only onCreate, so the service gets no start command.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create();
        // Maps BackgroundService's component to the binder from onBind, so a later bindService for
        // it connects to this instance. The service has to be created first.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
                service.get().onBind(new Intent()));
        return service;
    }

    public static void stop(ServiceController<BackgroundService> service) {
        service.destroy();
    }

    // Wi-Fi 127.0.0.1/8: the phone's broadcasts go to 127.255.255.255
    public static void wifi(boolean enabled, boolean connected) throws Exception {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(enabled);
        // Left blank when not connected, so the info then has no address or network id.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (connected) {
            shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf(info).setNetworkId(1);
            shadowOf(info).setRssi(-50);
        }
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = connected ? 0x0100007F : 0;
        dhcp.netmask = 0x000000FF;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
    }

    @Test
    public void start() throws Exception {
        device();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Gives work on other threads real time to run. idle() then executes whatever the main
        // looper has queued, including anything that work posted back.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getLocalClassName() + ":");
        print(screen, "  ");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // Only views with an id or text are printed, but every visible child is still visited,
        // each level indented two more spaces.
        if (!id.isEmpty() || !text.isEmpty())
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
