/*
 * Reads the accelerometer from construction until release and turns gravity on the x and y axes
 * into a screen rotation and a tilt angle. The registered callback hears only about changes of
 * rotation, each with the current angle. While the phone lies flat, or no callback is set, the
 * stored rotation is left as it is. Because the stored rotation starts at -1, the first reading
 * that is not flat and arrives after registration is always reported.
 */
package com.solvolor.babymonitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public class OrientationSensor implements SensorEventListener {

    public interface CallBackOrientationSensor {
        void orientationSensorDataUpdate(int orientation, int angle);
    }

    private final SensorManager sensorManager;
    private CallBackOrientationSensor callBackOrientationSensor;
    private int orientation = -1;

    public OrientationSensor(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void registerCallBack(CallBackOrientationSensor callback) {
        callBackOrientationSensor = callback;
    }

    public void release() {
        sensorManager.unregisterListener(this);
        callBackOrientationSensor = null;
    }

    //---------------------------------------------
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];

        // lying flat: keep the last orientation
        if (Math.abs(x) < 3 && Math.abs(y) < 3) {
            return;
        }

        int rotation;
        // The axis with more gravity decides the rotation. Example: x 0, y 9.8 gives ROTATION_0,
        // and x -9.8, y 0 gives ROTATION_270.
        if (Math.abs(y) >= Math.abs(x)) {
            rotation = y > 0 ? Surface.ROTATION_0 : Surface.ROTATION_180;
        } else {
            // top to the left: x > 0
            rotation = x > 0 ? Surface.ROTATION_90 : Surface.ROTATION_270;
        }

        // tilt 0..359: 0 upright portrait, 90 top to the left
        int angle = ((int) Math.round(Math.toDegrees(Math.atan2(x, y))) + 360) % 360;

        // orientation is only updated when a callback hears about it, so a change seen before
        // registration is still reported afterwards.
        if (callBackOrientationSensor != null && rotation != orientation) {
            orientation = rotation;
            callBackOrientationSensor.orientationSensorDataUpdate(rotation, angle);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
