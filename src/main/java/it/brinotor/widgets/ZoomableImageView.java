/*
 * Draws the image through three matrices: the base one fits it centred, the zoom one holds the
 * pinch scale and finger pans in view coordinates, and their product becomes the image matrix.
 * Every change goes through applyMatrix, which first pulls the zoom matrix back so the image keeps
 * to the view. The scale detector sees every touch, and single-finger moves pan only while zoomed
 * and no pinch is running.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that fits its image in the middle and, when zoomable, lets it be zoomed by a pinch
 * between the minimum and the maximum zoom (1 is the fitted size) and moved with a finger while
 * zoomed. The image is kept over the view: it is never moved past its own edges.
 */
public class ZoomableImageView extends ImageView {

	private float mMinZoom = 1.0f;
	/**
	 * With both bounds at 1, the clamp in onScale keeps the zoom at 1, so pinching does nothing
	 * until setMaxZoom raises the upper bound.
	 */
	private float mMaxZoom = 1.0f;
	private boolean mZoomable = true;
	private float mZoom = 1.0f;

	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mZoomMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private float mLastX;
	private float mLastY;
	/**
	 * -1 means no finger is tracked; ACTION_MOVE then finds no pointer index and ignores the move.
	 */
	private int mActivePointerId = -1;

	public ZoomableImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the new zoom and applies only its ratio to the old one. For example, with
				// zoom 2, max 3 and a gesture factor of 2, the zoom becomes 3 and the matrix
				// scales by 1.5 about the fingers' focus.
				float zoom = Math.max(mMinZoom, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
				float factor = zoom / mZoom;
				mZoom = zoom;
				mZoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	public void setMinZoom(float minZoom) {
		mMinZoom = minZoom;
	}

	/**
	 * A view that is not zoomable shows the fitted image and leaves touches to its parent.
	 */
	public void setZoomable(boolean zoomable) {
		mZoomable = zoomable;
		if (!zoomable) {
			mZoom = 1.0f;
			mZoomMatrix.reset();
			applyMatrix();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mZoom = 1.0f;
		mZoomMatrix.reset();
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * The base matrix puts the whole image in the middle of the view.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		mBaseMatrix.reset();
		// Without an image, a laid-out size or an intrinsic size, the base matrix stays the
		// identity.
		if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, getWidth(), getHeight());
			mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
		}
		applyMatrix();
	}

	private void applyMatrix() {
		// Correcting before composing means the draw matrix never shows an image that has left the
		// view.
		keepOnView();
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mZoomMatrix);
		setImageMatrix(mDrawMatrix);
	}

	/**
	 * Moves the zoomed image back so that it covers the view where it is larger than the view,
	 * and stays centred where it is smaller.
	 */
	private void keepOnView() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		Matrix m = new Matrix(mBaseMatrix);
		m.postConcat(mZoomMatrix);
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(rect);
		float dx = 0;
		float dy = 0;
		// Each axis is handled alone. An image narrower than the view is centred: in a view 400
		// wide, an image 300 wide at left 20 gets dx = 50 - 20 = 30. A wider image with a gap at
		// its left edge is shifted left by that gap, or right by a gap at its right edge.
		if (rect.width() <= getWidth())
			dx = (getWidth() - rect.width()) / 2 - rect.left;
		else if (rect.left > 0)
			dx = -rect.left;
		else if (rect.right < getWidth())
			dx = getWidth() - rect.right;
		if (rect.height() <= getHeight())
			dy = (getHeight() - rect.height()) / 2 - rect.top;
		else if (rect.top > 0)
			dy = -rect.top;
		else if (rect.bottom < getHeight())
			dy = getHeight() - rect.bottom;
		// The correction goes into the zoom matrix, so later pans and scales start from the
		// corrected place.
		mZoomMatrix.postTranslate(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mZoomable || getDrawable() == null)
			return super.onTouchEvent(event);
		// The detector gets every event before the switch, so a second finger starts a pinch even
		// while the first is panning.
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mActivePointerId = event.getPointerId(0);
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that moved the image went up: another one goes on.
			if (event.getPointerId(event.getActionIndex()) == mActivePointerId) {
				// With two fingers down, lifting index 0 hands tracking to index 1 and the other
				// way round. The last position is reset so the image does not jump.
				int other = event.getActionIndex() == 0 ? 1 : 0;
				mActivePointerId = event.getPointerId(other);
				mLastX = event.getX(other);
				mLastY = event.getY(other);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int index = event.findPointerIndex(mActivePointerId);
			if (index < 0)
				break;
			float x = event.getX(index);
			float y = event.getY(index);
			// The last position is updated even when nothing pans, so a pan after a pinch starts
			// from where the finger is now.
			if (!mScaleDetector.isInProgress() && mZoom > 1.0f) {
				mZoomMatrix.postTranslate(x - mLastX, y - mLastY);
				applyMatrix();
			}
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mActivePointerId = -1;
			break;
		default:
			break;
		}
		// While zoomed the pager around must not take the move for a page swipe.
		if (mZoom > 1.0f && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}
}
