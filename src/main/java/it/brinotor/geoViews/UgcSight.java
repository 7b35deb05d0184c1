/*
 * Draws a sight marker with its coordinates as text above it: the icon is centered horizontally
 * and shifted down by TEXT_DRAW_Y, and the latitude and longitude lines sit at baselines 12 and
 * 30. The view is sized to hold the icon plus text space, and touches count only over the top-left
 * part of its hit rectangle.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;

import it.brinotor.common.GeoIcon;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

public class UgcSight extends PinView {
	private static final int MIN_TEXT_HEIGHT = 60;
	private static final float TEXTSIZE = 19;
	private static final float SHADOW_DX = 0;
	private static final float SHADOW_DY = 0.6f;
	private static final float SHADOW_RADIUS = 0.5f;
	private Paint mPaint = new Paint();
	private boolean mDrawText;
	private static final float TEXT_DRAW_Y = 30;
	Rect bounds;

	protected UgcSight(Context ctx, GeoIcon item, GpsIconView gps) {
		super(ctx, item, gps);
		mPaint.setAntiAlias(true);
		mPaint.setARGB(255, 0, 0, 0);
		mPaint.setTextSize(TEXTSIZE);
		mPaint.setShadowLayer(SHADOW_RADIUS, SHADOW_DX, SHADOW_DY, 0xFFFFFFFF);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// Sights are not connected to the GPS view, and hcsCheckIfIntersectWithGps always returns
		// false for them.
		super.connected = false;
		mDrawText = true;
		bounds = new Rect();
	}

	public void setDrawText(boolean drawText) {
		mDrawText = drawText;
	}

	public static UgcSight create(Context ctx, int x, int y, GpsIconView gps) {
		UgcSight pv = new UgcSight(ctx, new GeoIcon(x, y, -1, R.drawable.target40x40, "sight", ""), gps);
		return pv;
	}

	@Override
	public int getSuggestedMinimumHeight() {
		// Adds MIN_TEXT_HEIGHT so the two text lines fit above the icon.
		return dr.getIntrinsicHeight() + MIN_TEXT_HEIGHT;
	}

	@Override
	public int getSuggestedMinimumWidth() {
		// The width of twenty 'M' glyphs in the text paint is enough room for either coordinate
		// line.
		return (int) mPaint.measureText("MMMMMMMMMMMMMMMMMMMM");
	}

	@Override
	public void onDraw(Canvas can) {
		can.save();
		float x = (getWidth() - dr.getIntrinsicWidth()) / 2f;
		// Shifting down by 30 px puts the icon just below the longitude line, whose baseline is
		// also 30.
		can.translate(x, TEXT_DRAW_Y);
		dr.draw(can);
		can.restore();

		if (mDrawText) {

			// The item's map point is converted to latitude and longitude by NavManager before
			// formatting.
			Location loc = NavManager.mMtoLatLong(item.geoPoint);

			double lat = loc.getLatitude();
			char cLat = (lat < 0) ? 'S' : 'N';
			double lon = loc.getLongitude();
			char cLon = (lon < 0) ? 'W' : 'E';
			// degrees and decimal minutes
			String latit = String.format("Lat: %d\u00B0 %.3f%c", (int) (Math.abs(lat)), (Math.abs((lat - (int) lat) * 60)), cLat);
			String longit = String.format("Long: %d\u00B0 %.3f%c", (int) (Math.abs(lon)), (Math.abs((lon - (int) lon) * 60)), cLon);
			float latWidth = mPaint.measureText(latit);
			float longWidth = mPaint.measureText(longit);

			// Each line is centered on its own measured width.
			x = (getWidth() - latWidth) / 2f;
			can.drawText(latit, x, 12f, mPaint);

			x = (getWidth() - longWidth) / 2f;
			can.drawText(longit, x, TEXT_DRAW_Y, mPaint);
		}

	}

	public boolean hcsCheckIfIntersectWithGps(int x, int y) {
		return false;
	}

	public boolean isTouchedByPoint(Point p) {
		getHitRect(bounds);
		// Trims half the drawable's width from the right and half its height from the bottom, so
		// only the top-left part of the view's rectangle is hit-testable.
		bounds.set(bounds.left, bounds.top, bounds.right - dr.getIntrinsicWidth() / 2, bounds.bottom - dr.getIntrinsicHeight() / 2);
		Log.d("UgcSight", " " + bounds.left + " " + bounds.top + " " + bounds.right + " " + bounds.bottom + " " + dr.getIntrinsicHeight() + " " + dr.getIntrinsicWidth());
		return bounds.contains(p.x, p.y);
	}
}
