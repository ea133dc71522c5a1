/*
 * Refreshes the sensor checkbox titles on the Settings screen once per second with each sensor's
 * current reading. Settings posts it on updateHandler when a sensor sub-screen opens. Each run
 * reposts itself, reads every file in tempInputFiles, and writes the name, value and unit into the
 * CPU or GPU checkbox array that cpuOrGpu selects.
 */
package com.miromex.cpufloat;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

final class TempPoller implements Runnable {
    final Settings settings;
    final int[] tempDividers;
    final boolean cpuOrGpu;
    /**
     * One text per sensor, sized from thermalCount when the poller is built.
     */
    final String[] tempTexts;

    TempPoller(Settings settings, int[] tempDividers, boolean cpuOrGpu) {
        this.settings = settings;
        this.tempDividers = tempDividers;
        this.cpuOrGpu = cpuOrGpu;
        tempTexts = new String[settings.thermalCount];
    }

    @SuppressWarnings("all")
    @Override
    public void run() {
        // Updates the sensor temperatures every second
        settings.updateHandler.postDelayed(this, 1000);
        for (int i = 0; i < settings.thermalCount; i++) {
            try {
                BufferedReader bufferedLineReader = new BufferedReader(new FileReader(settings.tempInputFiles[i]));
                try {
                    final int parsedTemp = Integer.parseInt(bufferedLineReader.readLine());
                    if (settings.fahrenheitPref.isChecked()) {
                        // The integer division happens first, so a raw 45000 with divider 1000
                        // gives 45, shown as round(81.0) + 32 = 113.
                        tempTexts[i] = String.valueOf(Math.round((parsedTemp / tempDividers[i])
                                * 1.8f) + 32); // 9/5 = 1.8
                    } else {
                        tempTexts[i] = String.valueOf(parsedTemp / tempDividers[i]);
                    }
                } catch (NumberFormatException | IOException e) {
                    e.printStackTrace();
                    // A failed read or parse shows the error text instead of a number.
                    tempTexts[i] = settings.getString(R.string.error_value);
                } finally {
                    try {
                        bufferedLineReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                tempTexts[i] = settings.getString(R.string.error_value);
            }
            if (cpuOrGpu) {
                settings.cpuTempPrefs[i].setTitle(settings.sensorNames[i] + ": " + tempTexts[i] + settings.tempUnitShort);
            } else {
                settings.gpuTempPrefs[i].setTitle(settings.sensorNames[i] + ": " + tempTexts[i] + settings.tempUnitShort);
            }
        }
    }
}
