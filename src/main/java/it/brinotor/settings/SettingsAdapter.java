/*
 * Adapts a fixed Vector of prebuilt ViewGroup cells to a list, returning each stored cell as its
 * row view instead of inflating or reusing views. Each cell's tag picks a CellPosition, which sets
 * a rounded or plain background and padding for a grouped look. Paddings are computed once from
 * dimension resources in the constructor. A single flag enables or disables every row at once.
 */
package it.brinotor.settings;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.brinotor.resources.R;

import java.util.Vector;

public class SettingsAdapter extends BaseAdapter {

	/**
	 * Read from each cell's tag in getView; CUSTOM leaves the cell's own background and padding
	 * untouched.
	 */
	public enum CellPosition {
	    TOP,
	    BOTTOM,
	    MIDDLE,
	    ROUNDED,
	    CUSTOM
	 };
	 
	private float density;
	/**
	 * Always zero, so additionalPadding adds nothing to the top and bottom padding.
	 */
	private static final int HANDSET_PADDING = 0;
	private Vector<ViewGroup> cells;
	private int mTopPadding;
	private int mBottomPadding;
	private int mLeftPadding;
	private int mRightPadding;
	private boolean itemsEnabled = true;
	private int mCellPadding;

	public SettingsAdapter(Vector<ViewGroup> v, Context ctx) {
		cells = v;
		Resources res = ctx.getResources();
		density = res.getDisplayMetrics().density;
		int additionalPadding = (int) (HANDSET_PADDING * density);
		mCellPadding = res.getDimensionPixelSize(R.dimen.settings_cell_padding);
		int lateralCellPadding = res.getDimensionPixelSize(R.dimen.settings_cell_lateral_padding);
		// With a list_top_padding of 8px and a settings_cell_padding of 4px, a TOP cell gets 12px
		// above and 4px below.
		mTopPadding = res.getDimensionPixelSize(R.dimen.list_top_padding) + mCellPadding + additionalPadding;
		mBottomPadding = res.getDimensionPixelSize(R.dimen.list_bottom_padding) + mCellPadding + additionalPadding;
		mLeftPadding = res.getDimensionPixelSize(R.dimen.list_lateral_padding) + lateralCellPadding;
		// Lateral padding is symmetric: both sides combine the list and cell lateral dimensions.
		mRightPadding = mLeftPadding;

		}

	@Override
	public int getCount() {
		return cells.size();
	}

	@Override
	public Object getItem(int position) {
		return cells.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored; the stored cell is restyled and returned on every call.
		ViewGroup view = cells.elementAt(position);
		Object tag = view.getTag();
		// Cells with no tag, or a tag of another type, are styled as MIDDLE.
		CellPosition where = CellPosition.MIDDLE;
		if (tag != null && tag instanceof CellPosition) {
			where  = (CellPosition) tag;
		} 
		switch (where) {
		case CUSTOM:
			break;
		case ROUNDED:
			view.setBackgroundResource(R.drawable.listview_item_bg_rounded);
			view.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
			break;
		case TOP:
			view.setBackgroundResource(R.drawable.listview_item_bg_rounded_top);
			view.setPadding(mLeftPadding, mTopPadding, mRightPadding, mCellPadding);
			break;
		case BOTTOM:
			view.setBackgroundResource(R.drawable.listview_item_bg_rounded_bottom);
			view.setPadding(mLeftPadding, mCellPadding, mRightPadding, mBottomPadding);
			break;
		case MIDDLE:
		default:
			view.setBackgroundResource(R.drawable.listview_item_bg);
			view.setPadding(mLeftPadding, mCellPadding, mRightPadding, mCellPadding);
			break;
		}
				
		return view;
	}
	
	
	@Override
	public boolean areAllItemsEnabled() {
		return itemsEnabled;
	}

	/**
	 * Position is ignored; every row shares the same enabled state.
	 */
	@Override
	public boolean isEnabled(int position) {
		return itemsEnabled;
	}
	
	public void setItemsEnabled(boolean val) {
		itemsEnabled = val;
	}

}
