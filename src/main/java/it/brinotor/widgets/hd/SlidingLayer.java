/*
 * Slides by scrolling its own content: scroll x 0 is open and closedScrollX is closed, so a width
 * of 300 with an offset of 40 closes at 260. openLayer and closeLayer set the state and call
 * onOpen or onClose at once; slideTo then either jumps or starts the Scroller, which computeScroll
 * steps on each frame. Each step fires onChange, and the last one fires onOpened or onClosed. A
 * tap on the layer toggles it through the same calls.
 */
package it.brinotor.widgets.hd;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A layer that slides in from the left edge of its parent (the map sidebar of MapSidebar). Open,
 * it shows all its width; closed, its content is scrolled out to the left but for the last
 * offsetWidth pixels, where the handle stays in sight. The listener hears each step of the move
 * (onChange) besides its start and end.
 */
public class SlidingLayer extends FrameLayout {

	public interface OnInteractListener {
		void onOpen();

		void onClose();

		void onChange();

		void onOpened();

		void onClosed();
	}

	private static final int SLIDE_DURATION_MS = 200;

	private final Scroller mScroller;
	private final int mTouchSlop;
	private OnInteractListener mListener;
	private int mOffsetWidth = 0;
	private boolean mOpened = false;
	private boolean mOpenOnTapEnabled = true;
	private boolean mCloseOnTapEnabled = true;
	private float mDownX;
	private float mDownY;

	public SlidingLayer(Context context) {
		super(context);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Width left in sight when the layer is closed.
	 */
	public void setOffsetWidth(int offsetWidth) {
		mOffsetWidth = offsetWidth;
		if (!mOpened)
			scrollToPosition(closedScrollX());
	}

	public void setOpenOnTapEnabled(boolean openOnTapEnabled) {
		mOpenOnTapEnabled = openOnTapEnabled;
	}

	public void setCloseOnTapEnabled(boolean closeOnTapEnabled) {
		mCloseOnTapEnabled = closeOnTapEnabled;
	}

	public void setOnInteractListener(OnInteractListener listener) {
		mListener = listener;
	}

	public boolean isOpened() {
		return mOpened;
	}

	public void openLayer(boolean smoothAnimation) {
		mOpened = true;
		if (mListener != null)
			mListener.onOpen();
		slideTo(0, smoothAnimation);
	}

	public void closeLayer(boolean smoothAnimation) {
		mOpened = false;
		if (mListener != null)
			mListener.onClose();
		slideTo(closedScrollX(), smoothAnimation);
	}

	private int closedScrollX() {
		// Never negative, so an offset wider than the layer leaves the closed position equal to
		// the open one.
		return Math.max(0, getWidth() - mOffsetWidth);
	}

	private void slideTo(int x, boolean smoothAnimation) {
		// Stopping any running slide first means a reversed command starts from where the layer is
		// now. With no distance to go, the smooth path is skipped and the end callback still
		// arrives.
		mScroller.forceFinished(true);
		if (smoothAnimation && x != getScrollX()) {
			mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, SLIDE_DURATION_MS);
			// The invalidate leads to computeScroll, which drives the slide frame by frame.
			invalidate();
		} else {
			scrollToPosition(x);
			slideEnded();
		}
	}

	private void scrollToPosition(int x) {
		scrollTo(x, 0);
		if (mListener != null)
			mListener.onChange();
	}

	private void slideEnded() {
		if (mListener == null)
			return;
		if (mOpened)
			mListener.onOpened();
		else
			mListener.onClosed();
	}

	@Override
	public void computeScroll() {
		// Each frame moves to the Scroller's current position, and postInvalidate asks for the
		// next frame until the slide finishes. The end callback then fires once.
		if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
			scrollToPosition(mScroller.getCurrX());
			if (mScroller.isFinished())
				slideEnded();
			else
				postInvalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The closed position depends on the width, known only now.
		if (!mOpened && mScroller.isFinished())
			scrollToPosition(closedScrollX());
	}

	/**
	 * A tap on the layer opens or closes it, when that is enabled; touches not taken by the
	 * content end here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean tapEnabled = mOpened ? mCloseOnTapEnabled : mOpenOnTapEnabled;
		if (!tapEnabled)
			return super.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			// Taking the down event is what lets the matching up event arrive here.
			return true;
		case MotionEvent.ACTION_UP:
			// A tap is an up within touch slop of the down on both axes: with a slop of 16, a
			// 10-pixel drift still counts, while a longer drag changes nothing.
			if (Math.abs(event.getX() - mDownX) < mTouchSlop && Math.abs(event.getY() - mDownY) < mTouchSlop) {
				if (mOpened)
					closeLayer(true);
				else
					openLayer(true);
			}
			return true;
		default:
			return true;
		}
	}
}
