/*
 * Keeps process-wide pen state in static fields and classifies MotionEvents against it. The
 * package-private setters are driven by the key and lifecycle handlers of PenEventActivity and
 * PenInputMethodService. What isPenEvent and PenButton return therefore depends on which keys were
 * last pressed or released, and every activity and service in the process shares one copy.
 */
package com.htc.pen.compat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.view.MotionEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PenEvent {
    private static boolean noPenFeature;
    private static boolean penEventEnabled;
    private static boolean button1Pressed;
    private static boolean button2Pressed;

    private static boolean legacyPenDevice;
    private static boolean penKeyDown;
    /**
     * One-shot flag set by the pen key press; on a legacy pen device the first PenButton call
     * consumes it.
     */
    private static boolean pendingButton1;
    private static boolean legacyTouchDevice;

    public static final int PEN_ACTION_DOWN = 30;
	public static final int PEN_ACTION_UP = 31;
	public static final int PEN_ACTION_MOVE = 32;

    public static final int PEN_BUTTON_NONE = 40;
    public static final int PEN_BUTTON1 = 41;
    public static final int PEN_BUTTON2 = 42;
    public static final int PEN_MOVE_BUTTON1_DOWN = 261;
    public static final int PEN_MOVE_BUTTON1_UP = 262;
    public static final int PEN_MOVE_BUTTON2_DOWN = 517;
    public static final int PEN_MOVE_BUTTON2_UP = 518;
	public static final int SOURCE_PEN_TOUCHSCREEN = 16386;

	public static boolean isPenEvent(MotionEvent event) {
		if (noPenFeature) {
			// Without the pen feature no event is inspected: the answer is simply whether the P or
			// Q key currently holds pen events on.
			if (penEventEnabled)
				return true;
		} else {
			// Checks run in order and the first match wins; when neither legacy flag is set, only
			// the SOURCE_PEN_TOUCHSCREEN bit test decides.
			if (legacyPenDevice && (event.getMetaState() & 0x200) == 0x200) {
				return true;
			} else if (legacyTouchDevice && event.getTouchMajor() == 0.0f) {
				return true;
			} else if ((event.getSource() & SOURCE_PEN_TOUCHSCREEN) == SOURCE_PEN_TOUCHSCREEN) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

    /**
     * Returns quietly if the platform pen class, its enablePenEvent(Activity, boolean) method or
     * the call itself fails, so callers cannot tell whether pen events were turned on.
     */
    public static void enablePenEvent(Activity inActivity, boolean penOn) {
    	Class htcPenEventClass = null;
    	try { 
    		htcPenEventClass = Class.forName("com.htc.pen.PenEvent");
    	} catch (ClassNotFoundException e) {
            return;
    	}
    	Method enablePenEventMethod = null;
    	try {  	
    		enablePenEventMethod = htcPenEventClass.getMethod("enablePenEvent", Activity.class, boolean.class);
    	} catch (NoSuchMethodException e) {
            return;
    	}
    	if (enablePenEventMethod != null) {
			try {
	    		enablePenEventMethod.invoke(null, inActivity, penOn);
			} catch (InvocationTargetException e) {
				return;
			} catch (IllegalAccessException e) {
				return;
			}
    	}
	}

    public static boolean hasPenEvent(Context inContext) {
    	// check via system feature
    	FeatureInfo[] featureInfoArray = inContext.getPackageManager().getSystemAvailableFeatures();
    	for (FeatureInfo fi : featureInfoArray) {
    		if ("android.hardware.touchscreen.pen".equals(fi.name)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    public static int PenAction(MotionEvent event) {
    	// ACTION_DOWN (0) gives 30, ACTION_UP (1) gives 31 and ACTION_MOVE (2) gives 32, matching
    	// the three PEN_ACTION constants.
    	return PEN_ACTION_DOWN + event.getAction();
    }
 
    public static int PenButton(MotionEvent event) {
    	if (noPenFeature) {
    		// Button 1 wins when both buttons are held; with neither held, control falls through
    		// to the final return.
    		if (button1Pressed) {
    			return PEN_BUTTON1;
    		} else if (button2Pressed) {
    			return PEN_BUTTON2;
    		}
    	} else {
    		if (legacyPenDevice) {
    			if (pendingButton1) {
    				// Consuming the flag means only the first call after a pen-key press reports
    				// PEN_BUTTON1; later calls return 0.
    				pendingButton1 = false;
    				return PEN_BUTTON1;
    			} else {
    				return 0;
    			}
    		}
    	}
    	// A meta state of 0 gives 40, which equals PEN_BUTTON_NONE.
    	return PEN_BUTTON_NONE + event.getMetaState();
    }
    
    static void setNoPenFeature(final boolean noFeature) {
    	noPenFeature = noFeature;
    }
   
    static void setPenEventEnabled(final boolean enable) {
    	penEventEnabled = enable;
    }

    static boolean isPenEventEnabled() {
    	return penEventEnabled;
    }

    static void setButton1Pressed(final boolean down) {
    	button1Pressed = down;
    }

    static void setButton2Pressed(final boolean down) {
    	button2Pressed = down;
    }
    
    static void markLegacyDevice() {
    	legacyPenDevice = true;
    }

    static void setPenKeyDown(final boolean down) {
    	penKeyDown = down;
    }

    static void setPendingButton1(final boolean button1) {
    	pendingButton1 = button1;
    }
    
    static void markLegacyTouchDevice() {
    	legacyTouchDevice = true;
    }
}
