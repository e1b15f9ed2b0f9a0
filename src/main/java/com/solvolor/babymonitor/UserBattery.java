/*
 * Tracks the battery as a percentage and a charging flag, and reports them to one listener. The
 * constructor registers a receiver for battery-change broadcasts and reads the sticky intent it
 * returns at once. update converts each intent, and each later broadcast is passed to the callback
 * if one is set. A callback that is set after a state is known is called immediately with that
 * state.
 */
package com.solvolor.babymonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class UserBattery {

    public interface BatteryCallback {
        void onBatteryStatusUpdate(int level, int charge);
    }

    private BatteryCallback batteryCallback;
    /**
     * Stays false until the first intent is read, so a callback set early is not given the default
     * zeros.
     */
    private boolean known = false;
    private int level;
    private int charge;

    public UserBattery(Context context) {
        // ACTION_BATTERY_CHANGED is sticky: the last state comes back at once
        Intent sticky = context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) {
            update(sticky);
        }
    }

    public void setOnBatteryCallback(BatteryCallback callback) {
        batteryCallback = callback;
        if (known) {
            callback.onBatteryStatusUpdate(level, charge);
        }
    }

    //---------------------------------------------
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update(intent);
            if (batteryCallback != null) {
                batteryCallback.onBatteryStatusUpdate(level, charge);
            }
        }
    };

    private void update(Intent intent) {
        int l = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);

        // Scales the raw level to a percentage with integer division: level 40 on scale 50 gives
        // 80. A scale of zero or less leaves the raw level unchanged.
        level = scale > 0 ? l * 100 / scale : l;
        // Both charging and full give 1; every other status, including unknown, gives 0.
        charge = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;
        known = true;
    }
}
