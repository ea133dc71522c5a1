/*
 * Acts as a launcher that never stays open: each path through onCreate ends by finishing it. On
 * Marshmallow and later, if overlay or storage permission is missing, it first sends the user to
 * PermissionActivity. When CpuFloat.repositionOnRotate is set, it opens Settings instead.
 * Otherwise it runs one-time setup for version code 23801, which probes GPU load files and picks a
 * current divisor. It then uses the first-use and last-use times to decide whether CpuFloat
 * animates on start, and starts the CpuFloat service.
 */
package com.miromex.cpufloat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MainActivity extends Activity {
    private final String tag = MainActivity.class.getSimpleName();

    /**
     * Returns the smallest power of ten that brings the reading's magnitude to at most 8000, using
     * integer division. Example: 250000 gives 25000 at divisor 10 and 2500 at 100, so 100 is
     * returned. -450000 also gives 100, and zero takes the else branch and returns 1.
     */
    private static int computeDivider(int currentNow){
        int computedDivider = 1;
        if (currentNow > 0) {
            while (currentNow / computedDivider > 8000){
                computedDivider = computedDivider * 10;
            }
        } else {
            while (currentNow / computedDivider < -8000){
                computedDivider = computedDivider * 10;
            }
        }
        return computedDivider;
    }
    /**
     * Returns the file's first line, or null when the file is unreadable or empty, or a read
     * fails. Failures are only logged, so null is the single signal of an unusable file.
     */
    private String testReader(File gpuFile) {
        try {
            if (gpuFile.canRead()) {
                try {
                    BufferedReader readerGpu = new BufferedReader(new FileReader(gpuFile));
                    try {
                        return readerGpu.readLine();
                    } catch (IOException e) {
                        Log.i(tag, "testReader()" + getResources().getString(R.string.log_error_read) + gpuFile.getCanonicalPath());
                    } finally {
                        readerGpu.close();
                    }
                } catch (IOException e) {
                    Log.i(tag, "testReader()" + getResources().getString(R.string.log_error_read) + gpuFile.getCanonicalPath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Records the first entry of CpuFloat.GPU_LOAD_PATHS, in array order, whose file yields a
     * line, and sets has_gpu_load. When none does, only has_gpu_load=false is written and any
     * earlier path is left as it was.
     */
    private void storeGpuLoadPath(SharedPreferences.Editor editor) {
        for (int i = 0;  i < CpuFloat.GPU_LOAD_PATHS.length; i++) {
            if (testReader(new File(CpuFloat.GPU_LOAD_PATHS[i])) != null) {
                editor.putBoolean("has_gpu_load", true).commit();
                editor.putString("gpu_load_file_path", CpuFloat.GPU_LOAD_PATHS[i]).commit();
                return;
            }
        }
        editor.putBoolean("has_gpu_load", false).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        Log.d(tag, "CpuFloat.isFloatingViewVisible=" + String.valueOf(CpuFloat.repositionOnRotate));
        Log.d(tag, "Settings.settingIsVisible=" + String.valueOf(Settings.settingsVisible));

        // The permission check comes before everything else, so no setup runs until
        // PermissionActivity holds both grants and launches this activity again.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M && (!android.provider.Settings.canDrawOverlays(this) || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            Intent permissionIntent = new Intent(this, PermissionActivity.class);
            startActivity(permissionIntent);
            finish();
        } else if(getIntent().getAction() != null && getIntent().getAction().equals("restart_service")){
            finish();
        } else if (CpuFloat.repositionOnRotate) {
            if(CpuFloat.mDeleteView != null) {
                CpuFloat.mDeleteView.setVisibility(View.GONE);
                CpuFloat.mDeleteView = null;
            }
            Intent settingIntent = new Intent(this, Settings.class);
            settingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(settingIntent);

            overridePendingTransition(R.anim.scale_up_settings_activity, 0);
            Settings.settingsVisible = true;
            finish();
        } else {
            final long now = System.currentTimeMillis();
            final long weekAgo = now - 604800000; // 7 * 24 * 60 * 60 * 1000

            Log.d(tag, "onCreate: sharedPref.getBoolean(\"fist_run\", true);=" + String.valueOf(sharedPref.getBoolean("first_run", true)));
            Log.d(tag, "onCreate: sharedPref.getBoolean(\"test\", true);=" + String.valueOf(sharedPref.getBoolean("test", true)));
            // Runs once per install or upgrade: the stored code is raised to 23801 first, so later
            // launches skip this block. A fresh install also takes this path and leaves first_time
            // at 0, so the start animation is enabled on the second launch.
            if (23801L > sharedPref.getLong("savedVersionCode", 0)) {
                SharedPreferences.Editor preferencesEditor = sharedPref.edit();
                preferencesEditor.putLong("savedVersionCode", 23801L).apply();

                storeGpuLoadPath(preferencesEditor);

                // The divisor comes from a live reading so it matches this device's reading scale.
                // If the sysfs read fails, no divisor is stored and CurrentCorrectDialog falls
                // back to 1.
                if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
                    BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
                    //noinspection ResourceType
                    int currentNow = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                    preferencesEditor.putInt("current_divider", computeDivider(currentNow)).apply();
                } else {
                    try {
                        BufferedReader reader = new BufferedReader(new FileReader(new File("/sys/class/power_supply/battery/current_now")));
                        try {
                            int currentNow = Integer.parseInt(reader.readLine());
                            preferencesEditor.putInt("current_divider", computeDivider(currentNow)).apply();
                        } catch (IOException | NumberFormatException e) {
                            e.printStackTrace();
                        } finally {
                            reader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Both optional readouts start switched off after setup.
                preferencesEditor.putBoolean("battery_current", false).commit();
                preferencesEditor.putBoolean("gpu_load", false).commit();
            } else if (sharedPref.getLong("first_time", 0) == 0) {
                CpuFloat.animateOnStart = true;
                sharedPref.edit().putLong("first_time", now).apply();
                sharedPref.edit().putLong("savedVersionCode", 23801L).apply();
            } else if (sharedPref.getLong("first_time", 0) > weekAgo && sharedPref.getLong("last_used_time", now) < now - 86400000 /* 24 * 60 * 60 * 1000 */ || sharedPref.getLong("last_used_time", now) < weekAgo) {
                CpuFloat.animateOnStart = true;
            }
            // Stamped on every normal launch so the next launch can measure the gap.
            sharedPref.edit().putLong("last_used_time", now).apply();


            Intent intent = new Intent(MainActivity.this, CpuFloat.class);
            startService(intent);
            finish();
        }
    }
}
