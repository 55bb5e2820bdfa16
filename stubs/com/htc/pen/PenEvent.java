/*
 * Stand-in for the device platform's pen class, which the library reaches only by reflection.
 * It is compiled for the tests and the example, never into the library, and holds only the
 * members that the library looks up. It keeps what it was told and does nothing else.
 */
package com.htc.pen;

import android.app.Activity;
import android.content.Context;

public class PenEvent {
    /** Whether the platform's pen events are on, and for which context. */
    public static boolean enabled;
    public static Context enabledFor;
    /** The context installed as the platform's pen handler, or null. */
    public static Context handler;

    public static void enablePenEvent(Activity activity, boolean penOn) {
        enablePenEvent((Context) activity, penOn);
    }

    public static void enablePenEvent(Context context, boolean penOn) {
        enabled = penOn;
        enabledFor = context;
    }

    public static void setPenEventHandler(Activity activity, boolean install) {
        setPenEventHandler((Context) activity, install);
    }

    public static void setPenEventHandler(Context context, boolean install) {
        handler = install ? context : null;
    }
}
