/*
 * Tests the crash path. The first test checks that the service's uncaught-exception handler starts
 * CrashActivity, clears the task and sets the crash flag. The others check the two buttons of the
 * dialog CrashActivity shows. The JVM's default handler is saved when the test object is built and
 * restored after each test, because the first test replaces it.
 */
package com.miromex.cpufloat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CrashActivityTest {

    /**
     * The test's default handler throws this in place of ending the process, so the test can catch
     * it and go on.
     */
    private static final class ProcessKilled extends RuntimeException {
    }

    /**
     * Read at construction, before any test replaces the default handler.
     */
    private final Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
    }

    /**
     * The from_main extra decides whether closing the crash screen goes back to MainActivity.
     */
    private static Activity crashScreen(boolean fromMain) {
        Intent intent = new Intent(Phone.app(), CrashActivity.class).putExtra("from_main", fromMain);
        return Robolectric.buildActivity(CrashActivity.class, intent).setup().get();
    }

    @Test
    public void theServicesUncaughtExceptionHandlerOpensTheCrashScreen() {
        Phone.reset();
        // The platform's own handler ends the process; here it stops the call instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            throw new ProcessKilled();
        });
        // The service is launched only after the throwing handler is installed, so the handler it
        // sets passes crashes on to that one, which ends the call below.
        Phone.launch();
        // Earlier started activities are cleared so the next one read is the crash screen.
        shadowOf(Phone.app()).clearNextStartedActivities();
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the platform's handler was not called");
        } catch (ProcessKilled expected) {
            // the process would end here
        }
        Intent crash = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        assertTrue((crash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The crash flag is checked only after queued work has run.
        Phone.idle(1);
        assertTrue(Phone.prefs().getBoolean("crash", false));
    }

    @Test
    public void closeReopensMainActivityOnlyWhenStartedFromIt() {
        Activity activity = crashScreen(true);
        Phone.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = crashScreen(false);
        Phone.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // When the screen was not opened from MainActivity, Close starts nothing and only
        // finishes.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetClearsTheAppsData() {
        Activity activity = crashScreen(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog cannot be cancelled, so only its two buttons leave it.
        assertFalse(shadowOf(dialog).isCancelable());
        Phone.press(dialog, DialogInterface.BUTTON_POSITIVE);
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The positive button clears the app's user data through ActivityManager and finishes the
        // activity.
        assertTrue(shadowOf(activityManager).isApplicationUserDataCleared());
        assertTrue(activity.isFinishing());
    }
}
