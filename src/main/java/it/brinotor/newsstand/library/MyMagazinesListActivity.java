/*
 * Lists the library's articles grouped by magazine name with a per-magazine count and logo, and
 * opens the article list filtered by the tapped magazine. Binding to StoreService happens on each
 * resume, and onServiceConnected stores the service and calls serviceBound, which regroups the
 * articles into mMagazines and reinstalls the adapter. The overridden setListAdapter toggles the
 * parent's menu bar and empty-library view by row count. getView asks the bound service for each
 * logo bitmap, so rows are drawn only after a connection has set mStoreService.
 */
package it.brinotor.newsstand.library;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.newsstand.store.StoreService;
import it.brinotor.newsstand.store.StoreService.LibraryEntry;
import it.brinotor.resources.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class MyMagazinesListActivity extends ListActivity {
	
	private static final String TAG = "MYCATEGORIESLISTACTIVITY";
	
	/**
	 * Never assigned here; serviceBound uses its own local of the same name.
	 */
	Collection<LibraryEntry> l;
	
	private final StoreServiceConnection mConnection = new StoreServiceConnection();
	private StoreService mStoreService;
	
	private MyMagazinesAdapter mAdapter;
	private Vector<Magazine> mMagazines;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getListView().setBackgroundColor(Color.rgb(181,188,195));
		// The adapter constructor creates mMagazines, which serviceBound clears later, so this
		// must happen before binding in onResume.
		mAdapter=new MyMagazinesAdapter();
		ListView list=getListView(); 
		list.setAdapter(mAdapter);
		list.setDivider(new ColorDrawable( getResources().getColor(R.color.listitem_divider_gray)));
		list.setDividerHeight(1);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getApplicationContext().bindService(new Intent(this, StoreService.class), mConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Clears any logo listener registered on the service before the connection is released.
		if (mStoreService != null) mStoreService.setLogoCacheUpdateListener(null);
		try {
			getApplicationContext().unbindService(mConnection);
		} catch (IllegalArgumentException e) {
			// unbindService throws this when the connection is not currently registered.
			Log.e(TAG, "Error unbinding service");
		}
	}
	
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		Activity parent=getParent();
		if(parent!=null){
			// No magazines at all: the menu bar is hidden and the empty-library placeholder is
			// shown instead.
			if (adapter.getCount() == 0) {
					getParent().findViewById(R.id.menuBar).setVisibility(View.GONE);
					getParent().findViewById(R.id.emptyLibrary).setVisibility(View.VISIBLE);
			}
			else {
				View emptyLibrary = getParent().findViewById(R.id.emptyLibrary);
				// Looked up defensively here, unlike the empty branch above.
				if (emptyLibrary != null) {
					emptyLibrary.setVisibility(View.INVISIBLE);
				}
				getParent().findViewById(R.id.menuBar).setVisibility(View.VISIBLE);
			} 
		}
	}

	/**
	 * Groups articles by their "magazine" string in first-seen order. Example: magazines "A", "B",
	 * "A" and one empty name give A=2, B=1; the empty one is skipped.
	 */
	private void serviceBound() {
		mMagazines.clear();
		Collection<LibraryEntry> l = Arrays.asList(mStoreService.getArticles());
		
		HashMap<String, Magazine> magazines=new LinkedHashMap<String, Magazine>();

		//We walk the array and group the entries by magazine
		Iterator<LibraryEntry> it=l.iterator();
		while(it.hasNext()){
			LibraryEntry entry=it.next();
			String name=entry.json.optString("magazine");
			// optString returns an empty string when the key is absent, so articles without a
			// magazine are left out.
			if(name.length()==0)
				continue;
			
			Magazine c=magazines.get(name);
			if(c==null){
				c=new Magazine();
				// The logo URL comes from the first article seen for that magazine; later articles
				// do not change it.
				c.logoUrl = entry.json.optString("publisher_logo_url");
				// An empty URL becomes null so getView falls back to the default icon without
				// asking the service.
				if (c.logoUrl.length() == 0) c.logoUrl = null;
				c.name=name;
				c.no=0;
				magazines.put(name, c);
			}
			c.no++;
		}
		mMagazines=new Vector<Magazine>(magazines.values());
		// Goes through the override so the menu bar and empty-library views match the new count.
		setListAdapter(mAdapter);
	}
	
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// When hosted inside a parent activity, the launch goes through the parent so it receives
		// the result.
		Activity activity = this.getParent();
		if(activity==null) 
			activity = this;
		final Intent i=new Intent(this, MyArticlesListTitleBarActivity.class);
		Magazine category=(Magazine) v.getTag();
		// The magazine name is the grouping key, so it alone identifies the filter.
		i.putExtra("only_magazine", category.name);
		activity.startActivityForResult(i, 3);
	}
	
	
	/**
	 * One list row: a magazine name, its article count and an optional logo URL.
	 */
	public static class Magazine {
		public String logoUrl;
		public String name;
		public int no;
	}


	private class MyMagazinesAdapter extends BaseAdapter{
		
		public MyMagazinesAdapter() {
			mMagazines=new Vector<Magazine>();
		}
		
		@Override
		public int getCount() {
			return mMagazines.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mMagazines.elementAt(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.newsstand_magazine_item, null);
				convertView.findViewById(R.id.counterText).setVisibility(View.VISIBLE);
			}
			
			TextView nameTv=(TextView) convertView.findViewById(R.id.categoryName);
			ImageView iconIv=(ImageView) convertView.findViewById(R.id.categoryIcon);
			Magazine c=(Magazine) getItem(position);
			TextView counterTv=(TextView) convertView.findViewById(R.id.counterText);
			
			nameTv.setText(c.name);
			Bitmap bmp = null;
			if (c.logoUrl != null) {
				// Returns null when the service has no bitmap for the URL, which selects the
				// default icon below.
				bmp = mStoreService.getMagazineLogo(c.logoUrl);
			}
			if(bmp!=null) {
				iconIv.setImageBitmap(bmp);
			} else {
				iconIv.setImageResource(R.drawable.camera_white_);
			}
			counterTv.setText(c.no + "");
			// The tag carries the Magazine read back by onListItemClick.
			convertView.setTag(c);
			
			return convertView;
		}
	}
	
	
	public class StoreServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			mStoreService = ((StoreService.StoreServiceBinder)service).getService();
			serviceBound();
		}
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			mStoreService = null;
		}
	}
}
