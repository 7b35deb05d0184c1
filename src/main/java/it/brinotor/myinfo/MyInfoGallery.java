/*
 * A Gallery that turns each mainly horizontal fling into a single left or right key press and
 * decides from early finger movement whether a drag belongs to the gallery or to its children.
 * onInterceptTouchEvent feeds down, up and cancel events to the gallery's own touch handling while
 * children keep receiving them. It takes over a gesture only when horizontal movement passes a
 * density-scaled threshold before vertical movement does.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyInfoGallery extends Gallery {

	private float mStartY, mStartX;
	/**
	 * Per-gesture lock state, reset to MODE_NONE on every ACTION_DOWN.
	 */
	private int _mode; 
	private float mDragLimit; // drag limit in pixels
	private static final int DRAG_BOUNDS_IN_DP = 20; // 20dp movement in
														// either direction
	private static final int MODE_NONE = 0x00;
	private static final int MODE_SCROLL_LOCK_VERTICAL = 0x01;
	private static final int MODE_SCROLL_LOCK_HORIZONTAL = 0x02;

	public MyInfoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);

		float densityFactor = context.getResources().getDisplayMetrics().density;
		// 20dp in pixels, rounded: at density 1.5 this is 30.5, truncated to 30.
		mDragLimit = (int) (DRAG_BOUNDS_IN_DP * densityFactor + 0.5f);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		boolean returned;
		if (Math.abs(velocityX) > Math.abs(velocityY)) {

			returned = true;

			// A leftward fling (velocityX at most 0) sends DPAD_RIGHT to move toward the next
			// item, and a rightward fling sends DPAD_LEFT.
			if (velocityX <= 0) {
				KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DPAD_RIGHT);
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, k);
				KeyEvent k1 = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_DPAD_RIGHT);
				onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, k1);
			} else {
				KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_DPAD_LEFT);
				onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, k);
				KeyEvent k1 = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_DPAD_LEFT);
				onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, k1);
			}
		} else {
			// A fling that is mainly vertical is not consumed and moves nothing.
			returned = false;
		}

		return returned;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x, y;
		boolean returned = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			x = ev.getX();
			y = ev.getY();
			mStartX = x;
			mStartY = y;
			_mode = MODE_NONE;
			
			// The down event is also fed to the gallery's own handling so its tracking starts at
			// the real touch point even while a child receives the gesture.
			super.onTouchEvent(ev);
			
			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			super.onTouchEvent(ev);
			
			break;
		}

		case MotionEvent.ACTION_MOVE: {
			// Once locked vertical, the rest of the gesture is left to the children and never
			// intercepted.
			if (_mode != MODE_SCROLL_LOCK_VERTICAL) {
				x = ev.getX();
				y = ev.getY();

				float dx = x - mStartX, dy = y - mStartY;

				// Vertical is tested first, so if one event passes the limit on both axes (limit
				// 30, dx 40, dy 35) the gesture locks vertical.
				if (Math.abs(dy) > mDragLimit) {

					_mode = MODE_SCROLL_LOCK_VERTICAL;

				} else if (Math.abs(dx) > mDragLimit) {

					_mode = MODE_SCROLL_LOCK_HORIZONTAL;
					// Returning true intercepts the gesture, so later events go to the gallery's
					// onTouchEvent and the child receives a cancel, as ViewGroup interception
					// does.
					returned = true;
				}
			}
			break;
		}

		default:
			break;
		}
		return returned;
	}
}
