/*
 * Shows a dialog that lets the user rescale the raw battery current reading by powers of ten and
 * saves the chosen divisor. The divisor is loaded from the "current_divider" preference when the
 * preference is built. The two dialog buttons change it in memory, and after each change the
 * current is read again and shown divided by it. Closing with the positive button writes the
 * divisor back as an int, while any other close reloads the stored value and drops unsaved
 * changes. The current comes from BatteryManager on Lollipop and later, otherwise from the sysfs
 * current_now file.
 */
package com.miromex.cpufloat;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CurrentCorrectDialog extends DialogPreference {

    private final String tag = CurrentCorrectDialog.class.getSimpleName();
    private Context context;
    private TextView correctedCurrentView;
    private Button timesTenButton;
    /**
     * Divisor applied to the raw current. It is a float so the division in updateCurrentText is
     * not integer division. The buttons only multiply or divide it by ten.
     */
    private float divider = 1;
    private BatteryManager batteryManager;
    /**
     * Set once the platform battery service is obtained; it makes updateCurrentText use
     * BatteryManager instead of the sysfs file.
     */
    private boolean useBatteryApi;
    TextView batteryNameView;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CurrentCorrectDialog(Context context) {
        super(context);
        init(context);
    }

    public CurrentCorrectDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CurrentCorrectDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CurrentCorrectDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context){
        this.context = context;
        setDialogLayoutResource(R.layout.current_correct_preference_dialog);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        divider = prefs.getInt("current_divider", 1);
        // On releases before Lollipop useBatteryApi stays false, so every reading in this dialog
        // comes from the sysfs file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && batteryManager == null) {
            batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            useBatteryApi = true;
        }
    }

    /**
     * Halving the opacity makes the disabled state visible as well as enforced.
     */
    private void setTimesButtonEnabled(boolean enabled) {
        timesTenButton.setEnabled(enabled);
        timesTenButton.setAlpha(enabled? 1f : .5f);
        Log.d(tag, "enableTimesButton: timesButton.isEnabled=" + String.valueOf(timesTenButton.isEnabled()));
    }

    @SuppressLint ("NewApi")
    private void updateCurrentText(boolean useBatteryApi) {
        // Example: a raw reading of 1234567 with divider 1000 gives 1234.567, which is rounded to
        // 1235 for display.
        if (useBatteryApi) {
            //noinspection ResourceType
            int current = Math.round(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / divider);
            correctedCurrentView.setText(String.valueOf(current));
            //noinspection ResourceType
            Log.d(tag, "setBatteryCurrentTV: BATTERY_PROPERTY_CURRENT_NOW=" + batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
        } else {
            // An open or read failure, or a line that is not a number, leaves the previously shown
            // text unchanged. The reader is closed in finally whether or not parsing succeeded.
            try {
                BufferedReader reader = new BufferedReader(new FileReader(new File("/sys/class/power_supply/battery/current_now")));
                try {
                    int current = Math.round(Integer.parseInt(reader.readLine()) / divider);
                    correctedCurrentView.setText(String.valueOf(current));
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.current_correct_preference_dialog;
    }

    @Override
    protected void onBindDialogView(View view) {
        // Views are looked up on each bind, so the fields always point at the views of the dialog
        // now on screen.
        timesTenButton = (Button) view.findViewById(R.id.times_ten_button);
        timesTenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shrinking the divisor multiplies the shown value by ten. Once it reaches 1 the
                // button is disabled, so from a power of ten it stops at 1.
                divider /= 10;
                setTimesButtonEnabled(divider != 1);
                updateCurrentText(useBatteryApi);
                Log.d(tag, "batteryCurrentTimesTen: divider=" + divider);
                // The battery name fades out and back in as a visual cue that the value was
                // rescaled.
                batteryNameView.animate()
                        .alpha(0f)
                        .setDuration(120)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                batteryNameView.animate().alpha(1f).setDuration(80);
                            }
                        });

            }
        });

        Button dividedByTenButton = (Button) view.findViewById(R.id.divided_by_ten_button);
        dividedByTenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                divider *= 10;
                updateCurrentText(useBatteryApi);
                setTimesButtonEnabled(divider != 1);
                Log.d(tag, "batteryCurrentDividedByTen: divider=" + divider);
                batteryNameView.animate()
                        .alpha(0f)
                        .setDuration(120)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                batteryNameView.animate().alpha(1f).setDuration(80);
                            }
                        });
            }
        });

        correctedCurrentView = (TextView) view.findViewById(R.id.corrected_battery_current);
        batteryNameView = (TextView) view.findViewById(R.id.battery_name_textview);
        // The first reading and the button state are set only after the text views are found,
        // because updateCurrentText writes to correctedCurrentView.
        updateCurrentText(useBatteryApi);
        setTimesButtonEnabled(divider != 1);

        super.onBindDialogView(view);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // The float divisor is truncated to int for storage; powers of ten from 1 upward are
            // stored exactly.
            editor.putInt("current_divider", (int) divider);
            editor.apply();
        } else {
            // Cancelling restores the saved divisor, so the next time the dialog opens it starts
            // from the stored value, not the discarded one.
            divider = PreferenceManager.getDefaultSharedPreferences(context).getInt("current_divider", 1);
        }
    }
}
