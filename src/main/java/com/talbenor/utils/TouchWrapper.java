/*
 * Reads pointer coordinates and counts from a MotionEvent through reflection, looking up the
 * indexed getX, getY and getPointerCount once in the constructor. When those methods are missing
 * or fail, it falls back to the primary pointer or a count of 1. setCurrentMotioEvent must be
 * called before getX or getY, which otherwise throw NullPointerException.
 */
package com.talbenor.utils;

import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;

public class TouchWrapper {
	private boolean mHasMultiTouch = false;
	private MotionEvent mCurrentEvent = null;

	private Method mGetX;

	private Method mGetY;

	private Method mGetPointerCount;

	public TouchWrapper() {
		Class<? extends Object> meCls = MotionEvent.class;

		try {
			mGetX = meCls.getMethod("getX", int.class);
			mGetY = meCls.getMethod("getY", int.class);
			mGetPointerCount = meCls
					.getMethod("getPointerCount", (Class[]) null);
			// Set only if all three lookups succeed.
			mHasMultiTouch = true;
		} catch (Exception e) {
			Log.i("TouchWrapper", "Not a multitouch device");
		}
	}

	public final float getX(int i) {
		if (mHasMultiTouch) {
			try {
				// Unboxes the Float returned by invoke; any exception falls back to the first
				// pointer's X.
				return (Float) mGetX.invoke(mCurrentEvent, i);
			} catch (Exception e) {
				return mCurrentEvent.getX();
			}
		} else {
			return mCurrentEvent.getX();
		}
	}

	public final float getY(int i) {
		if (mHasMultiTouch) {
			try {
				return (Float) mGetY.invoke(mCurrentEvent, i);
			} catch (Exception e) {
				return mCurrentEvent.getY();
			}
		} else {
			return mCurrentEvent.getY();
		}
	}

	public final int getPointerCount() {
		if (mHasMultiTouch) {
			try {
				return (Integer) mGetPointerCount.invoke(mCurrentEvent,
						(Object[]) null);
			} catch (Exception e) {
			}
		}
		return 1;
	}

	public final void setCurrentMotioEvent(MotionEvent event) {
		mCurrentEvent = event;
	}
}
