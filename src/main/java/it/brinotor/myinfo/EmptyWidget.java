/*
 * A blank frame that paints a 5-pixel border along its right and bottom edges in the
 * myinfo_bg_gray color.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.FrameLayout;

import it.brinotor.resources.R;

public class EmptyWidget extends FrameLayout{
	
	private final Paint mPaint = new Paint();
	
	public EmptyWidget(Context context) {
		super(context);
		mPaint.setColor(getResources().getColor(R.color.myinfo_bg_gray));
		mPaint.setStrokeWidth(5);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// drawLines reads four floats per segment, so these eight values make two segments: the
		// right edge from top to bottom, then the bottom edge from right to left.
		float[] pts = {
				getWidth(), 0,
				getWidth(), getHeight(),
				getWidth(), getHeight(),
				0, getHeight()
		};
		canvas.drawLines(pts, mPaint);
	}

}
