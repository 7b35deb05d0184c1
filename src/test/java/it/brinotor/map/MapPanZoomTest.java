/*
 * Exercises the map's gestures and buttons against its MapInfos extents. Zoom in and out must
 * halve and then restore metres per pixel and the scale text, and repeated zooms must keep the
 * centre within one pixel. A horizontal drag must move the west edge without moving north, and a
 * two-finger spread from 80 to 180 px must scale by 80/180. A GPS fix and two taps of the location
 * button turn on compass mode; simulated accelerometer and magnetometer events must turn the
 * overlay to -90 degrees, and a drag must turn compass mode off. Last, two taps 150 ms apart must
 * zoom in once.
 */
package it.brinotor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

import it.brinotor.AppHost;
import it.brinotor.MainActivity;
import it.brinotor.resources.R;

/**
 * The zoom buttons, a drag and a pinch move and scale the chart and its scale bar; a second
 * tap of the location button while the map follows the GPS turns the map with the compass, until
 * the map is panned; a double tap zooms in once (its first tap brings the sight under the finger).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MapPanZoomTest {

	@Test
	public void zoomPanPinchAndCompass() throws Exception {
		// the device's compass sensors (the sensor service keeps them for every SensorManager)
		Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Both sensors are registered before the map starts, so they are already there when the
		// map looks for them.
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		new ShadowSensorManager().addSensor(gravity);
		new ShadowSensorManager().addSensor(magnetic);
		Activity map = AppHost.startMap();
		NMainView main = ((MainActivity) map).getBase().getMainView();
		MapInfos extents = main.getMapInfos();
		TextView scale = (TextView) map.findViewById(R.id.scaleText);
		double mpp = extents.metersPerPixel;
		String scaleText = scale.getText().toString();

		map.findViewById(R.id.zoomup).performClick();
		later(700);
		// Zoom in halves metres per pixel: e.g. 20 becomes 10.
		assertEquals(mpp / 2, extents.metersPerPixel, 1e-6);
		assertNotEquals(scaleText, scale.getText().toString());
		map.findViewById(R.id.zoomdown).performClick();
		later(700);
		assertEquals(mpp, extents.metersPerPixel, 1e-6);
		assertEquals(scaleText, scale.getText().toString());
		// the buttons zoom about the view's centre (an odd height too): the chart's centre stays
		int cx = extents.getCenterX(), cy = extents.getCenterY();
		for (int i = 0; i < 8; i++) {
			// Four zooms in, then four out, return to the start scale, with the centre checked
			// after each step.
			map.findViewById(i < 4 ? R.id.zoomup : R.id.zoomdown).performClick();
			later(700);
			// The tolerance is one screen pixel in map units, so rounding about an odd view height
			// stays within it.
			double pixel = extents.metersPerPixel * extents.mapSize / extents.maxSide;
			assertEquals(cx, extents.getCenterX(), pixel);
			assertEquals(cy, extents.getCenterY(), pixel);
		}

		int[] origin = new int[2];
		main.getLocationInWindow(origin);
		// An off-centre start point, reused by the drag, the pinch and the double tap.
		int x = origin[0] + main.getWidth() / 2 - 60, y = origin[1] + main.getHeight() / 2 + 80;
		int west = extents.getWest(), north = extents.getNorth();
		drag(map, x, y);
		assertEquals(mpp, extents.metersPerPixel, 1e-6);
		// A 100 px drag to the right must move the west edge west by more than 80 px worth of
		// metres.
		assertTrue(extents.getWest() < west - 80 * mpp);
		// The drag has no vertical part, so north must not move at all.
		assertEquals(north, extents.getNorth());

		// two fingers 80 px apart spread to 180 px
		touch(map, MotionEvent.ACTION_DOWN, x, y, 40, 1);
		// The pointer-index bits make this a pointer-down for the second finger, at index 1.
		touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 40, 2);
		for (int i = 1; i <= 5; i++)
			touch(map, MotionEvent.ACTION_MOVE, x, y, 40 + i * 10, 2);
		touch(map, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, 90, 2);
		touch(map, MotionEvent.ACTION_UP, x, y, 90, 1);
		later(700);
		// A spread from 80 to 180 px scales by 180/80, so metres per pixel becomes mpp*80/180:
		// e.g. 9 becomes 4.
		assertEquals(mpp * 80 / 180, extents.metersPerPixel, 1e-6);

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(44.4);
		fix.setLongitude(8.9);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		later(300);
		map.findViewById(R.id.locationButton).performClick();
		later(700);
		// After the first tap the map only follows the fix; compass mode needs the second tap.
		assertFalse(main.isCompass());
		map.findViewById(R.id.locationButton).performClick();
		assertTrue(main.isCompass());
		// lying flat, heading east: magnetic north is on the device's left
		SensorManager sensors = (SensorManager) map.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
				.setValues(new float[] {0, 0, 9.81f}).setTimestamp(1).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
				.setValues(new float[] {-30, 0, -40}).setTimestamp(2).build());
		assertEquals(-90f, main.getOverlayView().angle, 0.5f);

		drag(map, x, y);
		// Panning must leave compass mode and reset the angle to exactly 0.
		assertFalse(main.isCompass());
		assertEquals(0f, main.getOverlayView().angle, 0f);

		mpp = extents.metersPerPixel;
		long t = SystemClock.uptimeMillis();
		// Two down-up pairs at the same point, 150 ms apart and each 50 ms long, make a double
		// tap.
		for (long down : new long[] {t, t + 150}) {
			map.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
			map.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		later(700);
		// Exactly one zoom step is expected, so the first tap must not zoom on its own.
		assertEquals(mpp / 2, extents.metersPerPixel, 1e-6);
	}

	private static void drag(Activity map, int x, int y) throws Exception {
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++)
			map.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + i * 20, y, 0));
		// Ends 100 px right of the start after 120 ms; the five moves of 20 px lead up to it.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + 100, y, 0));
		later(700);
	}

	/** A touch of n fingers on a horizontal line, half apart from (x, y) on each side. */
	private static void touch(Activity map, int action, int x, int y, int half, int n) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			// Finger 0 sits at x - half and finger 1 at x + half, so half 40 gives an 80 px gap
			// and half 90 a 180 px gap; with n = 1 only the left finger is sent.
			at[i].x = x + (i == 0 ? -half : half);
			at[i].y = y;
			at[i].pressure = 1;
			at[i].size = 1;
		}
		long t = SystemClock.uptimeMillis();
		// All fingers share one down time and event time, taken at the call.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static void later(long ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		AppHost.idleFor(100);
	}
}
