/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not on Maven Central; a
 * plain stand-in for a map renderer. Moves its MapView: the centre and zoom level it is given are
 * kept by the view and used by its projection.
 */
package com.google.android.maps;

/**
 * Only setCenter and setZoom; the add-on's animateTo, zoomIn and zoomOut are absent.
 */
public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Returns the zoom level set, the one asked for kept within the view's levels. */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}
}
