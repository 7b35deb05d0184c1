package it.brinotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.ViewGroup;

import com.google.android.maps.MapView;

public class GoogleVG extends ViewGroup {
	
	public MapView google;
	public Matrix m;

	public GoogleVG(Context context, String key) {
		super(context);
		google = new MapView(context, key);
        this.addView(google, 0);
        /*
         * setClipChildren(boolean) allows or disallows children to draw
         * outside of their bounds. This flag is used by ViewGroup
         * subclasses
         * */        
		this.setClipChildren(false);
	}
	
	public GoogleVG(Context context, MapView gm) {
		super(context);
		google = gm;
        addView(google, 0);
        /*
         * setClipChildren(boolean) allows or disallows children to draw
         * outside of their bounds. This flag is used by ViewGroup
         * subclasses
         * */ 
		setClipChildren(false);
	}

	/**
	 * Children are laid out by GoogleMapsMainView.setGoogle, not here.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
	
	/**
	 * Called by draw to draw the child views. This may be overridden
	 * by derived classes to gain control just before its children are drawn
	 * (but after its own view has been drawn).
	 * @param canvas the canvas on which to draw the view
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// m is appended to the canvas's current matrix, so the whole child map is translated and
		// rotated without moving its layout.
		if (m != null) {
			Matrix ma = canvas.getMatrix();
			ma.postConcat(m);
			canvas.setMatrix(ma);
		}
		// Exceptions from drawing the child map are logged and swallowed, so they do not end the
		// draw pass.
		try {
			super.dispatchDraw(canvas);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
