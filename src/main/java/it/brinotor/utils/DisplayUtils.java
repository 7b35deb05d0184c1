package it.brinotor.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;

import it.brinotor.resources.R;

import java.lang.reflect.Method;

/**
 * Display metrics util class
 * 
 */
public class DisplayUtils {
	private static final String TAG = DisplayUtils.class.getSimpleName();

	private DisplayUtils() {
	}

	/**
	 * Returns a pair containing the map side and the longest screen side, both scaled to the
	 * diagonal according to the boolean parameter.
	 * 
	 * @param diagonal
	 *            if true return the diagonal values else the side values
	 * @return Pair containing the map side and the longest screen side
	 */
	public static Pair<Integer, Integer> calculateMapSize(Context context, boolean diagonal) {
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int height = 0;
		int width = 0;
		// The raw sizes are read through hidden Display methods, looked up by reflection
		try {
			// The lookup names are crossed: mGetRawH gets the raw width and mGetRawW the raw
			// height, so width and height end up correct.
			Method mGetRawH = Display.class.getMethod("getRawWidth");
			Method mGetRawW = Display.class.getMethod("getRawHeight");

			width = (Integer) mGetRawW.invoke(display);
			height = (Integer) mGetRawH.invoke(display);
		} catch (Exception e) {

			if (width == 0 || height == 0) {
				height = display.getHeight();
				width = display.getWidth();
			}
		} finally {
			// Any zero size after the reflection attempt falls back to the plain display size.
			if (width == 0 || height == 0) {
				height = display.getHeight();
				width = display.getWidth();
			}
		}
		int maxSide = (width > height) ? width : height;
		int side;
		try {
			side = context.getResources().getDimensionPixelSize(R.dimen.mapsize);
		} catch (Resources.NotFoundException e) {
			// Used only when no mapsize dimension is found; picks the side from the longest screen
			// side and density.
			if (maxSide < 400) {
				side = 256;
			} else if (maxSide < 900 || (metrics.densityDpi > 240)) {
				side = 512;
			} else {
				if (maxSide <= 1024) {
					side = 768;
				} else {
					side = 1024;
				}
			}
		}

		if (diagonal) {
			// Scales the side up to the screen diagonal, e.g. maxSide 800 gives diagSide 1131 and
			// side 512 becomes 723, rounded down to 720.
			int diagSide = (int) Math.sqrt((2 * maxSide * maxSide));
			side = diagSide * side / maxSide;
			// Clears the two low bits so the side is a multiple of 4.
			side = (side >> 2) << 2;
			maxSide = diagSide;
		}
		Log.i(TAG, "SCREEN DENSITY: " + metrics.density + ", dpi " + metrics.densityDpi);
		// the height and width variables contain the number of pixels!
		Log.i(TAG, "Height: " + height);
		Log.i(TAG, "Width: " + width);
		Log.i(TAG, "MAPSIDE: " + side);
		Log.i(TAG, "MAXSIDE: " + maxSide);
		return new Pair<Integer, Integer>(side, maxSide);
	}
}
