/*
 * Balloon whose arrow points sideways: the frame sits beside an anchor point and is vertically
 * centred on it, and it moves to the anchor's other side when it would pass the right bound.
 * initDrawable loads the arrow bitmaps, setBaloonInPosition places frame, arrow and child from an
 * anchor, and onLayout recomputes the arrow from the inherited frame edges.
 */
package com.talbenor.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class LateralBaloon extends BaloonBase {

	public LateralBaloon(Context context) {
		super(context);
	}

	@Override
	protected void initDrawable() {
		super.initDrawable();

		Display display = ((WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int deviceDensity = metrics.densityDpi;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScreenDensity = deviceDensity;
		// Both arrows are decoded at the device's density; the size fields end up holding the left
		// arrow's dimensions because they are reassigned below.
		arrowdown = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.baloon_arrow_right, options);
		arrowWidth = arrowdown.getWidth();
		arrowHeigth = arrowdown.getHeight();
		//up arrow
		arrowup = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.baloon_arrow_left, options);
		arrowWidth = arrowup.getWidth();
		arrowHeigth = arrowup.getHeight();
		
	}

	@Override
	public void setBaloonInPosition(int x, int y) {
		setAnchorPoint(x, y);
		boolean drawArrowLeft = true;
		int frameRight = x + arrowWidth + finalWidth;
		int frameBottom = y + finalHeight / 2;
		int frameTop = frameBottom - finalHeight;
		int frameLeft = x + arrowWidth;
		int arrX = x;
		int arrY = y - arrowHeigth / 2;
		// Example: x=100, arrowWidth=20, finalWidth=200 gives a frame from 120 to 320; with
		// RIGHT_BOUND 300, 320 exceeds 310, so the frame moves to -100..100, ending at the anchor.
		if (frameRight > RIGHT_BOUND + arrowWidth / 2) {
			drawArrowLeft = false;
			frameLeft = frameLeft - finalWidth - arrowWidth;
			frameRight = frameRight - finalWidth - arrowWidth;
		}
		upOrDown = (short) (drawArrowLeft ? 0 : 1);
		arrowX = arrX;
		arrowY = arrY;
		frame.setBounds(frameLeft, frameTop, frameRight, frameBottom);
		setChildInPosition(frameLeft, frameTop, frameRight, frameBottom);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			boolean drawArrowLeft = true;
			arrowX = frameLeft - arrowWidth;
			arrowY = (frameTop + frameBottom - arrowHeigth) / 2;
			if (frameRight > RIGHT_BOUND + arrowWidth / 2) {
				drawArrowLeft = false;
				frameLeft = frameLeft - finalWidth - arrowWidth;
				frameRight = frameRight - finalWidth - arrowWidth;
			}
			upOrDown = (short) (drawArrowLeft ? 0 : 1);
			frame.setBounds(frameLeft, frameTop, frameRight, frameBottom);
		}
	}

}
