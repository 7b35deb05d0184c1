package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import it.brinotor.map.NMainView;
import it.brinotor.resources.R;

/** J7: a new route drawn on the map by long taps and saved from the route button's sheet. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RoutesTest {

	@Test
	public void newRouteDrawnOnTheMapIsSaved() throws Exception {
		Activity map = AppHost.startMap();
		AppHost.idleFor(500);
		map.findViewById(R.id.routeButton).performClick();
		chooseAction(map.getString(R.string.new_route));
		NMainView mapView = find(map.getWindow().getDecorView(), NMainView.class);
		longTap(mapView, mapView.getWidth() / 3, mapView.getHeight() / 3);
		longTap(mapView, mapView.getWidth() * 2 / 3, mapView.getHeight() / 2);
		map.findViewById(R.id.routeButton).performClick();
		chooseAction(map.getString(R.string.save_route));

		Cursor c = map.getContentResolver().query(Uri.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider"),
				new String[] {"_id", "NAME"}, "TYPE=2", null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		c = map.getContentResolver().query(Uri.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider/WAYPOINT"),
				null, "ROUTE_ID=" + id, null, null);
		assertEquals(2, c.getCount());
		c.close();
	}

	/** Presses and holds the finger on the map, as a user adding a waypoint does, then lifts it. */
	static void longTap(View v, float x, float y) {
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Clicks the entry of the shown action sheet whose text starts with the label. */
	static void chooseAction(String label) {
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertNotNull(sheet);
		assertTrue(sheet.isShowing());
		Button b = findText(sheet.getWindow().getDecorView(), label);
		assertNotNull("no action " + label, b);
		b.performClick();
		ShadowLooper.idleMainLooper();
	}

	static Button findText(View v, String label) {
		if (v instanceof Button && ((Button) v).getText().toString().startsWith(label))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = findText(((ViewGroup) v).getChildAt(i), label);
				if (b != null)
					return b;
			}
		return null;
	}

	static <T> T find(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		return null;
	}
}
