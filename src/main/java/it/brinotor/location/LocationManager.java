/*
 * Implements the interface by forwarding each call unchanged to the platform location service
 * obtained from the given Context. Results, exceptions and permission checks are therefore
 * whatever the platform produces.
 */
package it.brinotor.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;

public class LocationManager implements ILocationManager {
	/**
	 * Fully qualified because this class's own name shadows the platform LocationManager. It is
	 * looked up once at construction and kept for the object's lifetime.
	 */
	private android.location.LocationManager realLocationManager;

    public LocationManager(Context context) {
        realLocationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return realLocationManager.addGpsStatusListener(listener);
    }

    @Override
    public void requestLocationUpdates(String gpsProvider, long minTime,
            float minDistance, LocationListener locationListener) {
        realLocationManager.requestLocationUpdates(gpsProvider, minTime, minDistance, locationListener);
    }

    @Override
    public boolean isProviderEnabled(String gpsProvider) {
        return realLocationManager.isProviderEnabled(gpsProvider);
    }

    @Override
    public Location getLastKnownLocation(String gpsProvider) {
        return realLocationManager.getLastKnownLocation(gpsProvider);
    }

    @Override
    public void removeUpdates(LocationListener locationListener) {
        realLocationManager.removeUpdates(locationListener);
    }
}
