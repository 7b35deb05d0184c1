/*
 * Stand-in for devsmart's HorizontalListView (com.devsmart.android.ui), which is not on Maven
 * Central; written from this app's caller (the news stand reader's picture strip). A list laid out
 * left to right: it shows the adapter's items that fit, setSpacing pixels apart, scrolls them with a
 * drag or fling, and reports a tap on an item to its OnItemClickListener.
 */
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

public class HorizontalListView extends AdapterView<ListAdapter> {

	private static final int FRAME_DELAY = 16;

	private ListAdapter mAdapter;
	private int mSpacing = 0;
	// Index of the first item shown and the x of its left edge (<= 0 once scrolled).
	private int mLeftIndex = 0;
	private int mLeftEdge = 0;
	private int mLastFlingX;
	private final List<Integer> mChildPositions = new ArrayList<Integer>();
	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			reset();
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, mGestureListener);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mDataObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mDataObserver);
		reset();
		requestLayout();
		invalidate();
	}

	@Override
	public int getCount() {
		return (mAdapter != null) ? mAdapter.getCount() : 0;
	}

	/** Gap in pixels between two items. */
	public void setSpacing(int spacing) {
		mSpacing = spacing;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Brings the item at position to the left edge. */
	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getCount()) {
			mScroller.forceFinished(true);
			mLeftIndex = position;
			mLeftEdge = 0;
			requestLayout();
		}
	}

	private void reset() {
		mScroller.forceFinished(true);
		mHandler.removeCallbacks(mFlingStep);
		mLeftIndex = 0;
		mLeftEdge = 0;
		removeAllViewsInLayout();
		mChildPositions.clear();
	}

	/** Adds the view of the item at position to the layout, measured; null when there is none. */
	private View obtainChild(int position) {
		// Every item view is made anew with a null convertView, and each layout and each itemWidth
		// call makes views again, while the devsmart list hands the views it took off screen back
		// to getView for reuse.
		View child = mAdapter.getView(position, null, this);
		if (child == null || child.getParent() != null)
			return null;
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null)
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		addViewInLayout(child, -1, params, true);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, params.height));
		return child;
	}

	private int itemWidth(int position) {
		View child = obtainChild(position);
		if (child == null)
			return 0;
		removeViewInLayout(child);
		return child.getMeasuredWidth();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		removeAllViewsInLayout();
		mChildPositions.clear();
		int count = getCount();
		if (count == 0)
			return;
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (mLeftIndex >= count) {
			mLeftIndex = count - 1;
			mLeftEdge = 0;
		}
		// A gap on the left is filled from earlier items; the first item never moves right of 0.
		while (mLeftEdge > 0 && mLeftIndex > 0) {
			mLeftIndex--;
			mLeftEdge -= itemWidth(mLeftIndex) + mSpacing;
		}
		if (mLeftIndex == 0 && mLeftEdge > 0)
			mLeftEdge = 0;
		// Items scrolled wholly off the left are dropped.
		while (mLeftIndex < count - 1) {
			int w = itemWidth(mLeftIndex);
			if (mLeftEdge + w + mSpacing > 0)
				break;
			mLeftEdge += w + mSpacing;
			mLeftIndex++;
		}
		// Once the strip is scrolled, its last item does not move left of the right edge.
		if (!layoutFrom(width, count)) {
			mScroller.forceFinished(true);
			removeAllViewsInLayout();
			mChildPositions.clear();
			layoutFrom(width, count);
		}
	}

	/**
	 * Lays the items out from mLeftIndex at mLeftEdge until the view is full. Returns false, having
	 * moved mLeftIndex and mLeftEdge so that it is not, when it left a gap after the last item that
	 * earlier items can fill.
	 */
	private boolean layoutFrom(int width, int count) {
		int x = mLeftEdge;
		int position = mLeftIndex;
		while (position < count && x < width) {
			View child = obtainChild(position);
			if (child != null) {
				int w = child.getMeasuredWidth();
				int childLeft = getPaddingLeft() + x;
				child.layout(childLeft, getPaddingTop(), childLeft + w, getPaddingTop() + child.getMeasuredHeight());
				mChildPositions.add(position);
				x += w;
			}
			x += mSpacing;
			position++;
		}
		int gap = width - (x - mSpacing);
		if (position < count || gap <= 0 || (mLeftIndex == 0 && mLeftEdge == 0))
			return true;
		mLeftEdge += gap;
		while (mLeftEdge > 0 && mLeftIndex > 0) {
			mLeftIndex--;
			mLeftEdge -= itemWidth(mLeftIndex) + mSpacing;
		}
		if (mLeftIndex == 0 && mLeftEdge > 0)
			mLeftEdge = 0;
		return false;
	}

	private void scrollStrip(int dx) {
		if (dx == 0)
			return;
		mLeftEdge -= dx;
		requestLayout();
		invalidate();
	}

	private final Runnable mFlingStep = new Runnable() {
		@Override
		public void run() {
			boolean more = mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			scrollStrip(x - mLastFlingX);
			mLastFlingX = x;
			if (more && !mScroller.isFinished())
				mHandler.postDelayed(this, FRAME_DELAY);
		}
	};

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			mHandler.removeCallbacks(mFlingStep);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			scrollStrip((int) distanceX);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			mLastFlingX = 0;
			mScroller.fling(0, 0, (int) -velocityX, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
			mHandler.postDelayed(mFlingStep, FRAME_DELAY);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Rect hit = new Rect();
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.getHitRect(hit);
				if (hit.contains((int) e.getX(), (int) e.getY())) {
					int position = mChildPositions.get(i);
					performItemClick(child, position, mAdapter.getItemId(position));
					return true;
				}
			}
			return false;
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGestureDetector.onTouchEvent(ev);
		return handled;
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeCallbacks(mFlingStep);
		super.onDetachedFromWindow();
	}
}
