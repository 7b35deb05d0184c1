/*
 * Wraps an OpenStreetMapView in a view group that applies an extra transformation matrix to
 * everything it draws. The constructor sizes the shared tile cache from the display class before
 * creating the map view. Adding a child attaches the map view and removing one detaches it.
 */
package it.brinotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.common.Utils;

import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.OpenStreetMapViewController;

public class OpenStreetMapsVG extends ViewGroup {
	private static final int MAX_CACHE_CAPACITY= 37;
	private static final int MAX_CACHE_CAPACITY_HD= 65;
	private OpenStreetMapView mOsm;
	private Matrix m = null;
    public OpenStreetMapsVG(Context context) {
        super(context);
        m = new Matrix();
        boolean hasXlargeDisplay = ApplicationCommonCostants.hasXLargeDisplay(context);
        boolean hasHighDpi = Utils.isOverXhdpi(context);
        boolean hasIntLargeDisplayAndHasDpiOverATreshold = Utils.isLarge(context) && Utils.hasDpiOverATreshold(context, 290);
        // The larger tile cache is used on xlarge screens, above-xhdpi screens or large screens
        // over 290 dpi, which need more tiles to fill the view.
        OpenStreetMapView.setMaxTilesCache((hasXlargeDisplay || hasHighDpi || hasIntLargeDisplayAndHasDpiOverATreshold) ? MAX_CACHE_CAPACITY_HD : MAX_CACHE_CAPACITY);
        mOsm = new OpenStreetMapView(getContext());
        mOsm.setMultiTouchControls(false);
        setClipChildren(false);
    }

    /**
     * The stored matrix is applied after the canvas's current transform, so children are drawn
     * scaled, rotated or moved by it.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
		if(m!=null){
	        Matrix ma = canvas.getMatrix();
	        ma.postConcat(m);
	        canvas.setMatrix(ma);
		}
        else
        {
        	canvas.getMatrix().set(null);
        }

        super.dispatchDraw(canvas);
    }

    /**
     * Left empty, so this group never positions its children itself.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
    
    public OpenStreetMapView getView() {
    	return mOsm;
    }
    
    public OpenStreetMapViewController getController() {
    	return mOsm.getController();
    }
    
	/**
	 * Created on demand so callers always get a non-null matrix to modify in place;
	 * setMatrix(null) brings dispatchDraw back to its else branch.
	 */
	@Override
	public Matrix getMatrix() {
		if(m==null)
			m = new Matrix();
		return m;
	}
	public void setMatrix(Matrix m) {
		this.m = m;
	}

	/**
	 * Only this two-argument addView and removeView(View) are overridden, so other add and remove
	 * overloads skip the attach and detach calls.
	 */
	@Override
	public void addView(View child, int index) {
		mOsm.attach();
		super.addView(child, index);
	}
	
	@Override
	public void removeView(View view) {
		mOsm.detach();
		super.removeView(view);
	}
}
