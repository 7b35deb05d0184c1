/*
 * Callbacks that NLocationManager sends for each accepted fix and for provider on/off changes.
 */
package it.brinotor.common;

import android.location.Location;

public interface NavGpsListener {

	public void gpsUpdated(Location l);
	public void gpsEnabled();
	public void gpsDisabled();
}
