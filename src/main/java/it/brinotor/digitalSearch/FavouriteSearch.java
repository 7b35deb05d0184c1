/*
 * Lists an archive screen and passes the user's choice back to whichever activity started it. The
 * list holds four fixed category rows, followed by saved items read from a content provider.
 * Tapping a category row opens a sub-search for a result. Tapping a saved item, or getting back
 * certain result codes, sets a result on the parent activity (or on this one) and finishes it.
 * Ticking checkboxes fills checkedItems, which shows or hides the delete bar. When the intent
 * carries SHOULDSHOWFOOTERKEY, a footer checkbox mirrors the UDS_STATE preference and is kept in
 * step by local "update_show" broadcasts.
 */
package it.brinotor.digitalSearch;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import it.brinotor.quickInfo.TrackDetailsActivity;
import it.brinotor.CommonBase;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavCategory;
import it.brinotor.common.NavItem;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.route.AdvancedRouteSearch;
import it.brinotor.digitalSearch.route.RouteSearch;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.managers.LoginManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.quickInfo.QuickInfoAdapter;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.Vector;

public class FavouriteSearch extends TranslucentListActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
	/**
	 * Holds the tags of the ticked checkboxes. While it is non-empty the delete bar is visible,
	 * and every onResume empties it.
	 */
	protected Vector<Object> checkedItems;
	protected LinearLayout delLL;
	protected RelativeLayout outerRelLayout;
	protected QuickInfoAdapter adapter;
	protected Button delButton;
	/**
	 * Optional "scale" extra from the launching intent. When it is non-null it is passed on to the
	 * adapter.
	 */
	protected String scale;
	/**
	 * Request codes given to startActivityForResult for each sub-search.
	 */
	public static final int MarkersSearchActivity = 1;
	public static final int RoutesSearchActivity = 2;
	public static final int TracksSearchActivity = 3;
	public static final int PhotosSearchActivity = 4;
	/**
	 * Only the presence of this intent extra is checked, never its value. It turns on both the
	 * footer and the broadcast registration.
	 */
	public static final String SHOULDSHOWFOOTERKEY = "shouldShowFooterKey";
	
	private LoginManager loginManager;
	private LocalBroadcastManager localBroadcastManager;
	private View udsFooterView;
	private ListView listView;
	private SharedPreferences mPreferences;
	
	/**
	 * Keeps the delete bar hidden at first and stores listView, which checkUDS and the show/hide
	 * helpers use later in onResume.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		checkedItems = new Vector<Object>();
        setContentView( getLayout());
  	    outerRelLayout = (RelativeLayout)findViewById(R.id.favoritesMain);
        TitleBarHandler tb = TitleBarHandler.createHandler(this);
        // If the handler is null, no title or back button is set and the rest of setup still runs.
        if (tb != null) 
        {
        	tb.setTitle(getTitleID());
        	tb.setLeftButton(getBackButtonLabelID(), new View.OnClickListener() {
    			public void onClick(View v) {
    				FavouriteSearch.this.finish();
    			}
    		});
        	tb.closeHandler();
        }
        
        listView = getListView();
  	    delLL = (LinearLayout)outerRelLayout.findViewById(R.id.deleteFavoritesLL);
  	    delButton = (Button)delLL.findViewById(R.id.deleteFavoritesButton);
  	    delButton.setOnClickListener(this);
  	    delLL.setVisibility(View.GONE);
  	    outerRelLayout.setGravity(Gravity.BOTTOM);
  	    outerRelLayout.setVerticalGravity(Gravity.BOTTOM);
  	  // These preferences are read by checkUDS for UDS_STATE.
  	  mPreferences = getSharedPreferences ("BRINOTOR_SETTINGS_Marine_EuropeHD", MODE_PRIVATE);
  	  
	     Bundle b = getIntent().getExtras();
	     if (b != null) scale = b.getString("scale");
	     
	     // The receiver is registered only in this case. onDestroy unregisters it only when
	     // localBroadcastManager was set here.
	     if (getIntent().hasExtra(SHOULDSHOWFOOTERKEY))
	     {
	    	 localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
	    	 IntentFilter loginFilter = new IntentFilter();
	    	 loginFilter.addAction("update_show");
	    	 localBroadcastManager.registerReceiver(loginReceiver, loginFilter);
	     }
    }
	
	protected int getLayout() {
		return R.layout.favorite_search_layout;
	}
	
	protected int getTitleID() {
		return R.string.archivemenu;
	}
	
	protected int getBackButtonLabelID() {
        return R.string.map;
    }
	
	/**
	 * Calls the superclass onResume. onResume calls this first, before resetting the selection and
	 * the adapter.
	 */
	protected void realOnResume()
	{
		super.onResume();
	}
	
	/**
	 * With false, this only makes sure an adapter exists before callers use adapter.getItem. With
	 * true, it rebuilds the list from the provider.
	 */
	protected void initAdapter(Boolean forcereinitadapter)
	{
		if (forcereinitadapter || adapter==null)
		{
			if (scale != null)
				adapter = new QuickInfoAdapter(getObjects(), true, this, this, scale);
			else
				adapter = new QuickInfoAdapter(getObjects(), true, this, this);
			setListAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume()
	{
		// Each resume drops the selection, hides the delete bar, refreshes the footer and reloads
		// the items, so changes made in a sub-search show up.
		realOnResume();
		if (checkedItems != null) {checkedItems.removeAllElements(); }
		hideDelButton();
		checkUDS();
		initAdapter(true);
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}

	/**
	 * Each provider row is inserted at index 0, which reverses the cursor order. The four
	 * categories are then pushed to the front in reverse. For cursor rows A and B the result is
	 * [track, route, markers, photos, B, A], and onListItemClick relies on positions 0 to 3 being
	 * these categories.
	 */
	protected Vector<GeoItems> getObjects() {
    		String[] columns={"ICON_NAME", "SUB_TYPE",
    				"TYPE", "_id",
    				"NAME", "X",
    				"Y", "EXTENDED_INFOS",
    				"UUID", "MOD_DATE"};
        	Uri myUri = Uri.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider");
        	Vector<GeoItems> v = new Vector<GeoItems>();
        	Cursor cur=getContentResolver().query(myUri, columns, "TYPE=4", null, null);
            try {
            	if (cur.moveToFirst()) {
            		do {
            			NavItem ic = Utils.buildNavItemFromCursor(this, cur);
                    	v.add(0, ic);
                    } while (cur.moveToNext());
                }
            } finally {
    			if (cur != null) {cur.close();}
    		}
	
    		NavCategory route = new NavCategory(R.drawable.wp_col,getString(R.string.routes),"");
    		NavCategory track = new NavCategory(R.drawable.track_icon,getString(R.string.tracks),"");
    		NavCategory yachtmarkers = new NavCategory(R.drawable.pin_new2,getString(R.string.markers),"");
    		NavCategory photos = new NavCategory(R.drawable.camera_white_,getString(R.string.photos),"");
    		v.add(0,photos);
    		v.add(0,yachtmarkers);
    		v.add(0,route);
    		v.add(0,track);
    		return v;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// Taps on views that are not CellViews, or on inactive cells, are ignored.
		if (!(v instanceof QuickInfoAdapter.CellView) || ((QuickInfoAdapter.CellView)v).isActive() == false) return;
		Intent i=null;
		int what = -1;
		switch(position) {
			case 0:
				i = new Intent(this, TracksSearch.class);
				what = TracksSearchActivity;
				break;
				
			// Which route search is used depends on whether the navigation module is available.
			case 1: 
				if (Utils.isNavigationModuleAvailable(this))
					i = new Intent(this, AdvancedRouteSearch.class);
				else 
					i = new Intent(this, RouteSearch.class);
				what = RoutesSearchActivity;
				break;
            case 2:
				i = new Intent(this, MarkersSearch.class);
				what = MarkersSearchActivity;
				break;
            case 3:
				i = new Intent(this, PhotosSearch.class);
				what = PhotosSearchActivity;
				break;
		}
		// Positions 4 and above are saved items. These are returned to the caller at once instead
		// of opening a sub-search.
		if (i != null) 
		{
			startActivityForResult(i,what);
		}
		else {
			initAdapter(false);
			int x = ((GeoItems)adapter.getItem(position)).getX();
			int y = ((GeoItems)adapter.getItem(position)).getY();
			GeoItems tmp = (GeoItems)adapter.getItem(position);
			// The url is the first of the item's urls, or empty when it has none.
			String url = "",cat = null;
			int catId = 0;
			NavItem item = (NavItem)adapter.getItem(position);
			if (!item.getUrls().isEmpty())
				url = item.getUrls().get(0);
			cat = ((NavItem)adapter.getItem(position)).getCategory();
			catId = ((NavItem)adapter.getItem(position)).getCategoryId();
			Bundle b = new Bundle();
			b.putString("cat",cat);
			b.putString("url",url);
			b.putInt("catId", catId);
			b.putInt("X", x);
			b.putInt("Y", y);
			b.putInt("iconid", tmp.getIconId());
			Bitmap icon = item.fetchAndGetBitmap();
			b.putString("name", tmp.getName());
			// The icon travels through CommonBase's static setter rather than the bundle. It is
			// reset to null when there is no icon, so an older icon does not stay behind.
			if (icon!=null) CommonBase.setIconBitmap(icon);
			else CommonBase.setIconBitmap(null);
			
			Intent in = new Intent();
			in.putExtras(b);
			// When this activity is hosted inside a parent, the result and the finish go to that
			// parent.
			getParentIfExists().setResult(3, in);
			getParentIfExists().finish();
		}
	}
	
	/**
	 * Returns getParent() when it is non-null, and this activity otherwise.
	 */
	private Activity getParentIfExists() {
		Activity parent = getParent();
		
		if (parent != null) return parent;
			return this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only positive codes are handled. RESULT_OK (-1) and RESULT_CANCELED (0) fall through, so
		// the screen stays open.
		if (resultCode>0) {
			initAdapter(false);
			int position = data.getExtras().getInt("Position");
			GeoItems tmp = (GeoItems)adapter.getItem(position);
			// Codes 7, 3, 5 and TRACKDELETED are forwarded with their data unchanged. Code 4 is
			// replaced by a new intent that holds only the X and Y of the item at "Position" in
			// this list.
			switch (resultCode) {
			case 7:
				getParentIfExists().setResult(resultCode, data);
				getParentIfExists().finish();
				break;
			case 3:
				getParentIfExists().setResult(resultCode, data);
				getParentIfExists().finish();
				break;
			case 4:
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putInt("X",tmp.getX());
				b.putInt("Y",tmp.getY());
				i.putExtras(b);
				getParentIfExists().setResult(4, i);
				getParentIfExists().finish();
				break;
			case 5:
				getParentIfExists().setResult(resultCode, data);
				getParentIfExists().finish();
				break;
			case TrackDetailsActivity.TRACKDELETED:
				getParentIfExists().setResult(resultCode, data);
				getParentIfExists().finish();
				break;
			}
			
		}
	}
	
	/**
	 * The checkbox's tag is the stored object. Vector.remove(Object) removes the first equal
	 * element. The bar appears when the first item is ticked and hides when the last one is
	 * cleared.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if(isChecked)
		{
			Object o = buttonView.getTag();
			checkedItems.add(o);
		}
		else {
			checkedItems.remove(buttonView.getTag());
		}
		if (checkedItems.size()>0 && delLL.getVisibility() == View.GONE) showDelButton();
		else if (checkedItems.size() == 0) hideDelButton();
	}
	
	/**
	 * The footer is inflated once and added only when the list has no footer yet. The listener is
	 * set again on each call. LoginManager is created lazily on the first tap and then reused
	 * until the broadcast clears it.
	 */
	protected void checkUDS()
	{
		if (getIntent().hasExtra(SHOULDSHOWFOOTERKEY))
		{
			if(udsFooterView == null)
			{
				udsFooterView = getLayoutInflater().inflate(R.layout.uds_settings_information, null,false);
				if (listView.getFooterViewsCount() == 0)
					listView.addFooterView(udsFooterView);
			}
			final CheckBox syncBox = (CheckBox) udsFooterView.findViewById(R.id.syncCheckBox);
			// A stored value of 2 ticks the box. Any other value, including the missing-key
			// default of 0, clears it.
			switch(mPreferences.getInt("UDS_STATE", 0))
			{
				case 2:
					syncBox.setChecked(true);
				break;
				default:
					syncBox.setChecked(false);
				break;
			}
			
			syncBox.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if(loginManager == null)
					{
						loginManager = new LoginManager(FavouriteSearch.this);
					}
					loginManager.checkForLogin(syncBox.isChecked());
				}
			});
		}
	}
	
	protected void hideDelButton()
	{
		delLL.setVisibility(View.GONE);
		listView.invalidate();
	}
	
	private void showDelButton()
	{
		delLL.setVisibility(View.VISIBLE);
		listView.invalidate();
	}
	
	static final int DELETE_BUTTON_ID = R.id.deleteFavoritesButton;
	/**
	 * Makes sure the adapter exists before deleting. Each checked item is removed from the adapter
	 * by dbId and from the database through removeFromDb. The selection is then emptied and the
	 * bar hidden.
	 */
	public void onClick(View v)
	{
		initAdapter(false);
		switch (v.getId()) {
			case DELETE_BUTTON_ID:
				for (int i=0; i<checkedItems.size(); i++)
				{
					GeoItems checked = (GeoItems)checkedItems.elementAt(i);
					adapter.removeItemWithId(checked.dbId);
					if (checked.getName().equals(getString(R.string.markers))) checked = (GeoIcon)checked;
					if (checked.getName().equals(getString(R.string.routes))) checked = (Route)checked;					
					if (checked.getName().equals(getString(R.string.photos))) checked = (GeoPhoto)checked;
					if (checked.getName().equals(getString(R.string.tracks))) checked = (TrackItem)checked;
					checked.removeFromDb(this);
				}
				checkedItems.removeAllElements();
				adapter.notifyDataSetChanged();
				hideDelButton();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Matches by dbId rather than by reference, so a different object for the same record counts
	 * as checked.
	 */
	public boolean isItemChecked(GeoItems item)
	{
		for (int i=0; i<checkedItems.size(); i++)
		{
			GeoItems checked = (GeoItems)checkedItems.elementAt(i);
			if (item.dbId == checked.dbId) return true;
		}
		return false;
	}
	
	/**
	 * When "update_show" carries "shouldEnableCheckbox", the box is set straight from that extra,
	 * which defaults to false. Without it, the box is reloaded from preferences and loginManager
	 * is dropped, so the next tap builds a new one.
	 */
	final BroadcastReceiver loginReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent != null)
			{
				String s = intent.getAction();
				if(s != null)
				{
					if(s.equals("update_show"))
					{
						if(intent.hasExtra("shouldEnableCheckbox"))
						{
							boolean isCheckboxEnabled = intent.getBooleanExtra("shouldEnableCheckbox", false);
							CheckBox syncBox = (CheckBox)udsFooterView.findViewById(R.id.syncCheckBox);
							syncBox.setChecked(isCheckboxEnabled);
						}
						else
						{
							checkUDS();
							loginManager = null;
						}
					}
				}
			}
		}
	};
	
	/**
	 * Unregisters the receiver and stops any login requests still pending.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(localBroadcastManager != null)
		{
			localBroadcastManager.unregisterReceiver(loginReceiver);
		}
		
		if(loginManager != null)
		{
			loginManager.stopAllRequests();
			loginManager = null;
		}
	}
}
