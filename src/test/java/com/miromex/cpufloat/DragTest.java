/*
 * Tests dragging the floating bubble by sending touch events straight to its view. A press slides
 * in the close and settings targets, and moving onto one arms it. Releasing over a target acts on
 * it, while releasing anywhere else saves the position and slides the targets away. setUp turns
 * vibration on so arming can be checked by its 25 ms pulse. The last test checks the table lookup
 * in LookupInterpolator directly.
 */
package com.miromex.cpufloat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DragTest {

    /**
     * The controller is kept so a test can restart the service or destroy it.
     */
    private ServiceController<CpuFloat> controller;
    private CpuFloat service;

    @Before
    public void setUp() {
        Phone.reset();
        Phone.prefs().edit().putBoolean("vibrate", true).commit();
        controller = Phone.launch();
        service = controller.get();
    }

    /**
     * Builds a one-pointer event at (x, y) with the same down and event time, dispatches it to the
     * bubble, then recycles it.
     */
    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        CpuFloat.floatingView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Puts a finger on the bubble and waits for the close and settings targets to slide in. */
    private void pressBubble() {
        // One idle lets the slide-in finish, leaving the target holder a third of the screen
        // height above its rest position.
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        Phone.idle(1);
        assertNotNull(CpuFloat.mDeleteView);
        assertEquals(View.VISIBLE, CpuFloat.mDeleteView.getVisibility());
        assertEquals(-service.thirdScreenHeight, (int) service.mDeleteIconHolder.getY());
    }

    @Test
    public void releasedOverTheCloseTargetTheBubbleShrinksClosesSettingsAndStops() {
        // A Settings screen is open so the test can see that closing the bubble finishes it too.
        Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
        pressBubble();
        // Adding targetMargin to the close icon's origin puts the finger inside the target, which
        // arms it, shows its text, dims the screen to 0.6 and vibrates for 25 ms.
        touch(MotionEvent.ACTION_MOVE, service.deleteIconX + service.targetMargin, service.deleteIconY + service.targetMargin);
        assertTrue(service.closeTargetArmed);
        assertEquals(View.VISIBLE, service.closeText.getVisibility());
        assertEquals(0.6f, service.mDeleteLayoutParams.dimAmount, 0.001f);
        assertEquals(25L, shadowOf(service.getSystemService(android.os.Vibrator.class)).getMilliseconds());

        touch(MotionEvent.ACTION_UP, service.deleteIconX + service.targetMargin, service.deleteIconY + service.targetMargin);
        Phone.idle(1);
        // Release over the close target shrinks the bubble to scale 0, finishes Settings and stops
        // the service.
        assertEquals(0f, CpuFloat.floatingView.getScaleX(), 0.001f);
        assertTrue(settings.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // Destroying the service clears the static bubble view.
        assertNull(CpuFloat.floatingView);
    }

    @Test
    public void releasedOverTheSettingsTargetSettingsOpen() {
        pressBubble();
        touch(MotionEvent.ACTION_MOVE, service.settingsIconX + service.targetMargin, service.settingsIconY + service.targetMargin);
        assertTrue(service.settingsTargetArmed);
        assertEquals(View.VISIBLE, service.preferencesText.getVisibility());

        touch(MotionEvent.ACTION_UP, service.settingsIconX + service.targetMargin, service.settingsIconY + service.targetMargin);
        // Release over the settings target opens MainActivity, marks Settings as visible, removes
        // the targets and leaves the service running.
        Intent opened = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(Settings.settingsVisible);
        Phone.idle(1);
        assertNull(CpuFloat.mDeleteView);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // MainActivity, with the bubble up, hands on to Settings.
        Activity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void releasedElsewhereThePositionIsSavedAndTheTargetsSlideAway() {
        int x = service.floatLayoutParams.x;
        int y = service.floatLayoutParams.y;
        pressBubble();
        // Moving from (20, 20) to (50, 60) is a shift of 30 and 40, which is added to the bubble's
        // position.
        touch(MotionEvent.ACTION_MOVE, 50, 60);
        assertEquals(x + 30, service.floatLayoutParams.x);
        assertEquals(y + 40, service.floatLayoutParams.y);
        assertFalse(service.closeTargetArmed || service.settingsTargetArmed);

        int[] location = new int[2];
        CpuFloat.floatingView.getLocationOnScreen(location);
        touch(MotionEvent.ACTION_UP, 50, 60);
        assertEquals(location[0], Phone.prefs().getInt("x_coor", -1));
        // The saved x is the on-screen x. The saved y leaves out the status bar, so it is the
        // on-screen y minus statusBarHeight.
        assertEquals(location[1] - service.statusBarHeight, Phone.prefs().getInt("y_coor", -1));
        Phone.idle(1);
        assertEquals(0, (int) service.mDeleteIconHolder.getY());
        assertEquals(View.GONE, CpuFloat.mDeleteView.getVisibility());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aBarPlacementSnapsBackToItsBar() {
        Phone.prefs().edit().putBoolean("statusbar", true).putString("listPref", "cpu").commit();
        Phone.restart(controller, "restart");
        pressBubble();
        touch(MotionEvent.ACTION_MOVE, 20, 420);
        // During the drag the bubble follows the finger down 400 pixels, even in the status-bar
        // placement.
        assertEquals(400, service.floatLayoutParams.y);
        touch(MotionEvent.ACTION_UP, 20, 420);
        Phone.idle(1);
        // On release the bar placement puts it back at y 0.
        assertEquals(0, service.floatLayoutParams.y);
    }

    @Test
    public void theSlideInInterpolatesItsTableAndClampsItsEnds() {
        // Five values give four steps of 0.25 each. The last value is lower than the one before,
        // so the lookup takes the table as given.
        LookupInterpolator table = new LookupInterpolator(new float[]{0f, 0.5f, 0.6f, 1f, 0.2f}) {
        };
        assertEquals(0f, table.getInterpolation(-1f), 0f);
        // Above 1 the result is 1 even though the table ends at 0.2, so inputs outside 0 to 1
        // return 0 or 1 and never a table value.
        assertEquals(1f, table.getInterpolation(1.5f), 0f);
        // 0.6 lies 0.4 of the way from the third value to the fourth.
        assertEquals(0.76f, table.getInterpolation(0.6f), 0.0001f);
        // 0.96 lies 0.84 of the way through the last step, from 1 down to 0.2, giving 1 − 0.8 ×
        // 0.84 = 0.328, the same as the expression written.
        assertEquals(0.2f + 0.8f * 0.04f / 0.25f, table.getInterpolation(0.96f), 0.0001f);
    }
}
