/*
 * Keeps the two thumbs as fractions from 0 to 1 of the range and converts only at the edges:
 * values to fractions in valueToNormalized, fractions back to the boxed type of the lower bound in
 * normalizedToValue, and fractions to pixels inside a margin of one thumb radius. ACTION_DOWN
 * picks a thumb and starts a drag, each move sets its fraction within the limit of the other
 * thumb, and up or cancel sends the final values. setupRange puts the selection back to the whole
 * range, so selected values must be set after the bounds.
 */
package it.brinotor.mapoptions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs that select a range [min, max] of the values between two bounds (the
 * fishing depth range of the map options). The thumb nearer to a touch is dragged; a thumb does
 * not pass the other one. The listener hears the new values while dragging when
 * setNotifyWhileDragging(true), and always when the drag ends; mIsDragging tells it which.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private static final float THUMB_RADIUS_DIP = 12;
	private static final float LINE_HEIGHT_DIP = 4;

	/**
	 * Kept for their boxed type, which chooses the type normalizedToValue returns.
	 */
	private T mAbsoluteMin;
	private T mAbsoluteMax;
	/**
	 * The bounds as doubles, used in every conversion.
	 */
	private double mMin;
	private double mMax;
	/** Selected values, normalized: 0 is the lower bound, 1 the upper one. */
	private double mNormalizedMin = 0d;
	private double mNormalizedMax = 1d;

	private OnRangeSeekBarChangeListener<T> mListener;
	private boolean mNotifyWhileDragging = false;
	/**
	 * Package-visible so a listener can tell a value heard during the drag from the one sent when
	 * it ends.
	 */
	boolean mIsDragging = false;
	/** The thumb being dragged: 0 none, 1 the min one, 2 the max one. */
	private int mPressedThumb = 0;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Thumb radius and line height in pixels, from dip times the screen density.
	 */
	private final float mThumbRadius;
	private final float mLineHeight;

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		mThumbRadius = THUMB_RADIUS_DIP * density;
		mLineHeight = LINE_HEIGHT_DIP * density;
		setupRange(absoluteMin, absoluteMax);
		setFocusable(true);
	}

	/**
	 * New bounds; the selection becomes the whole range.
	 */
	public void setupRange(T absoluteMin, T absoluteMax) {
		mAbsoluteMin = absoluteMin;
		mAbsoluteMax = absoluteMax;
		mMin = absoluteMin.doubleValue();
		mMax = absoluteMax.doubleValue();
		mNormalizedMin = 0d;
		mNormalizedMax = 1d;
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		mListener = listener;
	}

	public void setNotifyWhileDragging(boolean notifyWhileDragging) {
		mNotifyWhileDragging = notifyWhileDragging;
	}

	public T getSelectedMinValue() {
		return normalizedToValue(mNormalizedMin);
	}

	public T getSelectedMaxValue() {
		return normalizedToValue(mNormalizedMax);
	}

	/**
	 * The min thumb stays at or below the max one.
	 */
	public void setSelectedMinValue(T value) {
		// Clamped between 0 and the max thumb: e.g. with bounds 0 to 100 and the max at 0.4,
		// setting 70 gives 0.7, capped to 0.4, so the min lands on the max value 40.
		mNormalizedMin = Math.max(0d, Math.min(valueToNormalized(value), mNormalizedMax));
		invalidate();
	}

	/**
	 * The max thumb stays at or above the min one.
	 */
	public void setSelectedMaxValue(T value) {
		// Clamped between the min thumb and 1: e.g. -10 with the min at 0.2 gives 0.2.
		mNormalizedMax = Math.min(1d, Math.max(valueToNormalized(value), mNormalizedMin));
		invalidate();
	}

	@SuppressWarnings("unchecked")
	private T normalizedToValue(double normalized) {
		// Linear map back to the bounds: e.g. bounds 10 to 50 and 0.25 give 20.
		double v = mMin + normalized * (mMax - mMin);
		Number n;
		// Integer and Long round to the nearest whole number, e.g. 0.33 of 0 to 10 gives 3; Float
		// narrows; any other Number type comes back as a Double.
		if (mAbsoluteMin instanceof Integer)
			n = Integer.valueOf((int) Math.round(v));
		else if (mAbsoluteMin instanceof Long)
			n = Long.valueOf(Math.round(v));
		else if (mAbsoluteMin instanceof Float)
			n = Float.valueOf((float) v);
		else
			n = Double.valueOf(v);
		return (T) n;
	}

	private double valueToNormalized(T value) {
		// Equal bounds would divide by zero; every value then maps to the left end.
		if (mMax == mMin)
			return 0d;
		return (value.doubleValue() - mMin) / (mMax - mMin);
	}

	private float normalizedToScreen(double normalized) {
		// Thumb centres run from one radius to the width minus one radius, so a thumb at either
		// end is drawn whole: e.g. width 300 and radius 24 put 0.5 at x 150.
		return (float) (mThumbRadius + normalized * (getWidth() - 2 * mThumbRadius));
	}

	private double screenToNormalized(float x) {
		// The same inner width as normalizedToScreen; a view no wider than two thumbs maps every
		// touch to 0.
		float width = getWidth() - 2 * mThumbRadius;
		if (width <= 0)
			return 0d;
		// Clamped so a touch past either end puts the thumb at that end.
		return Math.max(0d, Math.min(1d, (x - mThumbRadius) / width));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the offered width unless the parent sets no limit, in which case 200 px is used.
		int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED ? MeasureSpec.getSize(widthMeasureSpec) : 200;
		// Tall enough for one thumb plus padding, shrunk if the parent offers less.
		int height = (int) (2 * mThumbRadius + getPaddingTop() + getPaddingBottom());
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cy = getHeight() / 2f;
		float minX = normalizedToScreen(mNormalizedMin);
		float maxX = normalizedToScreen(mNormalizedMax);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setARGB(255, 160, 160, 160);
		// The grey track spans the whole inner width; the selected part between the thumbs is
		// drawn over it.
		canvas.drawRect(mThumbRadius, cy - mLineHeight / 2, getWidth() - mThumbRadius, cy + mLineHeight / 2, mPaint);
		mPaint.setARGB(255, 65, 150, 207);
		canvas.drawRect(minX, cy - mLineHeight / 2, maxX, cy + mLineHeight / 2, mPaint);

		// The thumbs are drawn last so they cover the ends of the line; the pressed one gets a
		// dark fill.
		drawThumb(canvas, minX, cy, mPressedThumb == 1);
		drawThumb(canvas, maxX, cy, mPressedThumb == 2);
	}

	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		mPaint.setStyle(Paint.Style.FILL);
		if (pressed)
			mPaint.setARGB(255, 34, 71, 126);
		else
			mPaint.setARGB(255, 255, 255, 255);
		canvas.drawCircle(x, y, mThumbRadius, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		// The ring's stroke is half the line height and its radius is cut by half that stroke, so
		// the ring stays inside the filled circle.
		mPaint.setStrokeWidth(mLineHeight / 2);
		mPaint.setARGB(255, 34, 71, 126);
		canvas.drawCircle(x, y, mThumbRadius - mLineHeight / 4, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The thumb nearer the touch is taken; a touch exactly halfway between them takes the
			// max thumb.
			float minX = normalizedToScreen(mNormalizedMin);
			float maxX = normalizedToScreen(mNormalizedMax);
			// Both thumbs on the same spot: the one that can move towards the touch is taken.
			if (Math.abs(x - minX) < Math.abs(x - maxX) || (minX == maxX && x < minX))
				mPressedThumb = 1;
			else
				mPressedThumb = 2;
			mIsDragging = true;
			// Stops a scrolling parent from taking over the drag as a scroll of its own.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			// The chosen thumb jumps to the touch at once, so a tap alone moves it.
			moveThumb(x);
			break;
		case MotionEvent.ACTION_MOVE:
			// With no thumb chosen, moves are ignored.
			if (mPressedThumb != 0)
				moveThumb(x);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPressedThumb != 0) {
				// Takes the final position while mIsDragging is still true, so with notifying
				// while dragging on, the listener hears the last values twice: first with
				// mIsDragging true, then with it false.
				moveThumb(x);
				mIsDragging = false;
				mPressedThumb = 0;
				invalidate();
				if (mListener != null)
					mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
			}
			break;
		default:
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	private void moveThumb(float x) {
		double normalized = screenToNormalized(x);
		// The min thumb is capped at the max one and the max thumb held at or above the min one,
		// so the thumbs can meet but never cross.
		if (mPressedThumb == 1)
			mNormalizedMin = Math.min(normalized, mNormalizedMax);
		else
			mNormalizedMax = Math.max(normalized, mNormalizedMin);
		invalidate();
		if (mIsDragging && mNotifyWhileDragging && mListener != null)
			mListener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
	}
}
