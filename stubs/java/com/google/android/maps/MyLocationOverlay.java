/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not on Maven Central; a
 * plain stand-in for a map renderer. The overlay of the device's own position: it only keeps whether
 * it is switched on and shows no position.
 */
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	private final Context mContext;
	private final MapView mMapView;
	private boolean mEnabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		mContext = context;
		mMapView = mapView;
	}

	public synchronized boolean enableMyLocation() {
		mEnabled = true;
		// Always returns true in this stub, unlike Maps, which answers whether any location
		// provider could be enabled.
		return true;
	}

	public synchronized void disableMyLocation() {
		mEnabled = false;
	}
}
