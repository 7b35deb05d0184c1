/*
 * Stand-in for the old OpenStreetMap view library (org.andnav.osm), which is not on Maven Central; a
 * plain stand-in for a map renderer. Names a tile source of an OpenStreetMapView and the zoom levels
 * it has; no tiles are fetched from it.
 */
package org.andnav.osm.views.util;

public final class OpenStreetMapRendererInfo {

	public final String NAME;
	public final int ZOOM_MINLEVEL;
	public final int ZOOM_MAXLEVEL;

	OpenStreetMapRendererInfo(String name, int zoomMinLevel, int zoomMaxLevel) {
		NAME = name;
		ZOOM_MINLEVEL = zoomMinLevel;
		ZOOM_MAXLEVEL = zoomMaxLevel;
	}

	@Override
	public String toString() {
		return NAME;
	}
}
