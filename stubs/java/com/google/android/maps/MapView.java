/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps.MapView), which is not on Maven
 * Central; a plain stand-in for a map renderer. No tiles are fetched: the view lays out like any
 * view and draws a plain background (darker in satellite mode) with its overlays on top. It keeps the
 * centre and zoom level its MapController gives it, and its projection, its spans and the taps it
 * hands to the overlays all follow one spherical Mercator map 256 << zoom pixels wide.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Extends View where the add-on's MapView is a ViewGroup, so it takes no child views.
 */
public class MapView extends View {

	private static final int TILE_SIZE = 256;
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;
	private static final int MAP_COLOR = 0xFFE9E5DC;
	private static final int SATELLITE_COLOR = 0xFF1E2A36;

	private final String mApiKey;
	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final GestureDetector mGestureDetector;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;
	private boolean mSatellite;
	private boolean mStreetView;
	private boolean mBuiltInZoomControls;

	public MapView(Context context, String apiKey) {
		super(context);
		mApiKey = apiKey;
		mGestureDetector = new GestureDetector(context, mTapListener);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mApiKey = (attrs != null) ? attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "apiKey") : null;
		mGestureDetector = new GestureDetector(context, mTapListener);
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	/**
	 * The flag is kept but no zoom buttons are ever shown, unlike the add-on.
	 */
	public void setBuiltInZoomControls(boolean on) {
		mBuiltInZoomControls = on;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		invalidate();
	}

	/**
	 * The flag is never read by onDraw, so nothing in the drawing changes, unlike the add-on.
	 */
	public void setStreetView(boolean on) {
		mStreetView = on;
		invalidate();
	}

	/** Latitude span of the view, top edge to bottom edge, in microdegrees. */
	public int getLatitudeSpan() {
		double centerY = latitudeToY(mCenter.getLatitudeE6() / 1E6);
		double top = yToLatitude(centerY - getHeight() / 2.0);
		double bottom = yToLatitude(centerY + getHeight() / 2.0);
		return (int) Math.round((top - bottom) * 1E6);
	}

	/** Longitude span of the view in microdegrees, at most the whole earth. */
	public int getLongitudeSpan() {
		double span = getWidth() * 360.0 / worldSize();
		return (int) Math.round(Math.min(span, 360.0) * 1E6);
	}

	void setCenter(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	int setZoom(int zoomLevel) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		invalidate();
		return mZoom;
	}

	/*==========================================================================*/
	/* Spherical Mercator: x and y in pixels of the whole map at the current zoom */
	/*==========================================================================*/

	private double worldSize() {
		return (double) TILE_SIZE * (1L << mZoom);
	}

	private double longitudeToX(double longitude) {
		return (longitude + 180.0) / 360.0 * worldSize();
	}

	private double latitudeToY(double latitude) {
		double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * worldSize();
	}

	private double xToLongitude(double x) {
		return x / worldSize() * 360.0 - 180.0;
	}

	private double yToLatitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / worldSize()))));
	}

	private final Projection mProjection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null)
				out = new Point();
			double dx = longitudeToX(in.getLongitudeE6() / 1E6) - longitudeToX(mCenter.getLongitudeE6() / 1E6);
			double dy = latitudeToY(in.getLatitudeE6() / 1E6) - latitudeToY(mCenter.getLatitudeE6() / 1E6);
			out.set((int) Math.round(getWidth() / 2.0 + dx), (int) Math.round(getHeight() / 2.0 + dy));
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double mapX = longitudeToX(mCenter.getLongitudeE6() / 1E6) + x - getWidth() / 2.0;
			double mapY = latitudeToY(mCenter.getLatitudeE6() / 1E6) + y - getHeight() / 2.0;
			return new GeoPoint((int) Math.round(yToLatitude(mapY) * 1E6), (int) Math.round(xToLongitude(mapX) * 1E6));
		}
	};

	/*==========================================================================*/
	/* Drawing and taps */
	/*==========================================================================*/

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? SATELLITE_COLOR : MAP_COLOR);
		Overlay[] overlays = mOverlays.toArray(new Overlay[0]);
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, true);
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false);
	}

	private final GestureDetector.SimpleOnGestureListener mTapListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			GeoPoint p = mProjection.fromPixels((int) e.getX(), (int) e.getY());
			Overlay[] overlays = mOverlays.toArray(new Overlay[0]);
			// The overlay drawn last is on top, so it is asked first.
			for (int i = overlays.length - 1; i >= 0; i--) {
				if (overlays[i].onTap(p, MapView.this))
					return true;
			}
			return false;
		}
	};

	/**
	 * Only taps are handled here: a drag does not pan the map, as it does in the add-on.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = mGestureDetector.onTouchEvent(event);
		return handled || super.onTouchEvent(event);
	}
}
