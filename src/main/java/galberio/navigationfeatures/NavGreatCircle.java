/*
 * Wraps native great-circle point generation; getNavGeoPoint reads the points as longs and builds
 * one NavGeoPoint per value.
 */
package galberio.navigationfeatures;

import galberio.NativeObject;
import galberio.NavGeoPoint;

public class NavGreatCircle extends NativeObject {
	public NavGreatCircle() { initGreateCircle(); }
	private native void initGreateCircle();
	@Override protected native void free();
	public native boolean setLongitudeStep(int longitudeStep);

	public NavGeoPoint[] getNavGeoPoint(NavGeoPoint origin, NavGeoPoint destination) {
		long[] points = getGreatCirclePoints();

		// A null native result is passed on as null rather than as an empty array.
		if (points == null)
			return null;

		NavGeoPoint ret[] = new NavGeoPoint[points.length];

		for (int i = 0; i < ret.length; i++)
			ret[i] = new NavGeoPoint(points[i]);

		return ret;
	}

	private native long[] getGreatCirclePoints();
}
