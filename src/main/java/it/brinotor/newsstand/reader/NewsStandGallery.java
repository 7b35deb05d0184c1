/*
 * Lets a TouchImageView held in mImage be panned and pinch-zoomed inside a Gallery, and passes
 * gestures back to the Gallery when the image can move no further. onTouchEvent runs a small state
 * machine (NONE, DOWN, DRAG, ZOOM) that rebuilds the image's matrix from savedMatrix, which is
 * captured at touch down; it applies the matrix itself when it consumes the event and otherwise
 * defers to Gallery. Flings become synthetic D-pad presses, so one fling moves one item.
 * FlingRunnable animates a bounce-back by reposting itself and translating the matrix by the
 * scroller's per-frame delta, and touches are ignored while it runs. Single taps toggle the
 * caption and top bar of the GalleryActivity context, and double taps switch between minimum and
 * maximum scale.
 */
package it.brinotor.newsstand.reader;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Gallery;
import android.widget.Scroller;

public class NewsStandGallery extends Gallery implements GestureDetector.OnDoubleTapListener {
	
    private final static String TAG = "GALLERY";
    
    /**
     * Assigned from outside; while it is null, every touch goes straight to Gallery.
     */
    TouchImageView mImage;
    Context mContext;
    
    /**
     * Read once, when the gallery is constructed.
     */
    private int mOrientation;
    private final int mAnimationDuration = 100;
    private FlingRunnable mFlingRunnable;
    /**
     * Set when a distance animation starts and cleared in endFling; while it is set, onTouchEvent
     * returns false.
     */
    private boolean mIgnoreTouch;
    /**
     * Reset to false on each touch down; no other code here writes it.
     */
    boolean imageChanged;
    
    private int mode;
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int DOWN = 3;
    private static final double BOUNCE_FACTOR = 0.2;
    
    public NewsStandGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mFlingRunnable = new FlingRunnable();
        imageChanged = false;
        
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mOrientation = display.getOrientation();   
    }
    
    @Override 
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
    	float x = velocityX;
		// A zero or negative horizontal velocity sends DPAD_RIGHT, and a positive one sends
		// DPAD_LEFT; the press-and-release pair makes Gallery step one item instead of scrolling
		// freely.
		if(x <= 0){
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_RIGHT);
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, event);
			KeyEvent event2 = new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DPAD_RIGHT);
			onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, event2);
		}else{
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_LEFT);
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, event);
			KeyEvent event2 = new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_DPAD_LEFT);
			onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, event2);
		}
		return true;
    }
    
    public boolean onTouchEvent(MotionEvent event) {
    	boolean handled = false;
        
       	if(mImage == null){
    		return super.onTouchEvent(event);
    	}
    	        
       	// Touches arriving during the bounce animation are neither handled nor passed to Gallery.
       	if(mIgnoreTouch) return false;
                
        float viewWidth = mImage.mDisplayWidth;
    	float viewHeight = mImage.mDisplayHeight;
		float origWidth = mImage.mBitmapWidth;
		float origHeight = mImage.mBitmapHeight;
		
		float maxZoomLevel = mImage.maxScale;
		float minZoomLevel = mImage.minScale;
		
		float fitWidth, fitHeight;
		float[] v = new float[9];
		
		// In either orientation, each fit size is the larger of the display size and the bitmap
		// size.
		if(mOrientation == 0){
			fitWidth = (viewWidth > origWidth) ? viewWidth : origWidth;
    		fitHeight = (viewHeight > origHeight) ? viewHeight : origHeight;
		}
		else {
			fitWidth = (viewWidth > origWidth) ? viewWidth : origWidth;
    		fitHeight = (viewHeight > origHeight) ? viewHeight : origHeight;
		}
		
		// Masking strips the pointer-index bits, so second-finger down and up events match the
		// POINTER cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
	    	case MotionEvent.ACTION_DOWN:
	    		//se sta facendo il drag non lo faccio
	    		if(mode == DRAG) break;
	    		
	    		//stato di inizio nuovo ciclo
	    		imageChanged = false;
	    		
	     		// Centering comes before savedMatrix and start are captured, so later moves are
	     		// measured from the centered state.
	     		mImage.centerImage();
	            
	            mImage.savedMatrix.set(mImage.matrix);
	            mImage.start.set(event.getX(), event.getY());
	            mode = DOWN;
	            break;
	    	case MotionEvent.ACTION_UP:
	    		//se e' in bounce riporto l'immagine indietro della distanza di bounce
	    		if(mImage.bounce){
	    			mImage.bounce = false;
	    			int distX = (int) mImage.bouncePosX;
	    			int distY = (int) mImage.bouncePosY;
	    			
		    		// The bounce offset is animated back over mAnimationDuration ms, and the event
		    		// counts as handled.
		    		mFlingRunnable.startUsingDistance(distX, distY);
		    		handled = true;
		    	}
	    		mImage.savedMatrix.set(mImage.matrix);
	    		mode = NONE;
	            break;
	    	case MotionEvent.ACTION_POINTER_DOWN:
	    		mImage.oldDist = spacing(event);
	    		// A pinch can begin only from DOWN or ZOOM, and only when the fingers are more
	    		// than 10 px apart, which keeps oldDist away from tiny divisors.
	    		if(mImage.oldDist > 10f && mode != DRAG && mode != NONE){
	    			mImage.savedMatrix.set(mImage.matrix);
	    			midPoint(mImage.mid, event);
	    			mode = ZOOM;
	    		}
	    		break;
	    	case MotionEvent.ACTION_POINTER_UP:
	    		if(mode == ZOOM){
	    			mImage.centerImage();
	    		}
	    		break;
	    	case MotionEvent.ACTION_MOVE:
	    		int fingers = 1;
	    		// Devices without multitouch are treated as always having one finger.
	    		if (WrappedMotionEvent.isMutitouchCapable()) {
	    			fingers = WrappedMotionEvent.getPointerCount(event);
	    		}
	    		
	    		switch (fingers) {
					case 1:
						if (mode == DOWN || mode == DRAG) {
							mode = DRAG;
							// Each move rebuilds the matrix from savedMatrix plus the total finger
							// offset since down, rather than adding small steps.
							mImage.matrix.set(mImage.savedMatrix);
							
				            mImage.matrix.getValues(v);
				            
				            float currentScaleX = v[Matrix.MSCALE_X];
			            	float currentScaleY = v[Matrix.MSCALE_Y];
			            	
			            	float currentX = v[Matrix.MTRANS_X];
			            	
			            	float actualWidth = origWidth * currentScaleX;
			            	float diffX = event.getX() - mImage.start.x;
			            	float offsetX = currentX + diffX;
			            	
			            	float fromX = -1 * offsetX;
			            	
			            	float newX = 0;
			            	
			            	float currentY = v[Matrix.MTRANS_Y];
			            	
			            	float actualHeight = origHeight * currentScaleY;
			            	float diffY = event.getY() - mImage.start.y;
			            	float offsetY = currentY + diffY;
			            	
			            	float fromY = -1 * offsetY;
			            	
			            	float newY = 0;
			            	
			            	//immagine piu larga della vista: limito lo spostamento ai bordi
			            	if(Math.round(actualWidth) > fitWidth){
			           			// fromX < 0 means the left edge would pass the view's left edge.
			           			// For example, currentX=-50 and diffX=80 give offsetX=30, so
			           			// newX=50 pins the edge at 0, and mode NONE hands later moves to
			           			// Gallery.
			           			if(fromX < 0){
			           				newX = -currentX;
			           				mode = NONE;
			           			}
			           			else if(offsetX - viewWidth < -actualWidth){
			           				// Pins the right edge to the view. For example, viewWidth 480,
			           				// actualWidth 960, currentX -400 and diffX -100 give offsetX
			           				// -500 and newX -80, so the translation becomes -480 and the
			           				// right edge sits at 480.
			           				newX = -(actualWidth +currentX) + viewWidth;
			           				mode = NONE;
			           			}
			           			else{
			           				newX = diffX;
			           				handled = true;
			           			}	    				
							}else{
								//movimento verticale prevalente: lo gestisco io
								if(Math.abs(diffY) > Math.abs(diffX)){	    					
			    					// When the image is not wider than the fit width, a mostly
			    					// vertical move is consumed with no horizontal shift, while a
			    					// mostly horizontal one drops to NONE and goes to Gallery for
			    					// item scrolling.
			    					newX = 0;
			    					handled = true;
			    				}								
								else{					
									mode = NONE;
									newX = 0;
								}
							}
			            	
			            	// The vertical clamp works like the horizontal one but never changes
			            	// mode.
			            	if(Math.round(actualHeight) > fitHeight){
			            		if(fromY < 0){
			            			newY = -currentY;
			           			}
			            		else if(offsetY - viewHeight < -actualHeight){
			            			newY =-(actualHeight+currentY) + viewHeight;
			            		}
			            		else{
			            			newY = diffY;
			            		}
							}
			            	else{
			            		newY = 0;
			            	}
			            		            			            		
		            	 	mImage.matrix.postTranslate(newX, newY);
						}
						break;
					case 2:
						if (mode == ZOOM) {

							float newDist = spacing(event);
							if (newDist > 10f) {
								mImage.matrix.set(mImage.savedMatrix);
		
			                    // Centering happens before the scale is read, so the clamp below
			                    // uses the centered matrix.
			                    mImage.centerImage();
		
			                    // For example, oldDist 100 and newDist 150 give 1.5; at current
			                    // scale 2 with max 2.5, 3 exceeds the max, so tScale becomes 1.25.
			                    float tScale = (newDist / mImage.oldDist);
			                    
			                    mImage.matrix.getValues(v);
		
			                    if (tScale * v[Matrix.MSCALE_X] > maxZoomLevel) {
			                        tScale = maxZoomLevel / v[Matrix.MSCALE_X];
			                    } else
			                    if (tScale * v[Matrix.MSCALE_X] < minZoomLevel) {
			                        tScale = minZoomLevel / v[Matrix.MSCALE_X];
			                    }
		
			                    mImage.currentScale = tScale * v[Matrix.MSCALE_X];
			                    
			                    mImage.matrix.postScale(tScale, tScale, mImage.mid.x, mImage.mid.y);
			                    handled = true;
							}
						}
						break;
				}	
	    		break;
		}
		
		if(!handled){
			// An unhandled event still shows the matrix while bouncing, then Gallery processes the
			// event.
			if(mImage.bounce){
				mImage.setImageMatrix(mImage.matrix);				
			}
			
			return super.onTouchEvent(event);
		}else{
			mImage.setImageMatrix(mImage.matrix);
		}
		return handled;
    }
    
    /**
     * Needs at least two pointers; it is only called for a second-finger down or a two-finger
     * move.
     */
    private float spacing(MotionEvent event) {
		float x = WrappedMotionEvent.getX(event, 0) - WrappedMotionEvent.getX(event, 1);
		float y = WrappedMotionEvent.getY(event, 0) - WrappedMotionEvent.getY(event, 1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	private void midPoint(PointF point, MotionEvent event) {
		float x = WrappedMotionEvent.getX(event, 0) + WrappedMotionEvent.getX(event, 1);
		float y = WrappedMotionEvent.getY(event, 0) + WrappedMotionEvent.getY(event, 1);
		point.set(x / 2, y / 2);
	}
    
    private void trackMotionScroll(int deltaX, int deltaY) {    	
    	mImage.matrix.postTranslate(deltaX, deltaY);
    	// Used by FlingRunnable to shift the displayed image by one frame's delta.
    	mImage.setImageMatrix(mImage.matrix);
    }
    
    @Override
    public boolean onDoubleTap (MotionEvent e) {
    	Log.v(TAG, "double tap");
    	// Below max the scale jumps to max; otherwise it drops to min. setScale replaces the whole
    	// matrix, discarding any pan, and scales around the last pinch midpoint.
    	float scale = (mImage.currentScale < mImage.maxScale) ? mImage.maxScale : mImage.minScale;
    	
    	mImage.currentScale = scale;
		
        mImage.matrix.setScale(
        		mImage.currentScale, 
        		mImage.currentScale, 
        		mImage.mid.x, 
        		mImage.mid.y);
        
        mImage.setImageMatrix(mImage.matrix);
        
        mode = NONE;
        
        mImage.centerImage();
        
        return true;
    }
    
    @Override
    public boolean onDoubleTapEvent (MotionEvent e) {
    	return true;
    }
    
    @Override
    public boolean onSingleTapConfirmed (MotionEvent e) {
    	Log.w(TAG, "min: " + mImage.minScale + " curr: " + mImage.currentScale);
    	// When a caption exists, the top bar is shown or hidden together with the caption.
    	if (mImage.caption.length() > 0) { //se e' stato settato
			if(((GalleryActivity) mContext).mCapShow) {
				((GalleryActivity) mContext).hideCaption(true);  
				if (((GalleryActivity) mContext).mBarShow) 
					((GalleryActivity) mContext).hideTopBar(true);
			}
			else {
				((GalleryActivity) mContext).showCaption(true);
				if (!((GalleryActivity) mContext).mBarShow) 
					((GalleryActivity) mContext).showTopBar(true);
			}
		}
		else { //questa img non ha caption
			//se la barra sopra e' visibile la nascondo
			if (((GalleryActivity) mContext).mBarShow)
				((GalleryActivity) mContext).hideTopBar(true);
			//altrimenti la mostro
			else
				((GalleryActivity) mContext).showTopBar(true);
		}   
    	
    	mImage.invalidate();
    	return true;
    }
    
    /**
     * Drives a Scroller by reposting itself on the view's message queue until the scroll finishes.
     */
    private class FlingRunnable implements Runnable {
        private Scroller mScroller;

        private int mLastScrollX, mLastScrollY;

        public FlingRunnable() {
        	mScroller = new Scroller(getContext());
        }

        /**
         * Cancels any queued run so that only one animation is active at a time.
         */
        private void startCommon() {
            // Remove any pending flings
            removeCallbacks(this);
        }

        public void startUsingVelocity(int initialVelocityX, int initialVelocityY) {
            if (initialVelocityX == 0 && initialVelocityY == 0) {
                return;
            }
           
            startCommon();
            
            // A negative velocity starts at Integer.MAX_VALUE, so the fling can travel downward
            // within the 0..MAX_VALUE bounds.
            int initialX = initialVelocityX < 0 ? Integer.MAX_VALUE : 0;
            int initialY = initialVelocityY < 0 ? Integer.MAX_VALUE : 0;
            
            mLastScrollX = initialX;
            mLastScrollY = initialY;
            
            mScroller.fling(initialX, initialY, initialVelocityX, initialVelocityY, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);

            post(this);
        }
        
        public void startUsingDistance(int distanceX, int distanceY) {
            if (distanceX == 0 && distanceY == 0) {
                return;
            }

            // Touches are ignored until endFling, so a drag cannot fight the animation.
            mIgnoreTouch = true;
            startCommon();
            
            mLastScrollX = 0;
            mLastScrollY = 0;
            
            // Scrolls from 0 to -distance; because run applies last minus current, the
            // translations add up to +distance (0 → -30 gives +30 in total).
            mScroller.startScroll(0, 0, -distanceX, -distanceY, mAnimationDuration);
            	
            post(this);
        }
        
        public void stop() {
            removeCallbacks(this);
            // Clears the ignore flag as well as stopping the scroller.
            endFling();
        }

        private void endFling() {
        	mIgnoreTouch = false;
        	
            mScroller.forceFinished(true);
        }

        public void run() {
        	Scroller scroller = mScroller;
            // computeScrollOffset advances the scroller to the current time and reports whether it
            // is still moving.
            boolean more = scroller.computeScrollOffset();
            final int x = scroller.getCurrX();
            final int y = scroller.getCurrY();

            final int deltaX = mLastScrollX - x;
            final int deltaY = mLastScrollY - y;
            
            trackMotionScroll(deltaX, deltaY);

            if(more) {
                mLastScrollX = x;
                mLastScrollY = y;
                post(this);
            } else {
                // The last frame's delta has already been applied; this only clears mIgnoreTouch
                // and stops the scroller.
                endFling();
            }
        }
    }
}
