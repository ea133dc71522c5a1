/*
 * Robolectric tests that start the CpuFloat service against sensor files written through Phone,
 * then check the text rows of its floating bubble and the colours, placement and notification it
 * sets up. setUp and tearDown both reset Phone and rewrite the CPU trip-point file, so a value one
 * test writes there cannot reach the next. A typical test launches the service and edits
 * SharedPreferences. It then calls Phone.restart with an action name so the service rebuilds from
 * the new settings, writes new sensor values, and calls Phone.idle before reading the rows again.
 * Each row is compared as one string of its label followed by its values, such as "CPU0 1497".
 */
package com.miromex.cpufloat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CpuFloatTest {

    /**
     * tripPointsAreScaledToDegreesAndFallBackTo85 overwrites this file, so it is set back to 95000
     * around every test; the first-run test expects that to be saved as 95.
     */
    private static final String CPU_TRIP = "/sys/class/thermal/thermal_zone7/trip_point_0_temp";

    @Before
    public void setUp() {
        Phone.reset();
        Phone.write(CPU_TRIP, "95000");
    }

    @After
    public void tearDown() {
        Phone.reset();
        Phone.write(CPU_TRIP, "95000");
    }

    /**
     * Builds the per-core part of a horizontal CPU row: a space and the value once for each of
     * CpuFloat.CPU_COUNT cores, so with four cores cores("1497") gives " 1497 1497 1497 1497".
     */
    private static String cores(String value) {
        StringBuilder cores = new StringBuilder();
        for (int i = 0; i < CpuFloat.CPU_COUNT; i++) {
            cores.append(' ').append(value);
        }
        return cores.toString();
    }

    /**
     * Expects each child of baseLayout to be a ViewGroup whose first child is the row's label, and
     * matches that label's text exactly. If no row matches it throws AssertionError with the row's
     * name, so the failure says which row was missing.
     */
    private static TextView label(CpuFloat service, String row) {
        for (int i = 0; i < service.baseLayout.getChildCount(); i++) {
            TextView label = (TextView) ((ViewGroup) service.baseLayout.getChildAt(i)).getChildAt(0);
            if (label.getText().toString().equals(row)) {
                return label;
            }
        }
        throw new AssertionError("no row " + row);
    }

    @Test
    public void firstRunFindsTheSensorsSavesThemAndRefreshes() {
        CpuFloat service = Phone.launch().get();
        List<String> rows = Phone.rows(service);
        // Only the first row's position is fixed; the other rows are checked with containsAll, so
        // their order can change without breaking the test.
        assertEquals("CPU0 1497", rows.get(0));
        assertTrue(rows.toString(), rows.containsAll(List.of("CPU ° 45", "GPU 450", "GPU % 30", "GPU ° 52")));

        SharedPreferences prefs = Phone.prefs();
        // The first-run flag is read under its key exactly as written and is false once the
        // detected sensors below have been stored.
        assertFalse(prefs.getBoolean("fist_run", true));
        assertTrue(prefs.getBoolean("cputemp", false));
        assertEquals(Phone.CPU_TEMP, prefs.getString("cpu_temp_file_path", null));
        assertEquals("tsens_tz_sensor7", prefs.getString("cpu_temp_sensor_name", null));
        // Dividers of 1000 turn raw readings into whole units: after the writes below, "96000" in
        // the temperature file shows as 96.
        assertEquals(1000, prefs.getInt("cpu_temp_divider", 0));
        assertEquals(95, prefs.getInt("cpu_trip_point", 0));
        assertEquals(1000, prefs.getInt("gpu_temp_divider", 0));
        assertEquals(90, prefs.getInt("gpu_trip_point", 0));
        assertEquals(Phone.GPU_CLOCK, prefs.getString("gpu_file", null));
        // A GPU clock divider of 1000000 turns the "600000000" written below into the 600 shown.
        assertEquals(1000000, prefs.getInt("gpuDevider", 0));

        Phone.write(Phone.CPU0_FREQ, "2016000");
        Phone.write(Phone.CPU_TEMP, "96000");
        Phone.write(Phone.GPU_CLOCK, "600000000");
        // New readings appear only on the next refresh, so the label is not yet red here.
        assertNotEquals(Color.RED, label(service, "CPU °").getCurrentTextColor());
        Phone.idle(1);
        rows = Phone.rows(service);
        assertEquals("CPU0 2016", rows.get(0));
        assertTrue(rows.toString(), rows.containsAll(List.of("CPU ° 96", "GPU 600")));
        // 96 is above the saved trip point of 95, so the CPU temperature label turns red.
        assertEquals(Color.RED, label(service, "CPU °").getCurrentTextColor());
    }

    @Test
    public void laterRunsReadTheSavedSensorsBack() {
        ServiceController<CpuFloat> first = Phone.launch();
        first.destroy();
        // The key "cpu0" is pointed at the temperature file. The CPU0 row then reads its 45000
        // through the frequency scaling as 45, and the temperature row reads it with divider 100
        // as 450. Both show that a later run uses the saved values and does not detect the sensors
        // again.
        Phone.prefs().edit().putInt("cpu_temp_divider", 100).putString("cpu0", Phone.CPU_TEMP).commit();

        CpuFloat service = Robolectric.buildService(CpuFloat.class).create().startCommand(0, 1).get();
        Phone.idle(1);
        List<String> rows = Phone.rows(service);
        assertEquals("CPU0 45", rows.get(0));
        assertTrue(rows.toString(), rows.contains("CPU ° 450"));
    }

    @Test
    public void fahrenheitBatteryTemperatureFromTheBroadcastAndBatteryCurrent() {
        Phone.batteryCurrent(-350000);
        // The broadcast is sticky, so a receiver registered after it still gets the 31.2 °C (312
        // tenths) reading, shown in Fahrenheit as 88.
        Phone.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
        ServiceController<CpuFloat> controller = Phone.launch();
        // 113 °F is 45 °C: the bubble's CPU temperature is at its trip point.
        Phone.prefs().edit().putBoolean("fahrenheit", true).putBoolean("battery_current", true)
                .putBoolean("battery_temperature", true).putInt("cpu_trip_point", 113).commit();
        Phone.restart(controller, "restart");
        CpuFloat service = controller.get();
        List<String> rows = Phone.rows(service);
        // 45 °C shows as 113 °F, and the raw current of -350000 shows as -3500 mA.
        assertTrue(rows.toString(), rows.containsAll(List.of("CPU ° 113", "mA -3500", "Bat ° 88")));
        assertEquals(Color.RED, label(service, "CPU °").getCurrentTextColor());

        // This broadcast is not sticky and arrives while the service runs: 405 tenths is 40.5 °C,
        // or 104.9 °F, which is shown as 104.
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 405));
        Phone.idle(1);
        assertTrue(Phone.rows(service).contains("Bat ° 104"));
    }

    @Test
    public void eachModeBuildsItsOwnBubble() {
        Phone.batteryCurrent(-350000);
        ServiceController<CpuFloat> controller = Phone.launch();
        SharedPreferences prefs = Phone.prefs();
        // The rows that Settings leaves on for each mode.
        prefs.edit().putString("listPref", "cpu").putBoolean("time", false).putBoolean("network", false)
                .putBoolean("gpu", false).commit();
        Phone.restart(controller, "restart");
        // In CPU mode everything goes on one row: every core's frequency, then the temperature.
        assertEquals(List.of("CPU" + cores("1497") + " 45"), Phone.rows(controller.get()));

        prefs.edit().putString("listPref", "gpu").putBoolean("cpu", false).putBoolean("show_cpu_temp", false)
                .putBoolean("gpu", true).putBoolean("gpu_load", true).putBoolean("gputemp", true).commit();
        Phone.restart(controller, "restart");
        // In GPU mode the row holds clock 450, load 30 % and temperature 52 in that order.
        assertEquals(List.of("GPU 450 30 52"), Phone.rows(controller.get()));

        prefs.edit().putString("listPref", "battery_current").putBoolean("gpu", false).putBoolean("gpu_load", false)
                .putBoolean("gputemp", false).putBoolean("battery_current", true).commit();
        Phone.restart(controller, "restart");
        assertEquals(List.of("Bat -3500"), Phone.rows(controller.get()));

        prefs.edit().putString("listPref", "time").putBoolean("battery_current", false).putBoolean("time", true).commit();
        Phone.restart(controller, "restart");
        // The first value changes from run to run, so only the row's shape is checked.
        assertTrue(Phone.rows(controller.get()).get(0).matches("\\d+ 0"));
    }

    @Test
    public void horizontalModesBuildAndRefreshOnlyTheirOwnRows() {
        // A first run in GPU mode, with the CPU rows left on, which that mode does not build.
        Phone.prefs().edit().putString("listPref", "gpu").commit();
        ServiceController<CpuFloat> controller = Phone.launch();
        // GPU mode builds only its own row even though the CPU rows are still switched on.
        assertEquals("GPU 450 30 52", Phone.rows(controller.get()).get(0));

        SharedPreferences prefs = Phone.prefs();
        prefs.edit().putBoolean("gpu", false).putBoolean("gpu_load", true).putBoolean("gputemp", true).commit();
        Phone.restart(controller, "restart");
        Phone.write(Phone.GPU_BUSY, "700 1000");
        Phone.write(Phone.GPU_TEMP, "60000");
        Phone.idle(1);
        // With the clock off, the row holds only load and temperature: 700 of 1000 busy is 70, and
        // 60000 divided by 1000 is 60.
        assertEquals("70 60", Phone.rows(controller.get()).get(0));

        prefs.edit().putString("listPref", "cpu").putBoolean("gpu_load", false).putBoolean("gputemp", false)
                .putBoolean("network", false).commit();
        Phone.restart(controller, "restart");
        List<String> rows = Phone.rows(controller.get());
        assertEquals("CPU" + cores("1497") + " 45", rows.get(0));
        // The second row's values change between runs, so only its shape of two numbers is
        // checked.
        assertTrue(rows.toString(), rows.get(1).matches("\\d+ \\d+"));
    }

    @Test
    public void beforeLollipopTheBatteryCurrentIsReadFromTheKernelsFile() {
        Phone.write(Phone.CURRENT_NOW, "");
        Phone.prefs().edit().putBoolean("battery_current", true).commit();
        // An empty file gives an empty value, "mA ". Once the file holds -350000, the row shows it
        // undivided, unlike the -3500 seen on later SDKs.
        Phone.beforeLollipop(() -> {
            CpuFloat service = Robolectric.buildService(CpuFloat.class).create().startCommand(0, 1).get();
            Phone.idle(1);
            assertTrue(Phone.rows(service).toString(), Phone.rows(service).contains("mA "));
            Phone.write(Phone.CURRENT_NOW, "-350000");
            Phone.idle(1);
            assertTrue(Phone.rows(service).toString(), Phone.rows(service).contains("mA -350000"));
        });
    }

    @Test
    public void networkSpeedAndItsIcon() throws Exception {
        // Both traffic counters start at zero, so the first refresh sees no traffic.
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        ServiceController<CpuFloat> controller = Phone.launch();
        Phone.prefs().edit().putString("listPref", "network").putBoolean("cpu", false).putBoolean("time", false)
                .putBoolean("show_cpu_temp", false).putBoolean("gpu", false).commit();
        Phone.restart(controller, "restart");
        CpuFloat service = controller.get();
        ViewGroup row = (ViewGroup) service.baseLayout.getChildAt(0);
        ImageView icon = (ImageView) row.getChildAt(1);
        assertEquals(R.drawable.ic_network_no_up_no_down, shadowOf(icon.getDrawable()).getCreatedFromResId());

        ShadowTrafficStats.setTotalRxBytes(40960);
        Phone.idle(1);
        assertEquals(R.drawable.ic_network_down, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Only received bytes grew, so the first text stays 0 and the third carries the received
        // rate.
        assertEquals("0", ((TextView) row.getChildAt(0)).getText().toString());
        // The rate divides by the wall clock's time between refreshes, which the host runs faster.
        assertTrue(Integer.parseInt(((TextView) row.getChildAt(2)).getText().toString()) >= 40);

        // Only sent bytes changed since the last refresh, so the icon shows upload alone.
        ShadowTrafficStats.setTotalTxBytes(10240);
        Phone.idle(1);
        assertEquals(R.drawable.ic_network_up, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Both counters grow in the same refresh, which gives the combined icon.
        ShadowTrafficStats.setTotalTxBytes(20480);
        ShadowTrafficStats.setTotalRxBytes(81920);
        Phone.idle(1);
        assertEquals(R.drawable.ic_network_updown, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void statusBarAndBottomPlacementsAndTheLookSettings() {
        ServiceController<CpuFloat> controller = Phone.launch();
        CpuFloat service = controller.get();
        // The height is taken once, before any placement change, for the bottom-placement check.
        int height = service.getScreenHeight();
        SharedPreferences prefs = Phone.prefs();

        prefs.edit().putInt("transparent", 55).putBoolean("white_text_color", true).commit();
        Phone.restart(controller, "restart");
        // A transparency setting of 55 gives a background alpha of 255 − 55 = 200.
        assertEquals(200, service.baseLayout.getBackground().getAlpha());
        assertEquals(Color.WHITE, label(service, "CPU °").getCurrentTextColor());
        float small = label(service, "CPU °").getTextSize();

        prefs.edit().putBoolean("statusbar", true).putString("listPref", "cpu").commit();
        Phone.restart(controller, "restart");
        // The status-bar placement uses the system error window type, is exactly the status bar's
        // height tall, and sits at the top.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, service.floatLayoutParams.type);
        assertEquals(service.statusBarHeight, service.floatLayoutParams.height);
        assertEquals(0, service.floatLayoutParams.y);

        prefs.edit().putBoolean("statusbar", false).putBoolean("bottom_screen", true).commit();
        Phone.restart(controller, "restart");
        // The bottom placement puts the bubble one status-bar height above the screen height
        // captured earlier.
        assertEquals(height - service.statusBarHeight, service.floatLayoutParams.y);

        prefs.edit().putBoolean("bottom_screen", false).putString("listPref", "vertical").putBoolean("text_size", false).commit();
        Phone.restart(controller, "restart");
        // The vertical layout with this text-size setting off draws labels larger than the size
        // recorded earlier.
        assertTrue(label(service, "CPU °").getTextSize() > small);
    }

    @Test
    public void restoreDefaultsFindsTheSensorsAgain() {
        ServiceController<CpuFloat> controller = Phone.launch();
        Phone.prefs().edit().putInt("cpu_temp_divider", 7).commit();
        // The restoreDefaultValues restart runs sensor detection again and overwrites the edited
        // divider of 7 with 1000.
        Phone.restart(controller, "restoreDefaultValues");
        assertEquals(1000, Phone.prefs().getInt("cpu_temp_divider", 0));
        assertTrue(Phone.rows(controller.get()).contains("CPU ° 45"));
    }

    @Test
    public void tripPointsAreScaledToDegreesAndFallBackTo85() {
        ServiceController<CpuFloat> controller = Phone.launch();
        // 95000 scales to 95. A small number and a non-number both end at the fallback of 85.
        String[][] cases = {{"95000", "95"}, {"45", "85"}, {"hot", "85"}};
        for (String[] tripCase : cases) {
            Phone.write(CPU_TRIP, tripCase[0]);
            Phone.restart(controller, "restoreDefaultValues");
            // The written trip text is the assertion message, so a failure names the case.
            assertEquals(tripCase[0], Integer.parseInt(tripCase[1]), Phone.prefs().getInt("cpu_trip_point", 0));
        }
    }

    @Test
    public void gpuLoadReadsTwoAndThreeFieldFormsAndAZeroTotal() {
        CpuFloat service = Phone.launch().get();
        // The load is computed as follows. "300 1000" gives 300/1000 = 30 %. "7 300 1200" uses its
        // last two fields, 300/1200 = 25 %. A zero total gives 0 without dividing. A single number
        // is taken as the percentage itself. A missing file gives 0.
        String[][] cases = {{"300 1000", "30"}, {"7 300 1200", "25"}, {"300 0", "0"}, {"42", "42"}, {null, "0"}};
        for (String[] loadCase : cases) {
            if (loadCase[0] == null) {
                new File(Phone.GPU_BUSY).delete();
            } else {
                Phone.write(Phone.GPU_BUSY, loadCase[0]);
            }
            Phone.idle(1);
            assertTrue(loadCase[0], Phone.rows(service).contains("GPU % " + loadCase[1]));
        }
    }

    @Test
    public void uptimeShowsHoursMinutesAndSeconds() throws Exception {
        // formatUptime is private and static, so it is reached by reflection and invoked with a
        // null receiver. 3725 seconds is 1 h 2 min 5 s, so minutes and seconds are padded to two
        // digits and hours are not.
        Method format = CpuFloat.class.getDeclaredMethod("formatUptime", long.class);
        format.setAccessible(true);
        assertEquals("7", format.invoke(null, 7L));
        assertEquals("1:05", format.invoke(null, 65L));
        assertEquals("1:00:05", format.invoke(null, 3605L));
        assertEquals("1:02:05", format.invoke(null, 3725L));
    }

    @Test
    public void screenOffStopsTheRefreshAndScreenOnResumesIt() {
        CpuFloat service = Phone.launch().get();
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Phone.idle(1);
        Phone.write(Phone.CPU0_FREQ, "2016000");
        // The frequency changes after the screen is off, and three refresh periods later the row
        // still shows the old value.
        Phone.idle(3);
        assertEquals("CPU0 1497", Phone.rows(service).get(0));

        Phone.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Phone.idle(1);
        // The screen-on broadcast restarts the refresh, so the next tick picks up the new
        // frequency.
        assertEquals("CPU0 2016", Phone.rows(service).get(0));
    }

    @Test
    public void theBubbleStaysOnScreenAfterRotation() {
        CpuFloat service = Phone.launch().get();
        // Coordinates far beyond the screen check that rotation pulls the bubble back inside.
        Phone.prefs().edit().putInt("x_coor", 5000).putInt("y_coor", 5000).commit();
        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(service.getResources().getConfiguration());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, service.getResources().getConfiguration().orientation);
        // The saved x of 5000 is clamped so the bubble's right edge meets the screen's edge.
        assertEquals(service.getScreenWidth() - CpuFloat.floatingView.getMeasuredWidth(), service.floatLayoutParams.x);
        assertTrue(service.floatLayoutParams.y + CpuFloat.floatingView.getMeasuredHeight() <= service.getScreenHeight());
        assertTrue(CpuFloat.repositionOnRotate);
    }

    @Test
    public void theNotificationSwitchRunsTheBubbleInTheForeground() {
        Phone.prefs().edit().putBoolean("notification", true).commit();
        ServiceController<CpuFloat> controller = Phone.launch();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Tapping the notification opens MainActivity with the restart_service action.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("restart_service", tap.getAction());

        Phone.prefs().edit().putBoolean("notification", false).commit();
        // Turning the setting off and restarting with the foreground_notification action takes the
        // service out of the foreground.
        Phone.restart(controller, "foreground_notification");
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }
}
