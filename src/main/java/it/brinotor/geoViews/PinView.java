/*
 * Movable, touchable map pin that may be linked to a GpsIconView, letting callers read the GPS
 * view's center and test whether a point falls on it. Hit tests use getHitRect, so points are in
 * the parent's coordinates.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import it.brinotor.common.GeoIcon;
import it.brinotor.resources.R;

public class PinView extends GeoIconView {
	private GpsIconView gps;
	/**
	 * One Point object is reused by every getGpsPoint call, so a returned point is overwritten by
	 * the next call.
	 */
	private Point gpsPoint;
	public boolean connected = false; 
	protected PinView(Context ctx, GeoIcon item, GpsIconView gps) {
		super(ctx, item);
		this.gps = gps;
		gpsPoint = new Point();
	}
	
	public static PinView create(Context ctx, int x, int y, GpsIconView gps) {
		PinView pv = new PinView(ctx, new GeoIcon(x, y, -1, R.drawable.pin, "pin", ""), gps);
		return pv;
	}

    public int getDrawableHeight() {
        // Returns 0 when there is no drawable, rather than failing.
        return dr == null? 0: dr.getIntrinsicHeight();
    }

    /**
     * Shared scratch rectangle for both hit tests here; it avoids allocating during touch
     * handling.
     */
    private Rect tmpRect = new Rect();
    public boolean isTouchedByPoint(Point p) {
        getHitRect(tmpRect);
        return tmpRect.contains(p.x, p.y);
    }

    @Override
    public boolean isItemMovable() {
        return true;
    }

    @Override
    public boolean isItemTouchable() {
    return true;
}

    public Point getGpsPoint() {
		if (gps == null)
			return null;
		// As a side effect, this pin's own geoPoint is overwritten with the GPS item's point
		// before the center is computed.
		item.geoPoint.x = gps.item.getPoint().x;
		item.geoPoint.y = gps.item.getPoint().y;
		// Example: a GPS view with left 100 and width 40 gives x = 120.
		int x = gps.getLeft() + gps.getWidth()/2;
		int y = gps.getTop() + gps.getHeight()/2;
		gpsPoint.set(x, y);
		return gpsPoint;
		
	}
	
	public boolean hcsCheckIfIntersectWithGps(int x, int y) {
		boolean ret = false;

		if (gps == null)
			return false;

		gps.getHitRect(tmpRect);
		if (tmpRect.contains(x, y))
			ret = true;
	
		return ret;
	}

}
