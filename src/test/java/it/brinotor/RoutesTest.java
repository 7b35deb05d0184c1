/*
 * Draws, saves, reopens and deletes a route on an unpaid map, and holds the map helpers the
 * navigation tests share. Touches go straight to NMainView as MotionEvents, with the main looper
 * advanced between them so the view sees real gaps in time. longTap and drag return the map point
 * under the finger, so expected values are in the same units the provider stores. routeWaypoints
 * and the deletion check read the app's content provider directly rather than the screen.
 */
package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import it.brinotor.common.Route;
import it.brinotor.map.NMainView;
import it.brinotor.resources.R;

/**
 * With the navigation module unpaid: a new route drawn on the map (long taps add waypoints,
 * Undo drops the last), saved from the route button's sheet, then opened for editing again and
 * deleted.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RoutesTest {

	/**
	 * Items of every type are queried through this URI, and the route-to-waypoint links through
	 * its WAYPOINT path.
	 */
	static final Uri ITEMS = Uri.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider");

	@Test
	public void newRouteIsDrawnSavedAndDeleted() throws Exception {
		Activity map = startMap();
		NMainView mapView = mapView(map);
		View routeButton = map.findViewById(R.id.routeButton);
		routeButton.performClick();
		pickAction(map, R.string.new_route);
		Point a = longTap(mapView, 80, 100);
		Point b = longTap(mapView, 160, 200);
		longTap(mapView, 240, 120);
		// Undo drops the third point, leaving only a and b.
		map.findViewById(R.id.routeUndoButton).performClick();
		// the point left at the end is marked as the route's last again
		Route drawn = ReflectionHelpers.getField(mapView.getOverlayView(), "currentRoute");
		assertTrue(drawn.getPoints().get(0).isFirst());
		assertTrue(drawn.getPoints().get(1).isLast());
		routeButton.performClick();
		pickAction(map, R.string.save_route);

		// The first route saved on a fresh map is looked up as Route 1.
		List<Point> saved = routeWaypoints(map, "Route 1");
		assertEquals(2, saved.size());
		assertEquals(a, saved.get(0));
		assertEquals(b, saved.get(1));

		routeButton.performClick();
		pickAction(map, R.string.edit_route);
		routeButton.performClick();
		pickAction(map, R.string.del_route);
		// The query has no selection, so a count of 0 means no item of any type is left, waypoints
		// included.
		Cursor c = map.getContentResolver().query(ITEMS, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	/**
	 * The start, then the clock runs on so that the map's opening animations are over and the
	 * invitation their end times (500 ms on a timer of its own) is in place.
	 */
	static Activity startMap() throws Exception {
		Activity map = AppHost.startMap();
		AppHost.idleFor(500);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		AppHost.idleFor(1000);
		return map;
	}

	static NMainView mapView(Activity map) {
		// Returns null if no NMainView is in the window.
		return find(map.getWindow().getDecorView(), NMainView.class);
	}

	/** Holds a finger on the map, as a user adding a waypoint does; returns the map point under it. */
	static Point longTap(NMainView v, float x, float y) {
		Point mm = new Point();
		// The map point is computed from the screen position with the map as it stands before the
		// touch.
		v.getMapInfos().fxyToMM(x, y, mm);
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger stays down for 400 ms of looper time before it lifts. The following second
		// lets what the long press triggers run.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return mm;
	}

	/** Drags what is under (x0, y0) to (x1, y1) in small steps; returns the map point of (x1, y1). */
	static Point drag(NMainView v, float x0, float y0, float x1, float y1) {
		Point mm = new Point();
		v.getMapInfos().fxyToMM(x1, y1, mm);
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Ten MOVE events, 20 ms apart, each i/10 of the way. From (200, 330) to (220, 380), the
		// first is at (202, 335) and the last at the target.
		for (int i = 1; i <= 10; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return mm;
	}

	/** Taps the entry of the action sheet shown last whose text starts with the string. */
	static void pickAction(Context c, int textId) {
		Dialog sheet = ShadowDialog.getLatestDialog();
		String label = c.getString(textId);
		ViewGroup actions = sheet.findViewById(R.id.actions);
		for (int i = 0; i < actions.getChildCount(); i++) {
			Button b = (Button) actions.getChildAt(i);
			// A prefix match, so an entry whose label carries more text after the string still
			// matches. If nothing matches, an AssertionError names the label.
			if (b.getText().toString().startsWith(label)) {
				b.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no action " + label);
	}

	/** The stored points of the route of that name (TYPE 2), in the order of its waypoint links. */
	static List<Point> routeWaypoints(Context c, String name) {
		// Exactly one route row (TYPE 2) of that name is required; its _id keys the links.
		Cursor route = c.getContentResolver().query(ITEMS, new String[] {"_id"}, "TYPE=2 AND NAME=?", new String[] {name}, null);
		assertEquals(1, route.getCount());
		route.moveToFirst();
		String id = route.getString(0);
		route.close();
		List<Point> points = new ArrayList<Point>();
		// Links are sorted by their own _id, and each one gives the _id of a waypoint item.
		Cursor links = c.getContentResolver().query(Uri.withAppendedPath(ITEMS, "WAYPOINT"), new String[] {"WAYPOINT_ID"},
				"ROUTE_ID=?", new String[] {id}, "_id");
		while (links.moveToNext()) {
			// Each waypoint must be exactly one item of TYPE 6, and its X and Y become the point.
			Cursor wp = c.getContentResolver().query(ITEMS, new String[] {"X", "Y"}, "_id=? AND TYPE=6",
					new String[] {links.getString(0)}, null);
			assertEquals(1, wp.getCount());
			wp.moveToFirst();
			points.add(new Point(wp.getInt(0), wp.getInt(1)));
			wp.close();
		}
		links.close();
		return points;
	}

	/**
	 * Depth-first in child order; returns the first view of the class, or null if none.
	 */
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
