/*
 * Opens map options from the map menu and checks what reaches the navigation engine. With no
 * advanced purchase, the fishing row is absent, the buy button shows and the trial button is
 * hidden. Setting safety depth to 20 in feet must show "20 ft" and set depthUnit and safetyDepth.
 * Easy view must set its flag and halve metres per pixel in the preview, while the advanced
 * parameters stay at their off values. After the screen is left, a fresh SettingsData must read
 * back the same depth unit, depth and easy view.
 */
package it.brinotor.mapoptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import it.brinotor.AppHost;
import it.brinotor.BrinotorApplication;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsData;

/**
 * Menu, Map options: the safety depth (edited in feet) and easy view reach the engine; the
 * advanced options, unpaid and without a trial, are neither offered nor sent.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MapOptionsTest {

	@Test
	public void safetyDepthInFeetAndEasyViewReachTheEngine() throws Exception {
		Activity map = AppHost.startMap();
		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		menu.getWindow().getDecorView().findViewWithTag(MenuActivity.MAP_OPTIONS_ID).performClick();
		MapOptionsActivity options = AppHost.follow(MapOptionsActivity.class);
		assertNull(options.findViewById(R.id.fishing_mode_row));
		assertEquals(View.VISIBLE, options.findViewById(R.id.get_advanced_button).getVisibility());
		assertEquals(View.GONE, options.findViewById(R.id.try_advanced_button).getVisibility());

		MapOptionsSeekBar safety = (MapOptionsSeekBar) options.findViewById(R.id.safety_depth_row);
		safety.mButton.performClick();
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		// The unit is switched before the value is set, so 20 is taken as feet.
		editor.findViewById(R.id.feetButton).performClick();
		((MapOptionsUnitEditor) editor.findViewById(R.id.map_options_unit_editor)).getNumberPicker().setCurrent(20);
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("20 ft", safety.mButton.getText().toString());
		NavManager engine = BrinotorApplication.getNavManager();
		// depthUnit and safetyDepth are read back from the engine, not from the screen.
		assertEquals(2, engine.getParameterValueForKey("depthUnit"));
		assertEquals(20f, engine.getParameterValueForKey("safetyDepth"));

		double mpp = options.getBase().getMainView().getMapInfos().metersPerPixel;
		((MapOptionsSwitch) options.findViewById(R.id.easy_view_row)).getSwitch().performClick();
		idle(700);
		assertEquals(true, engine.getParameterValueForKey("easyView"));
		// Easy view halves metres per pixel, e.g. 40 to 20, after a 700 ms wait for the preview to
		// redraw.
		assertEquals(mpp / 2, options.getBase().getMainView().getMapInfos().metersPerPixel, 1e-6);

		// Without a purchase or a trial, the advanced values must stay at their off settings.
		assertEquals(false, engine.getParameterValueForKey("advancedOverlayAllowed"));
		assertEquals(255f, engine.getParameterValueForKey("contoursDepth"));
		assertEquals(false, engine.getParameterValueForKey("fishingMode"));

		options.findViewById(R.id.titleLeftButton).performClick();
		assertTrue(options.isFinishing());
		// A new SettingsData for the same name reads what the options screen stored when it
		// closed.
		SettingsData saved = new SettingsData("Marine_EuropeHD");
		assertEquals(2, saved.depthUnits);
		assertEquals(20, saved.safetyDepthsV2);
		assertTrue(saved.easyView);
	}

	private static void idle(long ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		AppHost.idleFor(100);
	}
}
