/*
 * Looks up getPointerCount on MotionEvent once, by reflection when the class loads, and caches the
 * answer in MULTITOUCH. The other methods call the pointer methods directly and do not consult
 * that flag.
 */
package it.brinotor.newsstand.reader;

import android.view.MotionEvent;

/**
 * Gives access to the pointers of a MotionEvent, and tells whether the platform reports more than
 * one pointer at all.
 */
public class WrappedMotionEvent {

	private static final boolean MULTITOUCH;

	static {
		boolean multitouch;
		try {
			MotionEvent.class.getMethod("getPointerCount");
			multitouch = true;
		} catch (NoSuchMethodException e) {
			multitouch = false;
		}
		MULTITOUCH = multitouch;
	}

	public static boolean isMutitouchCapable() {
		return MULTITOUCH;
	}

	public static int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}

	public static float getX(MotionEvent event, int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public static float getY(MotionEvent event, int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
