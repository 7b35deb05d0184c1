/*
 * Shows a map picture drawn by the native NavManager, and turns pans, pinches, taps and zoom calls
 * into a new map area to draw. Every gesture or centering method rewrites the meter bounds in
 * extents and then calls loadMap, which raises the redraw flags and wakes the background
 * DrawingThread through the static monitor. That thread selects the area and draws it in three
 * stages into a shared ByteBuffer, and after each stage it posts a DrawerRunnable to the handler
 * given to startDrawingThread. The runnable copies the buffer into the static screen bitmap,
 * blends in the previous frame, resets the drawable bounds and invalidates the view, which onDraw
 * then paints. startDrawingThread must run before any redraw request has a visible effect; until
 * then requests only set flags.
 */
package it.brinotor.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.TrackItem;
import it.brinotor.map.singleapp.SingleAppConstants;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.nativelib.NavManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.weather.WindViewController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Queue;
import java.util.TimeZone;

import galberio.navtrack.Track;

@SuppressLint("NewApi")
public class NMapView extends View {

    private final String TAG = "NMapView";

    /**
     * Current on-screen bounds of the drawable during a drag; each scroll call moves it from here
     * and stores the result back, so successive calls add up.
     */
    private Rect actualRect = new Rect( );
    /**
     * Read by the drawing thread after every stage; while it is true each stage's result is thrown
     * away and the stages restart from the first.
     */
    public boolean isTouching = false;
    /**
     * Set by destroyDrawingThread and checked after every wake-up of the run loop; run resets it
     * to false when the thread starts.
     */
    public boolean stopDrawThread; 
    /**
     * Handler passed to startDrawingThread; each accepted stage posts a DrawerRunnable to it, and
     * that runnable also hands it a message with what 0.
     */
    private Handler drawHandler;
    private Runnable drawer;

    DrawingThread mDt;

    /**
     * Counts every stage the drawing thread attempts, including stages that are later discarded.
     */
    public static int drawingCycle=0;

    /**
     * Static, so every instance and its drawing thread share one monitor; notify wakes only one
     * waiter, but each waiter also times out after 200 ms.
     */
    private static final Object mMonitor = new Object();

    // Positions
    private int offX, offY;
    /**
     * Map area in meters (west, east, north, south), with mapSize in bitmap pixels, maxSide in
     * screen pixels and metersPerPixel; changed by the gesture methods and read by the drawing
     * thread when it selects the area.
     */
    private MapInfos extents;
    /**
     * Snapshot taken by saveExtentsBeforeAnimation just before zoomAtPoint moves the area.
     */
    private MapInfos tmpExtents;
    /**
     * maxSide value at the last layout; checkAndRedraw compares it with the current maxSide to
     * choose between rebuilding the area and translating it.
     */
    private int tmpSide;
    /**
     * Set only by the code-built constructor; onDraw paints nothing until it is true.
     */
    private boolean initialized;
    private int width, height;
    /**
     * Screen rectangle of the centered square map; all zero means no layout has happened yet, and
     * DrawerRunnable then computes it from the view size.
     */
    private int left=0, right=0, top=0, bottom=0;     

    /**
     * Filled by setArticleList, which casts the queue, so a Queue that is not a LinkedList throws
     * ClassCastException there.
     */
    volatile LinkedList<ArticleInfo> mArt;           
    Track track;

    // Threads
    private Thread mDrawingThread = null;

    // Animation scale
    public float zoomScale = 1.0f;
    /**
     * zoomScale before the last doubling; used as the start value of the zoom animations.
     */
    public float prevZoomScale = 1.0f;
    // Used to copy zoomScale and prevZoomScale values
    public float zoomScaleCopy = 1.0f;
    public float prevZoomScaleCopy = 1.0f;
    private android.view.animation.ScaleAnimation animUp = null;

    /**
     * Pixel buffer obtained from NavManager, which native drawing fills; the handler thread copies
     * it into mBitmapScreen, and both sides touch it only while holding NavManager.drawSemaphore.
     */
    private static ByteBuffer mMapImageByteBuffer;
    /**
     * Static and created once, mapSize by mapSize in ARGB_8888, so every later instance reuses the
     * first size.
     */
    private static Bitmap mBitmapScreen;
    /**
     * Copy of the last completed frame; stages 0 and 1 paint it, shifted by the accumulated pan,
     * onto the freshly copied pixels.
     */
    private static Bitmap mOldBitmapScreen;
    /**
     * Wraps mBitmapScreen; it is replaced after every stage, and its bounds are the map's screen
     * position, which scroll moves.
     */
    private BitmapDrawable mDrawableBitmapScreen;

    /**
     * Set by loadMap and cleared by the drawing thread before it starts drawing, so a request that
     * arrives during drawing causes another full pass.
     */
    private boolean mNeedRedraw = true;
    /**
     * Choose the factor used by updateBound and scroll: zoomScale when stretched, 1/zoomScale when
     * zoomed down, otherwise 1; both are cleared after each applied stage.
     */
    private boolean isStretched = false, zoomDown = false;

    /**
     * Passed to every native draw call; autoTransparentSet or setTransparent change it.
     */
    private boolean transparent;

    private Object drawingMonitor = new Object();

    /**
     * West and north of the last area drawn through stage 2; stage 0 skips the pass when they
     * match and nothing forces a redraw.
     */
    private int lastW = 0, lastN = 0;
    /**
     * Forces a redraw even when the area is unchanged; cleared as soon as a stage starts drawing.
     */
    private boolean mIschartSelectorChangedFlag = false;
    /**
     * The value 1 marks a scaling gesture and ACTION_MOVE a pure pan; setMultiTouchValues compares
     * the previous value with the current one.
     */
    private int mOldAction = MotionEvent.ACTION_MOVE;
    private int mNewAction = MotionEvent.ACTION_MOVE;
    /**
     * True only after a stage-2 result has been applied; setMultiTouchValues and stages 0 and 1
     * clear it.
     */
    private boolean mIsDrawingCycleCompleted = false;
    /**
     * Set by loadMap so that an unchanged area is still drawn; it is cleared only when a stage-2
     * result is applied.
     */
    private boolean mForceDrawing = false;
    /**
     * Cleared by the drawing thread whenever it accepts a stage result.
     */
    public volatile boolean force = false;
    private OnZoomChange onZoomChangeListener;

    /**
	 * @param mForceDrawing the mForceDrawing to set
	 */
	public void setmForceDrawing(boolean mForceDrawing) {
		this.mForceDrawing = mForceDrawing;
	}

	Paint px = new Paint();
    public NavManager nm;

    /**
     * zoomUp calls winds.zoomUp(), so setWinds must run before zoomUp or that call throws
     * NullPointerException.
     */
    WindViewController winds = null;
    public boolean isPinching = false;

    /**
	 * @param mIschartSelectorChangedFlag the mIschartSelectorChangedFlag to set
	 */
	public void setmIschartSelectorChangedFlag(boolean mIschartSelectorChangedFlag) {
		this.mIschartSelectorChangedFlag = mIschartSelectorChangedFlag;
	}

	/**
	 * Always throws, so this view can only be built in code with the constructor that takes
	 * MapInfos.
	 */
	public NMapView(Context context, AttributeSet attrs) throws Exception{
        super(context, attrs);
        throw new Exception("Uninplemented");
    }

    public NMapView(Context context, MapInfos extents, boolean transparent) {
        super(context);

        // Runs before extents is assigned; it only erases bitmaps, sets the transparent flag,
        // raises the redraw flags and notifies the monitor, and the erase does nothing while the
        // shared bitmaps are still null.
        autoTransparentSet();
        // Lower bound on meters per pixel that zoomAtPoint checks before halving.
        minMPP = 0.74;
        mMapImageByteBuffer = BrinotorApplication.getAppConfig().getNavManager().getMapBuffer();
        
        // Created only when null because the bitmaps are static and shared across instances.
        if(mBitmapScreen == null) {
            mBitmapScreen = Bitmap.createBitmap(extents.mapSize, extents.mapSize, Bitmap.Config.ARGB_8888);
        }

        if(mOldBitmapScreen == null) {
            mOldBitmapScreen = Bitmap.createBitmap(extents.mapSize, extents.mapSize, Bitmap.Config.ARGB_8888);
        }

        if(mDrawableBitmapScreen == null) {
            mDrawableBitmapScreen = new BitmapDrawable(getResources(),mBitmapScreen);
        }

        coveragePaint = new Paint();
        // Semi-transparent grey.
        coveragePaint.setColor(Color.argb(100, 110, 110, 110));

        this.extents = extents;
        initialized = true;       

        // Matches the current maxSide, so the first checkAndRedraw does not treat the size as
        // changed.
        tmpSide = extents.maxSide;

        nm = BrinotorApplication.getAppConfig().getNavManager();

        px.setARGB(255, 244, 0, 0);
        px.setStrokeWidth(3);
    }


    /**
	 * Automatically sets the map transparency based on the current overlay setting
	 */
    public void autoTransparentSet() {
        clearBitmaps();
        SettingsData settingsData = SettingsData.getInstance(getContext());

        boolean s57Mode = settingsData.selectedMap.isS57Mode();

        // Transparent only when some overlay is selected and the selected map is not in S57 mode.
        if (settingsData.mapOverlayV2 != MapOptionsWorker.MapOverlay.NONE && !s57Mode) {
            transparent = true;
        } else {
            transparent = false;
        }		
        clearBitmaps();
        refreshMap();
    }

    public void setTransparent(boolean trsp) {
        setTransparent(trsp, true);
    }

    /**
     * With refresh false the new value is only stored and takes effect on the next redraw.
     */
    public void setTransparent(boolean trsp, boolean refresh) {
        transparent = trsp;
        if(refresh)
            refreshMap();
    }

    public void refreshMap() {
        loadMap();
    }

    /**
     * Sets both the redraw flag and the force flag, so the thread draws even if west and north
     * match the last drawn area, then wakes the thread.
     */
    private void loadMap() {
        needRedraw(true);
        this.setmForceDrawing(true);
        signal();
    }    

    /**
     * The runnable and the thread are created only when their fields are null, so the handler
     * argument is used only on the first call after construction or after destroyDrawingThread.
     */
    public void startDrawingThread(Handler mHandler) {
        Log.i(TAG, "startDrawingThread");

        if(mDt == null) {
            mDt = new DrawingThread(mHandler);
        }

        if(mDrawingThread == null) {
            mDrawingThread = new Thread(mDt, "dt");
        }
        // Calling start on a live thread would throw IllegalThreadStateException, so start is
        // skipped when the thread is already running.
        if(mDrawingThread != null && !mDrawingThread.isAlive()) {
            mDrawingThread.start();
        }

    }

    /**
     * The stop flag and the interrupt both end the run loop, one at its next check and the other
     * by interrupting the wait; clearing both fields lets the next startDrawingThread build a
     * fresh thread.
     */
    public void destroyDrawingThread() {
        Log.i(TAG, "destroyDrawingThread");
        stopDrawThread = true;
        if (mDrawingThread != null)
            mDrawingThread.interrupt();
        mDrawingThread = null;
        mDt = null;
    }

    public boolean getTouched() {
        return isTouching;
    }
    
    /**
	 * @param isTouching the isTouching to set
	 */
	public void setTouched(boolean isTouching) {
		this.isTouching = isTouching;
	}

	private void needRedraw(boolean isNeedRedraw) {        
        mNeedRedraw = isNeedRedraw;
    }

    /**
     * Wakes at most one waiting drawing thread; the thread also wakes on its own every 200 ms, so
     * a lost notify only delays the redraw.
     */
    public void signal() {
        synchronized (mMonitor) {
            mMonitor.notify();
        }
    }

    public void setArticleList(Queue<ArticleInfo> l) {
        mArt = (LinkedList<ArticleInfo>) l;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centers a maxSide square in the view; for example width 1080, height 1920 and maxSide
        // 1080 give left 0, top 420, right 1080 and bottom 1500.
        width = r - l;
        height = b - t;

        left = (width - extents.maxSide)/2;        
        top = (height - extents.maxSide)/2;        
        right = (width - extents.maxSide)/2 + extents.maxSide;
        bottom = (height - extents.maxSide)/2 + extents.maxSide;

        if(mDrawableBitmapScreen == null) {
            // Wait for bitmap to be initialized if it's null            
            synchronized(drawingMonitor) {
                try {
                    drawingMonitor.wait();
                } catch (InterruptedException e) {

                    e.printStackTrace();
                }
            }
        }

        mDrawableBitmapScreen.setBounds(left, top, right, bottom);
        // Resetting this here means checkAndRedraw translates the area after a layout instead of
        // rebuilding it.
        tmpSide = extents.maxSide;
        super.onLayout(changed, l, t, r, b);
    }

    /**
	 * @return the scaleFactcor
	 */
	public double getScaleFactcor() {
		// Bitmap pixels per screen pixel; mapSize 2048 and maxSide 1024 give 2.0.
		double ftor = ((double)extents.mapSize/extents.maxSide);
		return ftor;
	}

	public double getMetersPerPixel() {
        return extents.metersPerPixel;
    }

    /**
     * The listener is told only when the value really changes.
     */
    private void setMetersPerPixel( double mpp ) {
        double oldppm = getMetersPerPixel();
        if ( oldppm != mpp ) {
            extents.metersPerPixel = mpp;
            onZoomChanged();
        }
    }

    private void onZoomChanged()  {
        if ( onZoomChangeListener != null ) {
            onZoomChangeListener.onZoomChange(getMetersPerPixel());
        }
    }

    /**
     * Paints the drawable at its current bounds, which scroll may have moved away from the
     * centered position.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(initialized) {
            mDrawableBitmapScreen.draw(canvas);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calcola i nuovi extents quando cambia la risoluzione
     */
    private void calculateExtents(double oldMPP) {

        // Finds the area's center at the old scale and rebuilds a mapSize-wide box around it at
        // the new scale, shifted by one meters-per-pixel step; east 10000, north 20000, mapSize
        // 1000, old mpp 2 and new mpp 1 give center (9000, 19000) and west 8499, east 9499, north
        // 19501, south 18501.
        int centerX = extents.getEast() - (int)(extents.mapSize * oldMPP / 2.0);
        int centerY = extents.getNorth() - (int)(extents.mapSize * oldMPP / 2.0);

        int inc = (int)(extents.mapSize * extents.metersPerPixel / 2.0);

        extents.setWest(centerX - inc - (int)extents.metersPerPixel);
        extents.setEast(centerX + inc - (int)extents.metersPerPixel);
        extents.setNorth(centerY + inc + (int)extents.metersPerPixel);
        extents.setSouth(centerY - inc + (int)extents.metersPerPixel);
    }

    /**
     * Each call doubles the scale, 1, 2, 4 and so on, and keeps the old value in prevZoomScale.
     */
    public void increaseZoomScale() {
        prevZoomScale = zoomScale;
        zoomScale = (float)(zoomScale*2);            
    }

    public float getZoomScale() {
        return zoomScale;
    }

    public float getPrevZoomScale() {
        return prevZoomScale;
    }    

    /**
     * Turns how far the drawable was dragged from its centered position into meters and moves the
     * area by that amount; east and north are then rebuilt from west and south so the box keeps
     * the width mapSize times metersPerPixel.
     */
    public void updateBound() {
        float zoomView = 1;

        if(mDrawableBitmapScreen != null) {
            if(isStretched) {         
                zoomView = zoomScale;
            } else if (zoomDown) {
                zoomView = 1/zoomScale;
            }

            // Calcola di quanto la mappa è spostata dall'origine
            int dx = mDrawableBitmapScreen.getBounds().left - offX;
            int dy = mDrawableBitmapScreen.getBounds().top + offY;
            // Calcola la distanza in metri
            final double delta = ((double) extents.mapSize / extents.maxSide) * (extents.metersPerPixel * zoomView);

            extents.setWest((int) (extents.getWest() - (dx - (getWidth() - extents.maxSide) / 2) * delta));                
            // Screen y grows downward, so dragging the picture down raises south.
            extents.setSouth((int) (extents.getSouth() + (dy - (getHeight() - extents.maxSide) / 2) * delta));

            extents.setEast((int) (extents.getWest() + extents.mapSize * extents.metersPerPixel));            
            extents.setNorth((int) (extents.getSouth() + extents.mapSize * extents.metersPerPixel));

            // Midpoint of east and west; when it passes the limit on either side both edges move
            // by twice the limit, so the center comes back inside the range.
            int centerX = extents.getEast() + (extents.getWest() - extents.getEast()) / 2;

            if(centerX > 20038300) {
                extents.setEast((int) (extents.getEast() - 2 * 20038300));            
                extents.setWest((int) (extents.getWest() - 2 * 20038300));
            } else if (centerX < -20038300) {
                extents.setEast((int) (extents.getEast() + 2 * 20038300));            
                extents.setWest((int) (extents.getWest() + 2 * 20038300));            
            }
        }
    }

    /**
     * Redraws when forced or when the drawable is no longer centered: a changed maxSide rebuilds
     * the area at the current scale, otherwise the drag distance is turned into meters; returns
     * whether a redraw was requested.
     */
    public boolean checkAndRedraw(boolean force) {

        boolean forced = false;

        if(!(force || mDrawableBitmapScreen.getBounds().left != (getWidth()-extents.maxSide)/2 || mDrawableBitmapScreen.getBounds().top != (getHeight()-extents.maxSide)/2)) {
            forced = false;
        } else {
            if(tmpSide != extents.maxSide) {
                calculateExtents(extents.metersPerPixel);
                tmpSide = extents.maxSide;
            } else {
                updateBound();
            }

            loadMap();
            forced = true;
        }

        return forced;

    }

    /**
     * Stores the drawable's offset from its layout position; offX is positive when moved right and
     * offY positive when moved up, and an offset of zero leaves the previous value in place.
     */
    public void saveBounds() {
        actualRect = mDrawableBitmapScreen.copyBounds();

        if(actualRect.left - left != 0) {
            offX = actualRect.left - left;

        }            

        if(actualRect.top - top != 0) {
            offY = top - actualRect.top;              

        }

    }

    /**
     * Meters spanned by 40 screen pixels across the map width; a 10000 m span over maxSide 1000
     * gives 400.
     */
    public int getScaledRadius() {

        int dim = (int)((float)(extents.getEast() - extents.getWest()) / (float) extents.maxSide * 40f);

        return dim;
    }    

    /**
     * Finger distance is divided by the current scale, so with zoomScale 2 and stretched,
     * distanceX 100 moves the picture 50 pixels left; a positive distance moves it left or up.
     */
    public void scroll(float distanceX, float distanceY) {
        float scale = zoomDown?1/zoomScale:zoomScale;
        final int top = actualRect.top - (int)(distanceY / scale);
        final int left = actualRect.left - (int)(distanceX / scale);

        mDrawableBitmapScreen.setBounds(left, top, extents.maxSide + left, extents.maxSide +  top);
        actualRect = mDrawableBitmapScreen.copyBounds();

        invalidate();
    }
    
    /**
     * osmFactor is ignored; the other values are passed on unchanged.
     */
    public void setMultiTouchValuesWithOsm(double scrollX, double scrollY, float scale, float centerX, float centerY, int osmFactor, float rotAngle) {
    	setMultiTouchValues(scrollX, scrollY, scale, centerX, centerY, rotAngle);
    }
    
    /**
     * Works out the north and south edges the vertical scroll would produce at the new scale and,
     * when they pass the fixed limits, adds the overshoot converted back to pixels to scrollY;
     * when both limits are passed the north correction wins because it is applied last.
     */
    public float[] getRealScroll(double scrollX, double scrollY, float scale) {
    	double scaleFactor = (double)(extents.mapSize / (double)extents.maxSide);
    	double mpp = extents.metersPerPixel / scale;

    	int centerY = extents.getNorth() - (int)(extents.metersPerPixel * (extents.maxSide * scaleFactor) / 2);
    	int inc = (int)(extents.mapSize * mpp / 2.0);
    	int scrolledN = (int) (scrollY * scaleFactor * mpp);
    	
    	int n = centerY + inc + scrolledN;
    	int s = centerY - inc + scrolledN;
    	
    	float correction = 0.0f;
    	
    	if ( s  < -8450000 )
    	{
    		correction = (float)((-8450000 - s) / mpp);
    	}
    	if ( n  > 15433199 )
    	{
    		correction = (float)((15433199 - n) / mpp);
    	}
    	mTranslationOffsetArray[0] = (float)scrollX;
    	mTranslationOffsetArray[1] = (float)scrollY + correction;
    	
    	// Returns the same array every time, so a later call overwrites values a caller still
    	// holds.
    	return mTranslationOffsetArray;
    	
    }
    
    private float[] mTranslationOffsetArray = new float[2];
    /**
     * Written here on the gesture side and read then zeroed by the drawing thread in
     * setOffsetAndScale at the start of each pass.
     */
    private float[] mRealTranslationOffsetArray = new float[2];
    private float mRealZoomScale = 1.0f;
    
    /**
     * Applies one pinch or pan step: the box is rescaled around the gesture focus, shifted by the
     * scroll, optionally rotated about the old center, wrapped east or west, and then a forced
     * redraw is requested.
     */
    public void setMultiTouchValues(double scrollX, double scrollY, float scale, float TrasfcenterX, float TrasfcenterY, float rotAngle) {
    	
    	mRealTranslationOffsetArray[0] = (float)scrollX;
    	mRealTranslationOffsetArray[1] = (float)scrollY;
    	
    	mOldAction = mNewAction;
    	
    	// Any scale other than exactly 1 counts as a scaling step.
    	if(scale==1)
    		mNewAction = MotionEvent.ACTION_MOVE;
    	else
    		mNewAction = 1;
    	
    	// When a pan follows a scale before a full drawing cycle has finished, the last scale is
    	// kept, so the drawing thread still sees a scaled frame and clears the old bitmap instead
    	// of pasting it.
    	if(!((mOldAction == 1 && mNewAction==MotionEvent.ACTION_MOVE)&& !mIsDrawingCycleCompleted))
    	{
    		mRealZoomScale = scale;
    	}
    	
    	mIsDrawingCycleCompleted = false;
    	
    	// Center before this step, used as the pivot for rotation.
    	int oldCenterX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
    	int oldCenterY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;

    	double scaleFactor = (double)(extents.mapSize / (double)extents.maxSide);
    	double mpp = extents.metersPerPixel / scale;

    	// tmpPoint, filled by extents.fxyToMM from the gesture focus, is the pivot that keeps its
    	// place on screen while scaling.
    	extents.fxyToMM(TrasfcenterX, TrasfcenterY, tmpPoint);

    	int traCX = tmpPoint.x;
    	int traCY = tmpPoint.y;

    	// maxSide times scaleFactor equals mapSize, so this is west plus half the box width at the
    	// old scale.
    	int centerX = extents.getWest() + (int)(extents.metersPerPixel * (extents.maxSide * scaleFactor) / 2);
    	int centerY = extents.getNorth() - (int)(extents.metersPerPixel * (extents.maxSide * scaleFactor) / 2);

    	// Half-width of the new box at the new scale, and the scroll turned from screen pixels
    	// into meters.
    	int inc = (int)(extents.mapSize * mpp / 2.0);
    	int scrolledE = (int) (scrollX * scaleFactor * mpp);
    	int scrolledN = (int) (scrollY * scaleFactor * mpp);

    	// New center = pivot - (pivot - old center) / scale, then shifted by the scroll; with
    	// scale 2 and a pivot 1000 m east of the center, the new center lies 500 m east of the old
    	// one.
    	extents.setWest(traCX - inc - scrolledE - (int)((traCX - centerX)/scale));
    	extents.setEast(traCX + inc - scrolledE - (int)((traCX - centerX)/scale));

    	extents.setNorth(traCY + inc + scrolledN - (int)((traCY - centerY)/scale));
    	extents.setSouth(traCY - inc + scrolledN - (int)((traCY - centerY)/scale));

    	// Set after the edges so the zoom listener sees the new scale together with the moved
    	// area.
    	setMetersPerPixel(mpp);

    	centerX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
    	centerY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;

    	// Rotates the new center about the old center by rotAngle degrees and rebuilds a square
    	// box of half-width inc; at 90 degrees a center 100 m east of the old one moves to 100 m
    	// north of it.
    	if(rotAngle != 0) {

    		float angle = (float) Math.toRadians(rotAngle);    		

    		float anglecenterX = centerX;
    		float anglecenterY = centerY; 			
    		float centerTX = oldCenterX;
    		float centerTY = oldCenterY;

    		centerX = (int) ((Math.cos(angle) * (anglecenterX - centerTX)) - (Math.sin(angle) * (anglecenterY - centerTY)) + centerTX);
    		centerY = (int) ((Math.sin(angle) * (anglecenterX - centerTX)) + (Math.cos(angle) * (anglecenterY - centerTY)) + centerTY);

    		extents.setWest(centerX - inc);
    		extents.setEast(centerX + inc);
    		extents.setNorth(centerY + inc);
    		extents.setSouth(centerY - inc);
    	}

    	Log.e("setMultiTouchValues", "extents.east " + extents.getEast() + " is limit: " + (extents.getEast() < -20038300));

    	// Wrap the extents around when the center crosses the east/west limit
    	if(centerX < -20038300) {
    		Log.e("LIMITE EAST", "SUPERATOOOO "+extents.getEast());
    		extents.setEast((int) (extents.getEast() + 2 * 20038300));
    		extents.setWest((int) (extents.getWest() + 2 * 20038300));
    	}
    	if(centerX > 20038300) {
    		Log.e("LIMITE EAST", "SUPERATOOOO "+extents.getEast());
    		extents.setEast((int) (extents.getEast() - 2 * 20038300));
    		extents.setWest((int) (extents.getWest() - 2 * 20038300));
    	}

    	// Forced, so the area is drawn even when west and north did not change.
    	refreshMap();

    }
    /**
     * Reused for every conversion to avoid creating a Point for each gesture.
     */
    private Point tmpPoint = new Point();

    private double minMPP;
    private Paint coveragePaint;
    
	public void setWinds(WindViewController winds) {
		this.winds = winds;
	}
	
    public interface OnZoomChange {
        void onZoomChange(double newMpp);
    }

    boolean isZooming;
	/**
	 * Refuses while an animation runs or when halving would go below 0.395; otherwise it doubles
	 * zoomScale, halves the scale, sets 0.79 when the result is 1 or less, and rebuilds the area
	 * around the same center; 1.6 halves to 0.8 and then becomes 0.79.
	 */
	public void zoomUp() {
		if(isGoing()|| extents.metersPerPixel/2 < 0.395) {
			return;
		}
		isZooming = true;
		increaseZoomScale();

		double oMPP = extents.metersPerPixel;
		setMetersPerPixel((extents.metersPerPixel / 2));
		if(extents.metersPerPixel<=1)
			setMetersPerPixel(0.79);
		calculateExtents(oMPP);

		// Zero duration with fillAfter applies the new stretch at once and keeps it until
		// DrawerRunnable clears the ended animation after new pixels arrive.
		animUp = new android.view.animation.ScaleAnimation(prevZoomScale, zoomScale, prevZoomScale, zoomScale, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		animUp.setDuration(0);
		animUp.setFillAfter(true);
		startAnimation(animUp);
		winds.zoomUp();
		isStretched = true;
	}   

	@Override
	public void startAnimation(Animation animation) {
		super.startAnimation(animation);

	}
    /**
     * True while an animation is attached and has not ended; the zoom methods use it to refuse
     * overlapping zooms.
     */
    public boolean isGoing() {
        return getAnimation() != null && !getAnimation().hasEnded();
    }

    /**
     * Builds a 500 ms set that doubles the size around the view center and moves by minus twice
     * the tap offset; a tap at x 700 in a 1000-pixel view has offset 200, scaling sends it to 900,
     * and translating by -400 brings it back to 500.
     */
    protected AnimationSetCloneable getZoomAtPointAnimation(int x, int y) {
        final int viewCenterX = getWidth() / 2;
        final int viewCenterY = getHeight() / 2;

        final int offX = x - viewCenterX;
        final int offY = y - viewCenterY;

        AnimationSetCloneable as = new AnimationSetCloneable(true);
        TranslateAnimation tr = new TranslateAnimation(0, -offX * 2, 0, -offY * 2);
        ScaleAnimation anim = new ScaleAnimation(1, 2, 1, 2, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        tr.setDuration(500);
        as.setDuration(500);

        as.addAnimation(anim);        
        as.addAnimation(tr);

        return as;        
    }



    /**
     * Moves the area so the tapped point becomes its center, halves the scale, and starts the same
     * scale-and-translate animation; returns null without changes when an animation runs or
     * halving would go below minMPP.
     */
    public AnimationSet zoomAtPoint(int x, int y) {
    	if(isGoing() || extents.metersPerPixel/2 < minMPP) {
            return null;
        }

        increaseZoomScale();

        double oMPP = extents.metersPerPixel;
        final int viewCenterX = getWidth() / 2;
        final int viewCenterY = getHeight() / 2;

        final int offX = x - viewCenterX;
        final int offY = y - viewCenterY;


        // Snapshot of the area before the move, available afterwards through getTmpExtents.
        saveExtentsBeforeAnimation();


        // The tap offset in screen pixels times scaleFactor times the old scale gives meters; x
        // adds to east and west, while y subtracts from north and south because screen y grows
        // downward.
        extents.setWest((int) ( extents.getWest() + offX * ((double) extents.mapSize / extents.maxSide)* oMPP));
        extents.setEast((int) ( extents.getEast() + offX * ((double) extents.mapSize / extents.maxSide)* oMPP));

        extents.setNorth((int) ( extents.getNorth()  - offY * ((double) extents.mapSize/ extents.maxSide)* oMPP));
        extents.setSouth((int) ( extents.getSouth()  - offY * ((double) extents.mapSize/ extents.maxSide)* oMPP));

        setMetersPerPixel((extents.metersPerPixel / 2));
        // Uses the old scale to find the center of the already shifted box and then shrinks the
        // box to the halved scale.
        calculateExtents(oMPP);

        float from = prevZoomScale;
        float to = zoomScale;

        AnimationSetCloneable as = new AnimationSetCloneable(true);
        TranslateAnimation tr = new TranslateAnimation(0, -offX * 2, 0, -offY * 2);
        ScaleAnimation anim = new ScaleAnimation(from, to, from, to, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        anim.setDuration(500);
        tr.setDuration(500);
        as.setDuration(500);


        as.addAnimation(anim);        
        as.addAnimation(tr);

        as.setFillAfter(true);
        isStretched = true;
        startAnimation(as);
        return as.clone();
    }

    /**
     * Copies each field into a new MapInfos, so later changes to extents do not reach the
     * snapshot.
     */
    protected void saveExtentsBeforeAnimation() {
        tmpExtents = new MapInfos();
        tmpExtents.setEast(extents.getEast());
        tmpExtents.mapSize = extents.mapSize;
        tmpExtents.maxSide = extents.maxSide;
        tmpExtents.metersPerPixel = extents.metersPerPixel;
        tmpExtents.setNorth(extents.getNorth());
        tmpExtents.originX = extents.originX;
        tmpExtents.originY = extents.originY;
        tmpExtents.setSouth(extents.getSouth());
        tmpExtents.setWest(extents.getWest());

    }

    public MapInfos getTmpExtents() {
        return tmpExtents;            
    }

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
	}

	private void activateUgc()
	{
		nm.syncActivateUgc(true);
	}
	
	/**
	 * Hides the view while UGC is activated and a forced redraw is requested for the new area,
	 * then shows it again.
	 */
	@Override
	protected void onAnimationEnd() {        
		super.onAnimationEnd();        
		setVisibility(View.INVISIBLE);			
		activateUgc();
		loadMap();        
		setVisibility(View.VISIBLE);       
	}

	/**
	 * Uses the int as meters per pixel and builds a mapSize-wide box around the point; mapSize
	 * 1000, 2 and point (5000, 7000) give west 4000, east 6000, north 8000, south 6000.
	 */
	public void setCenterAtZoomLevel(Point point, int mpu) {
		int centerX = point.x;
        int centerY = point.y;

        setMetersPerPixel(mpu);

        extents.setWest(centerX - (int)(extents.mapSize * extents.metersPerPixel / 2));
        extents.setEast((int) (extents.mapSize * extents.metersPerPixel / 2) + centerX);
        extents.setNorth((int) (extents.mapSize * extents.metersPerPixel / 2) + centerY);
        extents.setSouth(centerY - (int)(extents.mapSize * extents.metersPerPixel / 2));

        loadMap();
		
	}

    public void setCenterZoomed(Point point, double mpp) {
        int centerX = point.x;
        int centerY = point.y;

        setMetersPerPixel(mpp);

        extents.setWest(centerX - (int)(extents.mapSize * extents.metersPerPixel / 2));
        extents.setEast((int) (extents.mapSize * extents.metersPerPixel / 2) + centerX);
        extents.setNorth((int) (extents.mapSize * extents.metersPerPixel / 2) + centerY);
        extents.setSouth(centerY - (int)(extents.mapSize * extents.metersPerPixel / 2));

        loadMap();

    }
    
	/**
	 * Uses 1.5 meters per pixel.
	 */
	public void setCenterZoomed(Point point) {
        setCenterZoomed(point, 1.5);
    }

    /**
     * Keeps the current scale and only moves the box.
     */
    public void setCenterNotZoomed(Point point) {
        int centerX = point.x;
        int centerY = point.y;

        extents.setWest(centerX - (int)(extents.mapSize * extents.metersPerPixel / 2));
        extents.setEast((int) (extents.mapSize * extents.metersPerPixel / 2) + centerX);
        extents.setNorth((int) (extents.mapSize * extents.metersPerPixel / 2) + centerY);
        extents.setSouth(centerY - (int)(extents.mapSize * extents.metersPerPixel / 2));

        loadMap();

    }

    /**
     * Keeps the current center and changes only the scale.
     */
    public void setCenterZoomed(double mpu) {
        int centerX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
        int centerY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;

        setMetersPerPixel(mpu);

        extents.setWest(centerX - (int)(extents.mapSize * extents.metersPerPixel / 2));
        extents.setEast((int) (extents.mapSize * extents.metersPerPixel / 2) + centerX);
        extents.setNorth((int) (extents.mapSize * extents.metersPerPixel / 2) + centerY);
        extents.setSouth(centerY - (int)(extents.mapSize * extents.metersPerPixel / 2));

        loadMap();

    }

    /**
     * Erases only the current frame; the copy of the previous frame stays.
     */
    public void clearScreen() {
    	if(mBitmapScreen != null)
    		mBitmapScreen.eraseColor(0x00000000);
    }
    
    /**
     * Erases both shared bitmaps to transparent, and does nothing while mBitmapScreen has not been
     * created yet.
     */
    public void clearBitmaps() {
    	if(mBitmapScreen != null)
    		mBitmapScreen.eraseColor(0x00000000);
    	if(mBitmapScreen != null)
    		mOldBitmapScreen.eraseColor(0x00000000);
    }

    /**
     * A null item leaves the current track unchanged.
     */
    public void setTrack(TrackItem track) {

        if(track != null) {

            this.track = track.getTrack();

        }

    }

    public double getMinMPP() {
        return minMPP;
    }

	public void setMinMPP(double minMPP) {
        this.minMPP = minMPP;
    }

	public boolean isThreadGoing() {
        return (mDrawingThread != null && mDrawingThread.isAlive());
	}

	public void setOnZoomChangeListener( OnZoomChange listener ) {
		onZoomChangeListener = listener;
	}

	
	
	public enum DrawStatusType {
		DRAWING_AREA_AND_LINE, DRAWING_POINTS, DRAWING_TC;
		/**
		 * 0, 1 and 2 map to the three stages in drawing order; any other value returns null.
		 */
		public static DrawStatusType convert(int drawingStage) {
			DrawStatusType ret = null;
			switch (drawingStage) {
			case 0:
				ret =  DRAWING_AREA_AND_LINE;
				break;
			case 1:
				ret =  DRAWING_POINTS;
				break;
			case 2:
				ret =  DRAWING_TC;
				break;
			default:
				ret = null;
			}
			
			return ret;
		}		
	};

	/**
	 * Runs the drawing loop on the background thread; its result step runs on the handler thread
	 * through DrawerRunnable and shares the pan offsets and the scale with it.
	 */
	private class DrawingThread implements Runnable {
		
		private final String TAG = "DrawingThread";
		private Calendar mCurrentDate;
		private long TEN_MINUTES_MILLIS = 10 * 60 * 1000;
		/**
		 * maxSide divided by mapSize, fixed when the thread is created; dividing a screen offset
		 * by it gives bitmap pixels, so 512/1024 is 0.5 and turns 10 screen pixels into 20.
		 */
		private final float mMapStrechZoomScale;

		public DrawingThread(Handler mHandler) {
            mMapStrechZoomScale = (float) extents.maxSide / extents.mapSize;
            // Stores the handler in the view's field, where the loop posts results.
            drawHandler = mHandler;
            mCurrentDate = null;
        }
        
		/**
		 * The native date is refreshed on the first call and then only after at least ten minutes.
		 * The calendar is read in UTC, so the date and the hour are both UTC and the zone and DST
		 * offsets subtracted below are zero.
		 */
		private void setTideAndCurrentDate() {
        	Calendar currentDate = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            int milliToHour = 60*60*1000;
            long tenMinMilliPassed = 0;
            if(mCurrentDate != null) {
            	long date1 = currentDate.getTimeInMillis();
            	long oldDate = mCurrentDate.getTimeInMillis();
            	tenMinMilliPassed = date1 - oldDate;
            }
            // First time, or at least 10 minutes have passed since the last update
            if(!(tenMinMilliPassed < TEN_MINUTES_MILLIS && tenMinMilliPassed != 0)) {
            	// Only this object's time in milliseconds is used later, to measure the ten-minute
            	// interval.
            	mCurrentDate = new GregorianCalendar();

            	int y = currentDate.get(Calendar.YEAR);
            	// Calendar months start at 0, while the native call takes 1 to 12.
            	int m = currentDate.get(Calendar.MONTH) + 1;
            	int d = currentDate.get(Calendar.DAY_OF_MONTH);
            	int zoneOffset = currentDate.get(Calendar.ZONE_OFFSET)
            	/ milliToHour;
            	int dstOffset = currentDate.get(Calendar.DST_OFFSET)
            	/ milliToHour;

            	int offset = zoneOffset + dstOffset;
            	// Adding 24 keeps the value non-negative before the modulo when the offset is
            	// positive.
            	int h = (currentDate.get(Calendar.HOUR_OF_DAY) + 24 - offset) % 24;
            	int min = currentDate.get(Calendar.MINUTE);
            	int s = currentDate.get(Calendar.SECOND);
            	int ms = currentDate.get(Calendar.MILLISECOND);

            	nm.setDateTime(y, m, d, h, min, s, ms);
            }
        }

	    /**
	     * Each stage makes the same native call with its own stage; the tide and current stage
	     * first refreshes the native date.
	     */
	    private void  threadDrawMap2(DrawStatusType drawStatusType) {
	    	
	    	switch (drawStatusType) {
			case DRAWING_AREA_AND_LINE:
			case DRAWING_POINTS: {
				nm.newDrawMap2(mMapImageByteBuffer, drawStatusType,
						NMapView.this.transparent, true);
				break;
			}
			case DRAWING_TC: {
				setTideAndCurrentDate();
				nm.newDrawMap2(mMapImageByteBuffer, drawStatusType,
						NMapView.this.transparent, true);
				break;
			}
			default:
				break;
			}
	    	
	    }
        
        private void clearBitmap(Bitmap b){
        	b.eraseColor(0x00000000);
        }
        
        /**
         * Runs on the handler thread after the pixels are copied. The final stage keeps the frame
         * as the new old frame and marks the cycle complete. Stages 0 and 1, when not scaled,
         * paint the old frame over the new pixels, shifted by the pan turned into bitmap pixels,
         * and then keep the result; when scaled, the old frame is cleared. The pan offsets are
         * reset in every case.
         */
        private void croppingOldChartOnTheNewOne(DrawStatusType drawStatusType) {
        	if(drawStatusType == DrawStatusType.DRAWING_TC) {
        		if(mZoomScale != 1f) {
        			mZoomScale = 1f;
        		}
        		mOldBitmapScreen = Bitmap.createBitmap(mBitmapScreen);
        		mForceDrawing = false;
        		mIsDrawingCycleCompleted = true;
        	} else if(drawStatusType == DrawStatusType.DRAWING_AREA_AND_LINE || drawStatusType == DrawStatusType.DRAWING_POINTS ) {
        		mIsDrawingCycleCompleted = false;
        		Canvas canvas = new Canvas(mBitmapScreen);
        		Paint mPaint = new Paint();
	
        		float offX = mOffsetX / mMapStrechZoomScale;
        		float offY = mOffsetY / mMapStrechZoomScale;
	
        		if(mZoomScale == 1f) {
        			Log.d("DrawingThreadTestSam", "Cropping");
        			canvas.drawBitmap(mOldBitmapScreen, offX, offY, mPaint);
        			// copio il contenuto di mBitmapScreen dentro mOldBitmapScreen)
        			mOldBitmapScreen = Bitmap.createBitmap(mBitmapScreen);
        		} else {
        			clearBitmap(mOldBitmapScreen);
        		}
        	}
        	mOffsetX = 0;
        	mOffsetY = 0;
        }
        
        /**
         * Pan since the last applied stage, in screen pixels, and the scale taken at the start of
         * the pass.
         */
        float mOldOffsetX = 0;
        float mOldOffsetY = 0;        float mOffsetX = 0;
        float mOffsetY = 0;
        float mZoomScale = 1f;
        
        /**
         * Takes the pan written by setMultiTouchValues, zeros the shared array, adds the pan to
         * the running offset and copies the latest scale.
         */
        private void setOffsetAndScale() {
        	float offsetX = mRealTranslationOffsetArray[0];
        	float offsetY = mRealTranslationOffsetArray[1];
        	
        	mRealTranslationOffsetArray[0] = 0;
        	mRealTranslationOffsetArray[1] = 0;
        	
        	mOldOffsetX = mOffsetX;
        	mOldOffsetY = mOffsetY;
        	mOffsetX += offsetX;
        	mOffsetY += offsetY;
        	mZoomScale = mRealZoomScale;
        }

        /**
         * Wakes on signal or every 200 ms, ends on interrupt or the stop flag, and draws only when
         * a redraw was requested.
         */
        @Override
        public void run() {
            stopDrawThread = false;
            while(!stopDrawThread) {           
                synchronized (mMonitor) {
                    try {
                        mMonitor.wait(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }

                if (stopDrawThread) return;

                if(mNeedRedraw) {

                    // Cleared before drawing, so a request that arrives during the pass triggers
                    // one more pass.
                    mNeedRedraw = false;

                    int drawingStage;
                    
                    // Stages run as 0, 1 then 2, so convert() gives DRAWING_AREA_AND_LINE,
                    // DRAWING_POINTS then DRAWING_TC. Setting drawingStage to -1 below restarts at
                    // 0 after the loop increment.
                    for(drawingStage = 0; drawingStage < 3; drawingStage++) {
                    	if(drawingStage==0) {
                    		// Only stage 0 picks up pan and scale, so the three stages of one pass
                    		// share them.
                    		setOffsetAndScale();
                    	}
                        drawingCycle ++;
                        try {
                            // Rewinds the shared buffer under the draw semaphore before the native
                            // draw writes into it.
                            try {
                                NavManager.drawSemaphore.acquire();
                            } catch (Exception e) {
                                Log.e(TAG, "Exception while acquiring drawing mutex: " + e.toString());
                            }
                        } finally {
                            if (mMapImageByteBuffer != null)
                            	mMapImageByteBuffer.position(0);
                        	NavManager.drawSemaphore.release();
                        }

                        if(SingleAppConstants.isAutoDownload) {
                            SingleAppConstants.isAutoDownload = false;
                        }

                        int dx, dy;
                        // dx and dy record west and north at selection time; they are compared
                        // after drawing to see whether the area moved meanwhile.
                        synchronized (extents) {

                            dx = extents.getWest();
                            dy = extents.getNorth();

                            nm.selectMapArea(extents.getWest(), extents.getSouth(), extents.getEast(), extents.getNorth());
                        }

                        // Nothing changed since the last drawn map: skip this cycle
                        if ((drawingStage == 0) && (lastW == dx) && (lastN == dy) && !mIschartSelectorChangedFlag && !mForceDrawing) {
                            // Only stage 0 can skip, which leaves the stage loop; because
                            // mForceDrawing stays set until a stage-2 result is applied, a forced
                            // request draws all three stages.
                            break;
                        }

                        mIschartSelectorChangedFlag = false;
                        threadDrawMap2(DrawStatusType.convert(drawingStage));

                        // A result is used only if nobody touches the map and west and north still
                        // equal the values that were drawn.
                        if (!isTouching && dx == extents.getWest() && dy == extents.getNorth()) {

                            if (force) {
                                force = false;
                            }

                            final int lx = dx;
                            final int ly = dy;
                            // Drops any stage still waiting; since the runnable copies the shared
                            // buffer when it runs and not when it is posted, only the newest stage
                            // result needs to run.
                            drawHandler.removeCallbacksAndMessages(null);
                            drawer = new DrawerRunnable(drawingStage, lx, ly);
                            drawHandler.post(drawer);

                            // Recorded only after the last stage, so a partly drawn area is never
                            // treated as finished.
                            if (drawingStage == 2) {
                                lastW = dx;
                                lastN = dy;
                            }
                        } else {
                            // Map touched or moved while drawing: restart from the first stage
                            drawingStage = -1;
                            // The cycle is incomplete and pending results are dropped, so nothing
                            // from the abandoned area reaches the screen.
                            mIsDrawingCycleCompleted = false;
                            drawHandler.removeCallbacksAndMessages(null);
                        }
                    }
                }
            }
        }	


		/**
		 * Maps stage numbers 0, 1 and 2 to names and anything else to "UNKOWN".
		 */
		String getStatusAsString(int visibleContent) {
			String ret = "UNKOWN";

			if (visibleContent == 0) {
				ret = "DRAWING_AREA_AND_LINE";
			} else if (visibleContent == 1) {
				ret = "DRAWING_POINTS";
			}
			else if(visibleContent == 2) {
				ret = "DRAWING_TC";
			}
			return ret;

		}


		/**
		 * Applies one stage's pixels on the handler thread; the lx and ly arguments are not
		 * stored.
		 */
		private class DrawerRunnable implements Runnable {

			private int mDrawStatusTypeRunnable;

			public DrawerRunnable(int ds, int lx, int ly) {

				mDrawStatusTypeRunnable = ds;

			}
			@Override
			public void run() {
				try {
					// Takes the semaphore so the native side cannot write while the pixels are
					// copied; copyPixelsFromBuffer reads from the buffer's position, hence the
					// rewind.
					NavManager.drawSemaphore.acquire();
				} catch (InterruptedException e) {
					Log.e(TAG, "Exception while acquiring drawing semaphore:" + e.toString());
				}

				if (mMapImageByteBuffer != null) {
					mMapImageByteBuffer.rewind();
					mBitmapScreen.copyPixelsFromBuffer(mMapImageByteBuffer);
				}

				NavManager.drawSemaphore.release();

				croppingOldChartOnTheNewOne(DrawStatusType.convert(
						mDrawStatusTypeRunnable));

				// A fresh drawable is set to the centered layout bounds, which undoes any scroll
				// offset applied to the previous one.
				mDrawableBitmapScreen = new BitmapDrawable(getResources(),
						mBitmapScreen);

				// All zero means onLayout has not run, so the centered bounds are computed from
				// the current view size.
				if (left == 0 && right == 0 && top == 0 && bottom == 0) {
					// Set left, top, right and bottom (used as the bounds of
					// the bitmap)
					left = (getWidth() - extents.maxSide) / 2;
					top = (getHeight() - extents.maxSide) / 2;
					right = (getWidth() - extents.maxSide) / 2 + extents.maxSide;
					bottom = (getHeight() - extents.maxSide) / 2 + extents.maxSide;
				}

				mDrawableBitmapScreen.setBounds(left, top, right, bottom);

				// An ended zoom animation is cleared once new pixels are in place, dropping the
				// stretch it kept.
				if (getAnimation() == null || getAnimation().hasEnded()) {
					clearAnimation();
				}

				Message msg = new Message();
				msg.what = 0;
				// Calls handleMessage directly on this thread instead of queueing the message.
				drawHandler.handleMessage(msg);		                           
				isStretched = false;
				zoomDown = false;
				invalidate();
				setVisibility(View.VISIBLE);


			}

		}
		
		/**
		 * Writes the bitmap as PNG to a file under ApplicationCommonPaths.appPath; any exception
		 * is only printed.
		 */
		private void saveImageUtilityFunction(Bitmap finalBitmap, String filename) {

			File file = new File(ApplicationCommonPaths.appPath, filename);

			try {
				OutputStream fOutPustStream = new FileOutputStream(file);

				finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutPustStream);

				fOutPustStream.flush();
				fOutPustStream.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
