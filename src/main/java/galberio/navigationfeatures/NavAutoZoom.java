package galberio.navigationfeatures;

import android.graphics.Point;

import galberio.NativeObject;
import galberio.NavGeoPoint;

public class NavAutoZoom extends NativeObject {

	public NavAutoZoom() {
		initAutoZoom();
	}

	@Override protected native void free();
	private native void initAutoZoom();
	/**
	 * Bounds are log2 zoom levels, so a range of 2 to 5 covers zoom factors 4 to 32.
	 */
	public native void setAutoZoomBounds(int minLog2Zoom, int maxLog2Zoom);
	public native float getBrinotorRange();
	public native float getZoomScale();
	/**
	 * Each geo point is paired with the screen position it must land on; the zoom is searched only
	 * within the bounds from setAutoZoomBounds.
	 */
	private native boolean findBestZoomScaleWithPoints(
				NavGeoPoint firstNavGeoPoint, int firstScreenPointX, int firstScreenPointY,
				NavGeoPoint secondNavGeoPoint, int secondScreenPointX, int secondScreenPointY
			);

	/**
	 * Find the best zoom that wraps correctly two points in the screen
	 * 
	 * @param firstNavGeoPoint
	 * @param firstScreenPoint
	 * @param secondNavGeoPoint
	 * @param secondScreenPoint
	 * @return <b>true</b> if the best zoom has been found<br/>
	 * 			<b>false</b> if none of the zoom value in the bound would allow the wrap
	 */
	public boolean findBestZoomScaleWithPoints(
				NavGeoPoint firstNavGeoPoint, Point firstScreenPoint,
				NavGeoPoint secondNavGeoPoint, Point secondScreenPoint
			) {
		// Unpacks both screen points into plain coordinates for the native side; a null Point
		// throws NullPointerException here, before native code runs.
		return findBestZoomScaleWithPoints(
					firstNavGeoPoint, firstScreenPoint.x, firstScreenPoint.y,
					secondNavGeoPoint, secondScreenPoint.x, secondScreenPoint.y
				);
	}

}
