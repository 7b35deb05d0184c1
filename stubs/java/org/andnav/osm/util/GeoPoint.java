/*
 * Stand-in for the old OpenStreetMap view library (org.andnav.osm), which is not on Maven Central; a
 * plain stand-in for a map renderer. A point on the earth in microdegrees (degrees * 1E6).
 */
package org.andnav.osm.util;

public class GeoPoint {

	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int aLatitudeE6, int aLongitudeE6) {
		mLatitudeE6 = aLatitudeE6;
		mLongitudeE6 = aLongitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}

	@Override
	public String toString() {
		return mLatitudeE6 + "," + mLongitudeE6;
	}
}
