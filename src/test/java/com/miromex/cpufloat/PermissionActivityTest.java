/*
 * Drives PermissionActivity under Robolectric through its two grants in order: first the overlay
 * grant through the system's overlay settings screen, then the storage permission through a
 * runtime request, ending in MainActivity once both hold. Each test sets the shadowed overlay flag
 * and the rationale answer before open() builds the activity, because the activity reads them as
 * it starts. A test then feeds results back with receiveResult or answerStorage and checks the
 * dialog shown through dialog(). The denial paths cover the rationale dialog and the
 * permanent-denial dialog with its app-details and close buttons.
 */
package com.miromex.cpufloat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /**
     * The runtime permission asked for after the overlay grant; the rationale stub and the storage
     * answers here are both keyed on it.
     */
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    @Before
    public void setUp() {
        // Each test starts with the overlay grant missing, so open() first sends the user to the
        // overlay settings screen unless the test grants it beforehand.
        ShadowSettings.setCanDrawOverlays(false);
    }

    private static PermissionActivity open() {
        // setup() runs create, start and resume, so whatever the activity launches or shows on
        // start is already recorded by the shadows when this returns.
        return Robolectric.buildActivity(PermissionActivity.class).setup().get();
    }

    private static void rationale(boolean show) {
        // Sets what shouldShowRequestPermissionRationale answers for storage: true leads to the
        // explanatory Storage dialog, and false to the dialog for a denial that will not be asked
        // again.
        shadowOf(Phone.app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, show);
    }

    private static void answerStorage(PermissionActivity activity, int result) {
        // Calls the activity's result callback directly with request code 1 and a single storage
        // result, so no system permission dialog is involved.
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{result});
    }

    private static AlertDialog dialog(String title) {
        // Takes the most recently shown AlertDialog and checks that it is open with the given
        // title, so one call both asserts which dialog appeared and hands it back for a button
        // press.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void asksForTheOverlayThenStorageThenOpensMainActivity() {
        PermissionActivity activity = open();
        // With the overlay flag false from setUp, starting the activity launches the overlay
        // settings screen for this package and waits for its result.
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:com.miromex.cpufloat", overlay.intent.getDataString());

        // The grant is set before the result comes back, and the result code is CANCELED; the flow
        // still moves on to the storage request, so the activity decides by the flag and not by
        // the code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granting storage completes both grants, so the activity hands over to MainActivity and
        // finishes itself.
        answerStorage(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOverlayStillDeniedAsksAgainThroughADialog() {
        PermissionActivity activity = open();
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen came back with the flag still false, so instead of moving on, the
        // activity shows a dialog whose positive button reopens the overlay screen.
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        Phone.press(dialog("Draw over other apps"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aDenialShowsTheRationaleThenAsksAgain() {
        ShadowSettings.setCanDrawOverlays(true);
        // With the overlay already granted and rationale true, the activity explains storage
        // first, and the request follows the dialog's positive button.
        rationale(true);
        PermissionActivity activity = open();
        Phone.press(dialog("Storage"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial while the rationale is still wanted brings the same Storage dialog back, so the
        // user can be asked again.
        answerStorage(activity, PackageManager.PERMISSION_DENIED);
        dialog("Storage");
    }

    @Test
    public void aDenialForGoodOpensTheAppDetails() {
        ShadowSettings.setCanDrawOverlays(true);
        // With rationale false, a denial is taken as final, so the activity offers the app's
        // details screen instead of asking again.
        rationale(false);
        PermissionActivity activity = open();
        answerStorage(activity, PackageManager.PERMISSION_DENIED);
        // Clears the launches recorded so far, so the next started activity read below is the one
        // the dialog's button starts.
        shadowOf(Phone.app()).clearNextStartedActivities();
        Phone.press(dialog("Storage permission denied"), DialogInterface.BUTTON_POSITIVE);
        Intent details = shadowOf(activity).getNextStartedActivity();
        // The positive button opens the system's application details settings for this package and
        // finishes the activity.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:com.miromex.cpufloat", details.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theNegativeButtonShowsAToastAndCloses() {
        ShadowSettings.setCanDrawOverlays(true);
        PermissionActivity activity = open();
        // No rationale stub is set, so the answer is false and a denial reaches the
        // permanent-denial dialog; its negative button explains with a toast and finishes the
        // activity.
        answerStorage(activity, PackageManager.PERMISSION_DENIED);
        Phone.press(dialog("Storage permission denied"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("CpuFloat cannot run without these permissions", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withBothGrantedItOpensMainActivity() {
        // With both grants in place before start, the activity goes straight to MainActivity.
        Phone.grantPermissions();
        PermissionActivity activity = open();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
