/*
 * Runs the map start once and reports it: a text dump of the view tree on standard output, and the
 * window drawn into a bitmap and written as a PNG. Native graphics mode makes the drawing produce
 * real pixels.
 */
package it.brinotor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talbenor.utils.ViewsHierarchyDumper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The program's start (README): runs it as the host does (AppHost), prints what the map screen
 * holds with the app's own ViewsHierarchyDumper and saves a PNG of the window to
 * target/map-screen.png. Run with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Activity map = AppHost.startMap();
		AppHost.idleFor(1000);
		View root = map.getWindow().getDecorView();
		// The writer is flushed, not closed, so standard output stays open for the println at the
		// end.
		Writer out = new OutputStreamWriter(System.out);
		out.write("Screen of " + map.getClass().getName() + ":\n");
		ViewsHierarchyDumper.dump(root, out);
		out.flush();
		// The bitmap takes the decor view's size after the second of idling. createBitmap would
		// throw on a zero width or height.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The map.screen system property overrides the path, and a relative path resolves against
		// the working directory.
		File png = new File(System.getProperty("map.screen", "target/map-screen.png"));
		try (FileOutputStream f = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
		System.out.println("Window saved to " + png.getAbsolutePath());
	}
}
