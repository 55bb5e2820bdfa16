/*
 * Drives PenEventActivity through Robolectric's activity controller on devices set up by
 * TestDevice, then checks what its key handling and pen dispatch leave in the compat PenEvent
 * helpers and in the fields of com.htc.pen.PenEvent. Each test sets the device's features or
 * product before building the activity, and the order of the create, start, resume and pause calls
 * is part of what each test checks.
 */
package com.htc.pen.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/** PenEventActivity as an app extends it: start-up, keys and forwarding (jobs 6 to 8). */
@RunWith(RobolectricTestRunner.class)
public class PenEventActivityTest {
    @Before
    public void setUp() throws Exception {
        // Static pen state lives on from one test to the next, so it is cleared before each device
        // is set up.
        TestDevice.reset();
    }

    @Test
    public void sdkProductIsNoLegacyPenDevice() {
        TestDevice.features(false);
        // This is close to the legacy pen product name but is not it, so the 0x200 meta bit on a
        // finger touch must not count as a pen mark.
        ShadowBuild.setProduct("GH-I7sdk");
        Robolectric.buildActivity(PenEventActivity.class).setup();
        assertFalse(PenEvent.isPenEvent(TestDevice.finger(0x200)));
    }

    @Test
    public void belowApi11ResumeInstallsPenHandlerAndMenuKeysTurnPenEventsOffWhileHeld() {
        TestDevice.features(true);
        ActivityController<PenEventActivity> controller = Robolectric.buildActivity(PenEventActivity.class).create().start();
        // The SDK level drops only after create and start, so the assertions show that resume
        // installs the handler and turns pen events on.
        TestDevice.belowApi11();
        PenEventActivity activity = controller.resume().get();
        TestDevice.assertPenHandlerBelowApi11(activity, 116, 41);
    }

    @Test
    public void penKeyQueuesOneButtonPressThatPauseDrops() {
        TestDevice.legacyPenDevice();
        ActivityController<PenEventActivity> controller = Robolectric.buildActivity(PenEventActivity.class).setup();
        PenEventActivity activity = controller.get();
        MotionEvent event = TestDevice.pen(MotionEvent.ACTION_DOWN, 0);
        TestDevice.pressPenKey(activity);
        // One PenButton read hands out the queued press, and the next read of the same event gives
        // 0.
        assertEquals(PenEvent.PEN_BUTTON1, PenEvent.PenButton(event));
        assertEquals(0, PenEvent.PenButton(event));

        // This event has the pen key's scan code but meta state 0 instead of 2560, so no press is
        // queued.
        activity.onKeyDown(KeyEvent.KEYCODE_FORWARD_DEL,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL, 0, 0, 0, 544));
        assertEquals(0, PenEvent.PenButton(event));
        TestDevice.pressPenKey(activity);
        controller.pause().resume();
        assertEquals(0, PenEvent.PenButton(event));
    }

    @Test
    public void backIsTakenOnItsFirstPress() {
        TestDevice.features(true);
        PenEventActivity activity = Robolectric.buildActivity(PenEventActivity.class).setup().get();
        assertTrue(TestDevice.press(activity, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void penEventsReachTheContentViewShiftedUpByTheScreenAreaAboveIt() {
        TestDevice.features(true);
        PenEventActivity activity = Robolectric.buildActivity(PenEventActivity.class).setup().get();
        // Before setContentView is given a view, dispatch returns false.
        assertFalse(activity.dispatchPenEvent(TestDevice.pen(MotionEvent.ACTION_DOWN, 300)));

        TestDevice.TouchRecorder view = new TestDevice.TouchRecorder(activity);
        activity.setContentView(view);
        ShadowLooper.idleMainLooper();
        assertTrue(com.htc.pen.PenEvent.enabled);
        assertSame(activity, com.htc.pen.PenEvent.enabledFor);
        // The shift is the display height less the view's height. With an 800 display and a 760
        // view, above is 40, so a pen Y of 300 reaches the view as 260.
        int above = activity.getWindowManager().getDefaultDisplay().getHeight() - view.getHeight();
        assertTrue(above > 0);
        assertTrue(activity.dispatchPenEvent(TestDevice.pen(MotionEvent.ACTION_DOWN, 300)));
        assertEquals(300 - above, view.y, 0);
        assertEquals(1, view.touches);

        // After the turn to landscape is passed to the activity, the shift is measured again and
        // must follow the new layout.
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        above = activity.getWindowManager().getDefaultDisplay().getHeight() - view.getHeight();
        activity.dispatchPenEvent(TestDevice.pen(MotionEvent.ACTION_DOWN, 300));
        assertEquals(300 - above, view.y, 0);
    }
}
