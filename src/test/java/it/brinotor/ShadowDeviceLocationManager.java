/*
 * Robolectric shadow of LocationManager that keeps GpsStatus listeners in a list of its own. A
 * test can register them through the app as usual and later fire status events at them with
 * sendGpsStatusEvent.
 */
package it.brinotor;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's location service as an app of this target SDK sees it: like Robolectric's own, but
 * GpsStatus listeners are accepted, as the platform does for apps targeting R or lower (Robolectric
 * refuses them on every app above API 30).
 */
@Implements(LocationManager.class)
public class ShadowDeviceLocationManager extends ShadowLocationManager {

	/**
	 * Guarded by its own monitor, so adds, removes and the copy taken for sending do not
	 * interleave.
	 */
	private final List<GpsStatus.Listener> mGpsStatusListeners = new ArrayList<>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		synchronized (mGpsStatusListeners) {
			mGpsStatusListeners.add(listener);
		}
		// Always reports the listener as accepted.
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		synchronized (mGpsStatusListeners) {
			mGpsStatusListeners.remove(listener);
		}
	}

	/** Tells the listeners a GPS status event, as the GPS engine does (e.g. GPS_EVENT_FIRST_FIX). */
	public void sendGpsStatusEvent(int event) {
		List<GpsStatus.Listener> listeners;
		synchronized (mGpsStatusListeners) {
			// The copy is taken under the lock and the calls are made outside it. A listener that
			// removes itself during its callback therefore does not change the list being walked.
			listeners = new ArrayList<>(mGpsStatusListeners);
		}
		for (GpsStatus.Listener l : listeners)
			l.onGpsStatusChanged(event);
	}
}
