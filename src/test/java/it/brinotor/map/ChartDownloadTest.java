/*
 * Follows the download-map path from the map's settings button through the menu and back. The
 * menu's result code 15 is handed to the map by hand, and the map must switch into area selection,
 * with download and cancel shown and settings hidden. Tapping download must then leave the
 * navigation tile manager idle and put the map back on its usual buttons.
 */
package it.brinotor.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import galberio.navnetwork.NavTileManager;
import it.brinotor.AppHost;
import it.brinotor.BrinotorApplication;
import it.brinotor.Steps;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

/**
 * Download map in the menu hands the map result 15; back on the map the user frames the area
 * to download (the download and cancel buttons replace the map's own) and taps Download, which
 * asks the tile manager of the engine stand-in for the area's tiles. The stand-in has no chart
 * server, so there is nothing to download: the tile manager stays idle and the map returns to its
 * normal buttons.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ChartDownloadTest {

	@Test
	public void downloadAreaIsAskedOfTheTileManager() throws Exception {
		Activity map = AppHost.startMap();
		AppHost.idleFor(500);
		// The activity thread's instrumentation drives pause and resume by hand, since the menu is
		// followed rather than switched to.
		Instrumentation system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		map.findViewById(R.id.settingsButton).performClick();
		system.callActivityOnPause(map);
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		menu.findViewById(R.id.downloadMapButton).performClick();
		// The map enters area selection only after this code reaches it, so the code is checked
		// before it is passed on.
		assertEquals(15, shadowOf(menu).getResultCode());
		Steps.returnResult(menu, map);
		system.callActivityOnResume(map);

		View download = map.findViewById(R.id.downloadId);
		assertEquals(View.VISIBLE, download.getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.cancelId).getVisibility());
		assertEquals(View.GONE, map.findViewById(R.id.settingsButton).getVisibility());
		download.performClick();
		// 300 ms lets the tap's work run before the tile manager's status is read.
		AppHost.idleFor(300);
		NavTileManager tiles = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		assertEquals(NavTileManager.Status.IDLE, tiles.getStatus());
		// singleAppLL hidden and settings shown again mean the map has left area selection.
		assertEquals(View.GONE, map.findViewById(R.id.singleAppLL).getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.settingsButton).getVisibility());
	}
}
