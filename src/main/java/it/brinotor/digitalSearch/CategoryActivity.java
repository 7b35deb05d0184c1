/*
 * Shows a fixed list of seven search categories, each row an icon and a label, and on a tap logs
 * an analytics event and starts CategorySearchActivity for a result. The three arrays are read by
 * list position, so the adapter and the click handler agree on which category a row stands for. A
 * positive result code from that screen is set on the parent activity, or on this one when there
 * is none, and the list closes. Any other code leaves the list showing.
 */
package it.brinotor.digitalSearch;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.resources.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The category list shown first inside SearchActivityGroup. Picking a category opens
 * CategorySearchActivity for it (extra "categoria", plus the group's own extras such as the map
 * centre and scale); whatever that screen returns is handed to the group's caller, which then
 * closes.
 */
public class CategoryActivity extends ListActivity {
	/**
	 * Event name sent to FlurryAgent, with the chosen category key under the parameter "category".
	 */
	private static final String FLURRY_EVENT = "Search - Category selected";
	/**
	 * Request code checked in onActivityResult, so only results of the category search can close
	 * this list.
	 */
	private static final int CATEGORY_SEARCH = 1;

	/** The category keys CategorySearchActivity knows, in list order. */
	private static final String[] CATEGORIES = { "Marina", "Tide", "Current", "Restaurant",
			"Repair", "Dealer", "Sport Shop" };
	/**
	 * Label per category at the same index as CATEGORIES; the three arrays must keep the same
	 * length and order, or a row shows one category and opens another.
	 */
	private static final int[] LABELS = { R.string.marina, R.string.tides, R.string.currents,
			R.string.waterfront_rest, R.string.marine_repair, R.string.boat_builder,
			R.string.marine_outdoor_shop };
	/**
	 * Icon per category, at the same index as CATEGORIES and LABELS.
	 */
	private static final int[] ICONS = { R.drawable.marina, R.drawable.tiden, R.drawable.carrent,
			R.drawable.waterfront_restaurant_icon, R.drawable.marine_repair, R.drawable.boat_dealer,
			R.drawable.shop };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A cache colour hint of 0 keeps the list from painting a solid colour behind its rows
		// while scrolling.
		getListView().setCacheColorHint(0);
		setListAdapter(new CategoryAdapter(this));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes the same array the adapter draws from, e.g. position 1 is "Tide".
		String category = CATEGORIES[position];
		Map<String, String> params = new HashMap<String, String>();
		params.put("category", category);
		FlurryAgent.logEvent(FLURRY_EVENT, params);

		Intent intent = new Intent(this, CategorySearchActivity.class);
		// The caller's extras are copied first and "categoria" is put after them, so the value set
		// here replaces any "categoria" the caller passed.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			intent.putExtras(extras);
		intent.putExtra("categoria", category);
		startActivityForResult(intent, CATEGORY_SEARCH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A positive code (a picked place, a distance request, a UGC action) goes up to the
		// group's caller and closes the search; Back from the results keeps this list.
		if (requestCode == CATEGORY_SEARCH && resultCode > 0) {
			// Inside an activity group the result goes on the parent, the activity its caller is
			// waiting on; standing alone it goes on this activity.
			Activity target = getParent() != null ? getParent() : this;
			target.setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * Row count and items come from CATEGORIES; the id of a row is its position.
	 */
	private static class CategoryAdapter extends BaseAdapter {
		private final LayoutInflater mInflater;
		private final Context mContext;

		CategoryAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return CATEGORIES.length;
		}

		public Object getItem(int position) {
			return CATEGORIES[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; the icon, name and arrow are all set again below,
			// so nothing from its old position remains.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.new_search_cell, parent, false);
			((ImageView) convertView.findViewById(R.id.icon)).setImageResource(ICONS[position]);
			((TextView) convertView.findViewById(R.id.name)).setText(mContext.getString(LABELS[position]));
			((ImageView) convertView.findViewById(R.id.moreInfo)).setImageResource(R.drawable.listitem_selector_arrow);
			return convertView;
		}
	}
}
