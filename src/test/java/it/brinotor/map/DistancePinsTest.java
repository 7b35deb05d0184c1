/*
 * Checks the distance tool on the map. After a GPS fix and a tap on the location button, the
 * distance button must show two pins 88 px apart, under a balloon whose title equals the distance
 * computed from the pins' map points. A drag of the second pin must change the shown distance and
 * keep it equal to the computed one, and so must a new fix, which moves the first pin. A second
 * tap hides the pins. fix and later feed simulated locations and run the main looper and the host
 * between steps.
 */
package it.brinotor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.time.Duration;

import it.brinotor.AppHost;
import it.brinotor.MainActivity;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

/**
 * The Dist button puts two pins on the map and shows their distance; a dragged pin and a pin
 * left on the GPS position (which follows the fixes) update it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class DistancePinsTest {

	@Test
	public void distButtonPinsShowTheirDistance() throws Exception {
		Activity map = AppHost.startMap();
		NMainView main = ((MainActivity) map).getBase().getMainView();
		NOverlayView overlay = main.getOverlayView();
		fix(map, 44.40, 8.93);
		// Centres the map on the fix before any pins are placed.
		map.findViewById(R.id.locationButton).performClick();
		later(700);

		map.findViewById(R.id.distanceButton).performClick();
		later(300);
		assertEquals(View.VISIBLE, overlay.pin1.getVisibility());
		assertEquals(View.VISIBLE, overlay.pin2.getVisibility());
		// Pin points are in map units, so the 88 px gap becomes 88 times metres per pixel, cast to
		// int: e.g. at 10 m/px the x gap is 880.
		assertEquals((int) (88 * main.getMapInfos().metersPerPixel), overlay.pin2.getPoint().x - overlay.pin1.getPoint().x);
		assertEquals(distance(map, overlay), shownDistance(overlay));

		int[] origin = new int[2];
		main.getLocationInWindow(origin);
		// Screen coordinates of pin 2's centre: the main view's window origin plus the pin's
		// offset and half its size, so the touch lands on the pin.
		int x = origin[0] + overlay.pin2.getLeft() + overlay.pin2.getWidth() / 2;
		int y = origin[1] + overlay.pin2.getTop() + overlay.pin2.getHeight() / 2;
		Point before = new Point(overlay.pin2.getPoint());
		String shown = shownDistance(overlay);
		long t = SystemClock.uptimeMillis();
		// The drag moves 50 px left and 100 px down over 600 ms; the pin's map y must then fall,
		// so map y falls as screen y rises.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x - 10 * i, y + 20 * i, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x - 50, y + 100, 0));
		later(300);
		assertTrue(overlay.pin2.getPoint().y < before.y);
		assertNotEquals(shown, shownDistance(overlay));
		assertEquals(distance(map, overlay), shownDistance(overlay));

		// pin 1 was put under the GPS icon: it follows the next fix
		shown = shownDistance(overlay);
		// fix returns the fix's own map point, which pin 1 must now equal exactly.
		Point next = fix(map, 44.10, 9.20);
		assertEquals(next, overlay.pin1.getPoint());
		assertNotEquals(shown, shownDistance(overlay));
		assertEquals(distance(map, overlay), shownDistance(overlay));

		map.findViewById(R.id.distanceButton).performClick();
		later(300);
		// The second tap turns the pins off and hides pin 2.
		assertFalse(overlay.pinsEnabled());
		assertEquals(View.INVISIBLE, overlay.pin2.getVisibility());
	}

	/** The pins' distance in the user's unit, as the engine measures it. */
	private static String distance(Activity map, NOverlayView overlay) {
		Point a = overlay.pin1.getPoint(), b = overlay.pin2.getPoint();
		// Uses the user's distance unit from the settings, so the string matches the balloon's
		// formatting.
		return Utils.getDistance(SettingsData.getInstance(map).distanceUnits, a.x, a.y, b.x, b.y);
	}

	/** The title of the distance balloon (the balloon on the overlay that is shown), with room to show. */
	private static String shownDistance(NOverlayView overlay) {
		// Takes the first visible child with a balloon title; invisible balloons are skipped, and
		// with none visible the test fails.
		for (int i = 0; i < overlay.getChildCount(); i++) {
			View child = overlay.getChildAt(i);
			TextView title = (TextView) child.findViewById(R.id.baloon_title);
			if (title != null && child.getVisibility() == View.VISIBLE) {
				// A zero width would mean the title was laid out with no room, even if its text
				// were right.
				assertTrue("the balloon leaves no room for the distance", title.getWidth() > 0);
				return title.getText().toString();
			}
		}
		throw new AssertionError("no distance shown");
	}

	private static Point fix(Activity map, double lat, double lon) throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setSpeed(3);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivers the fix through the location manager's shadow, then waits 700 ms for the map to
		// take it.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		later(700);
		// Converted with the app's own NavManager conversion, so callers can compare points
		// exactly.
		return NavManager.latLongToMm(l);
	}

	private static void later(long ms) throws Exception {
		// Advances the main looper's clock so that delayed posts run, then idles the host as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		AppHost.idleFor(100);
	}
}
