/*
 * Fixed pin for tracks that can be neither touched nor moved, and has no GPS view.
 */
package it.brinotor.geoViews;

import android.content.Context;

import it.brinotor.common.GeoIcon;
import it.brinotor.resources.R;

public class TrackPinView extends PinView {
    protected TrackPinView(Context ctx, GeoIcon item, GpsIconView gps) {
        super(ctx, item, gps);
    }

    /**
     * The baloonLayout argument is not used; a -1 resId selects the default pin drawable.
     */
    public static TrackPinView create(Context ctx, int x, int y, int resId, int baloonLayout) {
        if (resId == -1) {
            resId = R.drawable.pinattach;
        }
        TrackPinView lp = new TrackPinView(ctx, new GeoIcon(x, y, -1, resId, "pin", ""), null);
        return lp;
    }

    @Override
    public boolean isItemMovable() {
        return false;
    }

    @Override
    public boolean isItemTouchable() {
        return false;
    }

}
