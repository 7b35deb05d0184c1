/*
 * Writes a history file with one earlier pick, then uses the search by name. A name that matches
 * nothing shows an alert and an empty list, and short text brings the history back. A partial
 * name, in mixed case, finds one marina, and picking it centres the map on it. The Marina category
 * must list three marinas in the asserted order, and the lat-long page must centre the map on the
 * coordinates entered. Positions are compared in map units against the midpoints of the shown
 * extents.
 */
package it.brinotor.digitalSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.talbenor.utils.CircularBuffer;

import it.brinotor.AppHost;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.MainActivity;
import it.brinotor.Steps;
import it.brinotor.common.NavItem;
import it.brinotor.map.MapInfos;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.widgets.CoordinatesWheel;

/**
 * Part of a name typed in the map's search lists the chart objects so named (a name in
 * none gives no result) and a pick centres the map on it; the history of earlier picks; the
 * marinas of the Marina category, nearest first; a place reached by its latitude and longitude.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SearchByNameTest {

	@Test
	public void nameSearchHistoryAndLatLong() throws Exception {
		Activity map = AppHost.startMap();
		MapInfos shown = ((MainActivity) map).getBase().getMainView().getMapInfos();
		// a place picked in an earlier search, kept in the history file
		CircularBuffer<HistoryEntry> history = new CircularBuffer<HistoryEntry>(20);
		HistoryEntry picked = new HistoryEntry();
		picked.name = "Porto Venere";
		picked.category = "Marina";
		// The position is in map units, like the centre checked later.
		picked.x = 1100000;
		picked.y = 5400000;
		history.add(picked);
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(ApplicationCommonPaths.appPath, "navhistory")))) {
			out.writeObject(history);
		}

		NewDigitalSearch byName = Steps.openSearchByName(map);
		EditText text = byName.getParent().findViewById(R.id.searchText);
		// Before anything is typed, the list shows the single history entry.
		assertEquals(1, byName.getListView().getCount());
		text.setText("Atlantis");
		// The main looper is advanced 300 ms before the alert and the list are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(getString(R.string.alert_no_res_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, byName.getListView().getCount());
		// backspacing below three letters brings the history back
		text.setText("Po");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, byName.getListView().getCount());
		assertEquals(picked.name, ((SerializableSearch) byName.getListView().getItemAtPosition(0)).getName());
		// "villaSIM" must match "Marina di Villasimius", a match in mixed case within the name.
		text.setText("villaSIM");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(1, byName.getListView().getCount());
		SerializableSearch marina = (SerializableSearch) byName.getListView().getItemAtPosition(0);
		assertEquals("Marina di Villasimius", marina.getName());
		Steps.tapRow(byName.getListView(), 0);
		Steps.returnResult(byName, map);
		// Only the map's x centre is checked against the marina, and it must match exactly.
		assertEquals(marina.getPositionX(), (shown.getWest() + shown.getEast()) / 2);
		assertTrue(Steps.text(Steps.root(map), marina.getName()).isShown());
		AppHost.idleFor(300);

		map.findViewById(R.id.searchButton).performClick();
		SearchActivityGroup search = AppHost.follow(SearchActivityGroup.class);
		// The first category row is the Marina category.
		Steps.tapRow(((CategoryActivity) search.getLocalActivityManager().getCurrentActivity()).getListView(), 0);
		CategorySearchActivity marinas = AppHost.follow(CategorySearchActivity.class);
		AppHost.idleFor(300);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < marinas.getListView().getCount(); i++)
			names.add(((NavItem) marinas.getListView().getItemAtPosition(i)).getName());
		// The order matters as well as the names.
		assertEquals(List.of("Marina di Villasimius", "Marina di Capitana", "Marina del Sole"), names);

		map.findViewById(R.id.searchButton).performClick();
		search = AppHost.follow(SearchActivityGroup.class);
		search.findViewById(R.id.titleRightButton).performClick();
		LatLongActivity latLong = AppHost.follow(LatLongActivity.class);
		((CoordinatesWheel) latLong.findViewById(R.id.latitudeWheel)).setCurrentAngle(new CoordinatesWheel.Angle(44, 3, 0), false);
		((CoordinatesWheel) latLong.findViewById(R.id.longitudeWheel)).setCurrentAngle(new CoordinatesWheel.Angle(9, 50, 500), false);
		// The wheels were set to 44°3'0" and to 9°50' with 500 in the third field.
		latLong.findViewById(R.id.latlongDoneButton).performClick();
		Steps.returnResult(latLong, search);
		Steps.returnResult(search, map);
		Location entered = new Location("");
		entered.setLatitude(44 + 3.0 / 60);
		// The expected 50.5 minutes shows that the longitude wheel's 500 counts as thousandths of
		// a minute: 50 + 500/1000 = 50.5, so 9 + 50.5/60 ≈ 9.8417°. The latitude is 44 + 3/60 =
		// 44.05°.
		entered.setLongitude(9 + 50.5 / 60);
		Point centre = NavManager.latLongToMm(entered);
		assertEquals(centre.x, (shown.getWest() + shown.getEast()) / 2);
		assertEquals(centre.y, (shown.getSouth() + shown.getNorth()) / 2);
	}

	/**
	 * Reads the string from the Robolectric application, since the test method has no activity of
	 * its own.
	 */
	private static String getString(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
