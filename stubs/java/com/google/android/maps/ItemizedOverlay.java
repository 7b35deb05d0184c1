/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not on Maven Central; a
 * plain stand-in for a map renderer. An overlay of marked places: the subclass says how many there
 * are (size) and makes each (createItem) when populate is called; each is drawn with the marker at
 * its point, and a tap on a marker is handed to onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
		if (mDefaultMarker != null && mDefaultMarker.getBounds().isEmpty())
			boundCenterBottom(mDefaultMarker);
	}

	/** Sets the bounds of the marker so that the middle of its bottom edge is on the point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		int size = size();
		for (int i = 0; i < size; i++)
			mItems.add(createItem(i));
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	/** A tap on the marker of the item at index; returns true when it was taken. */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// There is no shadow pass and no per-item marker: every item is drawn with the default
		// marker, where the add-on also draws a marker shadow and uses an item's own marker when
		// it has one.
		if (shadow || mDefaultMarker == null)
			return;
		Projection projection = mapView.getProjection();
		Point pixel = new Point();
		for (Item item : mItems) {
			projection.toPixels(item.getPoint(), pixel);
			canvas.save();
			canvas.translate(pixel.x, pixel.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (mDefaultMarker == null)
			return false;
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point pixel = new Point();
		Rect hit = new Rect();
		// The last item drawn is on top, so it is asked first.
		for (int i = mItems.size() - 1; i >= 0; i--) {
			projection.toPixels(mItems.get(i).getPoint(), pixel);
			hit.set(mDefaultMarker.getBounds());
			hit.offset(pixel.x, pixel.y);
			if (hit.contains(tap.x, tap.y))
				return onTap(i);
		}
		return false;
	}
}
