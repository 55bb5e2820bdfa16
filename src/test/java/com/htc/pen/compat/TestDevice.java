package com.htc.pen.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** Sets up the device that a test runs on, and the events that it sends. */
final class TestDevice {
    private TestDevice() {
    }

    /** Clears the pen state that Robolectric keeps from one test to the next. */
    static void reset() throws IllegalAccessException {
        for (Field field : PenEvent.class.getDeclaredFields()) {
            if (!Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.setBoolean(null, false);
            }
        }
        com.htc.pen.PenEvent.enabled = false;
        com.htc.pen.PenEvent.enabledFor = null;
        com.htc.pen.PenEvent.handler = null;
    }

    /** A device that lists a touch screen, and the pen feature when asked. */
    static void features(boolean pen) {
        for (String name : pen ? new String[] {"android.hardware.touchscreen", "android.hardware.touchscreen.pen"}
                : new String[] {"android.hardware.touchscreen"}) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(feature);
        }
    }

    static void legacyPenDevice() {
        features(false);
        ShadowBuild.setProduct("GH-I7000");
    }

    static void legacyTouchDevice() {
        features(false);
        ShadowBuild.setModel("Pad T10");
    }

    static void belowApi11() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
    }

    static MotionEvent motion(int action, float y, int meta, int source, float touchMajor) {
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.y = y;
        coords.touchMajor = touchMajor;
        return MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()},
                new MotionEvent.PointerCoords[] {coords}, meta, 0, 1, 1, 0, 0, source, 0);
    }

    static MotionEvent pen(int action, float y) {
        return motion(action, y, 0, PenEvent.SOURCE_PEN_TOUCHSCREEN, 1);
    }

    static MotionEvent finger(int meta) {
        return motion(MotionEvent.ACTION_DOWN, 100, meta, InputDevice.SOURCE_TOUCHSCREEN, 1);
    }

    static boolean press(KeyEvent.Callback target, int keyCode) {
        return target.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    static void release(KeyEvent.Callback target, int keyCode) {
        target.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** The pen key: forward delete with its scan code and meta state, released as right control. */
    static void pressPenKey(KeyEvent.Callback target) {
        target.onKeyDown(KeyEvent.KEYCODE_FORWARD_DEL,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL, 0, 2560, 0, 544));
        target.onKeyUp(KeyEvent.KEYCODE_CTRL_RIGHT,
                new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_RIGHT, 0, 512, 0, 555));
    }

    /**
     * Without the pen feature: every touch counts as a pen touch, and buttons 8 and 9 as pen
     * buttons, only while a key that enables pen events is held.
     */
    static void assertEnableKeysDecidePenTouchesAndButtons(KeyEvent.Callback target, int enableKey) {
        MotionEvent event = finger(0);
        press(target, 8);
        assertFalse(PenEvent.isPenEvent(event));
        assertEquals(PenEvent.PEN_BUTTON_NONE, PenEvent.PenButton(event));
        release(target, 8);

        press(target, enableKey);
        press(target, 8);
        assertTrue(PenEvent.isPenEvent(event));
        assertEquals(PenEvent.PEN_BUTTON1, PenEvent.PenButton(event));
        release(target, 8);
        press(target, 9);
        assertEquals(PenEvent.PEN_BUTTON2, PenEvent.PenButton(event));
        release(target, 9);
        release(target, enableKey);
        assertFalse(PenEvent.isPenEvent(event));
        assertEquals(PenEvent.PEN_BUTTON_NONE, PenEvent.PenButton(event));
    }

    /**
     * Below API 11: the target has the platform's pen events on and is their handler, and each
     * menu key turns them off while it is held.
     */
    static <T extends Context & KeyEvent.Callback> void assertPenHandlerBelowApi11(T target, int... menuKeys) {
        assertTrue(com.htc.pen.PenEvent.enabled);
        assertSame(target, com.htc.pen.PenEvent.enabledFor);
        assertSame(target, com.htc.pen.PenEvent.handler);
        for (int menu : menuKeys) {
            press(target, menu);
            assertFalse(com.htc.pen.PenEvent.enabled);
            release(target, menu);
            assertTrue(com.htc.pen.PenEvent.enabled);
        }
    }

    /** A view that keeps the Y of the last touch that it handled, and counts its touches. */
    static final class TouchRecorder extends View {
        float y;
        int touches;

        TouchRecorder(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            y = event.getY();
            touches++;
            return true;
        }
    }
}
