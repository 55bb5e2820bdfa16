package com.htc.pen.compat;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.FeatureInfo;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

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

    static KeyEvent key(int action, int keyCode, int scanCode, int meta) {
        return new KeyEvent(0, 0, action, keyCode, 0, meta, 0, scanCode);
    }

    static KeyEvent key(int action, int keyCode) {
        return key(action, keyCode, 0, 0);
    }

    /** The pen key: forward delete with its scan code and meta state, released as right control. */
    static KeyEvent penKeyDown() {
        return key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL, 544, 2560);
    }

    static KeyEvent penKeyUp() {
        return key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_RIGHT, 555, 512);
    }
}
