/*
 * Stand-in for the old OpenStreetMap view library (org.andnav.osm), which is not on Maven Central; a
 * plain stand-in for a map renderer. Moves its OpenStreetMapView: the centre and zoom level it is
 * given are kept by the view and used for its spans.
 */
package org.andnav.osm.views;

import org.andnav.osm.util.GeoPoint;

public class OpenStreetMapViewController {

	private final OpenStreetMapView mOsmv;

	OpenStreetMapViewController(OpenStreetMapView osmv) {
		mOsmv = osmv;
	}

	public void setCenter(GeoPoint point) {
		mOsmv.setMapCenter(point);
	}

	/** Returns the zoom level set, the one asked for kept within the renderer's levels. */
	public int setZoom(int zoomLevel) {
		return mOsmv.setZoomLevel(zoomLevel);
	}
}
