/*
 * Forwards every scroll change to one optional listener after the ScrollView has handled it,
 * passing the view and the new and old offsets.
 */
package com.talbenor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener each time it scrolls.
 */
public class NotifingScrollView extends ScrollView {

	public interface OnScrollChangedListener {
		void onScrollChanged(NotifingScrollView sView, int x, int y, int oldx, int oldy);
	}

	/**
	 * One listener at a time: setting another replaces it, and null stops the notifications.
	 */
	private OnScrollChangedListener mOnScrollChangedListener;

	public NotifingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		mOnScrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (mOnScrollChangedListener != null) {
			mOnScrollChangedListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
