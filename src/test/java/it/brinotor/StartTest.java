/*
 * Starts the app through AppHost and checks, in order, that the map activity opened, that the
 * navigation manager is initialised, and that after a second of idling the engine has drawn into
 * the map view. The pixel check needs native graphics mode so drawing writes real pixels.
 */
package it.brinotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import it.brinotor.nativelib.NavManager;

/** The start from the launcher to the map screen drawn by the engine. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherOpensTheMapDrawnByTheEngine() throws Exception {
		Activity map = AppHost.startMap();
		assertEquals(MainActivity.class, map.getClass());
		// The manager is held by the application, so it is checked without going through the
		// activity.
		NavManager nav = BrinotorApplication.getNavManager();
		assertTrue(nav.isInitialized());
		View mapView = map.findViewById(it.brinotor.resources.R.id.mainscreen);
		assertNotNull(mapView);
		AppHost.idleFor(1000);
		View root = map.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// the engine's frame fills the map: an opaque colour where the view was black before
		int centre = shot.getPixel(root.getWidth() / 4, root.getHeight() / 2);
		assertEquals(255, Color.alpha(centre));
		assertTrue(centre != Color.BLACK);
	}
}
