/*
 * Tests the help spotlight that the service shows when it starts with animateOnStart set. setUp
 * stores a saved version code so the launch counts as a later one, then launches the service. The
 * tests check that the spotlight settles around the bubble, that the first touch on the bubble
 * removes it, and that the back key fades it out.
 */
package com.miromex.cpufloat;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private CpuFloat service;

    @Before
    public void setUp() {
        Phone.reset();
        // A launch after the first: MainActivity asks for the welcome-back help.
        Phone.prefs().edit().putLong("savedVersionCode", 23801L).commit();
        service = Phone.launch().get();
        assertTrue(CpuFloat.animateOnStart);
    }

    @Test
    public void theSpotlightZoomsInSettlesAndTheFirstTouchZoomsItAway() {
        assertNotNull(service.mHelpView);
        TransparentCircle circle = service.transparentCircle;
        // The circle is centred on the service's centerX and stays at least 200 wide in radius.
        assertEquals(service.centerX, circle.centerX, 0.001f);
        assertTrue(circle.radius >= 200f);
        assertTrue(CpuFloat.helpShown);
        assertEquals(1f, service.mHelpView.findViewById(R.id.help_1_textView).getAlpha(), 0.001f);
        // Zoomed from 8 to 0.9, then settled back to 1 once the text faded in.
        assertEquals(1f, service.mHelpView.getScaleX(), 0.001f);

        long now = SystemClock.uptimeMillis();
        // The first touch removes the help view and the circle and shows mHelpTV, while the
        // targets still slide in as for any press.
        CpuFloat.floatingView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        Phone.idle(1);
        assertNull(service.mHelpView);
        assertNull(service.transparentCircle);
        assertEquals(View.VISIBLE, service.mHelpTV.getVisibility());
        assertEquals(-service.thirdScreenHeight, (int) service.mDeleteIconHolder.getY());
    }

    @Test
    public void theBackKeyFadesIt() {
        View help = service.mHelpView;
        // The circle consumes the back key's release, and after one idle the help view is faded
        // out and gone.
        assertTrue(service.transparentCircle.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        Phone.idle(1);
        assertEquals(0f, help.getAlpha(), 0.001f);
        assertEquals(View.GONE, help.getVisibility());
    }
}
