/*
 * Stands in for the platform location service: it keeps its own list of location-update
 * subscriptions and only delivers a location when a caller pushes one through notifyNewLocation.
 * Each subscription remembers when and where it last fired. A pushed location reaches its listener
 * only if the provider matches and both the minimum time and the minimum distance have been
 * exceeded. getLastKnownLocation ignores the provider it is asked for and returns the one stored
 * location, which setLastKnownLocation or notifyNewLocation overwrites. Every provider reports as
 * enabled.
 */
package it.brinotor.location;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Basic implementation that requires explicit location updates triggering.
 */
public class BasicMockLocationManager implements ILocationManager {

    private List<GpsStatus.Listener> gpsStatusListeners = new LinkedList<GpsStatus.Listener>();

    /**
     * Per-subscription state: the filter thresholds from requestLocationUpdates, plus the time and
     * location of the last delivery. These start at 0 and null, so the first matching location
     * passes both checks unless minTime exceeds the current epoch milliseconds.
     */
    private static class LocationUpdatesListener {

        public LocationUpdatesListener(String provider, long minTime, float minDistance, LocationListener listener) {
            this.provider = provider;
            this.minTime = minTime;
            this.minDistance = minDistance;
            this.listener = listener;
            this.lastLocationTimeStamp = 0;
            this.lastKnownLocation = null;
        }

        public String provider;
        public long minTime;
        public float minDistance;
        public LocationListener listener;

        public long lastLocationTimeStamp;
        public Location lastKnownLocation;
    }
    /**
     * Guarded by synchronizing on the list itself in requestLocationUpdates and removeUpdates.
     */
    private List<LocationUpdatesListener> locationListeners = new LinkedList<LocationUpdatesListener>();
    private Location lastKnownLocation = null;

    @Override
    public boolean addGpsStatusListener(GpsStatus.Listener listener) {
        synchronized (gpsStatusListeners) {
            return gpsStatusListeners.add(listener);
        }
    }

    @Override
    public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
        LocationUpdatesListener info = new LocationUpdatesListener(provider, minTime, minDistance, listener);

        synchronized (locationListeners) {
            // Registering the same listener twice adds two entries, and each removeUpdates call
            // drops only the first one it finds.
            locationListeners.add(info);
        }
    }

    @Override
    public boolean isProviderEnabled(String provider) {
        // For our purpose it is always enabled.
        return true;
    }

    @Override
    public Location getLastKnownLocation(String provider) {
        return lastKnownLocation;
    }

    @Override
    public void removeUpdates(LocationListener listener) {
        synchronized (locationListeners) {
            for (Iterator<LocationUpdatesListener> iterator = locationListeners.iterator();
                    iterator.hasNext();) {
                LocationUpdatesListener info = iterator.next();
                // Matches by reference identity, not equals, and stops after the first hit.
                if (info.listener == listener) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Delivers a location to each subscription whose provider equals the location's provider; a
     * location with a null provider reaches no one. Example: with minTime 1000 and minDistance 5,
     * a fix 800 ms after the last delivery is skipped, and one 1500 ms later but 3 m away is
     * skipped too. Only a fix over 1000 ms later and over 5 m away is delivered.
     */
    public void notifyNewLocation(Location location) {
        long elapsedTime;
        Location lastLoc;
        float distanceTraveled;
        String provider;

        for (LocationUpdatesListener listenerInfo : locationListeners) {
            long timeStamp;

            timeStamp = System.currentTimeMillis();
            // First update the current location
            lastKnownLocation = location;

            provider = location.getProvider();
            if (provider != null && provider.equals(listenerInfo.provider)) {
                elapsedTime = timeStamp - listenerInfo.lastLocationTimeStamp;
                // Inclusive comparison: an elapsed time exactly equal to minTime is also skipped,
                // as is a distance equal to minDistance below.
                if (elapsedTime <= listenerInfo.minTime) {
                    // Skip if elapsed time is too short
                    continue;
                }

                lastLoc = listenerInfo.lastKnownLocation;
                if (lastLoc != null) {
                    distanceTraveled = location.distanceTo(lastLoc);
                    if (distanceTraveled <= listenerInfo.minDistance) {
                        // Traveled distance too short
                        continue;
                    }
                }

                // State advances only on delivery, so skipped fixes are measured against the last
                // delivered location, not the last pushed one.
                listenerInfo.lastLocationTimeStamp = timeStamp;
                listenerInfo.lastKnownLocation = location;
                listenerInfo.listener.onLocationChanged(location);
            }
        }
    }

    public void setLastKnownLocation(Location location) {
        this.lastKnownLocation = location;
    }
}
