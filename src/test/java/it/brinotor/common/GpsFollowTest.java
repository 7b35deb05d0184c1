/*
 * Simulates GPS fixes and checks where the GPS icon sits on the overlay and which way it points,
 * then checks that the location button keeps the map centred on each new fix. fix converts each
 * location to map units with NavManager.latLongToMm, and MMToXy turns those into screen pixels to
 * compare with the icon's centre. Tolerances in map units are metersPerPixel times a pixel count:
 * 5 pixels for x and 40 pixels for y.
 */
package it.brinotor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.time.Duration;

import it.brinotor.AppHost;
import it.brinotor.MainActivity;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

/** Fixes from the device's GPS move the GPS icon; the location button makes the map follow them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GpsFollowTest {

	@Test
	public void locationButtonFollowsTheFixes() throws Exception {
		Activity map = AppHost.startMap();
		NMainView main = ((MainActivity) map).getBase().getMainView();
		MapInfos extents = main.getMapInfos();
		CheckBox location = (CheckBox) map.findViewById(R.id.locationButton);

		Point genoa = fix(map, 44.40, 8.93, 45);
		GpsIconView gps = gpsIcon(main.getOverlayView());
		assertEquals(View.VISIBLE, gps.getVisibility());
		assertEquals(45f, gps.getBearing(), 0f);
		Point onScreen = new Point();
		extents.MMToXy(genoa, onScreen);
		// The icon's centre must be within 2 pixels of the fix's screen point.
		assertNear(onScreen.x, gps.getLeft() + gps.getWidth() / 2, 2);
		assertNear(onScreen.y, gps.getTop() + gps.getHeight() / 2, 2);
		assertFalse(location.isChecked());

		location.performClick();
		later(700);
		assertTrue(location.isChecked());
		// After the tap the map centre must be within 5 pixels' worth of map units of the fix in
		// x, and within 40 pixels' worth in y.
		assertNear(genoa.x, extents.getCenterX(), extents.metersPerPixel * 5);
		assertNear(genoa.y, extents.getCenterY(), extents.metersPerPixel * 40);

		// A second fix far to the south must be followed without another tap.
		Point corsica = fix(map, 42.15, 9.10, 190);
		assertNear(corsica.x, extents.getCenterX(), extents.metersPerPixel * 5);
		assertNear(corsica.y, extents.getCenterY(), extents.metersPerPixel * 40);
		assertEquals(190f, gps.getBearing(), 0f);
		// While following, the icon stays in the horizontal middle of the main view.
		assertNear(main.getWidth() / 2, gps.getLeft() + gps.getWidth() / 2, 2);
	}

	private static Point fix(Activity map, double lat, double lon, float bearing) throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setSpeed(3);
		// The bearing is set so the icon's rotation can be checked against it exactly.
		l.setBearing(bearing);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		later(700);
		// The returned point is in map units, the same units as the MapInfos centre.
		return NavManager.latLongToMm(l);
	}

	private static GpsIconView gpsIcon(NOverlayView overlay) {
		for (int i = 0; i < overlay.getChildCount(); i++)
			if (overlay.getChildAt(i) instanceof GpsIconView)
				return (GpsIconView) overlay.getChildAt(i);
		// Fails the test when the overlay has no GPS icon child.
		throw new AssertionError("no GPS icon");
	}

	private static void later(long ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		AppHost.idleFor(100);
	}

	/**
	 * The int arguments are widened to double, so pixel values and map units can both be compared
	 * with a tolerance.
	 */
	private static void assertNear(double expected, double actual, double delta) {
		assertEquals(expected, actual, delta);
	}
}
