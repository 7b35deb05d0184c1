/*
 * Common contract over location services, so callers can use either the platform-backed
 * implementation or the manually driven one. The provider constants hold the same strings the
 * platform uses for its network, GPS and passive providers.
 */
package it.brinotor.location;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;

public interface ILocationManager {

    public static final String NETWORK_PROVIDER = "network";
    public static final String GPS_PROVIDER = "gps";
    public static final String PASSIVE_PROVIDER = "passive";

    public boolean addGpsStatusListener(GpsStatus.Listener listener);

    public void requestLocationUpdates(String gpsProvider, long minTime,
                                       float minDistance, LocationListener locationListener);

    public boolean isProviderEnabled(String gpsProvider);

    public Location getLastKnownLocation(String gpsProvider);

    public void removeUpdates(LocationListener locationListener);
}
