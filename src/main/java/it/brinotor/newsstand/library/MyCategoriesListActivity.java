/*
 * Shows the library's articles grouped into categories, with an "All" row first, and opens the
 * article list filtered by the tapped category. Each time the activity resumes it binds to
 * StoreService, and when the connection arrives serviceBound rebuilds mCategories from the
 * service's articles and reinstalls the adapter. The overridden setListAdapter then hides or shows
 * the hosting parent's menu bar according to how many rows there are. The adapter reads the shared
 * mCategories vector and the icon array loaded in onCreate, so both must exist before the first
 * rebuild.
 */
package it.brinotor.newsstand.library;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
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

import it.brinotor.newsstand.store.CategoriesActivity;
import it.brinotor.newsstand.store.CategoriesActivity.Category;
import it.brinotor.newsstand.store.StoreService;
import it.brinotor.newsstand.store.StoreService.LibraryEntry;
import it.brinotor.resources.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class MyCategoriesListActivity extends ListActivity {
	
	private static final String TAG = "MYCATEGORIESLISTACTIVITY";
	
	/**
	 * Never assigned here; serviceBound uses its own local of the same name.
	 */
	Collection<LibraryEntry> l;
	
	private final StoreServiceConnection mConnection = new StoreServiceConnection();
	private StoreService mStoreService;
	
	private MyCategoriesAdapter mAdapter;
	private Vector<Category> mCategories;

	/**
	 * Category icons indexed by category id; ids past its end get a default image in getView.
	 */
	private TypedArray mCategoriesIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter constructor creates mCategories, so this must run before the service can
		// connect and call serviceBound.
		mAdapter=new MyCategoriesAdapter();
		ListView list=getListView(); 
		list.setAdapter(mAdapter);
		
		mCategoriesIcon=getResources().obtainTypedArray(R.array.NewsStandCategoriesIcon);
		
		list.setDivider(new ColorDrawable( getResources().getColor(R.color.listitem_divider_gray)));
		list.setDividerHeight(1);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Binding goes through the application context, and unbinding in onPause uses the same
		// context.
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
			Log.e(TAG, "Error unbinding service");
		}
	}
	
	@Override
	public void setListAdapter(ListAdapter adapter) {
		super.setListAdapter(adapter);
		
		Activity parent=getParent();
		if(parent!=null){
			// One row or fewer means only the "All" entry exists, so there is nothing to choose
			// between.
			if(adapter.getCount()<=1){ //Only the "All" category is present
				getParent().findViewById(R.id.menuBar).setVisibility(View.GONE);
			} else{ 
				getParent().findViewById(R.id.menuBar).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Runs on every connect. The LinkedHashMap keeps insertion order, so "All" stays first and the
	 * other categories follow in the order their first article appears. Example: entries with
	 * category_id 2, 5, 2 and one with none give All=4, category 2=2, category 5=1.
	 */
	private void serviceBound() {
		mCategories.clear();
		Collection<LibraryEntry> l = Arrays.asList(mStoreService.getArticles());
		String[] names=getResources().getStringArray(R.array.newsstand_categories);
		
		HashMap<Integer, Category> categories=new LinkedHashMap<Integer, Category>();
		Category allcats=new Category();
		allcats.id=0;
		allcats.name=names[0];
		// "All" counts every article, including those without a category id.
		allcats.no=l.size();
		categories.put(0, allcats);
		//We walk the array and create the categories
		Iterator<LibraryEntry> it=l.iterator();
		while(it.hasNext()){
			LibraryEntry entry=it.next();
			// Articles without a category_id get -1 and are only counted in "All".
			int catid=entry.json.optInt("category_id", -1);
			if(catid>=0){
				Category c=categories.get(catid);
				if(c==null)
				{
					c=new Category();
					c.id=catid;
					c.name=names[catid];
					c.no=0;
					categories.put(catid, c);
				}
				c.no++;
			}
		}
		mCategories=new Vector<Category>(categories.values());
		// Routed through the override so the menu bar visibility is refreshed with the new counts.
		setListAdapter(mAdapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Rows for empty categories are disabled in getView, so taps on them do nothing.
		if(v.isEnabled()){
			Activity activity=this.getParent();
			// When hosted inside a parent activity, the launch goes through the parent so it
			// receives the result.
			if(activity==null) activity=this;
			Intent i=new Intent(this, MyArticlesListTitleBarActivity.class);
			Category category=(Category) v.getTag();
			i.putExtra("only_category", category.id);
			i.putExtra("index_category_name", category.name);
			activity.startActivityForResult(i, 3);
		}
	}


	private class MyCategoriesAdapter extends BaseAdapter{
		
		public MyCategoriesAdapter() {
			mCategories=new Vector<CategoriesActivity.Category>();
		}
		
		@Override
		public int getCount() {
			return mCategories.size();
		}
		
		@Override
		public Object getItem(int position) {
			return mCategories.elementAt(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			if(convertView==null){
				// Counter is made visible once per inflated view; recycled views keep that state.
				convertView=getLayoutInflater().inflate(R.layout.newsstand_category_item, null);
				convertView.findViewById(R.id.counterText).setVisibility(View.VISIBLE);
			}
			
			TextView nameTv=(TextView) convertView.findViewById(R.id.categoryName);
			ImageView iconIv=(ImageView) convertView.findViewById(R.id.categoryIcon);
			Category c=(Category) getItem(position);
			TextView counterTv=(TextView) convertView.findViewById(R.id.counterText);
			
			nameTv.setText(c.name);
			counterTv.setText(c.no + "");
			if(c.id>=mCategoriesIcon.length())
				iconIv.setImageResource(R.drawable.camera_white_);
			else
				iconIv.setImageDrawable(mCategoriesIcon.getDrawable(c.id));
			// The tag carries the Category read back by onListItemClick.
			convertView.setTag(c);
			
			if(c.no == 0){
				convertView.setEnabled(false);
			}
			
			return convertView;
		}
	}
	
	
	public class StoreServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// Only a local in-process binder can be cast this way.
			mStoreService = ((StoreService.StoreServiceBinder)service).getService();
			serviceBound();
		}
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			mStoreService = null;
		}
	}
}
