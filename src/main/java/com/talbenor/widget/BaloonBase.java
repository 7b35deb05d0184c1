/*
 * A ViewGroup that draws a speech-balloon frame drawable around its children, with an arrow bitmap
 * pointing at an anchor point. The constructor calls initDrawable, which loads the frame and the
 * arrow. On a size change, onLayout measures the children within height and width limits and sums
 * their sizes plus padding into finalWidth and finalHeight. It then centres the frame and the
 * children in the group. setBaloonInPosition moves the frame, children and arrow so the arrow
 * points at a given point, and onDraw paints the frame and the arrow that upOrDown selects.
 */
package com.talbenor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class BaloonBase extends ViewGroup {
	private static final String TAG = "BaloonBase";

	/**
	 * Values for upOrDown; onDraw draws arrowdown only for DOWN and arrowup otherwise.
	 */
	protected static final short UP = 0;
	protected static final short DOWN = 1;
	protected Bitmap arrowup;
	protected Bitmap arrowdown;
	protected Drawable frame = null;

	
	/**
	 * Pixel height limit for measuring each child, and the frame height before any child is
	 * measured.
	 */
	protected int initialHeight = 200;
	protected int initialWidth;
	protected int mHeight;
	protected int mWidth;
	protected int viewWidth;
	protected int minWidth;
	
	/**
	 * Set by setBaloonInPosition and setAnchorPoint; getAnchorPoint returns a copy, so callers
	 * cannot move it.
	 */
	private Point anchor = null;

	protected int frameLeft,frameTop,frameRight,frameBottom,frameY;
	protected int arrowWidth,arrowHeigth;

	//Parameters to collect measures of the final size.
	int finalHeight = 0;
	int finalWidth = 0;
	
	protected Paint framePaint;
	protected int padding = 10;
	/**
	 * Static, so all instances share the values from whichever balloon was laid out last.
	 * RIGHT_BOUND and LEFT_BOUND bound the anchor x for a centred frame; RIGHT_X and LEFT_X bound
	 * it for an arrow near an edge.
	 */
	protected static int RIGHT_BOUND,LEFT_BOUND,RIGHT_X,LEFT_X;
	protected static final int MIN_W_RATIO = 2;
	/**
	 * Starts as DOWN, so arrowdown is drawn unless a subclass changes this.
	 */
	protected short upOrDown = DOWN;
	int arrowX, arrowY;
	protected boolean portrait = true;
	public int baloonType;
	
	
	public BaloonBase(Context context) {
		super(context);
		anchor = new Point(0,0);
		// Runs from the constructor, so a subclass override runs before the subclass constructor
		// body and its field initializers.
		initDrawable();
	}
	public int getAnchorX() {
		return anchor.x;
	}
	public int getAnchorY() {
		return anchor.y;
	}
	protected void initDrawable() {
		framePaint = new Paint();
		
		if(frame == null) {
			frame = getResources().getDrawable(R.drawable.baloon_base);
		}
		
		WindowManager myWinMan = (WindowManager) getContext().
		                  getSystemService(Context.WINDOW_SERVICE);
		        // Getting display objects
		        Display myDisp = myWinMan.getDefaultDisplay(); 
		        // Getting the metrics of the display
		        DisplayMetrics myDispMetr = new DisplayMetrics();
		        myDisp.getMetrics(myDispMetr);
		        // Getting the pixel per inch value from DisplayMetrics
		        int myDPI = myDispMetr.densityDpi;

		        BitmapFactory.Options opt = new BitmapFactory.Options();
		        opt.inScreenDensity = myDPI;

		// The arrow size is taken from this bitmap and sets the arrow offsets in onLayout and
		// setBaloonInPosition.
		if(arrowdown == null) {
			arrowdown = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.baloon_arrow,opt);
			arrowWidth = arrowdown.getWidth();
			arrowHeigth = arrowdown.getHeight();
		}

		// ViewGroups skip onDraw by default; clearing this flag lets onDraw paint the frame and
		// arrow.
		setWillNotDraw(false);
	}

	@Override
	public void addView(View view) {
		super.addView(view);
		// Runs the layout logic at once with changed true, so the new child is measured and the
		// frame recomputed within the current bounds before the next layout pass.
		onLayout(true, this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.i(TAG,"On Layout "+changed);
		//if the size has been changed
		if(changed) {
			mWidth = r - l;
			mHeight = b - t;
			viewWidth = mWidth;
			finalWidth = 0;
			finalHeight = 0;
			minWidth = mWidth/MIN_W_RATIO;
			
			// First frame guess: full width less padding, initialHeight tall, vertically centred.
			// A 480x800 group gives frame x 10..470 and y 300..500, and an initialWidth of 460
			// that limits child width.
			this.frameLeft = this.padding;
			this.frameRight = this.mWidth - padding;
			this.frameTop = this.mHeight/2 - this.initialHeight/2;
			this.frameBottom = this.mHeight/2 + this.initialHeight/2;
			
			this.initialWidth = this.frameRight - this.frameLeft;
			arrowX = initialWidth/2;
			arrowY = mHeight/2 + initialHeight/2;
			
			int childCount = this.getChildCount();


			if(mWidth < minWidth)
				mWidth = minWidth;

			for(int i = 0; i<childCount;i++) {
				View currentChild = this.getChildAt(i);
				// Children are measured with the AT_MOST mode so they stay within these limits.
				int childHSpec = MeasureSpec.makeMeasureSpec(this.initialHeight,
						MeasureSpec.AT_MOST);
				int childWSpec = MeasureSpec.makeMeasureSpec(this.initialWidth,
						MeasureSpec.AT_MOST);
				
				currentChild.measure(childWSpec, childHSpec);
				// Sizes are summed on both axes, so more children make the frame both wider and
				// taller.
				finalHeight =  finalHeight + currentChild.getMeasuredHeight();
				finalWidth = finalWidth + currentChild.getMeasuredWidth();
			}
			
			if(mWidth > mHeight)
				portrait = false;
			else
				portrait = true;
			
			finalHeight += padding*2;
			finalWidth += padding*2;
			
			Log.i(TAG,"onLayout: finalWidth "+finalWidth);
			// With mWidth 480, finalWidth 200 and a 20-pixel-wide arrow: RIGHT_BOUND 380,
			// LEFT_BOUND 100, RIGHT_X 460, LEFT_X 20.
			RIGHT_BOUND = mWidth - finalWidth/2;
			LEFT_BOUND = finalWidth/2;
			RIGHT_X = mWidth - padding - arrowWidth/2;
			LEFT_X = padding + arrowWidth/2;
			
			frameTop = mHeight/2 - finalHeight/2;
			frameBottom = mHeight/2 + finalHeight/2;
			frameLeft = viewWidth/2 - finalWidth/2;
			frameRight = viewWidth/2 + finalWidth/2;
			
			for(int i = 0; i<childCount;i++) {
				View currentChild = this.getChildAt(i);
				// Every child gets the same centred frame rectangle, without the padding inset
				// that setChildInPosition applies.
				currentChild.layout(frameLeft,
		                frameTop,
		                frameRight,
		                frameBottom);
			}
			frame.setBounds(frameLeft,frameTop,frameRight,frameBottom);
			
			//the arrow is drawn right below the frame
			arrowY = frameBottom;
		}
	}
	public Point getAnchorPoint() {
		Point p = new Point(anchor);
		return p;
	}
	public void setAnchorPoint(int x, int y) {
		this.anchor = new Point(x,y);
	}
	/**
	 * Reports the frame drawable's bounds rather than this view's layout box.
	 */
	@Override
	public void getHitRect(Rect outRect) {
		outRect = outRect == null ? new Rect() : outRect;
		outRect.set(this.frame.getBounds());
		
	}

	protected void setChildInPosition(int frameLeft,
			int frameTop, int frameRight, int frameBottom) {
		int childCount = this.getChildCount();
		for(int i = 0; i<childCount;i++) {
			// Lays out the child at index 0, inset by padding, and brings it to front, childCount
			// times; bringToFront moves that child to the end of the child list, so each pass
			// reaches the next child.
			View currentChild = this.getChildAt(0);
			currentChild.layout(
				frameLeft + padding,
                frameTop + padding,
                frameRight - padding,
                frameBottom - padding);
			currentChild.bringToFront();
		}


	}
	public void setBaloonInPosition(int x,int y) {
		int frameR,frameL,frameB,frameT;
		this.anchor.x = x;
		this.anchor.y = y;
		
		// The frame is centred on x and ends arrowHeigth above y, so the arrow fills the gap down
		// to y. With x 240, y 600, a 200x100 final size and a 20x30 arrow, the frame spans x
		// 140..340 and y 470..570, and the arrow sits at (230,570).
		frameR = x + finalWidth/2;
		frameL = x - finalWidth/2;
		//the frame will be centered with the screenX
		
		frameB = y - arrowHeigth;
		frameT = frameB - finalHeight;
				
		arrowX = x - arrowWidth/2;
		//the arrow ends at the desired Y coord., with the frame above it
		arrowY = y - arrowHeigth;
		
		// These bounds drive both drawing and getHitRect.
		frame.setBounds(frameL, frameT, frameR, frameB);
		this.setChildInPosition(frameL, frameT, frameR, frameB);
		//redraw
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {  
			// The frame is drawn first, then the arrow at (arrowX, arrowY) on top of it.
			frame.draw(canvas);
			if(this.upOrDown == DOWN)
				canvas.drawBitmap(arrowdown, arrowX, arrowY, framePaint);
			else
				canvas.drawBitmap(arrowup, arrowX, arrowY, framePaint);
	}
	
}
