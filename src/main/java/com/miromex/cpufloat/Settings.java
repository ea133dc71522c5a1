/*
 * Builds the floating monitor's settings screen from a preference XML, grays out the options the
 * device cannot supply, and restarts the CpuFloat service when a setting that affects the floating
 * view changes. onCreate looks up every preference and scans /sys/class/hwmon for folders whose
 * temp1_input holds a positive number. It then uses stored capability flags and the chosen float
 * mode to enable or disable checkboxes. When a readable sensor exists, per-sensor checkboxes are
 * added to a CPU and a GPU sub-screen, and opening either one starts a TempPoller on
 * updateHandler. TempPoller reads this class's package-private fields, so thermalCount,
 * tempInputFiles, sensorNames and the checkbox arrays must be filled before it runs.
 * onSharedPreferenceChanged is registered only between onResume and onPause; it handles each key
 * separately, and most branches end in animateAndRestart.
 */
package com.miromex.cpufloat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Listens to its own default SharedPreferences, so each edit the user makes can update dependent
 * preferences and restart the service.
 */
public class Settings extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * First item of the inflated options menu, kept only so onPause can detach its click listener.
     */
    private MenuItem restoreMenuItem;
    /**
     * Capability flags are read from preferences in onCreate rather than probed here. Once
     * restoringDefaults is set, onSharedPreferenceChanged ignores every key for the rest of this
     * activity's life.
     */
    private boolean hasCpuTemp, hasGpu, hasGpuTemp, hasGpuLoad, restoringDefaults;

    /**
     * Runs the TempPoller on the main thread. It is replaced each time a sensor sub-screen opens,
     * and TempPoller uses it to reschedule itself.
     */
    Handler updateHandler;
    /**
     * The poller currently posted on updateHandler, kept so it can be removed on pause, on
     * restore, or when the other sub-screen opens.
     */
    private Runnable updateRunnable;

    private SharedPreferences prefs;
    /**
     * Package-private so TempPoller can check it on every tick and convert readings to Fahrenheit.
     */
    CheckBoxPreference fahrenheitPref;
    private ListPreference modePref;
    /**
     * One temp1_input file for each entry of thermalFolders, in the same index order. Both
     * readTempDividers and TempPoller read these.
     */
    File[] tempInputFiles;
    private PreferenceScreen tempFileScreen, gpuTempFileScreen;
    private CheckBoxPreference cpuPref, trippointEnabledPref, gpuPref, timePref, showCpuTempPref,
            gpuTempPref, gpuLoadPref, networkPref, batteryCurrentPref, batteryTemperaturePref, bottomScreenPref, statusbarPref;
    /**
     * Short unit suffix that TempPoller and the trip-point seekbars append. Only
     * setTemperatureUnits assigns it, so it is null until onCreate reaches that call.
     */
    String tempUnitShort;
    private String tempUnitLong;
    /**
     * Sensor names read from each hwmon folder's name file, indexed like thermalFolders. It is
     * allocated only when findThermalFolders returns non-null.
     */
    String[] sensorNames;
    /**
     * Per-sensor checkboxes for the CPU and GPU sub-screens. Their keys end in the sensor index,
     * which onSharedPreferenceChanged maps back to an array slot.
     */
    CheckBoxPreference[] cpuTempPrefs, gpuTempPrefs;
    private final String tag = Settings.class.getSimpleName();
    /**
     * Names of the currently chosen sensors, loaded from preferences or set when the user picks
     * one, and compared against sensorNames to find the matching checkbox.
     */
    private String cpuSensorName, gpuSensorName;
    private SeekBarPreference cpuTripPointPref, gpuTripPointPref, noCpuToMonitorPref, updateFrequencyPref;

    /**
     * Static flag that is true only between onResume and onPause or onDestroy, so other code can
     * tell whether this screen is showing.
     */
    public static boolean settingsVisible;

    /**
     * Loaded from has_default_cpu_temp_file, which the change handler writes when the user picks a
     * CPU sensor. Like hasCpuTemp, it unlocks the CPU temperature checkbox.
     */
    private boolean hasDefaultCpuTempFile;

    /**
     * Stays 0 when the platform has no status_bar_height dimension, so the bottom-screen offset
     * then falls back to the full screen height.
     */
    private int statusBarHeight = 0;

    /**
     * Number of hwmon folders found. At 0, no sensor checkboxes are built and TempPoller loops
     * zero times.
     */
    int thermalCount = 0;
    /**
     * Absolute paths of the hwmon folders, or null when the hwmon directory cannot be listed.
     */
    private String[] thermalFolders;

    /**
     * Keeps the status-bar and bottom-screen placements mutually exclusive: a checked one disables
     * the other, and when neither is checked both stay enabled.
     */
    private void syncScreenPositionPrefs() {
        statusbarPref.setEnabled(!bottomScreenPref.isChecked());
        bottomScreenPref.setEnabled(!statusbarPref.isChecked());
    }

    /**
     * Switches the unit strings and gives both trip-point seekbars the same range with separate
     * progress values. Callers pass 248/86 for Fahrenheit and 120/30 for Celsius, which cover the
     * same span: 30 × 1.8 + 32 = 86 and 120 × 1.8 + 32 = 248.
     */
    private void setTemperatureUnits(int shortRes, int longRes, int tripPointMax, int tripPointMin,
                            int tripPointCpuTemp, int tripPointGpuTemp) {
        tempUnitShort = getString(shortRes);
        tempUnitLong = getString(longRes);
        cpuTripPointPref.setMaxValue(tripPointMax);
        cpuTripPointPref.setMinValue(tripPointMin);
        cpuTripPointPref.setProgress(tripPointCpuTemp);
        gpuTripPointPref.setMaxValue(tripPointMax);
        gpuTripPointPref.setMinValue(tripPointMin);
        gpuTripPointPref.setProgress(tripPointGpuTemp);
    }

    /**
     * Besides disabling and relabelling the checkbox, unchecking it also writes false to its
     * stored value, because CheckBoxPreference persists its state.
     */
    private static void disablePref(CheckBoxPreference pref, int summaryRes) {
        pref.setEnabled(false);
        pref.setChecked(false);
        pref.setSummary(summaryRes);
    }

    /**
     * Installs a listener that rewrites the seekbar's info text as it moves. The unit passed in is
     * captured now, but the trip-point keys read tempUnitShort on every change, so a later
     * Celsius/Fahrenheit switch is reflected.
     */
    private void setupSeekBarSummary(final SeekBarPreference seekBarPref, final String unit) {
        seekBarPref.setChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                switch(seekBarPref.getKey()) {
                    // Progress is an alpha value in 0–255, shown as a percentage with integer
                    // division: 128 gives 12800 / 255 = 50%, and 255 gives 100%.
                    case "transparent":
                        seekBarPref.setInfoText(String.valueOf(progress * 100 / 255) + unit);
                        break;
                    // Trip points ignore the unit argument and read the current field instead,
                    // since onCreate can install this listener before setTemperatureUnits has run.
                    case "cpu_trip_point":
                        seekBarPref.setInfoText(String.valueOf(progress) + tempUnitShort);
                        break;
                    case "gpu_trip_point":
                        seekBarPref.setInfoText(String.valueOf(progress) + tempUnitShort);
                        break;
                    default:
                        // Update frequency and core count use the unit they were given, " ms" or
                        // an empty string.
                        seekBarPref.setInfoText(String.valueOf(progress) + unit);
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    /**
     * Shrinks the floating view to nothing over 200 ms and starts the CpuFloat service only when
     * that animation ends. The Intent extra is chosen from key.
     */
    private void animateAndRestart(final String key) {
        CpuFloat.floatingView.animate().scaleX(0).scaleY(0).setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                        // The listener is cleared first because a ViewPropertyAnimator keeps its
                        // listener for later animations, which would otherwise start the service
                        // again.
                        CpuFloat.floatingView.animate().setListener(null);
                        switch (key) {
                            // A notification change asks for foreground mode, a restore asks for
                            // defaults, and every other key sends a plain restart.
                            case "notification":
                                startService(new Intent(Settings.this, CpuFloat.class)
                                        .putExtra("foreground_notification", true));
                                break;
                            // Besides sending the restore extra, this finishes the screen and
                            // shows a centered toast. The preferences were already cleared in
                            // onOptionsItemSelected.
                            case "restoreDefaultValues":
                                startService(new Intent(Settings.this, CpuFloat.class)
                                        .putExtra("restoreDefaultValues", true));
                                finish();
                                Toast toast = Toast.makeText(Settings.this,
                                        R.string.preference_default_toast,
                                        Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                break;
                            default:
                                startService(new Intent(Settings.this, CpuFloat.class)
                                        .putExtra("restart", true));
                                break;
                        }
                    }
                });
    }

    /**
     * A trip-point seekbar is enabled only when its temperature source exists and trip points are
     * switched on.
     */
    private void enableTrippointSeekbars(boolean shouldBeEnabled) {
        cpuTripPointPref.setEnabled(hasCpuTemp && shouldBeEnabled);
        gpuTripPointPref.setEnabled(hasGpuTemp && shouldBeEnabled);
    }

    /**
     * Returns true at the first readable file whose first line is not null. Unreadable files are
     * skipped, read errors are only printed, and an empty array gives false.
     */
    @SuppressWarnings("all")
    private static boolean hasReadableSensor(File[] paths) {
        boolean thermalExists = false;
        for (File path : paths) {
            if (!path.canRead()) {
                continue;
            }
            try {
                BufferedReader bufferedLineReader = new BufferedReader(new FileReader(path));
                try {
                    String s = bufferedLineReader.readLine();
                    if (s != null) {
                        thermalExists = true;
                        // One working sensor is enough, so the remaining files are not opened.
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // close runs even after a read error; any IOException it throws is caught by
                    // the outer handler and printed.
                    bufferedLineReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return thermalExists;
    }

    /**
     * Wraps each name-file path in a File, keeping index order so entries line up with
     * thermalFolders.
     */
    private static File[] thermalPathsToFiles(String[] paths) {
        File[] sensorNameFiles = new File[paths.length];
        for (int i = 0; i < sensorNameFiles.length; i++) {
            sensorNameFiles[i] = new File(paths[i]);
        }
        return sensorNameFiles;
    }

    /**
     * Loads the listoptions_no_vertical arrays, or their _no_gpu pair when hasGpu is false.
     * Callers use it whenever the status-bar or bottom-screen placement is on.
     */
    private void setListEntriesNoVertical() {
        if (!hasGpu) {
            modePref.setEntries(R.array.listoptions_no_vertical_no_gpu);
            modePref.setEntryValues(R.array.listoption_values_no_vertical_no_gpu);
        } else {
            modePref.setEntries(R.array.listoptions_no_vertical);
            modePref.setEntryValues(R.array.listoption_values_no_vertical);
        }
        // getEntry looks up the stored value among the new entries; if the value is missing from
        // them, the summary ends up empty.
        modePref.setSummary(modePref.getEntry());
    }

    /**
     * Disables and unchecks a checkbox found by key. The key must name a CheckBoxPreference in the
     * XML, otherwise the lookup or the cast fails.
     */
    private void disableCheckBoxByKey(String key) {
        final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(key);
        checkBoxPreference.setEnabled(false);
        checkBoxPreference.setChecked(false);
    }

    /**
     * Appends /temp1_input to each folder path, keeping the index order so that tempInputFiles[i]
     * belongs to thermalFolders[i].
     */
    private static String[] toTempInputPaths(String[] thermalFolders) {
        String[] sensorTempFiles = new String[thermalFolders.length];
        for (int i = 0; i < thermalFolders.length; i++) {
            sensorTempFiles[i] = thermalFolders[i] + "/temp1_input";
        }
        return sensorTempFiles;
    }

    /**
     * Used instead of setListEntriesNoVertical when neither placement is on. It loads the full
     * listoptions arrays, or the _no_gpu pair when there is no GPU.
     */
    private void setListEntriesGpuAware() {
        if (!hasGpu) {
            modePref.setEntries(R.array.listoptions_no_gpu);
            modePref.setEntryValues(R.array.listoption_values_no_gpu);
        } else {
            modePref.setEntries(R.array.listoptions);
            modePref.setEntryValues(R.array.listoption_values);
        }
        modePref.setSummary(modePref.getEntry());
    }

    /**
     * Turns each temp1_input path into a File, index for index.
     */
    private static File[] sensorPathsToFiles(String[] tempInputPaths) {
        File[] sensorTempFiles = new File[tempInputPaths.length];
        for (int i = 0; i < tempInputPaths.length; i++) {
            sensorTempFiles[i] = new File(tempInputPaths[i]);
        }
        return sensorTempFiles;
    }

    /**
     * Vertical mode offers every data checkbox the device supports. It disables both placement
     * options, which matches the mode list dropping vertical while a placement is on.
     */
    private void enableVerticalPrefs() {
        cpuPref.setEnabled(true);
        showCpuTempPref.setEnabled(hasCpuTemp || hasDefaultCpuTempFile);
        gpuPref.setEnabled(hasGpu);
        gpuLoadPref.setEnabled(hasGpuLoad);
        gpuTempPref.setEnabled(hasGpuTemp);
        timePref.setEnabled(true);
        batteryCurrentPref.setEnabled(true);
        batteryTemperaturePref.setEnabled(true);
        networkPref.setEnabled(true);
        bottomScreenPref.setEnabled(false);
        statusbarPref.setEnabled(false);
    }

    /**
     * CPU mode leaves only the CPU checkboxes usable. The placement options are re-synced rather
     * than forced off, since they remain available in the horizontal modes.
     */
    private void enableCpuModePrefs() {
        cpuPref.setEnabled(true);
        showCpuTempPref.setEnabled(hasCpuTemp || hasDefaultCpuTempFile);
        gpuPref.setEnabled(false);
        gpuLoadPref.setEnabled(false);
        gpuTempPref.setEnabled(false);
        timePref.setEnabled(false);
        batteryCurrentPref.setEnabled(false);
        batteryTemperaturePref.setEnabled(false);
        networkPref.setEnabled(false);
        syncScreenPositionPrefs();
    }

    /**
     * GPU mode enables the GPU checkbox and makes load and temperature usable only when the device
     * reports them.
     */
    private void enableGpuModePrefs() {
        cpuPref.setEnabled(false);
        showCpuTempPref.setEnabled(false);
        gpuPref.setEnabled(true);
        gpuLoadPref.setEnabled(hasGpuLoad);
        gpuTempPref.setEnabled(hasGpuTemp);
        timePref.setEnabled(false);
        batteryCurrentPref.setEnabled(false);
        batteryTemperaturePref.setEnabled(false);
        networkPref.setEnabled(false);
        syncScreenPositionPrefs();
    }

    /**
     * Only the time checkbox stays usable.
     */
    private void enableTimeModePrefs() {
        cpuPref.setEnabled(false);
        showCpuTempPref.setEnabled(false);
        gpuPref.setEnabled(false);
        gpuLoadPref.setEnabled(false);
        gpuTempPref.setEnabled(false);
        timePref.setEnabled(true);
        batteryCurrentPref.setEnabled(false);
        batteryTemperaturePref.setEnabled(false);
        networkPref.setEnabled(false);
        syncScreenPositionPrefs();
    }

    /**
     * Battery mode enables both battery current and battery temperature.
     */
    private void enableBatteryCurrentModePrefs() {
        cpuPref.setEnabled(false);
        showCpuTempPref.setEnabled(false);
        gpuPref.setEnabled(false);
        gpuLoadPref.setEnabled(false);
        gpuTempPref.setEnabled(false);
        timePref.setEnabled(false);
        batteryCurrentPref.setEnabled(true);
        batteryTemperaturePref.setEnabled(true);
        networkPref.setEnabled(false);
        syncScreenPositionPrefs();
    }

    /**
     * Only the network checkbox stays usable.
     */
    private void enableNetworkModePrefs() {
        cpuPref.setEnabled(false);
        showCpuTempPref.setEnabled(false);
        gpuPref.setEnabled(false);
        gpuLoadPref.setEnabled(false);
        gpuTempPref.setEnabled(false);
        timePref.setEnabled(false);
        batteryCurrentPref.setEnabled(false);
        batteryTemperaturePref.setEnabled(false);
        networkPref.setEnabled(true);
        syncScreenPositionPrefs();
    }

    /**
     * Builds one checkbox per hwmon folder on both sensor sub-screens and installs the click
     * listeners that start live polling. onCreate calls it only when a readable sensor was found,
     * so thermalFolders, sensorNames and tempInputFiles are already set.
     */
    private void setupSensorPreferences() {
        // Each folder's name file supplies the sensor name used as the checkbox title.
        String[] sensorNameFilePaths = new String[thermalFolders.length];
        for (int i = 0; i < sensorNameFilePaths.length; i++) {
            sensorNameFilePaths[i] = thermalFolders[i] + "/name";
        }
        File[] sensorNameFiles = thermalPathsToFiles(sensorNameFilePaths);

        // Creating a checkbox preference for user to choose to be displayed in CPU temperature screen
        cpuTempPrefs = new CheckBoxPreference[thermalCount];
        // The name is read before the checkbox is built. A read failure is only printed and leaves
        // that sensorNames slot unchanged.
        for (int i = 0; i < thermalCount; i++) {
            try {
                BufferedReader bufferedLineReader = new BufferedReader(new FileReader(sensorNameFiles[i]));
                try {
                    sensorNames[i] = bufferedLineReader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    bufferedLineReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            cpuTempPrefs[i] = new CheckBoxPreference(this);
            // The summary holds the bare folder path. The change handler later appends
            // /temp1_input to it to get the chosen file.
            cpuTempPrefs[i].setSummary(thermalFolders[i]);
            // The trailing ": " lets TempPoller append the live reading, and lets the change
            // handler recover the name by splitting on the colon.
            cpuTempPrefs[i].setTitle(sensorNames[i] + ": ");
            // The entry whose name matches the stored CPU sensor sets the sub-screen summary, with
            // the name and the file path on two lines.
            if (sensorNames[i].equals(cpuSensorName)) {
                tempFileScreen.setSummary(sensorNames[i] + "\n" + thermalFolders[i] + "/temp1_input");
            }
            // The key ends in the index, for example cpu_temp_preference2, so the change handler
            // can map a key back to its array slot.
            cpuTempPrefs[i].setKey("cpu_temp_preference" + String.valueOf(i));
            tempFileScreen.addPreference(cpuTempPrefs[i]);
        }
        // Opening the CPU sub-screen starts polling all sensors. On visits before the first pick,
        // it also pre-checks the stored sensor.
        tempFileScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean isFirst = prefs.getBoolean("first_time_cputempscreen", true);
                // first_time_cputempscreen stays true until the user picks a sensor, and until
                // then the stored one is checked on their behalf. That check fires the change
                // handler just as a user click would.
                if (isFirst) {
                    for (int i = 0; i < thermalCount; i++) {
                        if (sensorNames[i].equals(cpuSensorName)) {
                            cpuTempPrefs[i].setChecked(true);
                            break;
                        }
                    }
                }
                // Stops the poller from a previous visit, which may be the GPU screen's, before
                // the handler is replaced.
                if (updateHandler != null) {
                    updateHandler.removeMessages(0);
                    updateHandler.removeCallbacks(updateRunnable);
                }
                // Dividers are measured again on each opening, so they follow the current
                // readings.
                final int[] tempDividers = readTempDividers();
                updateHandler = new Handler();
                // true makes TempPoller write into cpuTempPrefs.
                updateRunnable = new TempPoller(Settings.this, tempDividers, true);
                updateHandler.removeMessages(0);
                updateHandler.removeCallbacks(updateRunnable);
                // The first reading is posted at once; after that, the poller reschedules itself
                // every second.
                updateHandler.postDelayed(updateRunnable, 0);
                return true;
            }
        });

        // Creating the checkbox preferences for the GPU temperature screen
        gpuTempPrefs = new CheckBoxPreference[thermalCount];
        // Names are read a second time for the GPU list, overwriting the same sensorNames slots
        // from the same files.
        for (int i = 0; i < thermalCount; i++) {
            try {
                BufferedReader bufferedLineReader = new BufferedReader(new FileReader(sensorNameFiles[i]));
                try {
                    sensorNames[i] = bufferedLineReader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    bufferedLineReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            gpuTempPrefs[i] = new CheckBoxPreference(this);
            gpuTempPrefs[i].setTitle(sensorNames[i] + ": ");
            gpuTempPrefs[i].setSummary(thermalFolders[i]);
            gpuTempPrefs[i].setKey("gpu_temp_preference" + String.valueOf(i));
            gpuTempFileScreen.addPreference(gpuTempPrefs[i]);
            // The entry matching the stored GPU sensor name sets the GPU sub-screen summary.
            if (sensorNames[i].equals(gpuSensorName)) {
                gpuTempFileScreen.setSummary(sensorNames[i] + "\n" + thermalFolders[i] + "/temp1_input");
            }
        }

        // Works like the CPU sub-screen listener, but uses first_time_gputempscreen and the stored
        // GPU sensor name.
        gpuTempFileScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                boolean isFirst = prefs.getBoolean("first_time_gputempscreen", true);
                if (isFirst) {
                    for (int i = 0; i < thermalCount; i++) {
                        if (sensorNames[i].equals(gpuSensorName)) {
                            gpuTempPrefs[i].setChecked(true);
                            break;
                        }
                    }
                }
                if (updateHandler != null) {
                    updateHandler.removeMessages(0);
                    updateHandler.removeCallbacks(updateRunnable);
                }
                final int[] tempDividers = readTempDividers();
                updateHandler = new Handler();
                // false makes TempPoller write into gpuTempPrefs.
                updateRunnable = new TempPoller(Settings.this, tempDividers, false);
                updateHandler.removeMessages(0);
                updateHandler.removeCallbacks(updateRunnable);
                updateHandler.postDelayed(updateRunnable, 0);
                return true;
            }
        });
    }

    /**
     * For each sensor, finds the power of ten that brings its raw reading to 100 or below, so
     * TempPoller can show whole degrees. For example, 45000 takes the divider through 1, 10, 100
     * and 1000, then stops because 45000 / 1000 = 45. A reading of 38 keeps 1.
     */
    private int[] readTempDividers() {
        int[] tempDividers = new int[thermalCount];
        for (int i = 0; i < thermalCount; i++) {
            try {
                BufferedReader bufferedLineReader = new BufferedReader(new FileReader(tempInputFiles[i]));
                try {
                    // Only the first line is parsed; a null line makes parseInt throw
                    // NumberFormatException, which is caught and printed below.
                    final int parsedTemp = Integer.parseInt(bufferedLineReader.readLine());
                    tempDividers[i] = 1;
                    // Zero and negative readings never exceed 100, so they keep divider 1.
                    while (parsedTemp / tempDividers[i] > 100) {
                        tempDividers[i] *= 10;
                    }
                } catch (NumberFormatException | IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        bufferedLineReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return tempDividers;
    }

    /**
     * Lists /sys/class/hwmon and keeps each subfolder whose temp1_input is readable and whose
     * first line is all digits and parses to a number above 0. It returns an empty array when the
     * directory is missing and null when the directory cannot be listed.
     */
    private String[] findThermalFolders() {
        File hwmonitorDir = new File("/sys/class/hwmon/");
        Collection<String> thermalPaths = new ArrayList<>();
        if (hwmonitorDir.isDirectory()) {
            File[] hwmonitorFiles = hwmonitorDir.listFiles();
            if (hwmonitorFiles == null) {
                Log.i("CpuFloat", getResources().getString(R.string.log_error_read) + hwmonitorDir.toString());
                return null;
            }
            for (File hwmonitorFile : hwmonitorFiles) {
                if (hwmonitorFile.isDirectory()) {
                    String curPath = hwmonitorFile.getAbsolutePath() + "/temp1_input";
                    File testFile = new File(curPath);
                    if (testFile.canRead()) {
                        try {
                            BufferedReader bufferedLineReader = new BufferedReader(new FileReader(testFile));
                            try {
                                String line = bufferedLineReader.readLine();
                                // isDigitsOnly rejects a minus sign, so negative readings are
                                // dropped. An empty line passes this check but then fails
                                // parseInt.
                                if (line != null && TextUtils.isDigitsOnly(line)) {
                                    try {
                                        // Digit strings too long for an int throw
                                        // NumberFormatException and are silently skipped.
                                        final int parsedLine = Integer.parseInt(line);
                                        // A reading of 0 counts as no sensor.
                                        if (parsedLine > 0) {
                                            thermalPaths.add(hwmonitorFile.getAbsolutePath());
                                        }
                                    } catch (NumberFormatException ignored) {

                                    }
                                }

                            } catch (IOException e) {
                                Log.i(getResources().getString(R.string.app_name), "thermalFolderNames()"
                                        + getString(R.string.log_error_read) + curPath);
                            } finally {
                                try {
                                    bufferedLineReader.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // An empty collection yields a zero-length array, not null, so callers can tell "no
        // sensors" apart from "listing failed".
        return thermalPaths.toArray(new String[thermalPaths.size()]);
    }

    /**
     * Lets other components close this screen by sending the close-settings broadcast.
     */
    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("com.miromex.cpufloat.close.settings")) {
                finish();
            }
        }
    };

    /**
     * Steps must stay in this order: preferences exist before the lookups, thermal folders before
     * the sensor checkboxes, and units before the summaries that append tempUnitLong.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes when the close-settings broadcast is received
        registerReceiver(closeReceiver, new IntentFilter("com.miromex.cpufloat.close.settings"));
        // Initializing preferences and getting their values
        addPreferencesFromResource(R.xml.cpufloat_preferences);
        // Fills in any unset keys from the XML defaults without overwriting values already saved.
        PreferenceManager.setDefaultValues(this, R.xml.cpufloat_preferences, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        timePref = (CheckBoxPreference) findPreference("time");
        batteryCurrentPref = (CheckBoxPreference) findPreference("battery_current");
        batteryTemperaturePref = (CheckBoxPreference) findPreference("battery_temperature");
        gpuPref = (CheckBoxPreference) findPreference("gpu");
        gpuLoadPref = (CheckBoxPreference) findPreference("gpu_load");
        gpuTempPref = (CheckBoxPreference) findPreference("gputemp");
        networkPref = (CheckBoxPreference) findPreference("network");
        showCpuTempPref = (CheckBoxPreference) findPreference("show_cpu_temp");
        cpuPref = (CheckBoxPreference) findPreference("cpu");
        fahrenheitPref = (CheckBoxPreference) findPreference("fahrenheit");
        statusbarPref = (CheckBoxPreference) findPreference("statusbar");
        bottomScreenPref = (CheckBoxPreference) findPreference("bottom_screen");
        trippointEnabledPref = (CheckBoxPreference) findPreference("trippoint_enabled");
        modePref = (ListPreference) findPreference("listPref");
        tempFileScreen = (PreferenceScreen) findPreference("tempfile");
        gpuTempFileScreen = (PreferenceScreen) findPreference("gputempfile");
        // Shows the detected CPU count as the summary of the reset option.
        findPreference("reset_cpu_to_monitor").setSummary(String.valueOf(CpuFloat.CPU_COUNT));
        cpuTripPointPref = (SeekBarPreference) findPreference("cpu_trip_point");
        gpuTripPointPref = (SeekBarPreference) findPreference("gpu_trip_point");
        updateFrequencyPref = (SeekBarPreference) findPreference("update_frequency");
        noCpuToMonitorPref = (SeekBarPreference) findPreference("no_cpu_to_monitor");

        // Adding version to About dialog
        findPreference("version").setSummary(getString(R.string.preference_version_summary) + "2.3.8");

        // Setting the summary for the CPU temperature settings
        findPreference("notice").setSummary(Html.fromHtml(getString(R.string.preference_notice_summary)));

        // Getting the status bar height
        int identifier = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform defines no such dimension.
        if (identifier > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(identifier);
        }

        // Checking for sensor and setting up temperature preferences
        thermalFolders = findThermalFolders();
        // Stays false when the hwmon listing fails. That skips the sensor checkboxes and disables
        // the Fahrenheit option.
        boolean thermalSensorFound = false;
        if (thermalFolders != null) {
            // If the listing failed, thermalCount stays 0 and sensorNames stays null.
            thermalCount = thermalFolders.length;
            tempInputFiles = sensorPathsToFiles(toTempInputPaths(thermalFolders));
            // A sensor counts as found only if some temp1_input actually returns a line.
            thermalSensorFound = hasReadableSensor(tempInputFiles);
            sensorNames = new String[thermalCount];
        }

        // These flags come from preferences. This screen only reads them here, and the sensor
        // branches of the change handler set hasCpuTemp and hasGpuTemp in memory.
        hasDefaultCpuTempFile = prefs.getBoolean("has_default_cpu_temp_file", false);
        hasCpuTemp = prefs.getBoolean("cputemp", false);
        hasGpu = prefs.getBoolean("has_gpu", false);
        hasGpuTemp = prefs.getBoolean("has_gpu_temp", false);
        hasGpuLoad = prefs.getBoolean("has_gpu_load", false);

        // Grayscale elements if that mode is selected
        switch (modePref.getSharedPreferences().getString("listPref", "vertical")) {

            case "vertical":
                enableVerticalPrefs();
                break;
            case "cpu":
                enableCpuModePrefs();
                break;
            case "gpu":
                enableGpuModePrefs();
                break;
            case "time":
                enableTimeModePrefs();
                break;
            case "battery_current":
                enableBatteryCurrentModePrefs();
                break;
            case "network":
                enableNetworkModePrefs();
                break;
        }

        // Creating float mode list view accordingly
        if (bottomScreenPref.isChecked() || statusbarPref.isChecked()) {
            setListEntriesNoVertical();
            syncScreenPositionPrefs();
        } else {
            setListEntriesGpuAware();
        }

        // Setting up transparency seekbar
        SeekBarPreference transparentPref = (SeekBarPreference)findPreference("transparent");
        // Transparency is shown as a percentage of the 0–255 alpha value.
        setupSeekBarSummary(transparentPref, "%");
        // Setting up update frequency and number of CPU cores to monitor seekbars
        setupSeekBarSummary(updateFrequencyPref, " ms");
        // The core count has no unit suffix.
        setupSeekBarSummary(noCpuToMonitorPref, "");
        // The core seekbar is capped at the detected CPU count, and is set to that count while
        // reset_cpu_to_monitor is on, which it is by default.
        noCpuToMonitorPref.setMaxValue(CpuFloat.CPU_COUNT);
        if (prefs.getBoolean("reset_cpu_to_monitor", true)) {
            noCpuToMonitorPref.setProgress(CpuFloat.CPU_COUNT);
        }

        // Grayscale GPU and GPU temp and GPU temp file path menu if no GPU is found
        if (!hasGpu) {
            // Without a GPU, every GPU checkbox and default, the GPU sensor sub-screen and the GPU
            // trip-point seekbar are all disabled.
            disablePref(gpuPref, R.string.msg_no_data);

            disableCheckBoxByKey("gpu_load");

            disableCheckBoxByKey("default_gpu");
            disableCheckBoxByKey("default_horizontal_gpu");
            disableCheckBoxByKey("default_gpu_load");
            disableCheckBoxByKey("default_horizontal_gpu_load");
            gpuTempFileScreen.setSummary(R.string.msg_not_available);
            gpuTempFileScreen.setEnabled(false);
            disablePref(gpuTempPref, R.string.msg_no_data);
            disableCheckBoxByKey("default_gpu_temp");
            disableCheckBoxByKey("default_horizontal_gpu_temp");
            gpuTripPointPref.setEnabled(false);
        } else if (!hasGpuTemp) {
            // With a GPU but no GPU temperature, the sensor sub-screen stays open for picking only
            // when a readable sensor exists.
            if (thermalSensorFound) {
                gpuTempFileScreen.setSummary(R.string.preference_choose_sensor);
                disablePref(gpuTempPref, R.string.preference_no_default_sensor);
            } else {
                gpuTempFileScreen.setSummary(R.string.msg_not_available);
                gpuTempFileScreen.setEnabled(false);
                disablePref(gpuTempPref, R.string.msg_no_data);
            }
            disableCheckBoxByKey("default_gpu_temp");
            disableCheckBoxByKey("default_horizontal_gpu_temp");
            gpuTripPointPref.setEnabled(false);
        } else {
            // Setting GPU temperature file path and name summary
            gpuSensorName = prefs.getString("gpu_temp_sensor_name", null);
            String gpuTempFilePath = prefs.getString("gpu_temp_file_path", null);

            // The summary shows the sensor name and path on two lines, or only the path when no
            // name was stored.
            gpuTempFileScreen.setSummary(gpuSensorName != null ? gpuSensorName + "\n" + gpuTempFilePath : gpuTempFilePath);
            // tempUnitShort is still null at this point, but the trip-point branch of the listener
            // ignores this argument and reads the field when the seekbar changes.
            setupSeekBarSummary(gpuTripPointPref, tempUnitShort);
        }


        // CPU temperature stays unusable until a sensor is chosen. With no readable sensor, the
        // picker and trip points are disabled as well. Otherwise the picker asks for a choice, and
        // trip points stay on only if a GPU temperature exists.
        if (!hasCpuTemp && !hasDefaultCpuTempFile) {
            if (!thermalSensorFound) {
                tempFileScreen.setSummary(R.string.msg_not_available);
                tempFileScreen.setEnabled(false);
                disablePref(showCpuTempPref, R.string.msg_no_data);
                trippointEnabledPref.setEnabled(false);
                trippointEnabledPref.setChecked(false);
            } else {
                tempFileScreen.setSummary(R.string.preference_choose_sensor);
                disablePref(showCpuTempPref, R.string.preference_no_default_sensor);
                if (!hasGpuTemp) {
                    trippointEnabledPref.setEnabled(false);
                    trippointEnabledPref.setChecked(false);
                }
            }
            // The CPU trip-point seekbar and both CPU temperature defaults stay disabled until the
            // change handler re-enables them after a pick.
            cpuTripPointPref.setEnabled(false);
            disableCheckBoxByKey("default_cpu_temp");
            disableCheckBoxByKey("default_horizontal_cpu_temp");
        } else {
            setupSeekBarSummary(cpuTripPointPref, tempUnitShort);

            cpuSensorName = prefs.getString("cpu_temp_sensor_name", null);
            String cpuTempFilePath = prefs.getString("cpu_temp_file_path", null);
            tempFileScreen.setSummary(cpuSensorName != null ? cpuSensorName + "\n" + cpuTempFilePath : cpuTempFilePath);

            // Notifying root adapter so the new summary is shown
            final BaseAdapter preferencesViewAdapter =
                    (BaseAdapter) getPreferenceScreen().getRootAdapter();
            preferencesViewAdapter.notifyDataSetChanged();
        }

        // Setup temperature settings accordingly
        if (fahrenheitPref.isChecked()) {
            // Stored trip points are used unchanged here; only the fahrenheit branch of the change
            // handler converts them between units.
            setTemperatureUnits(R.string.temperature_fahrenheit_short, R.string.temperature_fahrenheit_long,
                    248, 86, prefs.getInt("cpu_trip_point", 85),
                    prefs.getInt("gpu_trip_point", 85));
        } else {
            setTemperatureUnits(R.string.temperature_celsius_short, R.string.temperature_celsius_long, 120,
                    30, prefs.getInt("cpu_trip_point", 85),
                    prefs.getInt("gpu_trip_point", 85));
        }

        // Setting appropriate summaries for temperature settings
        if (hasCpuTemp) {
            // These summaries need tempUnitLong, so they must come after setTemperatureUnits.
            showCpuTempPref.setSummary(getString(R.string.temperature_summary) + tempUnitLong);
        }
        if (hasGpuTemp) {
            gpuTempPref.setSummary(getString(R.string.temperature_summary) + tempUnitLong);
        }
        // Battery temperature always gets the unit summary, since it does not depend on a hwmon
        // sensor.
        batteryTemperaturePref.setSummary(getString(R.string.temperature_summary) + tempUnitLong);

        if (thermalSensorFound) {
            // Sensor checkboxes need the files and names collected above. Without a readable
            // sensor, neither sub-screen gets any entries.
            setupSensorPreferences();
        }

        // Grays out Fahrenheit/Celsius option if no sensor is found
        fahrenheitPref.setEnabled(thermalSensorFound);

        // Changelog
        final MyDialogPreference changelogPref = (MyDialogPreference) findPreference("changelog");
        changelogPref.setDialogTitle(getString(R.string.changelog_title));

        @SuppressWarnings("deprecation")
        Spanned changelog = Html.fromHtml(getString(R.string.changelog_message));
        // The changelog string is rendered as HTML in the dialog.
        changelogPref.setDialogMessage(changelog);
        changelogPref.setNegativeButtonText("");

        // Trip point summary in colored text
        trippointEnabledPref.setSummary(Html.fromHtml(getString(R.string.colorful_text_turns) +
                getString(R.string.colorful_red) + getString(R.string.colorful_end)));

        // Each trip-point seekbar follows the trippoint checkbox and its own temperature flag.
        enableTrippointSeekbars(trippointEnabledPref.isChecked());

        // Disabling the per-mode GPU load prefs if GPU load is not available
        if (!hasGpuLoad) {
            // Disabled again here for devices that have a GPU but no load reading.
            disableCheckBoxByKey("default_horizontal_gpu_load");
            disableCheckBoxByKey("default_gpu_load");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.preferences_menu, menu);
        // Keeps the first menu item so that onPause can detach its click listener.
        restoreMenuItem = menu.getItem(0);
        return true;
    }

    @Override
    protected void onDestroy() {
        closeOptionsMenu();
        super.onDestroy();
        // Unregisters the receiver that onCreate registered.
        unregisterReceiver(closeReceiver);
        noCpuToMonitorPref.setChangeListener(null);
        updateFrequencyPref.setChangeListener(null);

        // Trip-point listeners are cleared only while the seekbar is enabled.
        if (cpuTripPointPref.isEnabled()) {
            cpuTripPointPref.setChangeListener(null);
        }
        if (gpuTripPointPref.isEnabled()) {
            gpuTripPointPref.setChangeListener(null);
        }
        settingsVisible = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the restore item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case R.id.restore_default_preferences:
                // Reads the two values to keep before clear wipes everything. 0 and 23801 are only
                // the fallbacks used when they were never stored.
                final long firstTime = prefs.getLong("first_time", 0);
                final long savedVersionCode = prefs.getLong("savedVersionCode", 23801);
                // Set before the clear, so any change callbacks from the wipe and the puts below
                // return at once.
                restoringDefaults = true;
                prefs.edit().clear().apply();
                // Stops live sensor polling, since the preferences it depends on are gone.
                if (updateHandler != null) {
                    updateHandler.removeMessages(0);
                    updateHandler.removeCallbacks(updateRunnable);
                }
                // Retain first time value and saved version code
                prefs.edit().putLong("first_time", firstTime).apply();
                prefs.edit().putLong("savedVersionCode", savedVersionCode).apply();
                // Asks the service to restore defaults once the view has shrunk; this activity
                // finishes inside that callback.
                animateAndRestart("restoreDefaultValues");
                CpuFloat.repositionOnRotate = false;
                return true;
        }
    }

    @Override
    protected void onPause() {
        // Stops reacting to preference changes and stops sensor polling while hidden; onResume
        // undoes both.
        overridePendingTransition(R.anim.scale_down_settings_activity, R.anim.scale_down);
        closeContextMenu();
        if (restoreMenuItem != null) {
            restoreMenuItem.setOnMenuItemClickListener(null);
        }
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        try {
            if (updateHandler != null) {
                updateHandler.removeMessages(0);
                updateHandler.removeCallbacks(updateRunnable);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Hides and releases the service's static delete view. The same cleanup runs in onRestart,
        // and in onStop unless help is showing.
        if (CpuFloat.mDeleteView != null) {
            CpuFloat.mDeleteView.setVisibility(View.GONE);
            CpuFloat.mDeleteView = null;
        }

        settingsVisible = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (CpuFloat.mDeleteView != null) {
            CpuFloat.mDeleteView.setVisibility(View.GONE);
            CpuFloat.mDeleteView = null;
        }
    }

    @Override
    protected void onResume() {
        overridePendingTransition(R.anim.scale_up_settings_activity, R.anim.scale_down_settings_activity);
        super.onResume();
        // Registered here rather than in onCreate, so the checkboxes that onCreate unchecks or
        // disables never trigger restarts.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Resumes the sensor temperature updates
        if (updateHandler != null) {
            // Resumes the poller left over from a sub-screen visit, with the first reading
            // immediate.
            updateHandler.postDelayed(updateRunnable, 0);
        }
        settingsVisible = true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Every callback is ignored once a restore has started.
        if (restoringDefaults) {
            return;
        }
        // Any key containing default is stored with no immediate effect. This also covers
        // has_default_cpu_temp_file, which the CPU sensor branch writes itself.
        if (key.contains("default")) {
            return;
        }

        // A float-mode change loads each data checkbox from that mode's default_ preferences,
        // enables the matching set, then restarts.
        if (key.equals("listPref")) {
            modePref.setSummary(modePref.getEntry());
            switch (sharedPreferences.getString("listPref", "vertical")) {

                case "vertical":
                    // Vertical defaults fall back to the device capabilities for the GPU items, so
                    // missing hardware starts unchecked.
                    cpuPref.setChecked(sharedPreferences.getBoolean("default_cpu", true));
                    gpuPref.setChecked(sharedPreferences.getBoolean("default_gpu", hasGpu));
                    gpuLoadPref.setChecked(sharedPreferences.getBoolean("default_gpu_load", hasGpuLoad));
                    gpuTempPref.setChecked(sharedPreferences.getBoolean("default_gpu_temp", hasGpuTemp));
                    timePref.setChecked(sharedPreferences.getBoolean("default_awake", true));
                    batteryCurrentPref.setChecked(sharedPreferences.getBoolean("default_battery_current", false));
                    batteryTemperaturePref.setChecked(sharedPreferences.getBoolean("default_battery_temperature", false));
                    networkPref.setChecked(sharedPreferences.getBoolean("default_network", false));
                    // CPU temperature is touched only when a CPU sensor or chosen file exists.
                    if (hasCpuTemp || hasDefaultCpuTempFile) {
                        showCpuTempPref.setChecked(sharedPreferences.getBoolean("default_cpu_temp", true));
                    }
                    enableVerticalPrefs();
                    break;
                case "cpu":
                    // CPU mode reads the default_horizontal_ keys and unchecks everything
                    // unrelated to the CPU.
                    cpuPref.setChecked(sharedPreferences.getBoolean("default_horizontal_cpu", true));
                    if (hasCpuTemp || hasDefaultCpuTempFile) {
                        showCpuTempPref.setChecked(sharedPreferences.getBoolean("default_horizontal_cpu_temp", true));
                    }
                    gpuPref.setChecked(false);
                    gpuLoadPref.setChecked(false);
                    gpuTempPref.setChecked(false);
                    timePref.setChecked(false);
                    networkPref.setChecked(false);
                    batteryCurrentPref.setChecked(false);
                    batteryTemperaturePref.setChecked(false);
                    enableCpuModePrefs();
                    break;

                case "gpu":
                    cpuPref.setChecked(false);
                    showCpuTempPref.setChecked(false);
                    // GPU items are restored only when the hardware exists; otherwise they keep
                    // their current state.
                    if (hasGpu) {
                        gpuPref.setChecked(sharedPreferences.getBoolean("default_horizontal_gpu", hasGpu));
                        gpuLoadPref.setChecked(sharedPreferences.getBoolean("default_horizontal_gpu_load", hasGpuLoad));
                    }
                    if (hasGpuTemp) {
                        gpuTempPref.setChecked(sharedPreferences.getBoolean("default_horizontal_gpu_temp", hasGpuTemp));
                    }
                    batteryCurrentPref.setChecked(false);
                    batteryTemperaturePref.setChecked(false);
                    timePref.setChecked(false);
                    networkPref.setChecked(false);
                    enableGpuModePrefs();
                    break;
                case "time":
                    cpuPref.setChecked(false);
                    showCpuTempPref.setChecked(false);
                    gpuPref.setChecked(false);
                    gpuLoadPref.setChecked(false);
                    gpuTempPref.setChecked(false);
                    batteryCurrentPref.setChecked(false);
                    batteryTemperaturePref.setChecked(false);
                    // Time mode always shows the time.
                    timePref.setChecked(true);
                    networkPref.setChecked(false);
                    enableTimeModePrefs();
                    break;
                case "battery_current":
                    cpuPref.setChecked(false);
                    showCpuTempPref.setChecked(false);
                    gpuPref.setChecked(false);
                    gpuLoadPref.setChecked(false);
                    gpuTempPref.setChecked(false);
                    // Battery mode defaults both battery items to checked.
                    batteryCurrentPref.setChecked(prefs.getBoolean("default_horizontal_battery_current", true));
                    batteryTemperaturePref.setChecked(prefs.getBoolean("default_horizontal_battery_temp", true));
                    timePref.setChecked(false);
                    networkPref.setChecked(false);
                    enableBatteryCurrentModePrefs();
                    break;
                case "network":
                    cpuPref.setChecked(false);
                    showCpuTempPref.setChecked(false);
                    gpuPref.setChecked(false);
                    gpuLoadPref.setChecked(false);
                    gpuTempPref.setChecked(false);
                    timePref.setChecked(false);
                    batteryCurrentPref.setChecked(false);
                    batteryTemperaturePref.setChecked(false);
                    networkPref.setChecked(true);
                    enableNetworkModePrefs();
                    break;

            }
            // listPref is neither notification nor restore, so this sends the plain restart extra.
            animateAndRestart(key);
            return;
        }

        // Converts both stored trip points to the new unit and rescales the seekbars. For example,
        // 85 °C becomes round(85 × 1.8) + 32 = 185 °F, and 185 °F converts back to round(153 /
        // 1.8) = 85 °C.
        if (key.equals("fahrenheit")) {
            // Converting displayed trip point values between Celsius and Fahrenheit
            if (sharedPreferences.getBoolean(key, false)) {
                setTemperatureUnits(R.string.temperature_fahrenheit_short, R.string.temperature_fahrenheit_long,
                        248, 86,
                        Math.round(sharedPreferences.getInt("cpu_trip_point",
                                85) * 1.8f) + 32, // 9/5 = 1.8
                        Math.round(sharedPreferences.getInt("gpu_trip_point",
                                85) * 1.8f) + 32);
            } else {
                setTemperatureUnits(R.string.temperature_celsius_short, R.string.temperature_celsius_long, 120,
                        30, Math.round((sharedPreferences.getInt("cpu_trip_point",
                                85) - 32) / 1.8f),
                        Math.round((sharedPreferences.getInt("gpu_trip_point",
                                85) - 32) / 1.8f));
            }

            // Setting the summaries for the temperature checkboxes
            if (hasGpuTemp) {
                gpuTempPref.setSummary(getString(R.string.temperature_summary) + tempUnitLong);
            }
            if (hasCpuTemp || hasDefaultCpuTempFile) {
                showCpuTempPref.setSummary(getString(R.string.temperature_summary) + tempUnitLong);
            }
            // The floating view restarts only if some displayed value depends on the unit.
            if (showCpuTempPref.isChecked() || gpuTempPref.isChecked()
                    || batteryTemperaturePref.isChecked()) {
                animateAndRestart(key);
            }
            // The restart request takes effect only after the 200 ms shrink, so this summary
            // update is not delayed by it.
            batteryTemperaturePref.setSummary(getString(R.string.temperature_summary) + tempUnitLong);
            return;
        }

        // Pinning to the status bar drops vertical from the mode list, locks out the bottom
        // placement and stores y_coor as 0.
        if (key.equals("statusbar")) {
            if (sharedPreferences.getBoolean(key, false)) {
                setListEntriesNoVertical();
                bottomScreenPref.setEnabled(false);
            } else {
                setListEntriesGpuAware();
                bottomScreenPref.setEnabled(true);
            }
            sharedPreferences.edit().putInt("y_coor", 0).apply();
            animateAndRestart(key);
            return;
        }

        // Turning the bottom placement on stores the full screen height as y_coor. Turning it off
        // stores the height minus three status-bar heights, for example 1920 − 3 × 72 = 1704.
        if (key.equals("bottom_screen")) {
            if (sharedPreferences.getBoolean(key, false)) {
                setListEntriesNoVertical();
                statusbarPref.setEnabled(false);
                sharedPreferences.edit().putInt("y_coor", getResources().getDisplayMetrics().heightPixels).apply();
            } else {
                setListEntriesGpuAware();
                statusbarPref.setEnabled(true);
                sharedPreferences.edit().putInt("y_coor", getResources().getDisplayMetrics().heightPixels
                        - statusBarHeight * 3).apply();
            }
            animateAndRestart(key);
            return;
        }

        // Updates CPU temp file preference summary when a new file is selected
        if (key.contains("cpu_temp_preference")) {
            // Finds the index from the key suffix, so cpu_temp_preference3 gives i = 3. Unchecking
            // a box, or a key that matches no index, just returns.
            for (int i = 0; i < thermalCount; i++) {
                if (key.equals("cpu_temp_preference" + String.valueOf(i))) {
                    // Only a check does anything: the chosen box is applied and every other box is
                    // unchecked, so the list acts like radio buttons. Each uncheck re-enters this
                    // handler, where the now-unchecked box does nothing.
                    if (cpuTempPrefs[i].isChecked()) {
                        for (int j = 0; j < thermalCount; j++) {
                            if (j == i) {
                                // The path is rebuilt from the summary, which holds the folder.
                                // The name is taken from the title up to its colon, which drops
                                // the live reading TempPoller appended.
                                final String cpuTempFilePath = cpuTempPrefs[j].getSummary().toString() + "/temp1_input";
                                cpuSensorName = cpuTempPrefs[j].getTitle().toString().split(":")[0];

                                final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                                prefsEditor.putString("cpu_temp_file_path", cpuTempFilePath).apply();
                                prefsEditor.putString("cpu_temp_sensor_name", cpuSensorName).apply();
                                tempFileScreen.setSummary(cpuSensorName + "\n" + cpuTempFilePath);

                                // Notifying root adapter so the new summary is shown
                                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("temperature_preference_screen");
                                final BaseAdapter preferencesViewAdapter = (BaseAdapter) preferenceScreen.getRootAdapter();
                                preferencesViewAdapter.notifyDataSetChanged();

                                // Turns check box on if is in CPU or vertical mode
                                if (modePref.getValue().equals("cpu") || modePref.getValue().equals("vertical")) {
                                    if (!showCpuTempPref.isEnabled()) {
                                        showCpuTempPref.setEnabled(true);
                                    }
                                    showCpuTempPref.setChecked(true);
                                }
                                showCpuTempPref.setSummary(getResources().getString(R.string.temperature_summary) + tempUnitLong);
                                // hasCpuTemp is set only in memory. The flag persisted here is
                                // has_default_cpu_temp_file, which onCreate reads on the next
                                // launch.
                                hasCpuTemp = true;

                                // The user has selected a temperature file:
                                prefsEditor.putBoolean("has_default_cpu_temp_file", true).apply();
                                // Detecting the divider that turns the raw sensor value into degrees
                                int temperatureDivider = 1;
                                try {
                                    BufferedReader bufferedLineReader =
                                            new BufferedReader(new FileReader(new File(cpuTempFilePath)));
                                    try {
                                        final int parsedTemp = Integer.parseInt(bufferedLineReader.readLine());
                                        // Picks a divider from the size of the reading, at most
                                        // 1000: 45000 gives 1000, 4500 gives 100, 450 gives 10 and
                                        // 45 stays 1. A failed read or parse keeps 1.
                                        if (parsedTemp > 100) {
                                            temperatureDivider = 10;
                                            if (parsedTemp > 1000) {
                                                temperatureDivider = 100;
                                                if (parsedTemp > 10000) {
                                                    temperatureDivider = 1000;
                                                }
                                            }
                                        }

                                    } catch (IOException | NumberFormatException e) {
                                        e.printStackTrace();
                                        temperatureDivider = 1;
                                    } finally {
                                        bufferedLineReader.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Saved even when detection failed, in which case the value is 1.
                                prefsEditor.putInt("cpu_temp_divider", temperatureDivider).apply();

                                // Enables trip point seekbar
                                if (!cpuTripPointPref.isEnabled()) {
                                    // Enabling the seekbar also installs its info-text listener.
                                    cpuTripPointPref.setEnabled(true);
                                    setupSeekBarSummary(cpuTripPointPref, tempUnitShort);
                                }
                                // Trip points become available as soon as any temperature source
                                // exists.
                                trippointEnabledPref.setEnabled(true);

                                // The vertical CPU temperature default follows default_cpu, while
                                // the horizontal one is always turned on.
                                findPreference("default_cpu_temp").setEnabled(true);
                                if (((CheckBoxPreference) findPreference("default_cpu")).isChecked()) {
                                    ((CheckBoxPreference) findPreference("default_cpu_temp")).setChecked(true);
                                }

                                // Enable CPU temp in Horizontal modes prefs
                                findPreference("default_horizontal_cpu_temp").setEnabled(true);
                                ((CheckBoxPreference) findPreference("default_horizontal_cpu_temp")).setChecked(true);


                                // The first pick only clears the first-visit flag; any later pick
                                // restarts the service.
                                boolean isFirst = sharedPreferences.getBoolean("first_time_cputempscreen", true);
                                if (isFirst) {
                                    prefsEditor.putBoolean("first_time_cputempscreen", false).apply();
                                }
                                // For changing the CPU temperature file location
                                else {
                                    animateAndRestart(key);
                                }
                            } else {
                                if (cpuTempPrefs[j].isChecked()) {
                                    cpuTempPrefs[j].setChecked(false);
                                }
                            }
                        }
                    }
                    return;
                }
            }
            return;
        }

        // Updates GPU temp file preference summary when a new file is selected
        if (key.contains("gpu_temp_preference")) {
            // Mirrors the CPU branch, but writes the gpu_ keys and has_gpu_temp, and checks
            // first_time_gputempscreen.
            for (int i = 0; i < thermalCount; i++) {
                if (key.equals("gpu_temp_preference" + String.valueOf(i))) {
                    if (gpuTempPrefs[i].isChecked()) {
                        for (int j = 0; j < thermalCount; j++) {
                            if (j == i) {
                                SharedPreferences.Editor prefs_editor = sharedPreferences.edit();
                                final String gpuTempFilePath = gpuTempPrefs[j].getSummary().toString() + "/temp1_input";
                                gpuSensorName = gpuTempPrefs[j].getTitle().toString().split(":")[0];
                                // The user has selected a temperature file:
                                prefs_editor.putBoolean("has_gpu_temp", true).apply();
                                prefs_editor.putString("gpu_temp_file_path", gpuTempFilePath).apply();
                                prefs_editor.putString("gpu_temp_sensor_name", gpuSensorName).apply();
                                gpuTempFileScreen.setSummary(gpuSensorName + "\n" + gpuTempFilePath);

                                // Notifying root adapter so the new summary is shown
                                PreferenceScreen preferenceScreen =
                                        (PreferenceScreen) findPreference("temperature_preference_screen");
                                BaseAdapter preferencesViewAdapter =
                                        (BaseAdapter) preferenceScreen.getRootAdapter();
                                preferencesViewAdapter.notifyDataSetChanged();

                                // Turns check box on if is in GPU or vertical mode
                                if (modePref.getValue().equals("gpu") || modePref.getValue().equals("vertical")) {
                                    if (!gpuTempPref.isEnabled()) {
                                        gpuTempPref.setEnabled(true);
                                    }
                                    gpuTempPref.setChecked(true);
                                }

                                gpuTempPref.setSummary(getResources().getString(R.string.temperature_summary) + tempUnitLong);
                                hasGpuTemp = true;
                                prefs_editor.putBoolean("has_gpu_temp", true).apply();
                                // Detecting the divider that turns the raw sensor value into degrees
                                int gpu_temp_divider = 1;
                                try {
                                    BufferedReader bufferedReader = new BufferedReader(new FileReader(new File(gpuTempFilePath)));
                                    try {
                                        final int gpuTemp = Integer.parseInt(bufferedReader.readLine());
                                        // Uses the same size rule as the CPU sensor: 45000 gives
                                        // 1000 and 450 gives 10.
                                        if (gpuTemp > 100) {
                                            gpu_temp_divider = 10;
                                            if (gpuTemp > 1000) {
                                                gpu_temp_divider = 100;
                                                if (gpuTemp > 10000) {
                                                    gpu_temp_divider = 1000;
                                                }
                                            }
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        gpu_temp_divider = 1;
                                    } finally {
                                        bufferedReader.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                prefs_editor.putInt("gpu_temp_divider", gpu_temp_divider).apply();

                                // The vertical GPU temperature default follows default_gpu, while
                                // the horizontal one is always checked.
                                findPreference("default_gpu_temp").setEnabled(true);
                                if (((CheckBoxPreference) findPreference("default_gpu")).isChecked()) {
                                    ((CheckBoxPreference) findPreference("default_gpu_temp")).setChecked(true);
                                }

                                // Enable GPU temp in Horizontal modes prefs
                                findPreference("default_horizontal_gpu_temp").setEnabled(true);
                                ((CheckBoxPreference) findPreference("default_horizontal_gpu_temp")).setChecked(true);

                                // Enables trip point seekbar
                                if (!gpuTripPointPref.isEnabled()) {
                                    // Enabling the seekbar also installs its info-text listener
                                    // with the current unit.
                                    gpuTripPointPref.setEnabled(true);
                                    setupSeekBarSummary(gpuTripPointPref, tempUnitShort);
                                }
                                trippointEnabledPref.setEnabled(true);

                                // The first pick only clears first_time_gputempscreen; any later
                                // pick restarts the service.
                                boolean isFirst = sharedPreferences.getBoolean("first_time_gputempscreen", true);
                                if (isFirst) {
                                    prefs_editor.putBoolean("first_time_gputempscreen", false).apply();
                                }
                                // For changing the GPU temperature file location
                                else {
                                    animateAndRestart(key);
                                }
                            } else {
                                if (gpuTempPrefs[j].isChecked()) {
                                    gpuTempPrefs[j].setChecked(false);
                                }
                            }
                        }
                    }
                    return;
                }
            }
            return;
        }

        if (key.equals("text_size")) {
            // Text-size changes set measure_again before restarting.
            sharedPreferences.edit().putBoolean("measure_again", true).apply();
            animateAndRestart(key);
            return;
        }

        // Only restart CpuFloat service if currently using horizontal text screens
        if (key.equals("transparent_statusbarbackground")) {
            if (bottomScreenPref.isChecked() || statusbarPref.isChecked()) {
                animateAndRestart(key);
            }
            return;
        }

        // Only restart CpuFloat service if not using horizontal text screens
        if (key.equals("transparent") || key.equals("white_text_color")) {
            if (!bottomScreenPref.isChecked() && !statusbarPref.isChecked()) {
                animateAndRestart(key);
            }
            return;
        }

        // Enables or disables the trip point seekbars
        if (key.equals("trippoint_enabled")) {
            // Each seekbar enables only if its temperature source exists.
            enableTrippointSeekbars(trippointEnabledPref.isChecked());
            animateAndRestart(key);
            return;
        }

        // A trip-point change restarts only while the matching temperature is shown.
        if (key.equals("cpu_trip_point")) {
            if (showCpuTempPref.isChecked()) {
                animateAndRestart(key);
            }
            return;
        }

        if (key.equals("gpu_trip_point")) {
            if (gpuTempPref.isChecked()) {
                animateAndRestart(key);
            }
            return;
        }

        if (key.equals("notification")) {
            animateAndRestart("notification");
            return;
        }

        // Each listed key only restarts the view; a key that is neither listed here nor handled
        // above causes no restart.
        if (key.equals("vibrate") || key.equals("tempfile") || key.equals("gputempfile")
                || key.equals("network") || key.equals("time") || key.equals("gpu")
                || key.equals("cpu") || key.equals("no_cpu_to_monitor") ||
                key.equals("update_frequency") || key.equals("show_cpu_temp") || key.equals("gputemp")
                || key.equals("battery_current") || key.equals("gpu_load")
                || key.equals("current_divider") || key.equals("battery_temperature")) {
            animateAndRestart(key);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unless the service's help is showing, the delete view is hidden and released, as onPause
        // does.
        if (!CpuFloat.helpShown) {
            if (CpuFloat.mDeleteView != null) {
                CpuFloat.mDeleteView.setVisibility(View.GONE);
                CpuFloat.mDeleteView = null;
            }
        }
    }
}
