/*
 * Pin that carries a hidden balloon inflated from a layout, which callers reach through getBaloon.
 * It is touchable but not movable, and the factory creates it with no GPS view.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.view.View;

import com.talbenor.widget.BaloonBase;

import it.brinotor.common.GeoIcon;
import it.brinotor.resources.R;

public class LiftPinView extends PinView {
    private BaloonBase baloonDistance;

	protected LiftPinView(Context ctx, GeoIcon item, GpsIconView gps, int baloonLayout) {
		super(ctx, item, gps);
        baloonDistance = new BaloonBase(ctx);
        // The inflated layout is added to the balloon, and the balloon starts GONE so it takes no
        // space until a caller shows it.
        View v = inflate(ctx, baloonLayout, null);
        baloonDistance.addView(v);
        baloonDistance.setVisibility(View.GONE);
    }
	
	public static LiftPinView create(Context ctx, int x, int y, int resId, int baloonLayout) {
        // -1 selects the default balloon layout; a -1 resId likewise selects the default pin
        // drawable.
        if (baloonLayout == -1) {
            baloonLayout = R.layout.lift_baloon;
        }
        if (resId == -1) {
			resId = R.drawable.pinattach;
		}
		// With a null GPS view, getGpsPoint returns null and hcsCheckIfIntersectWithGps returns
		// false.
		LiftPinView lp = new LiftPinView(ctx, new GeoIcon(x, y, -1, resId, "pin", ""), null, baloonLayout);
		return lp;
	}

    public BaloonBase getBaloon() {
        return baloonDistance;
    }

    public boolean isItemMovable() {
        return false;
    }

    public boolean isItemTouchable() {
        return true;
    }
}
