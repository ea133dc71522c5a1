/*
 * Shows a dialog after a crash that cannot be dismissed without choosing a button. The negative
 * button finishes this activity, first reopening MainActivity when the launching intent carries
 * from_main set to true. The positive button wipes the app's stored data and then finishes.
 */
package com.miromex.cpufloat;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class CrashActivity extends Activity {

    private final String tag = CrashActivity.class.getSimpleName();
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // setCancelable(false) means back presses and outside taps cannot close the dialog, so the
        // user must pick one of the two buttons.
        dialogBuilder.setTitle(R.string.crash_dialog_title)
                .setMessage(R.string.crash_dialog_message).setCancelable(false)
                .create();
        dialogBuilder.setNegativeButton(R.string.crash_dialog_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The null check guards the extra lookup; without a from_main flag of true, only
                // finish runs.
                if (getIntent() != null && getIntent().getBooleanExtra("from_main", false)) {
                    startActivity(new Intent(CrashActivity.this, MainActivity.class));
                }
                finish();
            }
        });
        dialogBuilder.setPositiveButton(R.string.crash_dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On KitKat and later, clearApplicationUserData erases all of the app's data and
                // ends its process; earlier versions only clear the default shared preferences.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
                }
                else {
                    PreferenceManager.getDefaultSharedPreferences(CrashActivity.this).edit().clear().apply();
                }
                finish();
            }
        });
        // show() builds the dialog with both buttons and displays it over this activity's layout.
        dialogBuilder.show();
    }

}
