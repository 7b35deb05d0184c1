/*
 * Base view for map items, whose position lives in the GeoItems object rather than the view, so
 * every position getter and setter delegates to it. Subclasses opt in to touching and moving by
 * overriding the two predicates, which both return false here.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import it.brinotor.common.GeoItems;

public abstract class GeoItemView extends View {
	public GeoItems item;
    protected boolean selected = false;
	public GeoItemView(Context context, GeoItems myItem) {
        super(context);
        item = myItem;
	}

    public void setPoint(Point p) {
        item.setPoint(p);
    }

    public void setXY(int x, int y) {
        item.setXY(x, y);
    }

    public Point getPoint() {
        return item.getPoint();
    }

    /**
     * Overrides View.getX, so callers receive the item's coordinate rather than the view's own
     * on-screen position; getY works the same way.
     */
    public float getX() {
        return item.getX();
    }

    public float getY() {
        return item.getY();
    }

    public GeoItems getGeoItem() {
        return item;
    }

    public int getSuggestedMinimumWidth() {
		return super.getSuggestedMinimumWidth();
	}
	
	public int getSuggestedMinimumHeight() {
		return super.getSuggestedMinimumHeight();
	}

    public boolean isItemTouchable() {
        return false;
    }

    public boolean isItemMovable() {
        return false;
    }

    public void isItemSelected(boolean value) {
        // Selection sticks only on touchable items, so for a non-touchable view this always stores
        // false.
        selected = value && isItemTouchable();
    }

    public boolean isTouchedByPoint(Point p) {
        return false;
    }

    public void moveTo(Point p) {
        // Only the item's coordinates change here; the view's layout is left untouched.
        setXY(p.x, p.y);
    }
}
