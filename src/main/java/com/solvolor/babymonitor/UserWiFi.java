/*
 * Polls the Wi-Fi once a second on a Timer thread and reports three things to one registered
 * callback: whether Wi-Fi is enabled, whether it is connected, and the signal level. It also
 * formats the current IPv4 address as a string. The timer starts in the constructor and runs until
 * stop is called; polls made before registerCallBack do nothing. Callbacks run on the timer
 * thread, not on the UI thread.
 */
package com.solvolor.babymonitor;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Timer;
import java.util.TimerTask;

public class UserWiFi {

    public interface CallBackWiFi {
        void callBackWiFiStatus(boolean enable);
        void callBackWiFiConnect(boolean connect);
        void callBackWiFiPower(int power);
        void callBackResultAlertDialog(boolean ok);
    }

    private final WifiManager wifiManager;
    private CallBackWiFi callBackWiFi;
    private Timer timer;

    public UserWiFi(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // check the Wi-Fi once a second
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                check();
            }
        }, 0, 1000);
    }

    public void registerCallBack(CallBackWiFi callback) {
        callBackWiFi = callback;
    }

    //---------------------------------------------
    private void check() {
        // Read once into a local, so a concurrent registerCallBack cannot swap the callback
        // between the three calls.
        CallBackWiFi callback = callBackWiFi;
        if (callback == null) {
            return;
        }

        boolean enabled = wifiManager.isWifiEnabled();
        WifiInfo info = wifiManager.getConnectionInfo();
        // An IP of 0 means no address has been assigned, so the link counts as connected only when
        // Wi-Fi is on and an address exists.
        boolean connected = enabled && info.getIpAddress() != 0;

        callback.callBackWiFiStatus(enabled);
        callback.callBackWiFiConnect(connected);
        // level 0..5 (icons icon_wifi_0..5)
        callback.callBackWiFiPower(connected ? WifiManager.calculateSignalLevel(info.getRssi(), 6) : 0);
    }

    //---------------------------------------------
    public String getWiFiIpAddress() {
        // getIpAddress() is little-endian: the low byte is the first number
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    public void stop() {
        if (timer != null) {
            // cancel stops further runs and purge drops the cancelled task. Setting the field to
            // null makes a second stop do nothing.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
