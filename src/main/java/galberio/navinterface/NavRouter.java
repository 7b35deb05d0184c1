/*
 * Binds a native router to a data path. Construction initialises it, loads the data and sets the
 * difficulty. After that, origin, destination and calculateRoute produce routes into a vector of
 * point vectors.
 */
package galberio.navinterface;

import java.util.Vector;

import galberio.NativeObject;
import galberio.NavGeoPoint;

public class NavRouter extends NativeObject {
	/**
	 * Integer levels for SetDifficultyLevel start at 0, while DifficultyLevel puts eDifficultyNone
	 * first, so eDifficultyEasy has ordinal 1, not 0.
	 */
	public static final int DifficultyEasy	  = 0;
	public static final int DifficultyMedium  = 1;
	public static final int DifficultyDifficult = 2;
	public enum DifficultyLevel {
		eDifficultyNone,
		eDifficultyEasy,
		eDifficultyMedium,
		eDifficultyDifficult
	}

	public NavRouter(String dataPath) {
		init(dataPath);
		loadData(dataPath);
		SetDifficultyLevel(DifficultyDifficult);
	}
	private native void init(String dataPath);
	@Override protected native void free();
	public native void loadData(String dataPath);
	public native boolean unloadData();
	public native boolean SetDifficultyLevel(int level);
	public native NavGeoRect getExtents();
	public native boolean getNearestPoints(Vector<NavGeoPoint> points);
	public native boolean setOrigin(NavGeoPoint point);
	public native boolean setDestination(NavGeoPoint point);
	public native boolean isReady();
	public native boolean clearRoute();
	public native boolean calculateRoute(Vector<Vector<NavGeoPoint>> points);
}
