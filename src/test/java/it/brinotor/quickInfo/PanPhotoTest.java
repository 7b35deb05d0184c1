/*
 * Drives the panoramic photo flow in one test. It picks the chart object through search, taps the
 * sight, follows the first quick info row through the details to the photo screen, and then waits
 * for the download. It checks that the stored file matches the stub server's copy byte for byte,
 * that a 32-pixel-wide bitmap is drawn, and that the progress bar is gone.
 */
package it.brinotor.quickInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.nio.file.Files;

import it.brinotor.AppHost;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.Steps;
import it.brinotor.common.NavItem;
import it.brinotor.resources.R;

/**
 * The chart object with a panoramic photo, found by name and tapped on the map, opens the
 * photo's screen, which fetches the photo from the server (B/pp/<name>/?token= with the app's
 * token), stores it in the app's folder and hands it to the engine to install and draw: it shows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PanPhotoTest {

	@Test
	public void photoOfTheTappedObjectIsFetchedAndStored() throws Exception {
		Activity map = AppHost.startMap();
		Steps.searchAndPick(map, "panorama");

		map.findViewById(R.id.sightOverlay).performClick();
		QuickInfoActivity qi = AppHost.follow(QuickInfoActivity.class);
		assertEquals("Capo Carbonara panorama", ((NavItem) qi.getListView().getItemAtPosition(0)).getName());
		Steps.tapRow(qi, 0);
		// No tap separates these two follows, so the details screen starts the photo screen by
		// itself.
		AppHost.follow(QuickInfoDetails.class);
		Activity pp = AppHost.follow(PanPhotoActivity.class);
		// 1.5 seconds of idle time lets the fetch, the write to rootPath and the drawing finish
		// before anything is checked.
		AppHost.idleFor(1500);
		File stored = new File(ApplicationCommonPaths.rootPath, "pp0001.g1");
		// Comparing whole files byte for byte means any change to the data on its way to rootPath
		// fails the test.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/pp/pp0001.g1").toPath()), Files.readAllBytes(stored.toPath()));
		// the photo is drawn and the spinner gone
		Bitmap shown = ((BitmapDrawable) ((ImageView) pp.findViewById(R.id.panphotoimage)).getDrawable()).getBitmap();
		assertEquals(32, shown.getWidth());
		assertEquals(View.GONE, pp.findViewById(R.id.progressBar).getVisibility());
	}
}
