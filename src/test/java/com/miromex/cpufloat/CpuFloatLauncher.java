package com.miromex.cpufloat;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts CpuFloat with Robolectric as its host and prints the bubble's rows as they refresh:
 * bash stubs/phone-sysfs.sh mvn -q test -Dtest=CpuFloatLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class CpuFloatLauncher {

    @Test
    public void run() {
        Phone.batteryCurrent(-350000);
        // The sticky broadcast is sent before launch so the service gets it when it registers. 312
        // is in tenths of a degree, so 31.2 °C.
        Phone.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        CpuFloat service = Phone.launch().get();
        for (int second = 1; second <= 5; second++) {
            System.out.println("after " + second + " s: " + String.join(" | ", Phone.rows(service)));
            Phone.idle(1);
        }
    }
}
