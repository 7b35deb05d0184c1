/*
 * Places an object from another account at the centre of the map on the stub server, zooms in
 * until users' objects are shown, lets them load and taps the sight. It checks the latitude and
 * first row of the quick info, and that row's details: name, text contrast, author and no
 * favourite button. It then zooms out until the tap's area also covers a chart object and opens
 * that object's details. The loops read the same MapInfos object after every zoom, so each check
 * sees the current scale.
 */
package it.brinotor.quickInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.time.Duration;

import it.brinotor.AppHost;
import it.brinotor.MainActivity;
import it.brinotor.Steps;
import it.brinotor.common.NavItem;
import it.brinotor.common.Utils;
import it.brinotor.map.MapInfos;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

/**
 * A tap on the map's sight lists what lies there (the objects users added, shown once zoomed
 * in, and the chart's objects), and a row opens the place's details.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class QuickInfoTest {

	@Test
	public void tapOnTheMapShowsThePlaceAndItsDetails() throws Exception {
		String skipper = AppHost.server().addAccount("skipper@example.com", "secret", "Skipper");
		Activity map = AppHost.startMap();
		MapInfos shown = ((MainActivity) map).getBase().getMainView().getMapInfos();
		// The midpoint of the visible bounds in map coordinates; integer division drops any half,
		// e.g. west 100 and east 301 give x 200.
		Point centre = new Point((shown.getWest() + shown.getEast()) / 2, (shown.getSouth() + shown.getNorth()) / 2);
		Location there = NavManager.mMtoLatLong(centre);
		// a place another user added at the middle of the map
		AppHost.server().putUgcObject(skipper, "Fuel dock", there.getLatitude(), there.getLongitude(), centre.x, centre.y);
		// Each zoomup gets 700 ms of main-looper time to settle before metersPerPixel is read
		// again, and the loop stops at 13 or below.
		while (shown.metersPerPixel > 13) {
			map.findViewById(R.id.zoomup).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		}
		// the objects of the view are fetched once the map has been still for two seconds
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After the still period, AppHost.idleFor gives the fetch of the objects 2 seconds to
		// answer.
		AppHost.idleFor(2000);

		map.findViewById(R.id.sightOverlay).performClick();
		QuickInfoActivity qi = AppHost.follow(QuickInfoActivity.class);
		// The tap point comes from the XCoord and YCoord extras; if they are missing, it defaults
		// to 0.
		Point tapped = new Point(qi.getIntent().getIntExtra("XCoord", 0), qi.getIntent().getIntExtra("YCoord", 0));
		// The latitude shown must be exactly the first element of LatLongRep for that point, so
		// the test follows whatever formatting Utils produces.
		assertEquals(Utils.LatLongRep(NavManager.mMtoLatLong(tapped)).elementAt(0),
				((TextView) qi.findViewById(R.id.quickInfoLatitude)).getText().toString());
		NavItem place = (NavItem) qi.getListView().getItemAtPosition(0);
		assertEquals("Fuel dock", place.getName());
		Steps.tapRow(qi, 0);
		QuickInfoDetails details = AppHost.follow(QuickInfoDetails.class);
		TextView name = (TextView) details.findViewById(R.id.detailedInfoName);
		assertEquals("Fuel dock", name.getText().toString());
		// light on the dark band the list draws the header on
		assertTrue(Color.luminance(name.getCurrentTextColor()) - Color.luminance(((ColorDrawable) details.getListView().getBackground()).getColor()) > 0.5);
		// The display name of the account that added the place is shown in the details.
		assertNotNull(Steps.text(Steps.root(details), "Skipper"));
		// a place a user added is not offered as a favourite while users' places are shown
		assertFalse(details.findViewById(R.id.addToFavButton).isShown());

		// zoomed out, the tap's area reaches a chart object two kilometres north
		while (shown.metersPerPixel < 100) {
			map.findViewById(R.id.zoomdown).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		}
		map.findViewById(R.id.sightOverlay).performClick();
		qi = AppHost.follow(QuickInfoActivity.class);
		// The user's object stays at index 0 and the chart object follows at 1, so row order is
		// part of the check.
		assertEquals("Fuel dock", ((NavItem) qi.getListView().getItemAtPosition(0)).getName());
		assertEquals("ODAS buoy Tirreno", ((NavItem) qi.getListView().getItemAtPosition(1)).getName());
		Steps.tapRow(qi, 1);
		details = AppHost.follow(QuickInfoDetails.class);
		assertEquals("ODAS buoy Tirreno", ((TextView) details.findViewById(R.id.detailedInfoName)).getText().toString());
		assertNotNull(Steps.text(Steps.root(details), "Yellow special purpose buoy of an ocean data station."));
	}
}
