/*
 * Turns sensor readings into shake events. onSensorChanged treats a jump of more than 10 in the
 * summed axis values, against the last counted reading, as a jolt. Jolts under 200 ms apart build
 * a count, and three within 400 ms of the first call OnShakeListener once. A slower jolt, or a
 * fired shake, clears all state through resetShake.
 */
package com.pb.kopilka.listeners;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeEventListener implements SensorEventListener {
    private long shakeStartTime = 0;
    private long lastShakeTime;
    private OnShakeListener shakeListener;

    private int shakeCount = 0;

    public ShakeEventListener() {
        super();
    }

    public ShakeEventListener(OnShakeListener listener) {
        super();
        setOnShakeListener(listener);
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.shakeListener = listener;
    }


    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;

    public interface OnShakeListener {
        public void onShake();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Summed axes, not each axis, so opposite changes on two axes cancel; the last values
        // start at 0 and change only on counted jolts.
        float diff = Math.abs(x + y + z - lastX - lastY - lastZ);

        if (diff > 10) {
            long time = System.currentTimeMillis();

            // On the first jolt lastShakeTime is set to now, so the 200 ms check below passes and
            // this jolt counts as one.
            if (shakeStartTime == 0) {
                shakeStartTime = time;
                lastShakeTime = time;
            }

            if (time - lastShakeTime < 200) {
                lastShakeTime = time;
                shakeCount++;
                lastX = x;
                lastY = y;
                lastZ = z;

                // Example: jolts at 0, 150 and 300 ms reach count 3 at 300 ms, under 400, so
                // onShake fires and state resets; a gap of 200 ms or more resets instead.
                if (shakeCount >= 3 && time - shakeStartTime < 400) {
                    shakeListener.onShake();
                    resetShake();
                }
            } else {
                resetShake();
            }
        }

    }

    private void resetShake() {
        shakeStartTime = 0;
        shakeCount = 0;
        lastShakeTime = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }
}
