package it.brinotor.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Vector;

import it.brinotor.AppHost;
import it.brinotor.CommonBase;
import it.brinotor.Steps;
import it.brinotor.infos.InfoActivity;
import it.brinotor.map.MapInfos;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoItem;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.myinfo.WidgetFrameLayout;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsData;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;

/**
 * J15: the wind widget of a saved place opens the wind forecast over the map; its forecast host
 * (an outside address the code names, with no setting to point it elsewhere) is out of reach, so
 * the overlay reports that no wind data is available and turns the forecast setting off. The tide
 * and current screens of a station get the station from the engine stand-in, which has no
 * prediction data: each says so and closes. (The stand-in's charts hold no station to tap, so the
 * screens are opened with the intent the app builds for one.)
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class WindTideCurrentTest {

	@Test
	public void windOverlayAndStationScreensWithoutData() throws Exception {
		Activity map = AppHost.startMap();
		MapInfos shown = ReflectionHelpers.getStaticField(CommonBase.class, "extents");
		Vector<MyInfoItem> items = new Vector<>();
		items.add(new MyInfoItem(MyInfoItem.INFO_WIND, null, 0));
		new MyInfosManager(map).addItem(new MyInfoDescriptor(shown.getCenterX(), shown.getCenterY(), "Portofino", items));
		SettingsData.getInstance(map).windForecast = true;

		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		Steps.tagged(Steps.root(menu), MenuActivity.WEATHER_ID).performClick();
		InfoActivity info = AppHost.follow(InfoActivity.class);
		Steps.first(Steps.root(info.getLocalActivityManager().getCurrentActivity()), WidgetFrameLayout.class).performClick();
		InfoActivity windInfo = AppHost.follow(InfoActivity.class);
		Activity windMap = windInfo.getLocalActivityManager().getCurrentActivity();
		assertEquals("it.brinotor.myinfo.WIND_ACTION", windMap.getIntent().getAction());
		AppHost.idleFor(2000);
		AlertDialog noWind = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(noWind.isShowing());
		assertEquals(map.getString(R.string.alert_wind_no_data), shadowOf(noWind).getMessage().toString());
		assertFalse(SettingsData.getInstance(map).windForecast);

		for (Class<? extends Activity> screen : List.of(TideActivity.class, CurrentActivity.class)) {
			Intent station = new Intent(map, screen);
			String key = screen == TideActivity.class ? "TideURL" : "CurrentURL";
			station.putExtra(key, "Portofino:::0:::" + shown.getCenterX() + ":::" + shown.getCenterY());
			station.putExtra("X", shown.getCenterX());
			station.putExtra("Y", shown.getCenterY());
			Activity stationScreen = Robolectric.buildActivity(screen, station).setup().get();
			AlertDialog noData = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(noData.isShowing());
			noData.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppHost.idleFor(0);
			assertTrue(stationScreen.isFinishing());
		}
	}

}
