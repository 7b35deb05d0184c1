/*
 * Draws a numbered waypoint as a white disc with a black outline and the number in red bold text
 * at its center. The paints and sizes are static and shared by every instance: the first
 * constructor creates the paints and loads dimensions from resources, and later instances reuse
 * them. Before drawing, onDraw sets the shared text size to one of three values chosen by the
 * number's digit count.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import it.brinotor.common.GeoItems;
import it.brinotor.common.WayPoint;
import it.brinotor.resources.R;

public class WayPointView extends GeoItemView {
	private static float suggested_size;
	private static float unit_text_size;
	private static float tens_text_size;
	private static float hundreds_text_size;

	private static float unit_y;
	private static float tens_y;
	private static float hundreds_y;

	private static final int y_correction = 2;

	/**
	 * Until the first instance is built, every static size stays 0, so getMinimumHeightHCS returns
	 * 0.
	 */
	private static boolean initializated = false;
	private static Paint fillPaint;
	private static Paint strokePaint;
	private static Paint textPaint;

	public WayPointView(Context ctx, GeoItems item) {
		super(ctx, item);
		if (fillPaint == null) {
			fillPaint = new Paint();
			strokePaint = new Paint();
			textPaint = new Paint();
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setARGB(255, 255, 255, 255);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(2);
			strokePaint.setARGB(255, 0, 0, 0);
			strokePaint.setAntiAlias(true);

			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			textPaint.setARGB(255, 255, 0, 0);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setAntiAlias(true);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		}
		if (!initializated)
			init_dimensions(ctx);

	}

	private void init_dimensions(Context ctx) {
		Resources res = ctx.getResources();
		suggested_size = res.getDimension(R.dimen.waypoint_size);
		unit_text_size = res.getDimension(R.dimen.waypoint_unit_textsize);
		tens_text_size = res.getDimension(R.dimen.waypoint_tens_textsize);
		hundreds_text_size = res.getDimension(R.dimen.waypoint_hundreds_textsize);
		// The text baseline is moved down by half the text size, less 2 px, so digits sit near the
		// vertical center: size 40 with text size 20 gives 40/2 + 20/2 - 2 = 28.
		unit_y = suggested_size / 2 + unit_text_size / 2 - y_correction;
		tens_y = suggested_size / 2 + tens_text_size / 2 - y_correction;
		hundreds_y = suggested_size / 2 + hundreds_text_size / 2 - y_correction;
		initializated = true;
	}

	public int getSuggestedMinimumWidth() {
		return (int) suggested_size;
	}

	public int getSuggestedMinimumHeight() {
		return (int) suggested_size;
	}

	@Override
	public void onDraw(Canvas can) {
		int no = ((WayPoint)item).getNo();
		int mx = (int) (suggested_size / 2);
		int my = (int) (suggested_size / 2);
		// The radius is half the size plus 1, so the circle and its 2 px stroke reach a little
		// past the view edge.
		int c = 1 + (int) (suggested_size / 2);
		can.drawCircle(mx, my, c, fillPaint);
		can.drawCircle(mx, my, c, strokePaint);
		int yy;
		// Numbers below 10, including negatives, use the unit size; 10 to 99 use the tens size;
		// larger ones use the hundreds size.
		if (no < 10) {
			// The text paint is shared, so its size has to be set on every draw before drawText.
			textPaint.setTextSize(unit_text_size);
			yy = (int) unit_y;
		} else if (no < 100) {
			textPaint.setTextSize(tens_text_size);
			yy = (int) tens_y;
		} else {
			textPaint.setTextSize(hundreds_text_size);
			yy = (int) hundreds_y;
		}
		String txt = ""+((WayPoint)item).getNo();
		can.drawText(txt, mx, yy, textPaint);
	}

	/**
	 * Utility method to get the minimum height used for drawing waypoint icons
	 */
	public static int getMinimumHeightHCS() {
		return (int) suggested_size;
	}

	private Rect tmpRect = new Rect();
    public boolean isTouchedByPoint(Point p) {
        // The hit rectangle is in parent coordinates, so p must be too.
        getHitRect(tmpRect);
        return tmpRect.contains(p.x, p.y);
    }

    @Override
    public boolean isItemTouchable() {
        return false;
    }

    @Override
    public boolean isItemMovable() {
        return false;
    }

    @Override
    public void moveTo(Point p) {
        super.moveTo(p);
    }

    public void resetLens() {
    }


    public void setLens() {
    }

    public boolean getLens() {
        return false;
    }
}
