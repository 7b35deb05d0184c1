package it.brinotor.quickInfo;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.nio.file.Files;

import it.brinotor.AppHost;
import it.brinotor.ApplicationCommonPaths;

/**
 * J28: the panoramic photo of a chart object is fetched from the server (B/pp/<name>/?token= with
 * the app's token), stored in the app's folder and handed to the engine to install and draw. The
 * engine stand-in's charts hold no object with a photo to tap, so the screen is opened with the
 * details the quick info hands it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PanPhotoTest {

	@Test
	public void photoIsFetchedWithTheTokenAndStored() throws Exception {
		Activity map = AppHost.startMap();
		Intent details = new Intent(map, PanPhotoActivity.class);
		details.putExtra("Info", "PANPHOTO|pp0001|NO|pp0001");
		Robolectric.buildActivity(PanPhotoActivity.class, details).setup();
		AppHost.idleFor(1500);
		File stored = new File(ApplicationCommonPaths.rootPath, "pp0001.g1");
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/pp/pp0001.g1").toPath()), Files.readAllBytes(stored.toPath()));
	}
}
