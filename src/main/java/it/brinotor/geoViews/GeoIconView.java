/*
 * Shows the drawable whose resource id is held by a GeoIcon item, sizing the view to the
 * drawable's intrinsic size and drawing it at the origin. Changing the icon swaps the drawable and
 * lays the view out again around its old center.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import it.brinotor.common.GeoIcon;

public class GeoIconView extends GeoItemView {
    protected Drawable dr;

    public GeoIconView(Context context, GeoIcon item) {
        super(context, item);
        // Bounds start at 0,0, so onDraw paints the drawable at the view's top-left corner.
        dr = context.getResources().getDrawable(item.getIconId());
        dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
        layout(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
    }

    @Override
    public int getSuggestedMinimumWidth() {
        return dr.getIntrinsicWidth();
    }

    public void setIconId(int iconId) {
        ((GeoIcon) item).setIconId(iconId);

        dr = getContext().getResources().getDrawable(item.getIconId());
        dr.setBounds(0, 0, dr.getIntrinsicWidth(), dr.getIntrinsicHeight());
        // keep the view centered on its previous center
        int x = this.getLeft() + (getRight() - getLeft()) / 2;
        // Example: left 10, right 50 gives x = 30; a new 20 px wide drawable is then laid out from
        // 20 to 40.
        int y = this.getTop() + (getBottom() - getTop()) / 2;
        layout(x - dr.getIntrinsicWidth() / 2, y - dr.getIntrinsicHeight() / 2, dr.getIntrinsicWidth() / 2 + x, dr.getIntrinsicHeight() / 2 + y);
        invalidate();
    }

    public int getIconId() {
        return ((GeoIcon)item).getIconId();
    }

    @Override
    public int getSuggestedMinimumHeight() {
        return dr.getIntrinsicHeight();
    }

    @Override
    public void onDraw(Canvas can) {
        dr.draw(can);
    }
}
