/*
 * Shows the GPS position icon rotated by a bearing in degrees about the center of a square whose
 * side is the larger drawable dimension. The square size is computed when the view is built and
 * again after each icon change, and both suggested dimensions report it.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

import it.brinotor.common.GeoIcon;

public class GpsIconView extends GeoIconView {


    public float getBearing() {
        return bearing;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }


    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    private Paint paint = new Paint();
    private int width,height,size;
    private float bearing;
    private float speed;

    public GpsIconView(Context ctx, GeoIcon item) {
    	super(ctx,item);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(0x880000FF);
            Point p =item.geoPoint;
            Log.d("GpsIconView", " x " + p.x + " y "+p.y);
    	width = dr.getIntrinsicWidth();
        height = dr.getIntrinsicHeight();
        // A 30x40 drawable gives size 40, so rotation pivots at (20, 20).
        size = width>height?width:height;
        bearing = 0;
       }

    @Override
    public void setIconId(int iconId) {
        super.setIconId(iconId);
        // super.setIconId has already replaced dr, so the size is recomputed from the new
        // drawable.
        width = dr.getIntrinsicWidth();
        height = dr.getIntrinsicHeight();
        size = width>height?width:height;
    }


    public int getSuggestedMinimumWidth() {
        return size;
    }

    
    public int getSuggestedMinimumHeight() {
    	return size;
    }
	@Override
    public void onDraw(Canvas can) {
        can.save();
        // The pivot comes from the drawable size, not the view's measured width and height.
        can.rotate(bearing, size/2f, size/2f);
        super.onDraw(can);
        can.restore();
    }
 
}
