/*
 * Tracks one drag at a time across touch events. onInterceptTouchEvent starts it when a down event
 * lands inside a visible grabber. onTouchEvent follows the finger and ends the drag, and
 * stopDragging resets the shared state. While mSrcDragPos is valid the list's own touch handling
 * is skipped, so the list does not scroll. Positions given to the listeners do not count header
 * views.
 */
package com.talbenor.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import it.brinotor.resources.R;

/**
 * ListView whose rows are moved by dragging their grabber (the row's R.id.Grabber view): the row is
 * dropped on the row under the finger, or removed when it is dragged sideways over half the width.
 */
public class TouchListView extends ListView {

	public interface DragListener {
		void drag(int from, int to);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	// adapter positions of the dragged row and of the row now under the finger
	private int mSrcDragPos = INVALID_POSITION;
	private int mDragPos = INVALID_POSITION;
	/**
	 * Screen x of the down event; on release it tells a sideways removal from a drop.
	 */
	private float mStartX;
	private View mDragView;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Without any listener a drag would reach no one, so the list behaves as a plain ListView.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && (mDropListener != null || mRemoveListener != null)) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				// getChildAt counts from the first visible row, so the adapter position is shifted
				// by it.
				View row = getChildAt(pos - getFirstVisiblePosition());
				View grabber = row.findViewById(R.id.Grabber);
				if (grabber != null && grabber.getVisibility() == VISIBLE) {
					Rect r = new Rect();
					grabber.getHitRect(r);
					// The hit rect is relative to the row, so it is moved by the row's offset into
					// list coordinates before the touch point is tested.
					r.offset(row.getLeft(), row.getTop());
					if (r.contains(x, y)) {
						// Example: with one header, touching list position 3 gives adapter
						// position 2 as both source and target.
						mSrcDragPos = mDragPos = pos - getHeaderViewsCount();
						mStartX = ev.getX();
						mDragView = row;
						mDragView.setAlpha(0.5f);
						// Returning true takes the gesture away from the children, so the rest of
						// it arrives at onTouchEvent.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mSrcDragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
			// A finger over a header or outside any row keeps the last valid target.
			if (pos != INVALID_POSITION && pos >= getHeaderViewsCount()) {
				mDragPos = pos - getHeaderViewsCount();
			}
			break;
		case MotionEvent.ACTION_UP:
			int from = mSrcDragPos;
			int to = mDragPos;
			// Example: with a width of 600, a release 350 px sideways from the start counts as a
			// removal, whatever row the finger ended on.
			boolean removed = Math.abs(ev.getX() - mStartX) > getWidth() / 2;
			// State is reset before the listeners run, so a listener that changes the adapter sees
			// no drag in progress.
			stopDragging();
			if (removed) {
				if (mRemoveListener != null) {
					mRemoveListener.remove(from);
				}
			} else if (mDropListener != null && to != from) {
				mDropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDragging();
			break;
		}
		// Every event of a drag is consumed.
		return true;
	}

	/**
	 * Public, so outside code can also abort a drag; it restores the row's opacity.
	 */
	public void stopDragging() {
		if (mDragView != null) {
			mDragView.setAlpha(1f);
			mDragView = null;
		}
		mSrcDragPos = mDragPos = INVALID_POSITION;
	}
}
