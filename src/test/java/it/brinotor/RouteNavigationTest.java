package it.brinotor;

import static it.brinotor.RoutesTest.drag;
import static it.brinotor.RoutesTest.longTap;
import static it.brinotor.RoutesTest.pickAction;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.route.AdvancedRouteSearch;
import it.brinotor.map.NMainView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

/**
 * With the navigation module unpaid: its free trial, offered once a route is stored, opens the
 * route editor (waypoints can be dragged); Go navigates the route, a GPS fix fills the console's
 * boxes, and the GPS-to-point and speed/COG dialogs change what the boxes show. In the routes
 * archive, a cancelled switch or delete leaves the navigated route as it was.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RouteNavigationTest {

	@Test
	public void trialRouteIsNavigatedWithTheConsole() throws Exception {
		Activity map = RoutesTest.startMap();
		NMainView mapView = RoutesTest.mapView(map);
		startTrial(map, mapView);
		Point a = longTap(mapView, 60, 300);
		longTap(mapView, 200, 330);
		Point c = longTap(mapView, 260, 150);
		Point b = drag(mapView, 200, 330, 220, 380);
		map.findViewById(R.id.editRouteGoButton).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(a, b, c), RoutesTest.routeWaypoints(map, "Route 2"));

		View console = map.findViewById(R.id.routeNavigationConsole);
		assertEquals(View.VISIBLE, console.getVisibility());
		Point ship = new Point((a.x + b.x) / 2, (a.y + b.y) / 2);
		fix(map, ship, 5);
		float toB = NavManager.syncGetDistance(ship.x, ship.y, b.x, b.y);
		float toEnd = toB + NavManager.syncGetDistance(b.x, b.y, c.x, c.y);
		assertEquals("1", text(console, R.id.gps_to_waypoint_image_left_waypoint));
		assertNm(toB, text(console, R.id.left_box_first_row_textview));
		assertNm(toEnd, text(console, R.id.right_box_first_row_textview));
		assertEquals("9.7", text(console, R.id.middle_box_textview)); // 5 m/s in knots

		// the GPS-to-waypoint box's settings add the bearing to the box
		console.findViewById(R.id.left_console_box).performClick();
		Dialog toPoint = ShadowDialog.getLatestDialog();
		assertNm(toB, text(toPoint.getWindow().getDecorView(), R.id.enmLength));
		toPoint.findViewById(R.id.enmSettingsBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.radioBRG).performClick();
		String brg = Math.round(NavManager.syncGetBearing(ship.x, ship.y, b.x, b.y)) + "° T";
		assertEquals(brg, text(console, R.id.left_box_second_row_left_side_textview).trim());
		ShadowDialog.getLatestDialog().dismiss();
		toPoint.dismiss();
		ShadowLooper.idleMainLooper();

		// the speed box's settings show the course over ground instead of the speed
		console.findViewById(R.id.route_console_middle_box).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.enmSpeedcogSettingsBtn).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.radioCog).performClick();
		assertEquals("90° T", text(console, R.id.middle_box_textview).trim());

		// in the archive, a cancelled delete of the navigated route and a cancelled switch to
		// another route keep the navigated route first and its saved leg; a row's time is its
		// route's length at the cruising speed, with distances in kilometres too
		SettingsData units = SettingsData.getInstance(null);
		units.distanceUnits = SettingsData.DiUunitKM;
		SharedPreferences prefs = map.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		prefs.edit().putInt("current_wp", 2).commit();
		map.findViewById(R.id.routeButton).performClick();
		pickAction(map, R.string.routesarchive);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(map);
		AdvancedRouteSearch archive = AppHost.follow(AdvancedRouteSearch.class);
		ListView routes = archive.getListView();
		assertEquals("Route 2", ((Route) routes.getItemAtPosition(0)).getName());
		routes.getOnItemLongClickListener().onItemLongClick(routes, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		routes.performItemClick(null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(archive.isFinishing());
		assertEquals(2, prefs.getInt("current_wp", 1));
		long time = (long) Utils.getTotalTime(units, ((Route) routes.getItemAtPosition(1)).calculateTotalDistance());
		View row = routes.getAdapter().getView(1, null, routes);
		assertEquals(String.format(Locale.US, "%2dh %2dm", time / 3600, time % 3600 / 60), text(row, R.id.routeTime));
	}

	/** Stores a route drawn unpaid, then starts the navigation module's trial its menu offers. */
	static void startTrial(Activity map, NMainView mapView) {
		View routeButton = map.findViewById(R.id.routeButton);
		routeButton.performClick();
		pickAction(map, R.string.new_route);
		longTap(mapView, 80, 100);
		longTap(mapView, 160, 200);
		routeButton.performClick();
		pickAction(map, R.string.save_route);
		routeButton.performClick();
		pickAction(map, R.string.nav_module_free_trial);
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A second on, the GPS gives a fix at the map point, heading east at the speed (m/s). */
	static void fix(Context c, Point mm, float speed) {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Location at = NavManager.mMtoLatLong(mm);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(at.getLatitude());
		l.setLongitude(at.getLongitude());
		l.setAccuracy(5);
		l.setSpeed(speed);
		l.setBearing(90);
		l.setTime(System.currentTimeMillis() + SystemClock.uptimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A distance shown as "<value> NM", to a tenth (under 100) or the whole number below. */
	static void assertNm(float expected, String shown) {
		assertTrue(shown, shown.trim().endsWith("NM"));
		float value = Float.parseFloat(shown.trim().replace("NM", "").trim());
		assertEquals(shown, expected >= 100 ? (int) expected : expected, value, 0.05f);
	}
}
