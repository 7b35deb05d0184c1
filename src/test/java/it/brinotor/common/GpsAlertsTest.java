/*
 * Checks the location button's error paths on the map: no fix, and the GPS provider turned off.
 * With no fix, a tap shows the no-signal alert and leaves the button off; after a simulated fix, a
 * tap turns it on. Turning the provider off must uncheck the button and stop auto-centring. A tap
 * after that shows the GPS-not-active alert, whose neutral button opens the location source
 * settings.
 */
package it.brinotor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import it.brinotor.AppHost;
import it.brinotor.resources.R;

/** Following the GPS, its error paths: the location button without a fix, and with the device's GPS turned off. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GpsAlertsTest {

	@Test
	public void locationButtonWithoutFixOrWithGpsOff() throws Exception {
		Activity map = AppHost.startMap();
		CheckBox location = (CheckBox) map.findViewById(R.id.locationButton);
		LocationManager device = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);

		// No location has been simulated yet, so this tap happens without a fix.
		location.performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.alert_no_gps_signal), shadowOf(alert).getTitle().toString());
		assertFalse(location.isChecked());
		assertFalse(NLocationManager.getInstance().isAutoCenter());
		alert.dismiss();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(44.4);
		fix.setLongitude(8.9);
		fix.setAccuracy(5);
		// Both the wall-clock time and the elapsed realtime are set to now.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(device).simulateLocation(fix);
		idle();
		location.performClick();
		idle();
		assertTrue(location.isChecked());

		// Only the provider changes; no new fix is sent.
		shadowOf(device).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertFalse(location.isChecked());
		assertFalse(NLocationManager.getInstance().isAutoCenter());
		location.performClick();
		alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.alert_gps_not_active), shadowOf(alert).getMessage().toString());
		assertFalse(location.isChecked());
		// The neutral button leads to the system's location source settings.
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
	}

	/**
	 * Advances the main looper 700 ms so delayed handlers run, then idles the app host 100 ms
	 * before the checks.
	 */
	private static void idle() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		AppHost.idleFor(100);
	}
}
