/*
 * Lets the user mark a rectangular map region by dragging four corner handles over a rotatable,
 * zoomable map, and updates a button's text and enabled state from the region's size. Each corner
 * is held twice: in view pixels in mPin and in map units in mPinMM, converted through the MapInfos
 * passed in. Touch edits are copied into map units at once, while layout, scaling and scroll(...)
 * rebuild screen positions from map units. Touch handling either grabs a corner within a pixel
 * radius or drags the whole rectangle when pressed inside it. It first undoes the current
 * rotation, so pins stay in the unrotated frame that onDraw rotates. onDraw shades everything
 * outside the rectangle, outlines it and draws a handle on each corner.
 */
package it.brinotor.map.singleapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import it.brinotor.map.MapInfos;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import galberio.NavGeoPoint;

public class SingleAppMainView extends View implements View.OnTouchListener {
	private final String TAG="SINGLEAPPMAINVIEW";
	private final int RECT_SIZE = 170;
	private final int TEXT_PADDING = 25;
	private final static int BLUE_PADD = 10000;
	private int mWidth;
	private int mHeight;
	/**
	 * Index into mPin of the corner grabbed at the last ACTION_DOWN, or -1 when none; ACTION_UP
	 * does not clear it.
	 */
	private int mTouched = -1;
	/**
	 * Hit radius in pixels for grabbing a corner, compared against the rounded straight-line
	 * distance in getTouched.
	 */
	private int mThreshold = 50;
	private Path mPath;
	private Path mPathExternal;
	private FrameLayout mAreaHint;
	private Bitmap mHandle;
	private static Bitmap redCoverage;
	private static Bitmap littleCoverage;
	private MapInfos tmpExtents;
	private Button mDownloadBtn;

	/**
	 * Corner positions in view pixels in the unrotated frame; initialize lays them out as 0
	 * top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
	 */
	Pin[] mPin;
	/**
	 * The same four corners in map units; initialize and movePin write every converted change
	 * here, and relayout and scroll(...) rebuild mPin from these values.
	 */
	Pin[] mPinMM;
	private static Bitmap dstBm ;

	
	boolean first = true;
	private Point mPointSrc = new Point();
	private Point mPointDst = new Point();
	private Paint mPaint;
	private Paint mPaintExternal;
	private Paint mPaintPath;
	int heightExtents;
	int widthExtents;
	private Paint redPaint;
	private Paint bluePaint;
	private boolean uninstallMode;
	public boolean pinsEnabled;
	/**
	 * Canvas rotation in degrees applied by onDraw and undone for touches; set only through
	 * scroll(...).
	 */
	private float angle;
	
	/**
	 * getWidth and getHeight are still zero while fields initialise, so the pivot starts at (0,0)
	 * until scroll(...) sets it.
	 */
	private float aroundX= getWidth()/2;
	private float aroundY= getHeight()/2;
	private boolean checkEnabled;
	Point rotatedPoint =new Point();
	 private Point tmpPoint = new Point();
	 int minSize;
	int centerX;
	int centerY;

	


	
	public SingleAppMainView(Context context,MapInfos tmp) {
		super(context);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		Log.i(TAG,"SingleAppMainView");
		 // Start size of the selection square: RECT_SIZE dp in pixels, e.g. 340 px at a display
		 // density of 2.
		 minSize= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RECT_SIZE, context.getResources().getDisplayMetrics());
		mHandle = BitmapFactory.decodeResource(context.getResources(), R.drawable.download_map_handle);

		mPath = new Path();
		mPathExternal = new Path();

		mPin = new Pin[4];
		mPinMM = new Pin[4];

		// last two arguments: indices of the pins that follow this pin's x and y
		mPin[0] = new Pin(0, 0, "pin0", 2, 1);
		mPin[1] = new Pin(0, 0, "pin1", 3, 0);
		mPin[2] = new Pin(0, 0, "pin2", 0, 3);
		mPin[3] = new Pin(0, 0, "pin3", 1, 2);
		
				
		// Map-unit copies start at zero and are filled by xyToMM in initialize once the view has a
		// size.
		mPinMM[0] = new Pin(0, 0, "pin0", 2, 1);
		mPinMM[1] = new Pin(0, 0, "pin1", 3, 0);
		mPinMM[2] = new Pin(0, 0, "pin2", 0, 3);
		mPinMM[3] = new Pin(0, 0, "pin3", 1, 2);

		mPaintExternal = new Paint();
		mPaintPath = new Paint();
		mPaint  = new Paint();
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setARGB(255, 0,76,140);
		redPaint  = new Paint();
		redPaint.setARGB(150, 255,0,0);
		bluePaint  = new Paint();
		bluePaint.setARGB(120, 0,127,255);


		tmpExtents=tmp;
		 // The view is its own touch listener, so every touch reaches onTouch before the default
		 // View handling.
		 setOnTouchListener(this);

		// Both lookups cast the context to Activity, so the view must be built with an Activity
		// whose layout already holds these ids.
		mAreaHint = (FrameLayout) ( (Activity) context).findViewById(R.id.areaHintTextContainer);
		mDownloadBtn = (Button) ( (Activity) context).findViewById(R.id.downloadId);
		heightExtents=tmp.maxSide;
		widthExtents=tmp.maxSide;
		uninstallMode=false;
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		Log.d(TAG, "onLayout");

		// Runs only on a size change: the first time it builds the square, and each time it
		// recomputes screen positions from map units so the selection keeps its map area.
		if (changed) {
			mWidth = right - left;
			mHeight = bottom - top;

			if (first) {
				first = false;
				initialize();
			}
			mmToXy();
		}
	}
	public void resetLayout(){
		
		// Writes the screen corners into map units, then rebuilds the screen corners from those
		// map units.
		xyToMM();
		mmToXy();
	}

static	Bitmap makeBitmap(int w, int h) {
	    Bitmap bm = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_4444);
	    return bm;
	}
	/**
	 * Centres a square on the view and shrinks it by a fifth each pass until its map-unit area
	 * passes isSelectedAreaDownloadable; int truncation gives e.g. 340, 272, 217 px. Needs mWidth
	 * and mHeight, so onLayout calls it after storing them.
	 */
	public void initialize() {


		int curSize = minSize;
		 int x,y;
		do {
			mPin[0].setXY((mWidth  / 2) - (curSize  / 2),
					(mHeight / 2) - (curSize / 2));

			mPin[1].setXY((mWidth  / 2) + (curSize  / 2),
					(mHeight / 2) - (curSize / 2));

			mPin[2].setXY((mWidth  / 2) - (curSize  / 2),
					(mHeight / 2) + (curSize / 2));

			mPin[3].setXY((mWidth  / 2) + (curSize  / 2),
					(mHeight / 2) + (curSize / 2));

			xyToMM();
			curSize = (int) (curSize * 0.8);
		} while (!isSelectedAreaDownloadable());

		x = mPin[0].getX()+TEXT_PADDING;
		y = mPin[0].getY();
		mAreaHint.setPadding(x, y, x, y);
		checkSelectedAreaSize();
	}

	/**
	 * Converts every screen corner into map units through the shared mPointDst scratch point,
	 * overwriting all of mPinMM.
	 */
	private void xyToMM() {
		for (int i=0; i<4; i++) {
			tmpExtents.fxyToMM(mPin[i].getX(), mPin[i].getY(), mPointDst);
			mPinMM[i].setXY(mPointDst.x,mPointDst.y);
		}
	}

	/**
	 * Inverse of xyToMM: overwrites every screen corner from its map-unit copy.
	 */
	private void mmToXy() {
		for (int i=0; i<4; i++) {
			mPointSrc.x = mPinMM[i].getX();
			mPointSrc.y = mPinMM[i].getY();
			tmpExtents.MMToXy(mPointSrc, mPointDst);
			mPin[i].setXY(mPointDst.x, mPointDst.y);
		}
	} 
	
	/**
	 * Switches the button to its delete text and turns the shading and outline red; while
	 * uninstallMode is set, checkSelectedAreaSize leaves the button alone.
	 */
	public void setUninstallMode() {
		
		mDownloadBtn.setTextColor(0xFFFFFFFF);
		mDownloadBtn.setTextScaleX(1.0f);
		mDownloadBtn.setText(R.string.del_store_map_button);
		mDownloadBtn.setEnabled(true);

		uninstallMode=true;
		bluePaint.setARGB(80, 255,0,0);
		
		mPaintExternal.setARGB(150, 255, 0, 0);

	}
	/**
	 * Restores the download text and blue shading and outline, and hands button control back to
	 * checkSelectedAreaSize.
	 */
	public void setInstallMode() {
		mDownloadBtn.setTextColor(0xFFFFFFFF);
		mDownloadBtn.setTextScaleX(1.0f);
		mDownloadBtn.setText(R.string.dwnload_map);
		mDownloadBtn.setEnabled(true);
		
		uninstallMode=false;
		bluePaint.setARGB(120, 0,127,255);
		mPaintExternal.setARGB(255, 0,38,233);
	}
	


	
	@Override
	public void onDraw(Canvas c) {
		// Drawing is skipped only when checkEnabled is set and the view is disabled.
		if(!checkEnabled || isEnabled()){
		 heightExtents=tmpExtents.maxSide;
		 widthExtents=tmpExtents.maxSide;

		
	

         c.save();
		// Pins live in the unrotated frame, so the whole drawing is rotated about the pivot here
		// and restored at the end.
		c.rotate(angle,aroundX,aroundY);
		
		mPaintExternal.setStrokeWidth(3);
		mPaintExternal.setStyle(Paint.Style.FILL_AND_STROKE);
		
		mPaintPath.setARGB(0, 255, 255, 255);
		mPaintPath.setStyle(Paint.Style.FILL_AND_STROKE);
		
		mPaintPath.setAntiAlias(true);
		mPaint.setAntiAlias(true);

		mPath.reset();
		mPath.setFillType(Path.FillType.EVEN_ODD);
		mPathExternal.reset();
		mPathExternal.setFillType(Path.FillType.EVEN_ODD);
		
		// Each side is its own moveTo/lineTo segment, giving four strokes: 0 to 1, 1 to 3, 3 to 2
		// and 2 back to 0.
		mPathExternal.moveTo(mPin[0].getX(), mPin[0].getY());
		mPathExternal.lineTo(mPin[1].getX(), mPin[1].getY());
		mPathExternal.moveTo(mPin[1].getX(), mPin[1].getY());
		mPathExternal.lineTo(mPin[3].getX(), mPin[3].getY());
		mPathExternal.moveTo(mPin[3].getX(), mPin[3].getY());
		mPathExternal.lineTo(mPin[2].getX(), mPin[2].getY());
		mPathExternal.moveTo(mPin[2].getX(), mPin[2].getY());
		mPathExternal.lineTo(mPin[0].getX(), mPin[0].getY());

		mPath.moveTo(mPin[0].getX(), mPin[0].getY());
		mPath.lineTo(mPin[1].getX(), mPin[1].getY());
		mPath.lineTo(mPin[3].getX(), mPin[3].getY());
		mPath.lineTo(mPin[2].getX(), mPin[2].getY());
		mPath.lineTo(mPin[0].getX(), mPin[0].getY());
		
		mPath.close();
		// Vertical extent is read from pins 0 and 2 and horizontal extent from pins 0 and 1;
		// movePin moves these pairs together, so the region stays an axis-aligned rectangle.
		int iTopY = mPin[0].getY() <= mPin[2].getY() ? mPin[0].getY() : mPin[2].getY();
		int iBottomY = mPin[0].getY() >= mPin[2].getY() ? mPin[0].getY() : mPin[2].getY();

		
		int w = getWidth();
		int h = getHeight();

		// shade everything outside the selected area
		c.drawRect(w-BLUE_PADD, -BLUE_PADD, mWidth + w + BLUE_PADD, iTopY, bluePaint); 
		// The four bands lie above, below, left and right of the rectangle; BLUE_PADD pushes their
		// outer edges 10000 px past the view so they still cover it once the canvas is rotated.
		c.drawRect(w-BLUE_PADD, iBottomY, w + BLUE_PADD, h+BLUE_PADD, bluePaint); 

		int iLeftX = mPin[0].getX() <= mPin[1].getX() ? mPin[0].getX() : mPin[1].getX();
		c.drawRect(w-BLUE_PADD, iTopY, iLeftX, iBottomY, bluePaint); 

		int iRightX = mPin[0].getX() >= mPin[1].getX() ? mPin[0].getX() : mPin[1].getX();
		c.drawRect(iRightX, iTopY, mWidth + BLUE_PADD, iBottomY, bluePaint);

		c.drawPath(mPathExternal, mPaintExternal);

		// Half the bitmap size, so each handle image is centred on its pin.
		int handleXDelta = mHandle.getWidth()  / 2;
		int handleYDelta = mHandle.getHeight() / 2;

		for (int i=0; i<4; i++) {
			c.drawBitmap(mHandle, mPin[i].getX() - handleXDelta, mPin[i].getY() - handleYDelta, mPaint);
		}
        // The hint text follows pin 0, offset TEXT_PADDING to the right, only while visible; a
        // touch down hides it.
        if(mAreaHint.getVisibility() == View.VISIBLE) {
            int x = mPin[0].getX()+TEXT_PADDING;
    		int y = mPin[0].getY();
    		mAreaHint.setPadding(x, y, x, y);
        }
	  c.restore();
		}
	}

	/**
	 * Screen-pixel area from width (pins 0,1) times height (pins 0,2); e.g. x 100 and 440 with y
	 * 200 and 540 give 340 × 340 = 115600.
	 */
	public int getArea() {
		return (Math.max(mPin[1].getX(), mPin[0].getX()) - Math.min(mPin[1].getX(), mPin[0].getX())) *
				(Math.max(mPin[2].getY(), mPin[0].getY()) - Math.min(mPin[2].getY(), mPin[0].getY()));
	}

	/**
	 * The long casts keep the product from overflowing int, e.g. 2,000,000 × 600,000 = 1.2e12, and
	 * abs makes the result independent of corner order.
	 */
	public long getAreaMM() {
		return Math.abs( ((long)mPinMM[1].getX() - mPinMM[0].getX()) * (mPinMM[2].getY() - (long)mPinMM[0].getY()) );
	}

	public boolean isSelectedAreaDownloadable() {
		// Limit is 1e12 square map units; e.g. a 1,000,000 by 1,000,000 region is still accepted.
		return (getAreaMM() <= 1000000000000L);
	}
	
	/**
	 * When the region is too large, disables the button with a narrower grey warning text and
	 * returns false. In uninstall mode it always returns true without touching the button.
	 */
	protected boolean checkSelectedAreaSize() {
		boolean result = true;
		if (!uninstallMode) {
			if (isSelectedAreaDownloadable()) {
				mDownloadBtn.setTextColor(0xFFFFFFFF);
				mDownloadBtn.setTextScaleX(1.0f);
				mDownloadBtn.setText(R.string.dwnload_map);
				mDownloadBtn.setEnabled(true);
			} else {
				mDownloadBtn.setEnabled(false);
				mDownloadBtn.setTextScaleX(0.85f);
				mDownloadBtn.setTextColor(0xFFCCCCCC);
				mDownloadBtn.setText(R.string.alert_large_map);
				result = false;
			}
		}
		return result;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		float x = event.getX();
		float y = event.getY();

		// ACTION_DOWN either grabs a corner or, inside the rectangle, arms whole-rectangle
		// dragging via checkForCenter. getAction is compared whole, so any other action reaches
		// only the return.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mTouched = getTouched(x, y);
			mAreaHint.setVisibility(View.INVISIBLE);
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		
			movePin(mTouched, (int) x, (int) y);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			resetPin(mTouched);
		}

		// Events are consumed while a corner is held or the rectangle is dragged; otherwise the
		// default View touch handling decides.
		return mTouched == -1 && !checkForCenter ? super.onTouchEvent(event) : true;
	}
	/**
	 * Ends whole-rectangle dragging and clears the stored touch point; the parameter is not read,
	 * and the field mTouched keeps its value.
	 */
	public void resetPin(int mTouched) {
		checkForCenter=false;
		mOnDownY=0;
		mOnDownX=0;
		
	}

	public void movePin(int mTouched, int x, int y) {
		if (mTouched != -1) {
			int touchedPinX = mPin[mTouched].getX();
			int touchedPinY = mPin[mTouched].getY();
			
			// Undoes the canvas rotation so the touch lands in the same unrotated frame as the
			// pins.
			Point p=rotatePinAbout((int) x, (int) y, getWidth()/2, getHeight()/2, true);
		
			// Example: pin 0 at (100,200) dragged to (90,210) gives diffX 10 and diffY -10. Its
			// x-neighbour, pin 2, then gets x 90 and its y-neighbour, pin 1, gets y 210.
			int diffX = touchedPinX - p.x;
			int diffY = touchedPinY - p.y;
			
			mPin[mTouched].setXY( p.x, (int) p.y);
			tmpExtents.fxyToMM(mPin[mTouched].getX(), mPin[mTouched].getY(), mPointDst);
			mPinMM[mTouched].setXY(mPointDst.x,mPointDst.y);

			int nx = mPin[mTouched].getNeighbourX();
			int ny = mPin[mTouched].getNeighbourY();
			
			mPin[nx].setX(mPin[nx].getX() - diffX);
			// Only the changed axis of each neighbour is copied into mPinMM, keeping both arrays
			// in step.
			tmpExtents.fxyToMM(mPin[nx].getX(), mPin[nx].getY(), mPointDst);
			mPinMM[nx].setX(mPointDst.x);

			mPin[ny].setY(mPin[ny].getY() - diffY);
			tmpExtents.fxyToMM(mPin[ny].getX(), mPin[ny].getY(), mPointDst);
			mPinMM[ny].setY(mPointDst.y);
		} else {
			if(checkForCenter){
				Point p=rotatePinAbout((int) x, (int) y, getWidth()/2, getHeight()/2, true);
				
				// Incremental drag: the delta from the previous point moves all four corners, then
				// replaces that point; e.g. (300,400) to (310,395) shifts every pin by (+10,-5).
				int deltaX =p.x - mOnDownX;
				int deltaY = p.y - mOnDownY;
				
				for (int i=0; i<4; i++) {
					
					mPin[i].setXY(mPin[i].getX() + deltaX, mPin[i].getY() + deltaY);
					tmpExtents.fxyToMM(mPin[i].getX(), mPin[i].getY(), mPointDst);
					mPinMM[i].setXY(mPointDst.x,mPointDst.y);
				}
				
				
		
				mOnDownX = p.x;
				mOnDownY = (int) p.y;
				
			}
		}
		// Runs after every move, even when nothing moved, so the button reflects the current size.
		checkSelectedAreaSize();
		 invalidate();
	}


  
  
  
  /**
   * Set by getTouched when a press lands inside the rectangle and cleared by resetPin; while set,
   * moves translate all four corners.
   */
  boolean checkForCenter;
  
  
  /*
   * check if is on center of the map
   */
  public boolean getDragging(){
	  return checkForCenter ;
  }
  /*
   * set is on center of the map
   */
  public void setDragging(boolean t){
	   checkForCenter =t;
  }
  /**
   * Last touch point in the unrotated frame, used as the origin of each incremental drag delta.
   */
  private  int mOnDownX;
  private int  mOnDownY;
	

	public boolean isTouching() {
		return mTouched != -1;
	}
	
	/*
	 * get the direct distance fron two set of x,y		
	 */
	public float getDistance(float x, float y, float xx, float yy){
		
		float dx2=(float) Math.pow( (xx-x),2);
		float dy2=(float) Math.pow( (yy-y),2);
		// Euclidean distance rounded to a whole number, e.g. (0,0) to (3,4) gives 5.
		return Math.round(Math.sqrt((dx2+dy2)));
	}

	/**
	 * Pins are tested in order 0 to 3, and the first within mThreshold wins. When rotated, pin
	 * positions are turned forward into screen space for the test.
	 */
	public int getTouched(float x, float y) {
		Log.i(TAG,"gettouc ss");
		
		for (int i=0; i<4; i++) {
			int tmpX = mPin[i].getX() ;
			int tmpY= mPin[i].getY() ;
			if(angle!=0){
				Point p=rotatePinAbout((int)tmpX, (int)tmpY, getWidth()/2, getHeight()/2, false);
			    tmpX= p.x;
				tmpY=p.y;
			}
			
			int dist = (int) getDistance(tmpX, tmpY, x, y);
			if(dist<=mThreshold){ 
				mPin[i].setEnabled(true);
				Log.i(TAG,"TOCHED "+mPin[i].getName());
				return i;
			}
		}
		// No pin was hit, so the press is stored in the unrotated frame and tested against the
		// corners' bounding box. The method returns -1 either way; only checkForCenter differs.
		Point down = rotatePinAbout(x, y, getWidth()/2, getHeight()/2, true);
		mOnDownX = down.x;
		mOnDownY = down.y;
		
		int xMax=0;
		int yMax=0;
		int xMin=mPin[0].getX();
		int yMin=mPin[0].getY();
		int tx;
		int ty;
		for (int i=0; i<4; i++) {
			tx = mPin[i].getX() ;
			ty = mPin[i].getY() ;
			xMax=Math.max(xMax, tx);
			yMax=Math.max(yMax, ty);
			xMin=Math.min(xMin, tx);
			yMin=Math.min(yMin, ty);
		}
		Log.i(TAG,"center X " +x+" xmax "+xMax+" xmin "+xMin);
		Log.i(TAG,"center Y " +y+" ymax "+yMax+" umin "+yMin);
		Log.i(TAG,"center "+xMax+" "+yMax+" "+xMin+" "+yMin);
		
		if(mOnDownX>=xMin && mOnDownX<=xMax  && mOnDownY>=yMin && mOnDownY<=yMax  ){
			checkForCenter = true;
			return -1;
		}else 
			return -1;
	}

	/**
	 * Screen y grows downward, so the lower-left corner has the smallest x and the largest y; it
	 * is converted to map units through mPointSrc.
	 */
	public NavGeoPoint getLowerLeftCorner() {
		int x = mPin[0].getX();
		int y = mPin[0].getY();

		for (int i = 1; i < 4; i++) {
			x = Math.min(x, mPin[i].getX());
			y = Math.max(y, mPin[i].getY());
		}
		tmpExtents.fxyToMM(x, y, mPointSrc);
		return new NavGeoPoint(mPointSrc.x, mPointSrc.y);
	}

	/**
	 * Mirror of getLowerLeftCorner: largest x with smallest y.
	 */
	public NavGeoPoint getUpperRightCorner() {
		int x = mPin[0].getX();
		int y = mPin[0].getY(); 

		for (int i = 1; i < 4; i++) {
			x = Math.max(x, mPin[i].getX());
			y = Math.min(y, mPin[i].getY());
		}

		tmpExtents.fxyToMM(x, y, mPointSrc);
		return new NavGeoPoint(mPointSrc.x, mPointSrc.y);
	}

	/**
	 * Returns {lower-left, upper-right} in map units, converted from the screen pins rather than
	 * read from mPinMM. If no pin sits exactly on a bounding-box corner, that index stays 0.
	 */
	public Point[] getPointsMM() {
		Point[] mMcoords = new Point[2];

		int xMax=0;
		int yMax=0;
		
		int xMin=mPin[0].getX();
		int yMin=mPin[0].getY();
		
		int xx;
		int yy;
		
		for (int i=0; i<4; i++) {
			xx = mPin[i].getX() ;
			yy = mPin[i].getY() ;
			xMax=Math.max(xMax, xx);
			yMax=Math.max(yMax, yy);
			xMin=Math.min(xMin, xx);
			yMin=Math.min(yMin, yy);
		}
		
		int indexLowerLeftCorner=0;
		int indexUpperRightCorner=0;
		
		
		for(int i=0; i<4; i++){
			if(mPin[i].getY()==yMax && mPin[i].getX()==xMin)
				indexLowerLeftCorner=i;
			if(mPin[i].getY()==yMin && mPin[i].getX()==xMax)
				indexUpperRightCorner=i;
			
		}
		// Logging only: each corner's map units converted to latitude and longitude by NavManager.
		for(int i=0; i<4; i++){
			
		
		mPointSrc.x=mPinMM[i].getX();
		mPointSrc.y=mPinMM[i].getY();
		Log.i(TAG, "LatLon name: "+mPin[i].getName()+" lat " + NavManager.mMtoLatLong(mPointSrc).getLatitude()+
				" lon " +     NavManager.mMtoLatLong(mPointSrc).getLongitude() +
				"screenX"+mPin[i].getX()  + " screenY "+mPin[i].getY() 

					);
		}
		tmpExtents.fxyToMM(mPin[indexLowerLeftCorner].getX(), mPin[indexLowerLeftCorner].getY(), mPointSrc);
		mMcoords[0] = new Point(mPointSrc.x, mPointSrc.y);

		tmpExtents.fxyToMM(mPin[indexUpperRightCorner].getX(), mPin[indexUpperRightCorner].getY(), mPointSrc);
		mMcoords[1] = new Point(mPointSrc.x, mPointSrc.y);
		Log.i(TAG, "XY name: "+mPin[indexLowerLeftCorner].getName()+"screenX"+mPin[indexLowerLeftCorner].getX() +" "+mMcoords[0].x  + " screenY "+mPin[indexLowerLeftCorner].getY()+" "+mMcoords[0].y);
		Log.i(TAG, "XY name: "+mPin[indexUpperRightCorner].getName()+"screenX"+mPin[indexUpperRightCorner].getX() +" "+mMcoords[1].x  + " screenY "+mPin[indexUpperRightCorner].getY()+" "+mMcoords[1].y);
		return mMcoords;
	}

	public Pin[] getPin() {
		return mPin;
	}

	/**
	 * Shifts screen positions only; mPinMM is untouched, so the next mmToXy undoes this shift.
	 */
	public void scroll(int x, int y) {
		for (int i=0; i<4; i++) {
			mPin[i].setXY(mPin[i].getX() + x, mPin[i].getY() + y);
		}
	}

	/**
	 * Rebuilds the screen pins from map units after a scale change and hides the hint.
	 */
	public void scaleSingleAppMainView() {
		mmToXy();
		mAreaHint.setVisibility(View.INVISIBLE);
	}

	public void scaleSingleAppMainView(MapInfos extents) {
		for (int i=0; i<4;i++) {
		}
	}
	/**
	 * Rotates (x,y) about aroundX/aroundY by angle, or by -angle when inverted; the pivot
	 * arguments are not read. Returns the shared rotatedPoint, so the next call overwrites the
	 * result. Example: angle 90 with pivot (500,500) turns (600,500) into (500,600).
	 */
	private Point rotatePinAbout(float x, float y,  float pivotX, float pivotY, boolean inverted) {
		float angle2;
		if(angle==0)
			{
			rotatedPoint.x=(int) x;
			rotatedPoint.y= (int) y;
			return rotatedPoint;
			
			
			}
		
		if(!inverted)
			angle2 = (float) Math.toRadians(angle);
		else
			angle2 = -((float) Math.toRadians(angle));

	int	cX = (int) x;
	int	cY = (int) y;
	float	cTX =aroundX;
	float	cTY =aroundY;
		rotatedPoint.x = (int) ((cX - cTX) * Math.cos(angle2) - (cY - cTY) * Math.sin(angle2) + cTX);
		rotatedPoint.y = (int) ((cX - cTX) * Math.sin(angle2) + (cY - cTY) * Math.cos(angle2) + cTY);
		return rotatedPoint;
	}
	
	
	//reset 
	public void resetCanvas(){
		// Back to no pan, unit scale and zero rotation, with the pivot at the view centre.
		scroll(0,0,1,getWidth()/2,getHeight()/2,getWidth()/2,getHeight()/2,0);
	invalidate();
	}
	
	
	/**
	 * Reprojects every pin from mPinMM to the screen for the given pan, scale and rotation, and
	 * stores the pivot and angle for onDraw and touch handling.
	 */
	public void scroll(double scrollTranslX,double scrollTranslY,double Mscale,float centerTX,float centerTY,float cX,float cY, float angle) {


		aroundX= cX;
		aroundY= cY;
		this.angle =angle;
		// scaleFactorP relates maxSide pixels to mapSize; mpp is metersPerPixel divided by the
		// zoom Mscale, e.g. 10 at Mscale 2 gives 5.
		double scaleFactorP = (double) tmpExtents.mapSize  / tmpExtents.maxSide;
        double mpp 		 	= (double) tmpExtents.metersPerPixel / Mscale ;

        // Focus point in map units; zoom keeps it fixed by scaling its distance from the map
        // centre by 1/Mscale in west and north.
        tmpExtents.fxyToMM(centerTX, centerTY, tmpPoint);

        int tmpX = tmpPoint.x;
        int tmpY = tmpPoint.y;
        
        int minX= tmpExtents.getWest();
        int maxY= tmpExtents.getNorth();
        int offsetMp= (int) tmpExtents.mapSize;
        int centerX = minX + (int) (tmpExtents.metersPerPixel * ((tmpExtents.maxSide * scaleFactorP) / 2));  
        int centerY = maxY - (int) (tmpExtents.metersPerPixel * ((tmpExtents.maxSide * scaleFactorP) / 2));
        
        int offsetXY = (int) (offsetMp * mpp/2);
        int translationX = (int) (scrollTranslX * scaleFactorP * mpp);
        int translationY = (int) (scrollTranslY * scaleFactorP * mpp);
        
        // scroll components
		int west  = tmpX - offsetXY - translationX- (int)((tmpX - centerX)/Mscale);
        int north = tmpY + offsetXY + translationY- (int)((tmpY - centerY)/Mscale);
        // complete components
        int originXP = west  + (int) ((tmpExtents.maxSide - getWidth())  * scaleFactorP * mpp/2);
        int originYP = north - (int) ((tmpExtents.maxSide - getHeight()) * scaleFactorP * mpp/2);

		for (int i = 0; i < mPin.length; i++) {
			Pin geoPoint = mPinMM[i];
            int xMM = geoPoint.getX() - originXP;
            // An x difference beyond ±20,038,300 is moved by 40,076,600, e.g. 20,100,000 becomes
            // -19,976,600.
            if (xMM < -20038300) {
                xMM += 40076600;
            }
            if (xMM > 20038300) {
                xMM -= 40076600;
            }

            int x = (int) ( xMM / mpp / scaleFactorP); 
            // Screen y is measured down from originYP, so larger map y values land higher on
            // screen.
            int y = (int) ( (originYP - geoPoint.getY()) / mpp / scaleFactorP);
			mPin[i].setX(x);
			mPin[i].setY(y);
		}
	
	}
}
