/*
 * Input method service counterpart of PenEventActivity: the same key handlers feed PenEvent's
 * shared state, but pen support is detected and set up once in onCreate rather than on each
 * resume. Pen MotionEvents given to dispatchPenEvent reach the view passed to registerView with Y
 * unshifted. Callers must call registerView themselves, because nothing here registers a view
 * automatically. Reflective lookups use Context-typed method signatures instead of Activity-typed
 * ones.
 */
package com.htc.pen.compat;

import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PenInputMethodService extends InputMethodService {
	private View penView;
	/**
	 * Set only during onCreate; a true value is passed to PenEvent just before onCreate returns
	 * early.
	 */
	private boolean noPenFeature;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int sc = event.getScanCode();
		int meta = event.getMetaState();
		if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL && event.getRepeatCount() == 0
				&& sc == 544 && meta == 2560) {
	        // On the first press only, this key code, scan code and meta state mark the pen key
	        // down and queue a one-shot button-1 report.
	        PenEvent.setPenKeyDown(true);
	        PenEvent.setPendingButton1(true);
		}

		// Back is not intercepted here, so it goes through the switch and super.onKeyDown like any
		// other key.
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
	            // Repeats are filtered so a held menu key disables pen events only once.
	            if (event.getRepeatCount() == 0)
					this.onPenMenuDown();
	            break;
			case KeyEvent.KEYCODE_M:
	            if (event.getRepeatCount() == 0)
					this.onPenMenuDown();
	            break;
	        case KeyEvent.KEYCODE_P:
	        case KeyEvent.KEYCODE_Q:
		        // Pen events stay on while P or Q is held; the matching onKeyUp turns them off.
		        PenEvent.setPenEventEnabled(true);
				break;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onPenMenuDown() {
		// Acts only up to API 10: pen events are disabled on menu press and re-enabled by
		// onPenMenuUp.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) return;
		else forwardEnablePenEvent(this, false);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int sc = event.getScanCode();
		int meta = event.getMetaState();
		if (keyCode == KeyEvent.KEYCODE_CTRL_RIGHT && event.getRepeatCount() == 0
		        && sc == 555 && meta == 512) {
	        // Clears only the key-down flag; a queued button-1 report stays pending.
	        PenEvent.setPenKeyDown(false);
		}

		switch (keyCode) {
	        case KeyEvent.KEYCODE_1: /* BUTTON 1 */
	            // Release clears the flag even when pen events are already disabled, so a button
	            // cannot remain marked as pressed.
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
	    // No screen height is cached here, so a configuration change has nothing to refresh.
	    super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    if (!PenEvent.hasPenEvent(this)) {
	        noPenFeature = true;
	    }
	    // Products ending in sdk are excluded; a match overrides the feature check and records the
	    // legacy device type in PenEvent.
	    if (!Build.PRODUCT.endsWith("sdk") && Build.PRODUCT.contains("GH-I7")) {
	        noPenFeature = false;
	        PenEvent.markLegacyDevice();
	    } else if (!Build.PRODUCT.endsWith("sdk") && Build.MODEL.contains("ad T")) {
	        noPenFeature = false;
	        PenEvent.markLegacyTouchDevice();
	    }
	    if (noPenFeature) {
	        PenEvent.setNoPenFeature(noPenFeature);
	        return; // ignore pen framework on other platforms
	    }
	    // Enabling precedes installing the handler, both happen once per service creation, and the
	    // install result is ignored.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // Install pen event handler below API 11
	    	/* Enable pen event */
	        forwardEnablePenEvent(this, true);

	        /* Install PenEvent handler */
	        installPenHandler(this);
	    }
	}

	public boolean onPenEventReceived(MotionEvent event) {
		if (penView != null) {
			// No offset is applied, so Y reaches the view unchanged; the event is still updated in
			// place and sent to dispatchTouchEvent.
			float adjustHeight = 0;
			float adjustedY = event.getY() - adjustHeight;
			event.setLocation(event.getX(), adjustedY);

			penView.dispatchTouchEvent(event);
			// Returns true whenever a view is registered, regardless of what dispatchTouchEvent
			// returns.
			return true;
		}
		return false;
	}

	private static boolean installPenHandler(Context inContext) {
	    Class htcPenEventClass = null;
	    try {
	        htcPenEventClass = Class.forName("com.htc.pen.PenEvent");
	    } catch (ClassNotFoundException e) {
	        return false;
	    }
	    Method setPenEventHandlerMethod = null;
	    try {
	        // Looks up setPenEventHandler(Context, boolean), so a platform class that declares
	        // only the Activity-typed variant makes this return false.
	        setPenEventHandlerMethod = htcPenEventClass.getMethod("setPenEventHandler", Context.class, boolean.class);
	    } catch (NoSuchMethodException e) {
	        return false;
	    }
	    if (setPenEventHandlerMethod != null) {
	        try {
	            setPenEventHandlerMethod.invoke(null, inContext, true);
	        } catch (InvocationTargetException e) {
	            return false;
	        } catch (IllegalAccessException e) {
	            return false;
	        }
	    }
	    return true;
	}

	private static void forwardEnablePenEvent(Context inContext, boolean penOn) {
	    Class htcPenEventClass = null;
	    try {
	        htcPenEventClass = Class.forName("com.htc.pen.PenEvent");
	    } catch (ClassNotFoundException e) {
	        return;
	    }
	    Method enablePenEventMethod = null;
	    try {
	        // Also uses the Context-typed signature; a missing class or method or a failed call
	        // ends the method silently.
	        enablePenEventMethod = htcPenEventClass.getMethod("enablePenEvent", Context.class, boolean.class);
	    } catch (NoSuchMethodException e) {
	        return;
	    }
	    if (enablePenEventMethod != null) {
	        try {
	            enablePenEventMethod.invoke(null, inContext, penOn);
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

}
