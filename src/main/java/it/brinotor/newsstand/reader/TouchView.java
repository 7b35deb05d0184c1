/*
 * Lets the scroll view scroll, and its children handle touches as usual, while a GestureDetector
 * watches the same events for a confirmed single tap. Whether to show or hide the bar is read from
 * NewsreaderActivity's static mTopbarIsHidden.
 */
package it.brinotor.newsstand.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The scrolling article text of the reader. A single tap anywhere on it, links included, hides the
 * reader's top bar or shows it again.
 */
public class TouchView extends ScrollView {

	private final GestureDetector mGestureDetector;

	public TouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new TapListener());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Seen before the children, which may take the touch themselves (links).
		mGestureDetector.onTouchEvent(ev);
		// The detector's result is ignored, so scrolling and link taps work unchanged.
		return super.dispatchTouchEvent(ev);
	}

	private class TapListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Fires only once a double tap is ruled out, so a double tap never toggles the bar;
		 * outside a NewsreaderActivity the tap does nothing.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (!(getContext() instanceof NewsreaderActivity))
				return false;
			NewsreaderActivity reader = (NewsreaderActivity) getContext();
			if (NewsreaderActivity.mTopbarIsHidden)
				reader.showTopBar(NewsreaderActivity.ANIMATION_DURATION);
			else
				reader.hideTopBar(NewsreaderActivity.ANIMATION_DURATION);
			return true;
		}
	}
}
