/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not on Maven Central; a
 * plain stand-in for a map renderer. A point on the earth in microdegrees (degrees * 1E6).
 */
package com.google.android.maps;

/**
 * Lacks the add-on's equals and hashCode, so points compare by identity.
 */
public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}

	@Override
	public String toString() {
		return latitudeE6 + "," + longitudeE6;
	}
}
