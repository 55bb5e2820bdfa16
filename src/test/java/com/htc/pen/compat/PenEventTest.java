/*
 * Checks the static helpers of the compat PenEvent on three kinds of device set up by TestDevice:
 * one with the pen feature, a legacy pen product and a legacy touch model. Each device test sets
 * up the device before start builds an activity, and the helpers' rule for telling pen touches
 * from finger touches changes with the device.
 */
package com.htc.pen.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The static helpers that apps call (jobs 1 to 5), on each device kind that they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PenEventTest {
    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
    }

    private static PenEventActivity start() {
        return Robolectric.buildActivity(PenEventActivity.class).setup().get();
    }

    @Test
    public void penDeviceTellsPenTouchesBySourceAndButtonsByMetaState() {
        TestDevice.features(true);
        start();
        assertTrue(PenEvent.isPenEvent(TestDevice.pen(MotionEvent.ACTION_DOWN, 100)));
        assertFalse(PenEvent.isPenEvent(TestDevice.finger(0x200)));
        // On a pen-feature device the button value is PEN_BUTTON_NONE plus the event's meta state,
        // so an ALT meta state adds META_ALT_ON to it.
        assertEquals(PenEvent.PEN_BUTTON_NONE + KeyEvent.META_ALT_ON, PenEvent.PenButton(
                TestDevice.motion(MotionEvent.ACTION_DOWN, 0, KeyEvent.META_ALT_ON, PenEvent.SOURCE_PEN_TOUCHSCREEN, 1)));
    }

    @Test
    public void legacyPenDeviceTellsPenTouchesByMetaBit() {
        TestDevice.legacyPenDevice();
        start();
        // Here the 0x200 meta bit marks a pen touch even on a finger-source event.
        assertTrue(PenEvent.isPenEvent(TestDevice.finger(0x200)));
        assertFalse(PenEvent.isPenEvent(TestDevice.finger(0)));
    }

    @Test
    public void legacyTouchDeviceTellsPenTouchesByZeroTouchMajor() {
        TestDevice.legacyTouchDevice();
        start();
        // A touch major of 0 marks a pen touch. finger() gives a touch major of 1, so its event
        // does not count.
        assertTrue(PenEvent.isPenEvent(TestDevice.motion(MotionEvent.ACTION_DOWN, 100, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)));
        assertFalse(PenEvent.isPenEvent(TestDevice.finger(0)));
    }

    @Test
    public void penActionFollowsTheAction() {
        // No device is set up and no activity is started, so the action alone decides the result.
        assertEquals(PenEvent.PEN_ACTION_MOVE, PenEvent.PenAction(TestDevice.pen(MotionEvent.ACTION_MOVE, 0)));
    }

    @Test
    public void withoutPenFeatureEnableKeysDecidePenTouchesAndButtons() {
        TestDevice.features(false);
        // 45 is the key that enables pen events for an activity, while the input method test uses
        // 44.
        TestDevice.assertEnableKeysDecidePenTouchesAndButtons(start(), 45);
    }

    @Test
    public void hasPenEventFollowsTheSystemFeature() {
        TestDevice.features(false);
        // hasPenEvent is asked once before the pen feature is added and once after, with no
        // activity started.
        assertFalse(PenEvent.hasPenEvent(RuntimeEnvironment.getApplication()));
        TestDevice.features(true);
        assertTrue(PenEvent.hasPenEvent(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void enablePenEventTurnsThePlatformPenEventsOnAndOff() {
        TestDevice.features(true);
        PenEventActivity activity = start();
        PenEvent.enablePenEvent(activity, true);
        assertTrue(com.htc.pen.PenEvent.enabled);
        assertSame(activity, com.htc.pen.PenEvent.enabledFor);
        PenEvent.enablePenEvent(activity, false);
        assertFalse(com.htc.pen.PenEvent.enabled);
    }
}
