/*
 * Backs a list of NavItem search results, building each row with an icon, the name, an optional
 * distance and an arrow button for more detail. Distances from the activity's centre are computed
 * into an array parallel to the items whenever the list is set or refreshed. That only works when
 * the hosting activity is a CategorySearchActivity; otherwise the array stays all null and rows
 * show no distance. Rows are SearchCellView instances, built once and rebound through updateCell
 * when recycled. Tapping a row's arrow routes by category id to CurrentActivity, TideActivity or
 * QuickInfoDetails.
 */
package it.brinotor.digitalSearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavItem;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAdapter extends BaseAdapter{

	private final String TAG = "SEARCHADAPTER";
	private Activity activity;
	/**
	 * Display density truncated to an int and used as a padding multiplier; e.g. 1.5 becomes 1 and
	 * 0.75 becomes 0, which removes those paddings.
	 */
	final private int mDensity; 
	public static final int ADDMARKERACTION = 1;
	public static final int SETDISTANCEACTION = 2;
	/**
	 * Request code used when a row starts QuickInfoDetails.
	 */
	public static final int DETAILEDINFO = 3;
	private Vector<NavItem> items;
	/**
	 * Copied into every bundle the rows send to detail screens; it stays null unless assigned.
	 */
	public String scale;
	private boolean ugcOn;
	private SettingsData mSettingsData;
	/**
	 * One formatted distance per item, indexed like items; an entry is null when its distance
	 * could not be computed.
	 */
	private String[] distances;



	public SearchAdapter(Vector<NavItem> infos, Activity activity){
		this.activity = activity;
		items = infos;
		mDensity = (int) (activity.getResources().getDisplayMetrics().density);

		SharedPreferences settings = this.activity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		// User-content overlays on icons are drawn only when this setting is on, default true. It
		// is read once, so a later change needs a new adapter.
		ugcOn = settings.getBoolean("UGC_ON", true);
		mSettingsData = SettingsData.getInstance(null);

		// The cast throws for any activity that is not a CategorySearchActivity; the exception is
		// swallowed and the array stays all null.
		distances = new String[infos.size()];
		try {
			int cx = ((CategorySearchActivity)this.activity).mCenterX;
			int cy = ((CategorySearchActivity)this.activity).mCenterY;
			int pos = 0;
			for (NavItem tmpItem : infos) {
				distances[pos] = Utils.getDistanceText(NavManager.syncGetDistance(cx, cy, tmpItem.getX(), tmpItem.getY()), mSettingsData);
				pos++;
			}
		} catch (ClassCastException e) {}

	}

	
	@Override
	public void notifyDataSetChanged() {
		// Recomputes distances for the current items first, so they use the activity's current
		// centre before the list redraws.
		updateItems(items);
		super.notifyDataSetChanged();
	}

	/**
	 * Replaces the list and rebuilds distances to the same size. It does not notify the list
	 * itself; notifyDataSetChanged does that and calls this again.
	 */
	public void updateItems(Vector<NavItem> infos){
		items = infos;
		distances = new String[infos.size()];
		int pos = 0;
		try {
			int cx = ((CategorySearchActivity)this.activity).mCenterX;
			int cy = ((CategorySearchActivity)this.activity).mCenterY;
			for (NavItem tmpItem : infos) {
				distances[pos] = Utils.getDistanceText(NavManager.syncGetDistance(cx, cy, tmpItem.getX(), tmpItem.getY()), mSettingsData);
				pos++;
			}
		} catch (ClassCastException e) {}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.elementAt(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The icon bitmap is fetched from NavManager by row position, so that order must match
		// items; it may be null.
		Bitmap test = BrinotorApplication.getAppConfig().getNavManager().getIconForItem(position);
		if (test != null)
			test.setDensity(activity.getResources().getDisplayMetrics().densityDpi);

		// Only views of exactly this row class are reused. A new row also goes through updateCell,
		// because the constructor does not take the bitmap.
		if (convertView != null && convertView.getClass().equals(SearchCellView.class))
			((SearchCellView)convertView).updateCell(parent.getContext(), items.elementAt(position), test, parent.getWidth(), position);
		else {
			convertView = new SearchCellView(parent.getContext(), items.elementAt(position), parent.getWidth(), position);
			((SearchCellView)convertView).updateCell(parent.getContext(), items.elementAt(position), test, parent.getWidth(), position);
		}

		 return convertView;
	}

	/**
	 * Row layout, left to right: icon, title, a weighted empty spacer that pushes the rest right,
	 * the distance text in category search, and the arrow button.
	 */
	private class SearchCellView extends LinearLayout implements android.view.View.OnClickListener {

		private TextView title;
		private ImageView icon;
		private ImageButton im;
		private NavItem navItem;
		private Context context;
		private TextView distance;
		private Bitmap mIcon;

		/**
		 * Rebinds a recycled row. Icon precedence is a category icon id above zero (with the
		 * no-icon resource swapped for a pin), else the bitmap passed in, else nil_icon.
		 */
		void updateCell(Context context, NavItem item, Bitmap theicon,
				int width, int pos) {
			this.context = context;
			this.navItem = item;
			int iconId = -1;

			// Retrieves the first URL of the item
			String url = "";
			int mainCatId = navItem.getCategoryId();
			if (navItem.getUrls() != null && navItem.getUrls().size() > 0)
				url = navItem.getUrls().elementAt(0);

			iconId = Utils.findIconIdForCat(mainCatId, item.getCategory(), Utils.getCodeFromURL(url));

			// The row recycles the bitmap from its previous binding, so a bitmap handed to a row
			// must not be used anywhere else.
			if (mIcon != null)
				mIcon.recycle();
			
			mIcon = theicon;

			if (iconId > 0){
				if(iconId == R.drawable.icon_) //the truly no-icon
					iconId = R.drawable.pin_new2;
				
				icon.setImageResource(iconId);
			}
			else if (mIcon != null){
				icon.setImageBitmap(mIcon);
			}
			else
				icon.setImageResource(R.drawable.nil_icon);
			
			if (ugcOn) {	//If UGC is OFF no need to process
				// The overlay is composed over the resource icon, never over the passed bitmap,
				// and falls back to nil_icon when no icon id was found.
				int icona = R.drawable.nil_icon;
				if (iconId > 0)
					icona = iconId;
				try {
					JSONObject ugcStatus;
					// Metadata is read for the first URL, or for the empty string when the item
					// has none; a parse error leaves the icon chosen above.
					ugcStatus = new JSONObject(NavManager.syncUgcGetMetainfoForURL(url));
					//get the right ugc overlay, and attach to the image
					Bitmap ugcStatusB = Utils.getBitmapForUGC(ugcStatus, activity);
					//if we have some UGC change the icon
					if (ugcStatusB != null) {
						//get a valid bitmap to use to hold the final result
						Bitmap bitm = BitmapFactory.decodeResource(getResources(), icona);
						Bitmap toShow = Utils.getUgcModBitmap(bitm, ugcStatusB, activity);
						icon.setImageBitmap(toShow);
						// Both inputs are recycled once composed; only the combined bitmap stays
						// on the view.
						bitm.recycle();
						ugcStatusB.recycle();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			
			String name = navItem.getName();
			title.setText(name);
			boolean hasMoreInfo = item.hasMoreInfo();
			if (hasMoreInfo) {
				im.setTag(navItem);
				im.setVisibility(View.VISIBLE);
				im.setOnClickListener(this);
				
			} 
			else if(!hasMoreInfo){
				im.setOnClickListener(null);
				im.setVisibility(View.INVISIBLE);
			}
			// distance is null for rows built outside category search, and the bounds check guards
			// against a position beyond the distances array.
			if(distance != null && pos >= 0 && distances != null && distances.length > pos) {
				if (distances[pos] != null) {
					distance.setText(distances[pos]);
					distance.setGravity(Gravity.CENTER);
				}
			}
		}

		public SearchCellView(Context context, NavItem item, int width, int pos) {
			super(context);
			this.context = context;
			navItem = item;
			setOrientation(LinearLayout.HORIZONTAL);

			title = new TextView(context);
			icon = new ImageView(context);
			icon.setPadding(4 * mDensity, 0, 4 * mDensity, 0);
			
			int iconId = -1;

			// Retrieves the first URL of the item
			String url = "";
			int mainCatId = navItem.getCategoryId();
			if (navItem.getUrls() != null && navItem.getUrls().size() > 0)
				url = navItem.getUrls().elementAt(0);

			iconId = Utils.findIconIdForCat(mainCatId, item.getCategory(), Utils.getCodeFromURL(url));

			if (iconId > 0){
				if(iconId == R.drawable.icon_) //the truly no-icon
					iconId = R.drawable.pin_new2;
				
				icon.setImageResource(iconId);
			}
			else
				icon.setImageResource(R.drawable.nil_icon);
			
			
			if (ugcOn) {	//If UGC is OFF no need to process
				int icona = R.drawable.nil_icon;
				if (iconId > 0)
					icona = iconId;
				try {
					JSONObject ugcStatus;
					ugcStatus = new JSONObject(NavManager.syncUgcGetMetainfoForURL(url));
					//get the right ugc overlay, and attach to the image
					Bitmap ugcStatusB = Utils.getBitmapForUGC(ugcStatus, activity);
					//if we have some UGC change the icon
					if (ugcStatusB != null) {
						//get a valid bitmap to use to hold the final result
						Bitmap bitm = BitmapFactory.decodeResource(getResources(), icona);
						Bitmap toShow = Utils.getUgcModBitmap(bitm, ugcStatusB, activity);
						icon.setImageBitmap(toShow);
						bitm.recycle();
						ugcStatusB.recycle();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			

		 	LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lpi.gravity = Gravity.CENTER;
			icon.setLayoutParams(lpi);

			String name = navItem.getName();
			title.setText(name);
			title.setTextSize(18.0f);
		    title.setTypeface(Typeface.DEFAULT_BOLD);
			// Paddings scale with the truncated density; e.g. density 2 gives 28 px above and
			// below the title.
			int paddings = 14*mDensity;
			title.setPadding(0, paddings, 0, paddings);
			title.setHorizontallyScrolling(false);
			// Leaves room for the icon, distance and arrow; e.g. a 480 px wide list at density 1
			// caps the title at 310 px.
			title.setMaxWidth(width - 170 * mDensity);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Only the empty spacer is weighted, so it takes up the free width between the title
			// and the distance.
			lp.weight = (float) 0.4;

			lp.gravity = Gravity.LEFT;
			View fake = new View(context);
			fake.setLayoutParams(lp);

			addView(icon, lpi);
			addView(title);
			addView(fake);
			
			// Distances are shown only in the category search
			if(activity.getClass().equals(CategorySearchActivity.class)){
				NLocationManager man = null;
				try {
					man = NLocationManager.getInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Without a location manager the distance view is never created, and updateCell
				// then skips distances.
				if(man != null){
					SettingsData mSettings = SettingsData.getInstance(null);
					distance = new TextView(context);
					distance.setTextSize(16.0f);
					distance.setPadding(0,0,3*mDensity,0);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					params.gravity = Gravity.CENTER;

					if (pos >= 0 && distances != null && distances.length > pos) {
						if (distances[pos] != null) {
							distance.setText(distances[pos]);
							distance.setGravity(Gravity.CENTER);
						}
					}

					addView(distance, params);
				}
			}
			
			im = new ImageButton(context);
			// Not focusable, so the button does not take focus from the list row it sits in.
			im.setFocusable(false);
			im.setBackgroundColor(Color.TRANSPARENT);
			im.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow));
			im.setTag(navItem);

			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp2.gravity = Gravity.CENTER;
			im.setLayoutParams(lp2);
			int imPadding = 7*mDensity;
			im.setPadding(0, 0, imPadding, 0);

			im.setOnClickListener(this);
			addView(im);
			// The button is built in every row so that updateCell can later show it for an item
			// that does have more info.
			if (!item.hasMoreInfo()) {
				im.setVisibility(View.INVISIBLE);
				im.setOnClickListener(null);
			}
			
		}

		/**
		 * The tag holds the row's NavItem, and the exact-class check plus the category id pick the
		 * screen. Categories 260 and 259 read the first URL directly, so those items need at least
		 * one URL.
		 */
		public void onClick(View v) {
			if (!v.getClass().equals(LinearLayout.class)) {
				GeoItems tmp = (GeoItems) v.getTag();
				if (tmp.getClass().equals(NavItem.class) && 
						(((NavItem)tmp).getCategoryId() != 260 &&
						((NavItem)tmp).getCategoryId() != 259)) {
					NavItem nn = (NavItem) tmp;
					Intent i = new Intent(context, QuickInfoDetails.class);
					Bundle data = new Bundle();
					String[] detInfos = null;
					//items without an URL have no detailed info
					if (!nn.getUrls().isEmpty()) {
						detInfos = new String[nn.getUrls().size()];
						for (int x = 0;x<detInfos.length;x++)
						{
							detInfos[x] =	BrinotorApplication.getAppConfig().getNavManager().syncGetDetailedInfoForUrl(nn.getUrls().elementAt(x), nn.getName(), nn.geoPoint.x, nn.geoPoint.y,ugcOn);
							
						}
						if (nn.getUrls().size() == 1)
							data.putString("url",nn.getUrls().elementAt(0));	
						else
							data.putString("url","");
						data.putStringArray("detInfos", detInfos);
						data.putInt("x", nn.getX());
						data.putInt("y", nn.getY());
						
						if (nn.getIconId() > 0)
							data.putInt("iconId", nn.getIconId());
						else
							data.putInt("iconId", R.drawable.nil_icon);

						data.putString("name", nn.getName());
						// indexOf gives -1 if the item is no longer in the current list.
						data.putInt("Position", items.indexOf(nn));
						data.putString("scale", scale);
						data.putString("category", nn.getCategory());
						data.putInt("categoryId", nn.getCategoryId());
						data.putInt("subtype", nn.getSubType());
						data.putInt("dbId", nn.dbId);
						i.putExtras(data);
						activity.startActivityForResult(i, DETAILEDINFO);
					} else  {
						// Items without any URL get a warning dialog instead of a detail screen.
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						AlertDialog alert = builder.create();
						alert.setTitle(getResources().getString(R.string.alert_warning));
						alert.setMessage(getResources().getString(R.string.alert_no_detailed_info));
						alert.setButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}});
						alert.show();
					}
				} else if (tmp.getClass().equals(NavItem.class) && 
						(((NavItem)tmp).getCategoryId() == 260)){
					Bundle data = new Bundle();
					data.putString("CurrentURL", ((NavItem)tmp).getUrls().elementAt(0));
					data.putInt("X", tmp.getX());
					data.putInt("Y", tmp.getY());
					data.putString("scale", scale);
					Intent myIntent = new Intent(getContext(), CurrentActivity.class);
					myIntent.putExtras(data);
					activity.startActivity(myIntent);

				} else if (tmp.getClass().equals(NavItem.class) && 
						(((NavItem)tmp).getCategoryId() == 259)){
					Bundle data = new Bundle();
					data.putString("TideURL", ((NavItem)tmp).getUrls().elementAt(0));
					data.putInt("X", tmp.getX());
					data.putInt("Y", tmp.getY());
					data.putString("scale", scale);
					Intent myIntent = new Intent(getContext(), TideActivity.class);
					myIntent.putExtras(data);
					activity.startActivity(myIntent);

				}

			}

		}
	}


}
