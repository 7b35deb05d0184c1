/*
 * Stand-in for the old OpenStreetMap view library (org.andnav.osm.views.OpenStreetMapView), which is
 * not on Maven Central; a plain stand-in for a map renderer. No tiles are fetched or cached: the view
 * lays out like any view and draws a plain background (darker for an aerial renderer). It keeps what
 * it is given (centre, zoom within its renderer's levels, renderer, attached and pinching state, the
 * tile cache size) and its spans follow one spherical Mercator map 256 << zoom pixels wide.
 */
package org.andnav.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.util.OpenStreetMapRendererFactory;
import org.andnav.osm.views.util.OpenStreetMapRendererInfo;

public class OpenStreetMapView extends View {

	private static final int TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.05112878;
	private static final int MAP_COLOR = 0xFFF2EFE9;
	private static final int AERIAL_COLOR = 0xFF1E2A36;

	private static int sMaxTilesCache;

	private final OpenStreetMapViewController mController = new OpenStreetMapViewController(this);
	private OpenStreetMapRendererInfo mRenderer = OpenStreetMapRendererFactory.BRINOTOR;
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoomLevel = 0;
	private boolean mMultiTouchControls = true;
	private boolean mAttached;
	private boolean mPinching;

	public OpenStreetMapView(Context context) {
		super(context);
	}

	/** Number of tiles kept in memory by every map view built after this call. */
	public static void setMaxTilesCache(int maxTiles) {
		// The count is only stored: no tiles are cached here, so nothing reads it.
		sMaxTilesCache = maxTiles;
	}

	public OpenStreetMapViewController getController() {
		return mController;
	}

	public void setMultiTouchControls(boolean on) {
		mMultiTouchControls = on;
	}

	public void setRenderer(OpenStreetMapRendererInfo renderer) {
		mRenderer = renderer;
		setZoomLevel(mZoomLevel);
	}

	/** The map is shown (its parent added it). */
	public void attach() {
		mAttached = true;
	}

	/** The map is no longer shown. */
	public void detach() {
		mAttached = false;
	}

	/** Whether a pinch gesture of the chart above is under way. */
	public void isPinching(boolean pinching) {
		mPinching = pinching;
	}

	/** Latitude span of the view, top edge to bottom edge, in microdegrees. */
	public int getLatitudeSpanE6() {
		double centerY = latitudeToY(mCenter.getLatitudeE6() / 1E6);
		double top = yToLatitude(centerY - getHeight() / 2.0);
		double bottom = yToLatitude(centerY + getHeight() / 2.0);
		return (int) Math.round((top - bottom) * 1E6);
	}

	/** Longitude span of the view in microdegrees, at most the whole earth. */
	public int getLongitudeSpanE6() {
		double span = getWidth() * 360.0 / worldSize();
		return (int) Math.round(Math.min(span, 360.0) * 1E6);
	}

	void setMapCenter(GeoPoint center) {
		mCenter = center;
		invalidate();
	}

	int setZoomLevel(int zoomLevel) {
		mZoomLevel = Math.max(mRenderer.ZOOM_MINLEVEL, Math.min(mRenderer.ZOOM_MAXLEVEL, zoomLevel));
		invalidate();
		return mZoomLevel;
	}

	private double worldSize() {
		return (double) TILE_SIZE * (1L << mZoomLevel);
	}

	private double latitudeToY(double latitude) {
		double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * worldSize();
	}

	private double yToLatitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / worldSize()))));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a flat colour fills the view, the darker one for the aerial renderer, where the
		// library's view draws map tiles.
		canvas.drawColor(mRenderer == OpenStreetMapRendererFactory.NAVIONICSBING ? AERIAL_COLOR : MAP_COLOR);
	}
}
