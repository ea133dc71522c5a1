/*
 * Tests what MainActivity does at launch. Without permissions it opens PermissionActivity. With
 * the bubble up it opens Settings. The notification's restart_service action makes it only close.
 * Otherwise it stores the detected hardware in preferences, chooses a current divider, decides on
 * the welcome help and starts CpuFloat. Each test starts from Phone.reset.
 */
package com.miromex.cpufloat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Phone.reset();
    }

    private Activity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private Activity launch() {
        return launch(new Intent(Phone.app(), MainActivity.class));
    }

    @Test
    public void firstLaunchStoresTheHardwareAndStartsTheBubble() {
        // Permissions are granted so the launch gets past the permission check.
        Phone.grantPermissions();
        Phone.batteryCurrent(-350000);
        Activity activity = launch();

        SharedPreferences prefs = Phone.prefs();
        assertEquals(23801L, prefs.getLong("savedVersionCode", 0));
        assertTrue(prefs.getBoolean("has_gpu_load", false));
        assertEquals(Phone.GPU_BUSY, prefs.getString("gpu_load_file_path", null));
        // A current of -350000 divided by 100 is -3500, within the 8000 limit.
        assertEquals(100, prefs.getInt("current_divider", 0));
        assertFalse(prefs.getBoolean("battery_current", true));
        // Even with the hardware found, the first launch leaves the battery current and GPU load
        // rows off.
        assertFalse(prefs.getBoolean("gpu_load", true));
        // A first launch shows no welcome help.
        assertFalse(CpuFloat.animateOnStart);
        assertEquals(CpuFloat.class.getName(),
                shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void currentDividerBringsChargeAndDischargeWithin8000() {
        Phone.grantPermissions();
        Phone.batteryCurrent(1250000);
        launch();
        // 1250000 divided by 100 is still 12500, above 8000, but divided by 1000 it is 1250.
        assertEquals(1000, Phone.prefs().getInt("current_divider", 0));

        // Clearing everything makes the next launch count as a first launch again.
        Phone.prefs().edit().clear().commit();
        Phone.batteryCurrent(-8000);
        launch();
        // -8000 is already within the limit, so the divider stays 1.
        assertEquals(1, Phone.prefs().getInt("current_divider", 0));

        // Before Lollipop the current is read from the kernel's file, which may hold no number.
        Phone.prefs().edit().clear().commit();
        Phone.write(Phone.CURRENT_NOW, "");
        Phone.beforeLollipop(this::launch);
        assertEquals(23801L, Phone.prefs().getLong("savedVersionCode", 0));
        // With no number to read, no divider is stored and the battery current row stays off,
        // though the launch still saves its version code.
        assertFalse(Phone.prefs().contains("current_divider"));
        assertFalse(Phone.prefs().getBoolean("battery_current", true));
    }

    @Test
    public void welcomeBackHelpOnTheSecondLaunchAndAfterTimeAway() {
        Phone.grantPermissions();
        long now = System.currentTimeMillis();
        // One day in milliseconds.
        long day = 86400000L;
        SharedPreferences prefs = Phone.prefs();

        prefs.edit().putLong("savedVersionCode", 23801L).commit();
        launch();
        assertTrue(CpuFloat.animateOnStart);
        // A later launch sets animateOnStart and records when the app was first used.
        assertTrue(prefs.getLong("first_time", 0) > 0);
        assertEquals(CpuFloat.class.getName(),
                shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());

        // Used within the day, in the first week: no help.
        CpuFloat.animateOnStart = false;
        // First used a day ago and last used twelve hours ago gives no help.
        prefs.edit().putLong("first_time", now - day).putLong("last_used_time", now - day / 2).commit();
        launch();
        assertFalse(CpuFloat.animateOnStart);

        // A day away in the first week, then a week away later on: help each time.
        prefs.edit().putLong("last_used_time", now - 2 * day).commit();
        launch();
        assertTrue(CpuFloat.animateOnStart);
        CpuFloat.animateOnStart = false;
        // First used 30 days ago and away for 8 days brings the help back.
        prefs.edit().putLong("first_time", now - 30 * day).putLong("last_used_time", now - 8 * day).commit();
        launch();
        assertTrue(CpuFloat.animateOnStart);
    }

    @Test
    public void withoutPermissionsItOpensThePermissionScreen() {
        Activity activity = launch();
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Without permissions the bubble service is never started.
        assertNull(shadowOf(Phone.app()).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void whileTheBubbleIsUpItOpensSettings() {
        Phone.grantPermissions();
        // MainActivity reads this static flag as the bubble being up.
        CpuFloat.repositionOnRotate = true;
        Activity activity = launch();
        assertEquals(Settings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Settings.settingsVisible);
        assertNull(shadowOf(Phone.app()).getNextStartedService());
    }

    @Test
    public void theNotificationsRestartActionOnlyCloses() {
        Phone.grantPermissions();
        Activity activity = launch(new Intent(Phone.app(), MainActivity.class).setAction("restart_service"));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(Phone.app()).getNextStartedService());
        // The restart action finishes before anything is stored, so no version code is saved.
        assertEquals(0, Phone.prefs().getLong("savedVersionCode", 0));
    }
}
