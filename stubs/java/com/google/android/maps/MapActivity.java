/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not on Maven Central; a
 * plain stand-in for a map renderer. The activity that hosts a MapView; it only asks its subclass
 * whether a route is shown.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * Lacks the add-on's isLocationDisplayed.
 */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
