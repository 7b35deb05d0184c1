/*
 * Reads pointer positions for the current touch event from a TouchWrapper and keeps pinch-zoom
 * state: scroll offsets, the middle touch point, a scale factor and a multi-touch flag.
 * setCurrentMotionEvent must run before the position getters so they read the right event.
 */
package it.brinotor.map;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.talbenor.utils.TouchWrapper;

public class PinchZoom {
	private TouchWrapper mTouchWrapper;
	int scrollX=0,scrollY=0;
	int scrollTranslX = 0, scrollTranslY = 0;
	Point middleTouch=null;
	float scale=1.0f;
	boolean multi = false;

	public PinchZoom(TouchWrapper mTouchWrapper){
		this.mTouchWrapper = mTouchWrapper;
		middleTouch=new Point(0,0);	
	}
	public int getPointerCount() {
		return mTouchWrapper.getPointerCount();
	}
	public float getX(int i) {
		return mTouchWrapper.getX(i);
	}
	public float getY(int i) {
		return mTouchWrapper.getY(i);
	}

	public void setCurrentMotionEvent(MotionEvent ev) {
		mTouchWrapper.setCurrentMotioEvent(ev);
	}

	/* collects the pointer positions and flags multi touch when more than one pointer is down */
	public PointF[] setPinchPoint(){
		int numPoint= getPointerCount();
		
		// The multi flag is only set to true here; it is cleared only by an explicit
		// setMultiTouch(false).
		if(numPoint>1) setMultiTouch(true);
		// The array length equals the pointer count, so with no pointers it is empty.
		PointF[] point = new PointF[numPoint];
		for(int i=0;i<numPoint;i++){
			point[i] = new PointF(getX(i),getY(i));
		}
		return point;
	}
	/**
	 * Builds a new matrix each call that only translates by dx and dy.
	 */
	public Matrix getTranslationMatrix(float dx,float dy){
		Matrix m = new Matrix();
		m.setTranslate(dx,dy);
		return m;
	}

	public void setScale(double scalefac) {
		scale = (float)scalefac;
	}
	public float getScale() {
		return scale;
	}
	public void setMultiTouch(boolean t) {
		multi = t;
	}
	public boolean getMultiTouch() {
		return multi;
	}
}
