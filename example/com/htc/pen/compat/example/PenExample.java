/*
 * An example of an app that uses the library, run under Robolectric as the Android host:
 *
 *     mvn -B test -Dtest=PenExample
 *
 * It is compiled with the tests but is not one of them, and it asserts nothing: it prints what
 * the app's view sees of each pen event.
 */
package com.htc.pen.compat.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.FeatureInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.htc.pen.compat.PenEvent;
import com.htc.pen.compat.PenEventActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PenExample {
    /** The example app: a view as its content, which prints each pen event that reaches it. */
    public static class DrawActivity extends PenEventActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            View canvas = new View(this);
            canvas.setOnTouchListener((view, event) -> {
                System.out.println("isPenEvent=" + PenEvent.isPenEvent(event) + " PenAction=" + PenEvent.PenAction(event)
                        + " PenButton=" + PenEvent.PenButton(event) + " y=" + event.getY());
                return true;
            });
            setContentView(canvas);
        }
    }

    @Test
    public void run() {
        // The host's part: a device with the pen feature, the app started on it, then the pen.
        FeatureInfo pen = new FeatureInfo();
        pen.name = "android.hardware.touchscreen.pen";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(pen);
        DrawActivity activity = Robolectric.buildActivity(DrawActivity.class).setup().get();

        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL, 0, 2560, 0, 544));
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(0, 10 * i, actions[i], 100, 200 + 20 * i, 0);
            event.setSource(PenEvent.SOURCE_PEN_TOUCHSCREEN);
            activity.dispatchPenEvent(event);
        }
    }
}
