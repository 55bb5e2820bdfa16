/*
 * Activity base class that feeds pen key presses into PenEvent's shared state and forwards pen
 * MotionEvents to one registered view. onCreate decides from the system feature list and build
 * strings whether pen support exists. onResume then either records its absence or, below API 11,
 * enables pen events and installs this activity as handler through reflection.
 * setContentView(View) registers the view, and dispatchPenEvent later shifts each event's Y before
 * handing it to that view.
 */
package com.htc.pen.compat;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PenEventActivity extends Activity {
    /**
     * Decided in onCreate and consulted in onResume; only a true value is ever passed on to
     * PenEvent.
     */
    private boolean noPenFeature;
    private View penView;
    private int screenHeight;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int sc = event.getScanCode();
		int meta = event.getMetaState();
		// On the first press only, this key code, scan code and meta state mark the pen key down
		// and queue a one-shot button-1 report for PenEvent.PenButton.
		if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL && event.getRepeatCount() == 0
				&& sc == 544 && meta == 2560) {
	        PenEvent.setPenKeyDown(true);
	        PenEvent.setPendingButton1(true);
		}

		// Back is consumed here: onBackPressed runs, and neither the switch nor super.onKeyDown
		// sees the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.onBackPressed();
            return true;
        }

		switch (keyCode) {
	        case KeyEvent.KEYCODE_1: /* BUTTON 1 */
	            if (PenEvent.isPenEventEnabled())  /* only notify pen handler on button events related directly to pen */
	                PenEvent.setButton1Pressed(true);
	            break;
	        case KeyEvent.KEYCODE_2: /* BUTTON 2 */
	            if (PenEvent.isPenEventEnabled())  /* only notify pen handler on button events related directly to pen */
	                PenEvent.setButton2Pressed(true);
	            break;
			case KeyEvent.KEYCODE_SCROLL_LOCK:
			case KeyEvent.KEYCODE_MUSIC:
	            // Repeats are filtered so holding the menu key disables pen events only once.
	            if (event.getRepeatCount() == 0)
                    this.onPenMenuDown();
	            break;
			case KeyEvent.KEYCODE_M:
	            if (event.getRepeatCount() == 0)
                    this.onPenMenuDown();
	            break;
	        case KeyEvent.KEYCODE_P:
	        case KeyEvent.KEYCODE_Q:
	            // Pen events stay enabled while P or Q is held; onKeyUp disables them on release.
	            PenEvent.setPenEventEnabled(true);
	    		break;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onPenMenuDown() {
    	// Acts only up to GINGERBREAD_MR1 (API 10): on API 10 pen events are turned off while the
    	// menu key is down, and on API 11 or later nothing happens.
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) return;
		else forwardEnablePenEvent(this, false);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int sc = event.getScanCode();
		int meta = event.getMetaState();
		// Release is matched on a different key code, scan code and meta state than the press, and
		// it clears only the key-down flag, leaving any queued button-1 report pending.
		if (keyCode == KeyEvent.KEYCODE_CTRL_RIGHT && event.getRepeatCount() == 0
				&& sc == 555 && meta == 512) {
	        PenEvent.setPenKeyDown(false);
		}

		switch (keyCode) {
			case KeyEvent.KEYCODE_1: /* BUTTON 1 */
				// Releases clear the button flags unconditionally, unlike presses, so a button let
				// go after pen events were disabled is still cleared.
				PenEvent.setButton1Pressed(false);
				break;
			case KeyEvent.KEYCODE_2: /* BUTTON 2 */
				PenEvent.setButton2Pressed(false);
				break;
			case KeyEvent.KEYCODE_SCROLL_LOCK:
			case KeyEvent.KEYCODE_MUSIC:
				if (event.getRepeatCount() == 0)
	                this.onPenMenuUp();
	            break;
			case KeyEvent.KEYCODE_M:
				if (event.getRepeatCount() == 0)
	                this.onPenMenuUp();
	            break;
	        case KeyEvent.KEYCODE_P:
	        case KeyEvent.KEYCODE_Q:
	            PenEvent.setPenEventEnabled(false);
	    		break;
			default:
				break;
		}
		return super.onKeyUp(keyCode, event);
	}

	public void onPenMenuUp() {
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) return;
		else forwardEnablePenEvent(this, true);
	}

	public void registerView(View view) {
    	penView = view;
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    	// Rotation can change the display height, so the cached value used for the Y shift is
    	// refreshed.
    	getScreenHeight();
    }

    public void getScreenHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        screenHeight = display.getHeight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PenEvent.hasPenEvent(this)) {
            noPenFeature = true;
        }
        // Builds whose product ends in sdk are excluded; a match overrides the feature check, so
        // the device counts as pen-capable even without the pen feature.
        if (!Build.PRODUCT.endsWith("sdk") && Build.PRODUCT.contains("GH-I7")) {
            noPenFeature = false;
            PenEvent.markLegacyDevice();
        } else if (!Build.PRODUCT.endsWith("sdk") && Build.MODEL.contains("ad T")) {
        	noPenFeature = false;
        	PenEvent.markLegacyTouchDevice();
        }

    	getScreenHeight();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	// Without pen support only the flag is passed on, after which PenEvent.isPenEvent reports
    	// penEventEnabled instead of inspecting events.
    	if (noPenFeature) {
    		PenEvent.setNoPenFeature(noPenFeature);
    		return; // ignore pen framework on other platforms
    	}
    	// Pen events are enabled before the handler is installed; a failed install is ignored.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // Install pen event handler below API 11
	        /* Enable pen event */
	        forwardEnablePenEvent(this, true);
 
	        /* Install PenEvent handler */
	        installPenHandler(this);
    	}
    }

    @Override
    protected void onPause() {
    	super.onPause();
        // Stops a pen-key press made before pausing from being reported as button 1 on the first
        // event after resuming.
        PenEvent.setPendingButton1(false);
    }

    public boolean onPenEventReceived(MotionEvent event) {
    	if (penView != null) {
    		// shift Y by the screen area not covered by the registered view
	        float adjustHeight = screenHeight - penView.getHeight();
	        // Example: screen height 800 and view height 720 give an offset of 80, so Y 500
	        // becomes 420. The event is changed in place, so the caller also sees the shifted
	        // coordinates.
	        float adjustedY = event.getY() - adjustHeight;
	        event.setLocation(event.getX(), adjustedY);
	
	        penView.dispatchTouchEvent(event);
	        // Returns true whenever a view is registered, whatever the view's dispatchTouchEvent
	        // returns.
	        return true;
    	}
    	return false;
    }

    private static boolean installPenHandler(Activity inActivity) {
    	Class htcPenEventClass = null;
    	try { 
    		htcPenEventClass = Class.forName("com.htc.pen.PenEvent");
    	} catch (ClassNotFoundException e) {
            return false;
    	}

	    Method setPenEventHandlerMethod = null;
    	try { 
    		// Looks up setPenEventHandler(Activity, boolean) and always passes true; returns false
    		// on a missing class or method or a failed call, true otherwise.
    		setPenEventHandlerMethod = htcPenEventClass.getMethod("setPenEventHandler", Activity.class, boolean.class);
    	} catch (NoSuchMethodException e) {
            return false;
    	}

    	if (setPenEventHandlerMethod != null) {
			try {
				setPenEventHandlerMethod.invoke(null, inActivity, true);
			} catch (InvocationTargetException e) {
				return false;
			} catch (IllegalAccessException e) {
				return false;
			}
    	}
	    return true;
	}

    /**
     * Same reflective call as PenEvent.enablePenEvent, with every failure ignored.
     */
    private static void forwardEnablePenEvent(Activity inActivity, boolean penOn) {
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

	/**
     * Forwards a pen event to the registered view.
     */
    public boolean dispatchPenEvent(MotionEvent ev) {
    	return onPenEventReceived(ev);
    }

    @Override
    public void setContentView(View view) {
    	// Only this View overload registers a view; otherwise penView stays null and
    	// onPenEventReceived returns false. Pen events are requested on every call, whatever the
    	// API level or pen support.
    	super.setContentView(view);
        registerView(view);
        PenEvent.enablePenEvent(this, true);
    }
}
