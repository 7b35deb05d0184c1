/*
 * Keeps a TextView from handling or passing on touch events while it is GONE, so touches are left
 * for other views. Otherwise it behaves as a normal TextView, including any movement method set by
 * its owner.
 */
package it.brinotor.newsstand.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class CaptionView extends TextView {

	public CaptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (getVisibility() == View.GONE) {
			return false;
		}else{
			return super.dispatchTouchEvent(event);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getVisibility() == View.GONE) {
			return false;
		}else{
			return super.onTouchEvent(event);
		}
	}
}
