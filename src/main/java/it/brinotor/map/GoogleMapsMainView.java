/*
 * Places a Google MapView, wrapped in a GoogleVG, beneath the native map and overlay views and
 * keeps it aligned with them. setGoogle converts the current millimetre extents to latitude and
 * longitude, finds the Google zoom whose span just fits them and scales the MapView to cover them.
 * During a gesture, setPartialIncrementForTransformation and getAzimuth build the matrix that
 * GoogleVG applies while drawing, and endAnimation commits the gesture to the native map and
 * resets the partial state. Compass headings rotate the Google, overlay and wind layers;
 * unregisterCompass removes that rotation.
 */
package it.brinotor.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.location.Location;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import it.brinotor.common.NLocationManager;
import it.brinotor.nativelib.NavManager;

public class GoogleMapsMainView extends NMainView implements GestureDetector.OnDoubleTapListener, View.OnClickListener, Animation.AnimationListener, Compass.CompassInterface {
	private final String TAG = "GOOGLEMAPSMAINVIEW";
	
	protected MapView google;
	protected GoogleVG gvg;
	protected MapController googleController;
	protected int scrollX;
	protected int scrollY;
	protected PointF middleTouch;
	protected double scrollTranslX;
	protected double scrollTranslY;
	protected double prevDist = 0;
	
	public GoogleMapsMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prevDist = 0;
        gvg = new GoogleVG(getContext(), "YOUR_GOOGLE_MAPS_API_KEY");
        google = gvg.google;
        googleController = google.getController();
        // Index 0 makes the Google layer the first child, so it is drawn beneath the views added
        // later.
        addView(gvg, 0);
        scrollX = 0;
        scrollY = 0;
        middleTouch = new PointF(0,0);
	}

	public void setMapTransparent(boolean isTransparent) {
		mNMapView.setTransparent(isTransparent);
	}
	
	/**
	 * Afterwards gvg, google and googleController are null, so setGoogle, onLayout and the gesture
	 * code must not use them until enableGoogleMapsView rebuilds them.
	 */
	public void disableGoogleMapsView() {
		gvg.removeView(gvg.google);
		this.removeView(gvg);
		gvg.google = null;
		google = null;
		googleController = null;
		gvg = null;
	}
	
	/**
	 * mode picks tiles via setGoogleOverlay: 1 for satellite, 0 for the plain map; any other value
	 * leaves the MapView defaults.
	 */
	public void enableGoogleMapsView(int mode) {
		google = new MapView(getContext(), "YOUR_GOOGLE_MAPS_API_KEY");
		setGoogleOverlay(mode);
		gvg = new GoogleVG(getContext(),google);
		googleController = google.getController();
        addView(gvg, 0);
        setGoogle();
	}
	/**
	 * The Google layer is laid out on every pass; the native views are laid out and redrawn only
	 * when bounds change, and setGoogle runs again afterwards so Google follows them.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		gvg.layout(l, t, r, b);
		google.layout(l, t, r, b);
		setGoogle();
		if (changed) {
			super.onLayout(changed, l, t, r, b);
			mNMapView.setTransparent(true);
			mNMapView.checkAndRedraw(true);
			setGoogle();
		}
	}
	  
	@Override
	public void endAnimation() {
		
		// Dropping gvg.m removes the gesture matrix, so the Google layer draws untransformed until
		// setGoogle realigns it.
		if (gvg != null) {
			gvg.m = null;
			gvg.invalidate();
		}

		mNMapView.setMultiTouchValues(scrollPartialX, scrollPartialY, (float) multiTouchScale, centerTransformX, centerTransformY, globalAzimuth);
		// The finished gesture's translation is folded into pushed before the partial values
		// reset, so later transforms build on it.
		pushed.postConcat(getTranslationMatrix(-centerTransformX, -centerTransformY, (float) (centerTransformX + scrollPartialX), (float) (centerTransformY + scrollPartialY)));
		multiTouchScale = 1;
		centerTransformX = getWidth() / 2f;
		centerTransformY = getHeight() / 2f;
		scrollPartialY = 0;
		scrollPartialX = 0;
		this.autoDownloadTiles();
		mPinch.setMultiTouch(false);
		mNOverlayView.resetScroll();
		if(winds!=null)winds.resetScroll();
		mNMapView.setTouched(false);
		setGoogle();
		this.doUgcUpdate();
		invitationHandling();
	}

	@Override
	public void setCenter(Point mm, float mpp) {
        this.mNMapView.setTransparent(true);
        NLocationManager loc = null;
		try {
			loc = NLocationManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// All three steps share one try: a null manager throws at setAutoCenter, the trace is
		// printed and the button and compass steps are skipped.
		try {
			loc.setAutoCenter(false);
			this.locationButton.setChecked(false);
			this.unregisterCompass();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The extents are captured before setCenterZoomed changes them, so resetCenter receives
		// the values from before recentring.
		MapInfos tmpex = mNMapView.getTmpExtents();
		mNMapView.setCenterZoomed(mm, mpp);
		mNOverlayView.resetCenter(false, null, tmpex);
		setGoogle();
	}
	/**
	 * Centres the Google map on the current extents and matches its zoom and scale to them.
	 */
	public void setGoogle() {
		// gvg becomes a maxSide square centred in this view, e.g. width 480, height 800 and
		// maxSide 1000 give left -260, top -100, right 740, bottom 900.
		int l = (this.getWidth() - extents.maxSide) / 2;
		int t = (this.getHeight() - extents.maxSide) / 2;
		int r = (this.getWidth() - extents.maxSide) / 2 + extents.maxSide;
		int b = (this.getHeight() - extents.maxSide) / 2 + extents.maxSide;
		gvg.layout(l,t,r,b);
		google.layout(0, 0, gvg.getWidth(), gvg.getHeight());
		int centerX = extents.getWest()+(extents.getEast()-extents.getWest())/2; 
		int centerY = extents.getSouth()+(extents.getNorth()-extents.getSouth())/2;
		Location l1 = NavManager.mMtoLatLong(new Point(centerX, centerY));
		Location lsW = NavManager.mMtoLatLong(new Point(extents.getWest(), extents.getSouth()));
		Location lnE = NavManager.mMtoLatLong(new Point(extents.getEast(), extents.getNorth()));
		// GeoPoint takes microdegrees, hence the factor 1E6.
		googleController.setCenter(new GeoPoint((int) (l1.getLatitude()*1E6), (int) (l1.getLongitude()*1E6)));
		int latSpanMM = 0;
		double n = lnE.getLatitude();
		double s = lsW.getLatitude();
		// When south is negative and north positive, n + |s| equals n - s, so both branches give
		// the span in microdegrees.
		if (s<0 && n>0){
			latSpanMM = (int) ((n+Math.abs(s))*1E6);
		} else {
			latSpanMM = (int) ((n-s)*1E6);
		}

		int longSpanMM = 0;
		double e = lnE.getLongitude();
		double w = lsW.getLongitude();
		// A box crossing the antimeridian has east negative and west positive; adding 360 gives
		// its eastward width, e.g. west 170 and east -170 give 20 degrees.
		if (e<0 && w>0){
			longSpanMM = (int) ((360+e-w)*1E6);
		} else {
			longSpanMM = (int) ((e-w)*1E6);
		}
		
		int zoom = 2;
		float scale = 200, prevscale = 200;
		// Kept invisible while zoom levels are tried, so the intermediate zooms are never shown.
		google.setVisibility(View.INVISIBLE);
		// raise the zoom level until the Google span fits the current extents
		while (scale > 1f) {
			// scale is Google's span divided by the target span on the wider axis; the loop stops
			// at the first zoom where Google shows no more than the extents, or once zoom would
			// pass 21.
			googleController.setZoom(zoom);
			prevscale = scale;
			zoom++;
			if (zoom > 21) {
				break;
			}
			int googleLat = google.getLatitudeSpan();
			int googleLong = google.getLongitudeSpan();
			scale = googleLat / (float)latSpanMM;
			float scale2 = googleLong / (float)longSpanMM;
			if (scale2>scale) scale = scale2;
		}
		// zoom now sits two past the last level measured, so subtracting 2 gives the level whose
		// span still exceeded the extents, and prevscale holds that level's ratio.
		zoom-=2;
		googleController.setZoom(zoom);
		scale = prevscale;
		// Scaling by that ratio about the MapView's centre (relative pivots 0.5) stretches the
		// coarser zoom over the extents; zero duration with fillAfter makes the scaling instant
		// and lasting.
		ScaleAnimation sa = new ScaleAnimation(scale, scale, scale, scale, 1, 0.5f, 1, 0.5f);
		sa.setDuration(0);
		sa.setFillAfter(true);
		google.startAnimation(sa);
		google.setVisibility(View.VISIBLE);
	}

	/**
	 * Applies one step of an ongoing pinch or pan to the Google, overlay and native map views.
	 */
	protected void setPartialIncrementForTransformation(float incrementX, float incrementY, float scalePartial) {
		if (updateMultiTouchScale(scalePartial)) {
			multiTouchScale = scalePartial;
		}
		// The native view may limit the requested scroll; only the change it accepts is added to
		// scrollTranslX and scrollTranslY, which unregisterCompass inspects.
		float[] realScroll = mNMapView.getRealScroll(scrollPartialX + incrementX, scrollPartialY + incrementY, (float) multiTouchScale);
		scrollTranslX +=  (realScroll[0]-scrollPartialX);
		scrollTranslY +=  (realScroll[1]-scrollPartialY);
		scrollPartialX = realScroll[0];
		scrollPartialY = realScroll[1];
		if(displyManager == null ) displyManager = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
		// diff is the display height minus this view's height; it moves the rotation pivot and
		// translation for the Google layer, e.g. display 800 and view 750 shift them 50 pixels
		// down.
		int diff = displyManager.getHeight() - this.getHeight();
		Log.e(TAG, "diff "+diff);
		if (gvg != null) {
			if(displyManager == null ) displyManager = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
			Matrix rotation = new Matrix();
			rotation.setRotate(globalAzimuth, mNMapView.getWidth()/2,  mNMapView.getHeight()/2 + diff);
			gvg.m = getTranslationMatrix(-centerTransformX, -(centerTransformY+diff), (float) (centerTransformX + scrollPartialX), (float) (centerTransformY + scrollPartialY + diff));
			gvg.m.preConcat(rotation);
			gvg.invalidate();
		}
		Matrix transform = new Matrix();
		transform.set(pushed);
		// The overlay's transform is pushed, which carries any compass rotation, followed by the
		// gesture translation.
		transform.postConcat(getTranslationMatrix(-centerTransformX, -centerTransformY, (float) (centerTransformX + scrollPartialX), (float) (centerTransformY + scrollPartialY)));
		mNOverlayView.multiTouchEvent(scrollPartialX, scrollPartialY, multiTouchScale, centerTransformX, centerTransformY, transform);
			mNMapView.invalidate();
	}
	
	/**
	 * Acts only while the compass is registered, so a second call does nothing further.
	 */
	public void unregisterCompass() {
		if (compass != null && compass.isRegistered()) {
			// Any scale other than 1 or any accumulated scroll hides the native map before
			// refreshMap runs.
			if (!(multiTouchScale == 1 && scrollTranslX == 0 && scrollTranslY == 0)) {
				mNMapView.setVisibility(View.INVISIBLE);
			}
			mNOverlayView.toggleGpsIcon(firstAngle);
			firstAngle = true;
			compass.unregisterListner();
			// pushed is reset to zero rotation and assigned to gvg.m, after which both names refer
			// to the same Matrix.
			pushed.setRotate(0, getWidth() / 2, getHeight() / 2);
			gvg.m = pushed;
			gvg.invalidate();
			setGoogle();
			mNOverlayView.angle = 0;
			mNOverlayView.invalidateForRotation();
			globalAzimuth = 0;
			doubleChecked--;
			winds.setRotate(0);
			winds.invalidate();
			mNMapView.refreshMap();
		}
	}
	
	@Override
	protected boolean getChildStaticTransformation (View child, Transformation t) {
		// Returning false exempts the Google layer from the static transformation given to other
		// children; it is transformed through gvg.m instead.
		if (child.getClass().equals(GoogleVG.class)) {
			return false;
		}
		return super.getChildStaticTransformation(child, t);
	}

	public void onAnimationEnd(Animation animation) {
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {

	}
	
	/*==========================================================================*/
	/*==========================================================================*/
	/*	Compass interface method */
	/*==========================================================================*/
	/*==========================================================================*/
	
	@Override
	public void getAzimuth(float mAzimuth) {
		if(displyManager == null ) displyManager = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
		int orientation = 0;
		
		// Display orientation 1 and 3 are the quarter-turn rotations; the heading is offset 90
		// degrees in opposite directions for them so it follows the rotated screen.
		if(displyManager != null) orientation = displyManager.getOrientation();
				if (orientation == 1) {
					mAzimuth -= 90;
				} else if (orientation == 3) {
					mAzimuth += 90;
				}
				
				// pushed is reset to identity so the overlay transform built below carries no
				// rotation; it takes the new rotation only after the overlay update.
				pushed.set(null);
				globalAzimuth = mAzimuth;
				mNOverlayView.angle = mAzimuth;
				// The GPS icon toggles once, on the first nonzero heading after registration;
				// unregisterCompass resets firstAngle for the next session.
				if (mAzimuth != 0 && firstAngle && compass.isRegistered()) {
					mNOverlayView.toggleGpsIcon(firstAngle);
					firstAngle = false;
				}
				if (gvg != null) {
					if(displyManager == null ) displyManager = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
					int diff = displyManager.getHeight() - this.getHeight();
					Matrix rotation = new Matrix();
					rotation.setRotate(globalAzimuth,mNMapView.getWidth()/2,  mNMapView.getHeight()/2 + diff);
					gvg.m = getTranslationMatrix(-centerTransformX, -(centerTransformY+diff), (float) (centerTransformX+scrollPartialX), (float) (centerTransformY+scrollPartialY + diff));
					gvg.m.preConcat(rotation);
					gvg.invalidate();
				}
				Matrix transform = new Matrix();
				transform.set(pushed);
				transform.postConcat(getTranslationMatrix(-centerTransformX, -centerTransformY, (float) (centerTransformX+scrollPartialX), (float) (centerTransformY+scrollPartialY)));
		        mNOverlayView.multiTouchEvent(scrollPartialX, scrollPartialY, multiTouchScale, centerTransformX, centerTransformY, transform);
				pushed.setRotate(mAzimuth, getWidth() / 2, getHeight() / 2);
				winds.setRotate(mAzimuth);
				mNMapView.invalidate();
				gvg.invalidate();
				this.invalidate();
	}

	@Override
	public void setExtents(MapInfos e) {
		// Below minMPP the bounds are rebuilt around the same centre, e.g. mapSize 1000 and minMPP
		// 2 span centre minus 1000 to centre plus 1000 on each axis.
		if (e.metersPerPixel < minMPP) {
			e.metersPerPixel = minMPP;
			int centerX = e.getWest() + (e.getEast() - e.getWest()) / 2;
			int centerY = e.getSouth() + (e.getNorth() - e.getSouth()) / 2;
			e.metersPerPixel = minMPP;
			e.setWest(centerX - (int) (e.mapSize * e.metersPerPixel / 2.0));
			e.setEast((int) (e.mapSize * e.metersPerPixel / 2.0) + centerX);
			e.setNorth((int) (e.mapSize * e.metersPerPixel / 2.0) + centerY);
			e.setSouth(centerY - (int) (e.mapSize * e.metersPerPixel / 2.0));
		}
		extents = e;
	}
	
	public void setGoogleOverlay(int mode) {
		switch(mode){
		case 1:
			google.setSatellite(true);
			google.setStreetView(false);
			break;
		case 0:
			google.setSatellite(false);
			google.setStreetView(false);
			break;
		}
	}
	
	@Override
	public void setCenter(double mpp) {
		// The parent recentres first, so setGoogle then aligns Google with the updated extents.
		super.setCenter(mpp);
		setGoogle();
	}
}
