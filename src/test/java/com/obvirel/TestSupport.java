/*
 * sendBattery posts the battery as a sticky intent with scale 100, so its level is the percent.
 * waitUntil checks a condition every 10 ms for up to five seconds.
 */
package com.obvirel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

// What the tests share: the phone's battery as a sticky broadcast, and waiting for the app's
// background threads while the main looper runs.
public final class TestSupport {

    private TestSupport() {
    }

    public static void sendBattery(int level, int status, int health) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, health);
        // The intent is sticky, so a receiver registered later and registerReceiver(null, ...)
        // both get it. Idling then delivers it to receivers already registered.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling each round delivers broadcasts that background threads posted since the last
            // check.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
