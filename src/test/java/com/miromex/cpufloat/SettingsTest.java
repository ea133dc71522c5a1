/*
 * Exercises the Settings preference screen against a running bubble. Each test launches CpuFloat
 * through Phone and clears that recorded start, so that only requests made by Settings are seen,
 * then changes preferences and checks the stored values, which options are enabled and the restart
 * Settings asks the service for. restartAsked() reads that request after the looper lets the
 * bubble's shrink animation end, and returns the extra that names the kind of restart;
 * Phone.restart can feed that extra back to check what the bubble then shows. The tests cover the
 * mode list, Fahrenheit trip points, default restore, the changelog, sensor choice screens,
 * SeekBarPreference sliders and the current correction dialog.
 */
package com.miromex.cpufloat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPreference;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The service controller from setUp, kept so a test can restart the same CpuFloat and read its
     * rows.
     */
    private ServiceController<CpuFloat> bubble;

    @Before
    public void setUp() {
        Phone.reset();
        bubble = Phone.launch();
        // Drops the service start launch() made, so the first started service a test reads is the
        // one Settings requested.
        shadowOf(Phone.app()).clearStartedServices();
    }

    @After
    public void tearDown() {
        // Clears static state again, so a bubble left by this test does not carry into tests that
        // run later.
        Phone.reset();
    }

    private Settings open() {
        // setup() runs through resume, so the preference screen is built before the test reads it.
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    private static boolean enabled(Settings settings, String key) {
        return settings.findPreference(key).isEnabled();
    }

    private static CheckBoxPreference box(Settings settings, String key) {
        return (CheckBoxPreference) settings.findPreference(key);
    }

    /** The extra of the bubble's restart that Settings asks for, once its shrink animation ends. */
    private static String restartAsked() {
        // A second on the looper lets the shrink animation end and the start request go out; the
        // first extras key is returned, so the request is expected to carry a single extra.
        Phone.idle(1);
        Intent started = shadowOf(Phone.app()).getNextStartedService();
        assertNotNull("no restart asked", started);
        assertEquals(CpuFloat.class.getName(), started.getComponent().getClassName());
        return started.getExtras().keySet().iterator().next();
    }

    private static List<CharSequence> modes(Settings settings) {
        // The values behind the mode list's entries, such as "cpu" and "vertical", which Settings
        // narrows by device and placement.
        return Arrays.asList(((ListPreference) settings.findPreference("listPref")).getEntryValues());
    }

    @Test
    public void rowsFollowTheModeAndEachChangeRestartsTheBubble() {
        Settings settings = open();
        // Under the default mode the GPU and network rows can be changed while both placement
        // boxes cannot, and the list offers six modes.
        assertTrue(enabled(settings, "gpu") && enabled(settings, "gpu_load") && enabled(settings, "gputemp"));
        assertTrue(enabled(settings, "show_cpu_temp") && enabled(settings, "network"));
        assertFalse(enabled(settings, "statusbar") || enabled(settings, "bottom_screen"));
        assertEquals(6, modes(settings).size());

        ((ListPreference) settings.findPreference("listPref")).setValue("cpu");
        // Choosing the cpu mode sets its rows, with cpu and CPU temperature checked and gpu and
        // time cleared, and it swaps which options can be changed.
        assertTrue(box(settings, "cpu").isChecked() && box(settings, "show_cpu_temp").isChecked());
        assertFalse(box(settings, "gpu").isChecked() || box(settings, "time").isChecked());
        assertFalse(enabled(settings, "gpu") || enabled(settings, "network"));
        assertTrue(enabled(settings, "statusbar") && enabled(settings, "bottom_screen"));
        // The change asks for a plain restart, and a scale X of zero shows the bubble shrank to
        // nothing before that request.
        assertEquals("restart", restartAsked());
        assertEquals(0f, CpuFloat.floatingView.getScaleX(), 0.001f);

        // Toggling a single row box also asks for a restart.
        box(settings, "show_cpu_temp").setChecked(false);
        assertEquals("restart", restartAsked());
    }

    @Test
    public void theModeListDropsVerticalInBarPlacementsAndGpuWithoutAGpu() {
        // With has_gpu false, the gpu mode and the GPU sensor screen are withdrawn, while vertical
        // stays as long as the bubble is not in the status bar.
        Phone.prefs().edit().putBoolean("has_gpu", false).commit();
        Settings settings = open();
        assertFalse(modes(settings).contains("gpu"));
        assertTrue(modes(settings).contains("vertical"));
        assertFalse(enabled(settings, "gpu") || enabled(settings, "gputempfile"));

        ((ListPreference) settings.findPreference("listPref")).setValue("cpu");
        restartAsked();
        // Placing the bubble in the status bar narrows the modes to four, drops vertical, disables
        // the bottom placement and stores a y coordinate of 0.
        box(settings, "statusbar").setChecked(true);
        assertEquals(List.of("cpu", "time", "battery_current", "network"), modes(settings));
        assertFalse(enabled(settings, "bottom_screen"));
        assertEquals(0, Phone.prefs().getInt("y_coor", -1));
        assertEquals("restart", restartAsked());

        box(settings, "statusbar").setChecked(false);
        // The two placements exclude each other; the bottom one stores the screen height in pixels
        // as the y coordinate.
        assertTrue(enabled(settings, "bottom_screen"));
        box(settings, "bottom_screen").setChecked(true);
        assertFalse(enabled(settings, "statusbar"));
        assertEquals(settings.getResources().getDisplayMetrics().heightPixels, Phone.prefs().getInt("y_coor", -1));
    }

    @Test
    public void fahrenheitConvertsTheTripPoints() {
        Settings settings = open();
        SeekBarPreference cpuTrip = (SeekBarPreference) settings.findPreference("cpu_trip_point");
        // The CPU trip point starts at 95 in Celsius.
        assertEquals(95, cpuTrip.progress);

        box(settings, "fahrenheit").setChecked(true);
        // Fahrenheit converts the value: 95 × 9/5 + 32 = 203, which is also stored, and the
        // maximum goes the same way, 120 × 9/5 + 32 = 248.
        assertEquals(203, cpuTrip.progress);
        assertEquals(248, cpuTrip.maxValue);
        assertEquals(203, Phone.prefs().getInt("cpu_trip_point", 0));
        assertEquals("°F", settings.tempUnitShort);
        assertEquals("restart", restartAsked());

        box(settings, "fahrenheit").setChecked(false);
        // Switching back inverts the conversion, giving 95 and 120 again.
        assertEquals(95, cpuTrip.progress);
        assertEquals(120, cpuTrip.maxValue);
    }

    @Test
    public void restoreDefaultsKeepsTheFirstTimeAndVersionAndCloses() {
        // first_time is seeded to check that it survives the restore, and listPref to check that
        // it is removed.
        Phone.prefs().edit().putLong("first_time", 1234L).putString("listPref", "network").commit();
        Settings settings = open();
        // The menu action reports itself handled, asks for a restart keyed restoreDefaultValues,
        // writes the version code, removes the stored mode and finishes Settings with a toast.
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(R.id.restore_default_preferences)));
        assertEquals("restoreDefaultValues", restartAsked());
        assertEquals(1234L, Phone.prefs().getLong("first_time", 0));
        assertEquals(23801L, Phone.prefs().getLong("savedVersionCode", 0));
        assertFalse(Phone.prefs().contains("listPref"));
        assertEquals("Default settings restored", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void changelogAndVersion() {
        Settings settings = open();
        // The version summary and the changelog dialog both carry the version name; the changelog
        // text is read from the dialog's standard message view.
        assertEquals("Version 2.3.8", settings.findPreference("version").getSummary().toString());
        settings.findPreference("changelog").performClick(settings.getPreferenceScreen());
        Dialog changelog = ShadowDialog.getLatestDialog();
        assertTrue(changelog.isShowing());
        assertTrue(((TextView) changelog.findViewById(android.R.id.message)).getText().toString().contains("2.3.8"));
    }

    private static CheckBoxPreference sensor(Preference screen, String name) {
        android.preference.PreferenceGroup group = (android.preference.PreferenceGroup) screen;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            // Sensor titles are the name, a colon and the current reading, as in "cpu_sensor:
            // 15°C", so matching on the prefix ignores the reading; a missing sensor fails the
            // test.
            if (group.getPreference(i).getTitle().toString().startsWith(name + ":")) {
                return (CheckBoxPreference) group.getPreference(i);
            }
        }
        throw new AssertionError("no sensor " + name);
    }

    @Test
    public void aChosenCpuSensorReachesTheBubbleAndAnotherRestartsIt() {
        // A phone where the first run found no CPU temperature file.
        Phone.prefs().edit().putBoolean("cputemp", false).putBoolean("has_default_cpu_temp_file", false)
                .remove("cpu_temp_file_path").commit();
        Settings settings = open();
        Preference screen = settings.findPreference("tempfile");
        // Without a temperature file the CPU temperature row is disabled and the sensor screen
        // asks for a choice.
        assertFalse(enabled(settings, "show_cpu_temp"));
        assertEquals("Choose a sensor", screen.getSummary().toString());

        // Each visit finds the sensors' dividers: 150000 needs 10000 to be read in degrees.
        Phone.write(Phone.HWMON0, "150000");
        ((ShadowPreference) Shadow.extract(screen)).click();
        // A second on the looper lets the opened screen fill in its sensor boxes and readings:
        // 150000 / 10000 = 15, shown as 15°C.
        Phone.idle(1);
        CheckBoxPreference cpuSensor = sensor(screen, "cpu_sensor");
        assertEquals("cpu_sensor: 15°C", cpuSensor.getTitle().toString());
        // The title refreshes from the file while the screen is open, using the divider found on
        // the visit: 160000 / 10000 = 16.
        Phone.write(Phone.HWMON0, "160000");
        Phone.idle(1);
        assertEquals("cpu_sensor: 16°C", cpuSensor.getTitle().toString());

        cpuSensor.setChecked(true);
        // A box's summary is the sensor's directory, so the stored path is that directory plus
        // /temp1_input.
        String path = cpuSensor.getSummary() + "/temp1_input";
        assertEquals(path, Phone.prefs().getString("cpu_temp_file_path", null));
        assertEquals("cpu_sensor", Phone.prefs().getString("cpu_temp_sensor_name", null));
        // The choice's own ladder stops at 1000.
        assertEquals(1000, Phone.prefs().getInt("cpu_temp_divider", 0));
        // Choosing a sensor turns on and enables the CPU temperature row and its trip-point
        // options, and the screen's summary shows the name above the path.
        assertTrue(enabled(settings, "show_cpu_temp") && box(settings, "show_cpu_temp").isChecked());
        assertTrue(enabled(settings, "cpu_trip_point") && enabled(settings, "trippoint_enabled"));
        assertEquals("cpu_sensor\n" + path, screen.getSummary().toString());

        // With the saved divider of 1000, 41000 reads as 41, and the bubble restarted with the
        // requested extra shows the row "CPU ° 41"; the assertion message lists every row if it
        // fails.
        Phone.write(Phone.HWMON0, "41000");
        Phone.restart(bubble, restartAsked());
        assertTrue(Phone.rows(bubble.get()).toString(), Phone.rows(bubble.get()).contains("CPU ° 41"));

        // Sensor boxes behave as a single choice: checking another clears the first, replaces the
        // saved name and asks for a plain restart.
        sensor(screen, "gpu_sensor").setChecked(true);
        assertFalse(cpuSensor.isChecked());
        assertEquals("restart", restartAsked());
        assertEquals("gpu_sensor", Phone.prefs().getString("cpu_temp_sensor_name", null));
    }

    @Test
    public void aChosenGpuSensorIsSavedWithItsDivider() {
        // With has_gpu_temp false, the GPU temperature row stays disabled until a sensor is
        // chosen.
        Phone.prefs().edit().putBoolean("has_gpu_temp", false).commit();
        Settings settings = open();
        Preference screen = settings.findPreference("gputempfile");
        assertFalse(enabled(settings, "gputemp"));
        ((ShadowPreference) Shadow.extract(screen)).click();
        Phone.idle(1);
        CheckBoxPreference gpuSensor = sensor(screen, "gpu_sensor");
        assertEquals("gpu_sensor: 38°C", gpuSensor.getTitle().toString());

        // Choosing it sets has_gpu_temp, stores its path with a divider of 1000 and turns on the
        // GPU temperature row and its trip point.
        gpuSensor.setChecked(true);
        assertTrue(Phone.prefs().getBoolean("has_gpu_temp", false));
        assertEquals(gpuSensor.getSummary() + "/temp1_input", Phone.prefs().getString("gpu_temp_file_path", null));
        assertEquals(1000, Phone.prefs().getInt("gpu_temp_divider", 0));
        assertTrue(box(settings, "gputemp").isChecked() && enabled(settings, "gpu_trip_point"));
    }

    @Test
    public void slidersClampShowTheirInfoTakeKeysAndKeepTheirState() {
        Settings settings = open();
        SeekBarPreference transparent = (SeekBarPreference) settings.findPreference("transparent");
        // getView inflates the slider's row, so the bar and its info text can be driven directly;
        // the transparency bar runs from 0 to 255.
        View row = transparent.getView(null, settings.getListView());
        SeekBar bar = row.findViewById(R.id.seekbar);
        TextView info = row.findViewById(R.id.asp_info);
        assertEquals(255, bar.getMax());

        // The bar is set and the listener is called by hand because no real drag happens; 128 /
        // 255 is about 50.2%, shown as 50%.
        bar.setProgress(128);
        transparent.onProgressChanged(bar, 128, true);
        assertEquals(128, Phone.prefs().getInt("transparent", 0));
        assertEquals("50%", info.getText().toString());
        assertEquals("restart", restartAsked());

        // Values past the maximum are clamped, so 300 becomes 255.
        transparent.setProgress(300);
        assertEquals(255, transparent.progress);
        SeekBarPreference frequency = (SeekBarPreference) settings.findPreference("update_frequency");
        // The update frequency slider has a floor of 100, so 50 is raised and stored as 100.
        frequency.setProgress(50);
        assertEquals(100, Phone.prefs().getInt("update_frequency", 0));
        // A change listener is asked about the value that is then stored, not the bar's offset.
        List<Object> asked = new ArrayList<>();
        frequency.setOnPreferenceChangeListener((preference, newValue) -> asked.add(newValue));
        SeekBar frequencyBar = frequency.getView(null, settings.getListView()).findViewById(R.id.seekbar);
        // The bar counts from the floor, so bar position 400 plus 100 gives 500, which is what the
        // listener sees and what is stored.
        frequencyBar.setProgress(400);
        frequency.onProgressChanged(frequencyBar, 400, true);
        assertEquals(List.of(500), asked);
        assertEquals(500, Phone.prefs().getInt("update_frequency", 0));

        // Left takes one key increment off, giving 255 − step; then minus, plus and right net one
        // raise and come back to 255.
        int step = bar.getKeyProgressIncrement();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(transparent.onKey(row, KeyEvent.KEYCODE_DPAD_LEFT, down));
        assertEquals(255 - step, transparent.progress);
        assertTrue(transparent.onKey(row, KeyEvent.KEYCODE_MINUS, down));
        assertTrue(transparent.onKey(row, KeyEvent.KEYCODE_PLUS, down));
        assertTrue(transparent.onKey(row, KeyEvent.KEYCODE_DPAD_RIGHT, down));
        assertEquals(255, transparent.progress);
        // Key-up events and keys on a disabled slider are not consumed, so they pass on to the
        // list's own handling.
        assertFalse(transparent.onKey(row, KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT)));
        transparent.setEnabled(false);
        assertFalse(transparent.onKey(row, KeyEvent.KEYCODE_DPAD_LEFT, down));

        // A slider that stores nothing keeps its value, range and floor through saved state.
        SeekBarPreference unsaved = new SeekBarPreference(settings);
        unsaved.setPersistent(false);
        unsaved.setMaxValue(50);
        unsaved.setMinValue(10);
        unsaved.setProgress(25);
        // The state is written to a real Parcel and read back through its class's CREATOR, so the
        // check covers marshalling and not only the object in memory.
        Parcelable state = unsaved.onSaveInstanceState();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SeekBarPreference restored = new SeekBarPreference(settings);
        restored.onRestoreInstanceState(readSavedState(parcel, state.getClass()));
        assertEquals(25, restored.progress);
        assertEquals(50, restored.maxValue);
        // The restored floor of 10 raises 0 to 10.
        restored.setProgress(0);
        assertEquals(10, restored.progress);
    }

    private static Parcelable readSavedState(Parcel parcel, Class<?> stateClass) {
        try {
            // Looks up the public static CREATOR that Parcelable classes provide, because the
            // saved state's class is only known at run time.
            return (Parcelable) ((Parcelable.Creator<?>) stateClass.getField("CREATOR").get(null)).createFromParcel(parcel);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static AlertDialog openCurrentCorrection(Settings settings) {
        // Clicking the preference opens its dialog, which is read back as the most recent dialog
        // shown.
        settings.findPreference("current_divider").performClick(settings.getPreferenceScreen());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void currentCorrectionScalesTheLiveCurrentAndSavesOnlyOnOk() {
        // A live current of −350000 with the saved divider of 100 shows −350000 / 100 = −3500.
        Phone.batteryCurrent(-350000);
        Phone.prefs().edit().putInt("current_divider", 100).commit();
        Settings settings = open();
        AlertDialog dialog = openCurrentCorrection(settings);
        TextView current = dialog.findViewById(R.id.corrected_battery_current);
        Button timesTen = dialog.findViewById(R.id.times_ten_button);
        assertEquals("-3500", current.getText().toString());

        // Each times-ten lowers the divider tenfold, 100 to 10 to 1, showing −350000, and the
        // button is disabled at 1; divided-by-ten goes back to 10, showing −35000.
        timesTen.performClick();
        timesTen.performClick();
        assertEquals("-350000", current.getText().toString());
        assertFalse(timesTen.isEnabled());
        dialog.findViewById(R.id.divided_by_ten_button).performClick();
        assertEquals("-35000", current.getText().toString());
        assertTrue(timesTen.isEnabled());

        // Cancel discards the changes, so the stored divider stays 100 and a reopened dialog
        // starts from −3500 again.
        Phone.press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(100, Phone.prefs().getInt("current_divider", 0));
        dialog = openCurrentCorrection(settings);
        assertEquals("-3500", ((TextView) dialog.findViewById(R.id.corrected_battery_current)).getText().toString());
        // One times-ten followed by OK stores a divider of 10 and asks for a restart.
        dialog.findViewById(R.id.times_ten_button).performClick();
        Phone.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(10, Phone.prefs().getInt("current_divider", 0));
        assertEquals("restart", restartAsked());

        // Before Lollipop the dialog reads the kernel's file, which may hold no number.
        Phone.write(Phone.CURRENT_NOW, "");
        Phone.beforeLollipop(() -> {
            // The Settings and its dialog are opened inside the step, so the file is read while
            // SDK_INT is KitKat, and the empty file shows as an empty value.
            AlertDialog old = openCurrentCorrection(open());
            assertEquals("", ((TextView) old.findViewById(R.id.corrected_battery_current)).getText().toString());
        });
    }
}
