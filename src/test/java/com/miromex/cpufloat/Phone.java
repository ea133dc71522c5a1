/*
 * Gathers the helpers the tests share: the application and its default preferences, the permission
 * grants, the battery current the BatteryManager shadow reports, and the sysfs files the app
 * reads. reset() runs around each test because CpuFloat and Settings keep static fields that a
 * previous test may have left set, and it rewrites every sensor file to known readings. launch()
 * builds MainActivity, takes the service intent it starts and drives CpuFloat's creation and first
 * start by hand. restart(), idle() and press() advance the main looper, so that posted work runs
 * before a test asserts.
 */
package com.miromex.cpufloat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The host's part for the tests and the launcher: the user's grants, the phone's readings, the app's start. */
final class Phone {
    /**
     * Paths the app reads its readings from; write() fills them, so their directories must exist
     * and be writable where the tests run, or each write fails with IllegalStateException.
     */
    static final String CPU_TEMP = "/sys/class/thermal/thermal_zone7/temp";
    static final String CPU0_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
    static final String GPU_TEMP = "/sys/class/thermal/thermal_zone10/temp";
    static final String GPU_CLOCK = "/sys/class/kgsl/kgsl-3d0/gpuclk";
    static final String GPU_BUSY = "/sys/class/kgsl/kgsl-3d0/gpubusy";
    static final String HWMON0 = "/sys/class/hwmon/hwmon0/temp1_input";
    static final String CURRENT_NOW = "/sys/class/power_supply/battery/current_now";

    private Phone() {
    }

    static Application app() {
        // Robolectric's application for the running test; every shadow lookup here goes through
        // it.
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // The default shared preferences, which the settings screen also writes, as SettingsTest
        // reads slider values back from here, so tests can seed or read settings directly.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Clears the app's static state, which outlives a test, and lays the stand-in's first readings. */
    static void reset() {
        CpuFloat.floatingView = null;
        CpuFloat.mDeleteView = null;
        CpuFloat.repositionOnRotate = false;
        CpuFloat.animateOnStart = false;
        CpuFloat.helpShown = false;
        Settings.settingsVisible = false;
        // Each file gets a fixed first value, so a test that changes one, such as the HWMON0
        // reading in SettingsTest, leaves the next test starting from the same readings.
        write(CPU_TEMP, "45000");
        write(CPU0_FREQ, "1497600");
        write(GPU_CLOCK, "450000000");
        write(GPU_BUSY, "300 1000");
        write(GPU_TEMP, "52000");
        write(HWMON0, "41000");
        write(CURRENT_NOW, "-350000");
    }

    static void grantPermissions() {
        // Sets both grants PermissionActivityTest walks through, the overlay flag and storage.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static void batteryCurrent(int microAmps) {
        // Sets the value BatteryManager reports for the current-now property, in microamps, which
        // the current correction dialog reads from Lollipop onward.
        shadowOf(app().getSystemService(BatteryManager.class))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, microAmps);
    }

    /** Launches MainActivity with both permissions and starts the service it asks for. */
    static ServiceController<CpuFloat> launch() {
        grantPermissions();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric only records MainActivity's service start, so the service is built here from
        // that intent and held by the returned controller, then created and given a first start
        // command with start id 1.
        Intent started = shadowOf(app()).getNextStartedService();
        ServiceController<CpuFloat> controller = Robolectric.buildService(CpuFloat.class, started).create();
        controller.startCommand(0, 1);
        // One second on the main looper lets delayed work posted during the start run before the
        // controller is handed back.
        idle(1);
        return controller;
    }

    /** Starts the service again with the given extra, as Settings does. */
    static void restart(ServiceController<CpuFloat> controller, String extra) {
        // Start id 2 follows the first start's id 1; the same service instance receives a fresh
        // intent carrying the one boolean extra.
        controller.withIntent(new Intent(app(), CpuFloat.class).putExtra(extra, true)).startCommand(0, 2);
        idle(1);
    }

    /** Runs the step as a phone before Lollipop, which reads the battery's current from CURRENT_NOW. */
    static void beforeLollipop(Runnable step) {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is changed through reflection; the finally block
        // puts the real level back even when the step's assertions fail, so later tests see the
        // normal SDK.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            step.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    static void idle(int seconds) {
        // Runs main-looper tasks due within the given time, so delayed posts such as an
        // animation's end callback fire.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Clicks a dialog's button, whose click is handed on through the main looper. */
    static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Without this the click's message would stay queued, and the dialog's listener would not
        // yet have run when the test checks its effect.
        ShadowLooper.idleMainLooper();
    }

    static void write(String path, String value) {
        // FileWriter truncates the file, so each write replaces the previous reading rather than
        // adding to it; the value gets a trailing newline.
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(value + "\n");
        } catch (IOException e) {
            // An I/O failure becomes an unchecked exception, so the helpers can call write()
            // without a throws clause.
            throw new IllegalStateException("the phone's stand-in is missing: run under stubs/phone-sysfs.sh", e);
        }
    }

    /** The bubble's rows, each as its texts joined by spaces. */
    static List<String> rows(CpuFloat service) {
        List<String> rows = new ArrayList<>();
        // Each child of baseLayout is cast to a ViewGroup row; only TextView children count,
        // joined by single spaces, so a row whose texts are CPU, ° and 41 becomes "CPU ° 41", as
        // SettingsTest expects.
        for (int i = 0; i < service.baseLayout.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) service.baseLayout.getChildAt(i);
            StringBuilder text = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                View child = row.getChildAt(j);
                if (child instanceof TextView) {
                    text.append(text.length() > 0 ? " " : "").append(((TextView) child).getText());
                }
            }
            rows.add(text.toString());
        }
        return rows;
    }
}
