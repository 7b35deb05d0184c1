/*
 * Stand-in for the old OpenStreetMap view library (org.andnav.osm), which is not on Maven Central; a
 * plain stand-in for a map renderer. The tile sources the app picks for its background map (the
 * constant names are the ones its caller uses): street map and aerial, both zoom 0 to 18.
 */
package org.andnav.osm.views.util;

public final class OpenStreetMapRendererFactory {

	public static final OpenStreetMapRendererInfo BRINOTOR = new OpenStreetMapRendererInfo("street map", 0, 18);
	public static final OpenStreetMapRendererInfo NAVIONICSBING = new OpenStreetMapRendererInfo("aerial", 0, 18);

	private OpenStreetMapRendererFactory() {
	}
}
