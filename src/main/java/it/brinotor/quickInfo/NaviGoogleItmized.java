/*
 * Keeps its items in a list and hands them to the overlay through createItem and size. populate
 * has to run after each add for the new item to be drawn and tappable.
 */
package it.brinotor.quickInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The marker layer of NaviGoogleActivity: every item is drawn with the given marker, anchored at
 * its bottom centre, and a tap on one shows its title and snippet.
 */
public class NaviGoogleItmized extends ItemizedOverlay<OverlayItem> {

	private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private final Context mContext;

	public NaviGoogleItmized(Drawable defaultMarker, Context context) {
		// boundCenterBottom sets the drawable's bounds so that its bottom centre sits on each
		// item's point.
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = mOverlays.get(index);
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(item.getTitle());
		dialog.setMessage(item.getSnippet());
		dialog.show();
		// Returning true marks the tap as handled by this overlay.
		return true;
	}
}
