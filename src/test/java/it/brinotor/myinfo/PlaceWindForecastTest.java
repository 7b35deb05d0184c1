/*
 * Saves a place at the map's centre with a wind item and a tide item, then opens the weather
 * gallery and waits for the wind widget to fill. The forecast file, named by the place's x_y map
 * position under gribdata/singlegrib, must then hold GRIB data. The shown direction must equal the
 * grid's wind at that point turned by 180 degrees. A second widget built for the same place must
 * show the same text at once, and deleting the place from the list must delete the file.
 */
package it.brinotor.myinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import it.brinotor.AppHost;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;
import it.brinotor.Steps;
import it.brinotor.infos.InfoActivity;
import it.brinotor.map.MapInfos;
import it.brinotor.nativelib.GribData;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

/**
 * The wind widget of a place in the forecast's area fetches the forecast for the place's box
 * and shows the wind worked out from the grid at its position (the direction it comes from); the
 * tide tile beside it fits its lines. It keeps the forecast in the file
 * the location list deletes with the place (named by the place's map position): a current
 * forecast there is shown without fetching it again, and deleting the place in the list deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class PlaceWindForecastTest {

	@Test
	public void forecastKeptPerPlaceIsReusedAndDeletedWithThePlace() throws Exception {
		Activity map = AppHost.startMap();
		// The shown extents are read from a static field of CommonBase by reflection, to get the
		// map's centre in map units.
		MapInfos shown = ReflectionHelpers.getStaticField(CommonBase.class, "extents");
		int x = shown.getCenterX(), y = shown.getCenterY();
		Vector<MyInfoItem> items = new Vector<>();
		MyInfoItem wind = new MyInfoItem(MyInfoItem.INFO_WIND, null, 0);
		items.add(wind);
		items.add(new MyInfoItem(MyInfoItem.INFO_TIDE, "chart/tide/1", 1));
		// Saved before the menu opens, so the gallery starts with this place.
		new MyInfosManager(map).addItem(new MyInfoDescriptor(x, y, "Portofino", items));
		// The file name ties the forecast to the position: e.g. a centre of 1000, 2000 gives
		// 1000_2000.
		File forecast = new File(ApplicationCommonPaths.appPath + "/gribdata/singlegrib", x + "_" + y);

		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		Steps.tagged(Steps.root(menu), MenuActivity.WEATHER_ID).performClick();
		InfoActivity info = AppHost.follow(InfoActivity.class);
		Activity gallery = info.getLocalActivityManager().getCurrentActivity();
		assertEquals(MyInfoGalleryActivity.class, gallery.getClass());
		// the forecast for the place's box, fetched (from the server stand-in) and kept
		WidgetFrameLayout widget = Steps.first(Steps.root(gallery), WidgetFrameLayout.class);
		// Up to 100 waits of 100 ms (10 s) while the first line is still empty or a single
		// placeholder character.
		for (int i = 0; i < 100 && line(widget, "mFirstLine").matches("\u2026?"); i++)
			AppHost.idleFor(100);
		// The widget's log tag must stay empty, so any message it logs while loading fails the
		// test.
		assertTrue(ShadowLog.getLogsForTag("WidgetFrameLayout").isEmpty());
		String speed = line(widget, "mFirstLine"), direction = line(widget, "mSecondLine");
		// The speed is passed as the message, so a failed match shows what was on screen.
		assertTrue(speed, speed.matches("\\d+ kn") && direction.matches("\\d+\u00B0"));
		// The first four bytes, read as ASCII, must spell GRIB, the start of a GRIB record.
		assertEquals("GRIB", new String(Files.readAllBytes(forecast.toPath()), 0, 4, StandardCharsets.US_ASCII));
		// the direction the wind comes from, as the wind map shows it: opposite to where it blows
		Location place = NavManager.mMtoLatLong(new Point(x, y));
		MyInfoWindUtils.Wind blowing = MyInfoWindUtils.getWindComponent(place.getLongitude(), place.getLatitude(), GribData.loadFromFile(forecast.getPath()));
		// Adding 540 and taking mod 360 turns the blowing direction by 180 and keeps it positive
		// for angles down to -540: e.g. alfa 90 gives 630 % 360 = 270.
		assertEquals(Math.round((blowing.alfa + 540) % 360) + "\u00B0", direction);
		// the tide tile beside it shows its high and its low whole, each on one line
		ViewGroup tiles = (ViewGroup) widget.getParent();
		// The tide tile is the wind widget's next sibling, since the items were added wind first,
		// then tide.
		WidgetFrameLayout tide = (WidgetFrameLayout) tiles.getChildAt(tiles.indexOfChild(widget) + 1);
		// A line count of 1 means the value fits whole on one line.
		assertEquals(1, ((TextView) ReflectionHelpers.getField(tide, "mFirstLine")).getLineCount());
		assertEquals(1, ((TextView) ReflectionHelpers.getField(tide, "mSecondLine")).getLineCount());
		// a widget of the place shows it again at once, from the kept file
		WidgetFrameLayout again = new WidgetFrameLayout(gallery, MyInfoItem.INFO_WIND, null, x, y, wind);
		assertEquals(speed + direction, line(again, "mFirstLine") + line(again, "mSecondLine"));

		info.findViewById(R.id.titleRightButton).performClick();
		MyInfoListItemsActivity list = AppHost.follow(MyInfoListItemsActivity.class);
		// The place is the list's only row, so row 0 is the place.
		View row = list.getListView().getChildAt(0);
		row.findViewById(R.id.deleteGrabbableItem).performClick();
		// Deleting takes two taps: the grab button, then confirm.
		row.findViewById(R.id.confirmDeleteItem).performClick();
		assertFalse(forecast.exists());
	}

	/**
	 * Reads a widget's private text field by reflection and returns its text.
	 */
	private static String line(WidgetFrameLayout widget, String field) {
		return ((TextView) ReflectionHelpers.getField(widget, field)).getText().toString();
	}
}
