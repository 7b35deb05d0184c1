package it.brinotor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.time.Duration;

import it.brinotor.AppHost;
import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.Steps;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker.MapOverlay;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsData;

/**
 * The chart-type selector answers from the region under the map: sonar charts are refused
 * there until its chart (the Mediterranean Sea's) is bought, which the map invites to; over US
 * waters the government charts can be picked; in Map
 * options the terrain overlay puts the OpenStreetMap renderer under the chart, and the satellite
 * overlay brings up the Google map screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class OverlayTest {

	@Test
	public void chartSelectorAndBackgroundOverlays() throws Exception {
		Activity map = AppHost.startMap();
		CheckBox selector = (CheckBox) map.findViewById(R.id.chart_selector_button);
		selector.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View types = popup.getContentView();
		assertEquals(View.GONE, types.findViewById(R.id.radio_gov).getVisibility());
		types.findViewById(R.id.radio_sonar).performClick();
		idle(100);
		assertEquals(-1, ((RadioGroup) types.findViewById(R.id.chart_selector_group)).getCheckedRadioButtonId());
		assertFalse(selector.isChecked());
		assertEquals(0.4f, selector.getAlpha(), 0f);
		assertEquals(MapType.NAV, SettingsData.getInstance(map).selectedMap);
		assertTrue(Steps.text(Steps.root(map), "Get the chart of Mediterranean Sea").isShown());

		// over US waters the government charts show and can be picked
		Steps.fix(map, 40.45, -73.9);
		map.findViewById(R.id.gps).performClick();
		idle(700);
		selector.performClick(); // closes the selector still open
		selector.performClick();
		types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.VISIBLE, types.findViewById(R.id.radio_gov).getVisibility());
		types.findViewById(R.id.radio_gov).performClick();
		idle(100);
		assertEquals(MapType.GOV, SettingsData.getInstance(map).selectedMap);
		// back in the Mediterranean, the nautical charts again
		Steps.fix(map, 39.2, 9.1);
		map.findViewById(R.id.gps).performClick();
		idle(700);
		types.findViewById(R.id.radio_nautical).performClick();
		idle(100);

		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		menu.getWindow().getDecorView().findViewWithTag(MenuActivity.MAP_OPTIONS_ID).performClick();
		MapOptionsActivity options = AppHost.follow(MapOptionsActivity.class);
		NMainView preview = options.getBase().getMainView();
		options.findViewById(R.id.terrainOverlay).performClick();
		idle(700);
		assertEquals(MapOverlay.TERRAIN, SettingsData.getInstance(map).mapOverlayV2);
		assertTrue(preview.isOSMEnalbed(MapOverlay.TERRAIN.getOverlayCode()));
		assertTrue(preview.getChildAt(0) instanceof OpenStreetMapsVG);
		assertEquals(View.VISIBLE, options.findViewById(R.id.googleLogo).getVisibility());

		options.findViewById(R.id.satelliteOverlay).performClick();
		idle(700);
		assertTrue(options.isFinishing());
		GoogleMapsMapOptionsActivity googleOptions = AppHost.follow(GoogleMapsMapOptionsActivity.class);
		assertTrue(googleOptions.getBase().getMainView().getChildAt(0) instanceof GoogleVG);
		googleOptions.findViewById(R.id.titleLeftButton).performClick();
		assertTrue(googleOptions.isFinishing());
		shadowOf(menu).receiveResult(new Intent(menu, MapOptionsActivity.class), shadowOf(googleOptions).getResultCode(), shadowOf(googleOptions).getResultIntent());
		shadowOf(map).receiveResult(new Intent(map, MenuActivity.class), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		assertTrue(map.isFinishing());
		GoogleMapsMainActivity google = AppHost.follow(GoogleMapsMainActivity.class);
		assertTrue(google.getBase().getMainView().getChildAt(0) instanceof GoogleVG);
	}

	private static void idle(long ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		AppHost.idleFor(100);
	}
}
