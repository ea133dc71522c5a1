/*
 * Walks the user through two grants on Marshmallow and later, drawing over other apps and then
 * reading external storage, and returns to MainActivity once both are held. The overlay grant goes
 * through the system settings screen and is checked again in onActivityResult. The storage grant
 * goes through the runtime request and is judged in onRequestPermissionsResult. When a grant is
 * refused, a dialog that cannot be dismissed retries, explains or opens the app's details page;
 * its negative button shows a toast and ends the activity.
 */
package com.miromex.cpufloat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionActivity extends Activity {


    /**
     * These action codes tell showPermissionDialog what its positive button does. storageAction is
     * also the request code given to requestPermissions, so onRequestPermissionsResult matches on
     * it.
     */
    private final int storageAction = 1;
    private final int overlayAction = 2;
    private final int settingsAction = 3;
    private final int retryAction = 1;
    private final String tag = PermissionActivity.class.getSimpleName();


    /**
     * The fixed request code 123467 must match the one checked in onActivityResult, which is where
     * the overlay grant is checked again after the user returns.
     */
    private void requestOverlayPermission() {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 123467);
        overridePendingTransition(R.anim.scale_up, R.anim.scale_down);
    }
    /**
     * Builds a dialog whose positive button runs the step named by action again and whose negative
     * button gives up. setCancelable(false) forces one of the two, so the flow always either
     * continues or ends.
     */
    private void showPermissionDialog(String title, Spanned message, final int action) {
        String positiveText;
        // The storage prompt uses the platform's yes label; the overlay and settings prompts use
        // the app's own label.
        if (action == storageAction) {
            positiveText = getString(android.R.string.yes);
        } else {
            positiveText = getString(R.string.permission_notification_positive);
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.DialogTheme);
        alert.setCancelable(false);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (action) {
                    case overlayAction:
                        requestOverlayPermission();
                        break;
                    case storageAction:
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storageAction);
                        overridePendingTransition(R.anim.scale_up, R.anim.scale_down);
                        break;
                    // Reached when storage was refused and the system will no longer show its
                    // request. The activity finishes because the grant must then be made on the
                    // app details page, outside this flow.
                    case settingsAction:
                        Intent settingsIntent = new Intent();
                        settingsIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(settingsIntent);
                        overridePendingTransition(R.anim.scale_up, R.anim.scale_down);
                        finish();
                        break;
                }
            }
        });
        alert.setNegativeButton(getString(R.string.permission_notification_negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Toast.makeText(PermissionActivity.this, R.string.permission_toast, Toast.LENGTH_LONG).show();
                finish();
                overridePendingTransition(R.anim.scale_up, R.anim.scale_down);
            }
        });

        alert.create().show();
    }


    /**
     * MainActivity repeats the permission check, so returning there with both grants lets it
     * continue with its normal startup.
     */
    private void launchMainActivity() {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        startActivity(mainActivityIntent);
        finish();
    }

    /**
     * Shows the explanation dialog first only when the system reports that a rationale is due,
     * such as after an earlier denial; otherwise it asks directly. If storage is already granted,
     * it goes straight to MainActivity.
     */
    private void requestStoragePermission() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.permission_dialog_storage_title), Html.fromHtml(getString(R.string.permission_dialog_storage_message)), storageAction);
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storageAction);
            }
        } else {
            launchMainActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called when the user comes back from the overlay settings screen. The result code is
        // ignored and the grant is checked directly.
        if (requestCode == 123467) {
            if (!android.provider.Settings.canDrawOverlays(this)){
                showPermissionDialog(getString(R.string.permission_dialog_overlay_title), Html.fromHtml(getString(R.string.permission_dialog_overlay_message)), overlayAction);
            } else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestStoragePermission();
            } else {
                launchMainActivity();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        // Overlay is asked for before storage. Storage is requested only once overlay is granted,
        // either here or in onActivityResult.
        if (!android.provider.Settings.canDrawOverlays(this)) {
            requestOverlayPermission();
        } else {
            requestStoragePermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A grant goes on to MainActivity. A denial that still allows a rationale shows the
        // explanation again with a retry. Otherwise the dialog points to the app's settings page.
        switch (requestCode) {
            case storageAction: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchMainActivity();
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)){
                    showPermissionDialog(getString(R.string.permission_dialog_storage_title), Html.fromHtml(getString(R.string.permission_dialog_storage_message)), storageAction);
                } else {
                    showPermissionDialog(getString(R.string.permission_dialog_storage_settings_title), Html.fromHtml(getString(R.string.permission_dialog_storage_settings_message)), settingsAction);
                }
            }
        }
    }
}
