/*
 * Draws a crosshair across the whole view. Four black lines run in from the midpoint of each edge
 * and stop padding pixels short of the center, and a red cross with arms crossLen long marks the
 * center. The size is taken from the bounds given in onLayout and used in onDraw.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class MyInfoView extends View {
	private final String TAG = "MyInfoView";	
	private int padding = 50;
	private int mHeight;
	private int mWidth;
	private Paint mPaint;
	private int crossLen=15;
	private Paint crossPaint;
	
	public MyInfoView(Context context) {
		super(context);
		Log.i(TAG, "Hello there... welcome in MyInfoView");
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        mPaint = new Paint();
        mPaint.setARGB(255, 0, 0, 0);
        mPaint.setStrokeWidth(3);      
        crossPaint = new Paint();
        crossPaint.setARGB(255, 255, 0, 0);
        crossPaint.setStrokeWidth(2);
        crossPaint.setAntiAlias(true);
        mPaint.setAntiAlias(true);
	}
	
	public MyInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i(TAG, "Hello there... welcome in MyInfoView");
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

        mPaint = new Paint();
        mPaint.setARGB(255, 0, 0, 0);
        mPaint.setStrokeWidth(3);      
        crossPaint = new Paint();
        crossPaint.setARGB(255, 255, 0, 0);
        crossPaint.setStrokeWidth(2);
        crossPaint.setAntiAlias(true);
        mPaint.setAntiAlias(true);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// These bounds feed onDraw, so nothing is drawn in place until the first layout.
		mWidth = right - left;
		mHeight = bottom - top;
		Log.i(TAG, "onlayout w: " + mWidth + "  h: " + mHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);
		// For a 200 by 100 view, the left line runs x 0 to 50 and the right line x 150 to 200,
		// both at y 50. The vertical lines run y 0 to 0 and 100 to 100, so they have zero length.
		// The red cross spans x 85 to 115 and y 35 to 65.
		canvas.drawLine(0,mHeight/2,(mWidth/2)-padding,mHeight/2, mPaint);
		canvas.drawLine(mWidth/2,0,mWidth/2,(mHeight/2)-padding, mPaint);
		canvas.drawLine((mWidth/2)+padding,mHeight/2,mWidth,mHeight/2, mPaint);
		canvas.drawLine(mWidth/2,(mHeight/2)+padding,mWidth/2,mHeight, mPaint);
		canvas.drawLine((mWidth/2)-crossLen,mHeight/2,(mWidth/2)+crossLen,mHeight/2, crossPaint);
		canvas.drawLine((mWidth/2),(mHeight/2)-crossLen,mWidth/2,(mHeight/2)+crossLen, crossPaint);
	}
	
	public void initialize() {
		Log.i(TAG, "initialize w: " + mWidth + " h: " + mHeight);
	}
}
