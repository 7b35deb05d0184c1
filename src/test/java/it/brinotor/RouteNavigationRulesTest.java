/*
 * Drives a three-waypoint route through trial navigation, feeding GPS positions along it to check
 * the console's waypoint counter and distance boxes before and after Reverse. It reuses the map,
 * touch, GPS and provider helpers of RoutesTest and RouteNavigationTest. The map must be started
 * and the trial begun before the waypoints are tapped.
 */
package it.brinotor;

import static it.brinotor.RouteNavigationTest.assertNm;
import static it.brinotor.RouteNavigationTest.fix;
import static it.brinotor.RouteNavigationTest.text;
import static it.brinotor.RoutesTest.longTap;
import static it.brinotor.RoutesTest.pickAction;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import it.brinotor.map.NMainView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

/**
 * Rules of a route being navigated: a waypoint reached moves the target on to the next one,
 * and Reverse stores the points the other way round and makes the target the waypoint just passed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RouteNavigationRulesTest {

	@Test
	public void reachedWaypointAdvancesAndReverseTargetsTheOnePassed() throws Exception {
		Activity map = RoutesTest.startMap();
		NMainView mapView = RoutesTest.mapView(map);
		RouteNavigationTest.startTrial(map, mapView);
		Point a = longTap(mapView, 60, 300);
		Point b = longTap(mapView, 200, 330);
		Point c = longTap(mapView, 260, 150);
		// Go stores the drawn route, and the idle lets its console come up before it is looked up.
		// startTrial has already stored one route, which is why this one is read back as Route 2.
		map.findViewById(R.id.editRouteGoButton).performClick();
		ShadowLooper.idleMainLooper();
		View console = map.findViewById(R.id.routeNavigationConsole);

		// At 10 % of the way from A to B at 5 m/s, the counter still shows 1.
		fix(map, between(a, b, 10), 5);
		assertEquals("1", text(console, R.id.gps_to_waypoint_image_left_waypoint));
		// a few seconds from B at this speed: B counts as reached
		fix(map, between(a, b, 99), 500);
		// Halfway from B to C the target has moved on: the counter shows 2, and the right box's
		// remaining distance is the straight line to C, the last point.
		Point ship = between(b, c, 50);
		fix(map, ship, 5);
		assertEquals("2", text(console, R.id.gps_to_waypoint_image_left_waypoint));
		assertNm(NavManager.syncGetDistance(ship.x, ship.y, c.x, c.y), text(console, R.id.right_box_first_row_textview));

		// Reverse from the route sheet stores the points as C, B, A. A counter of 1 then means the
		// target is B, the waypoint just passed.
		map.findViewById(R.id.routeButton).performClick();
		pickAction(map, R.string.reverse);
		assertEquals(Arrays.asList(c, b, a), RoutesTest.routeWaypoints(map, "Route 2"));
		assertEquals("1", text(console, R.id.gps_to_waypoint_image_left_waypoint));
		// At 60 % from B to C, the ship lies on the reversed route's first leg. The left box gives
		// the distance to B, and the right box adds the leg from B to A.
		ship = between(b, c, 60);
		fix(map, ship, 5);
		float toB = NavManager.syncGetDistance(ship.x, ship.y, b.x, b.y);
		assertNm(toB, text(console, R.id.left_box_first_row_textview));
		assertNm(toB + NavManager.syncGetDistance(b.x, b.y, a.x, a.y), text(console, R.id.right_box_first_row_textview));
	}

	/** The point percent of the way from p to q. */
	private static Point between(Point p, Point q, int percent) {
		// Integer arithmetic truncates toward zero. For example, p = (0, 0), q = (15, -15) and 10
		// give (150 / 100, -150 / 100) = (1, -1).
		return new Point(p.x + (q.x - p.x) * percent / 100, p.y + (q.y - p.y) * percent / 100);
	}
}
