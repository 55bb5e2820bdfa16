/*
 * Runs the key and dispatch paths of PenInputMethodService, started with Robolectric.setupService,
 * through the same TestDevice checks that the activity tests use, with the key codes that apply to
 * an input method.
 */
package com.htc.pen.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** PenInputMethodService as an input method extends it: start-up, keys and forwarding (jobs 9 to 11). */
@RunWith(RobolectricTestRunner.class)
public class PenInputMethodServiceTest {
    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
    }

    @Test
    public void withoutPenFeatureEnableKeysDecidePenTouchesAndButtons() {
        TestDevice.features(false);
        PenInputMethodService service = Robolectric.setupService(PenInputMethodService.class);
        // 44 enables pen events for the service, where the activity uses 45.
        TestDevice.assertEnableKeysDecidePenTouchesAndButtons(service, 44);
    }

    @Test
    public void legacyPenDevicePenKeyQueuesOneButtonPress() {
        TestDevice.legacyPenDevice();
        PenInputMethodService service = Robolectric.setupService(PenInputMethodService.class);
        MotionEvent event = TestDevice.finger(0);
        TestDevice.pressPenKey(service);
        assertEquals(PenEvent.PEN_BUTTON1, PenEvent.PenButton(event));
        // A second read gives 0 because the first read used up the press.
        assertEquals(0, PenEvent.PenButton(event));
    }

    @Test
    public void belowApi11CreationInstallsPenHandlerAndMenuKeysTurnPenEventsOffWhileHeld() {
        TestDevice.features(true);
        // The SDK level drops before setupService, so creation alone installs the handler. The
        // menu keys checked are 209 and 41.
        TestDevice.belowApi11();
        PenInputMethodService service = Robolectric.setupService(PenInputMethodService.class);
        TestDevice.assertPenHandlerBelowApi11(service, 209, 41);
    }

    @Test
    public void penEventsReachTheRegisteredViewUnshifted() {
        TestDevice.features(true);
        PenInputMethodService service = Robolectric.setupService(PenInputMethodService.class);
        // Before registerView, dispatch returns false.
        assertFalse(service.dispatchPenEvent(TestDevice.pen(MotionEvent.ACTION_DOWN, 300)));
        TestDevice.TouchRecorder view = new TestDevice.TouchRecorder(service);
        service.registerView(view);
        assertTrue(service.dispatchPenEvent(TestDevice.pen(MotionEvent.ACTION_DOWN, 300)));
        // Unlike in the activity, the registered view gets the pen Y unshifted: 300 in, 300 out.
        assertEquals(300, view.y, 0);
        assertEquals(1, view.touches);
    }
}
