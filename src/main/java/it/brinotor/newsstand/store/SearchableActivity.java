/*
 * Receives a search query as an intent and lists matching article titles. For ACTION_SEARCH it
 * queries the store provider synchronously on the calling thread. It fills two parallel vectors
 * from the cursor: titles from column 1 for display, and JSON from column 2 to pass on. Tapping a
 * title, or receiving an ACTION_VIEW intent, forwards that JSON to ArticlesListActivity with
 * index_type 4 and finishes this activity.
 */
package it.brinotor.newsstand.store;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.brinotor.NavActivity;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.common.NewsStandStoreProvider;
import it.brinotor.resources.R;

import java.util.Vector;

/**
 * This activity receives a query as intent and displays search results
 */
@Deprecated
public class SearchableActivity extends NavActivity implements AdapterView.OnItemClickListener {
	
	private final static String TAG = "SEARCHABLEACTIVITY";
	private ListView mListView;
	private ProgressBar mProgress;
	private TextView mError;
	private SearchAdapter mAdapter;
	/**
	 * Parallel to mSearchJsons by position. It is created by the SearchAdapter constructor, not
	 * here, so it exists only after an adapter is built.
	 */
	private Vector<String> mSearchResults;
	private Vector<String> mSearchJsons;
	private String searchKeywords;
	private FrameLayout mContainerView;
	
	public SearchableActivity() {

		super();
		
		searchKeywords = "";
	}
	
	
	@Override
	protected void onCreate(Bundle arg0) {

		super.onCreate(arg0);
		mContainerView = (FrameLayout) getLayoutInflater().inflate(R.layout.live_search_layout, null);
		setContentView(mContainerView);
		mListView = (ListView) findViewById(android.R.id.list);
		mError = (TextView) findViewById(R.id.textView1);
		handleIntent(getIntent());
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {

		setIntent(intent);
		handleIntent(intent);
	}
	
	
	@SuppressWarnings("unused")
	private void handleIntent(Intent intent) {

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String data = intent.getDataString();
			Log.i(TAG, "data = " + data);
			Intent listIntent = new Intent(SearchableActivity.this, ArticlesListActivity.class);
			listIntent.putExtra("index_type", 4); //search
			listIntent.putExtra("article", data);
			startActivity(listIntent);
			SearchableActivity.this.finish();
		}
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

	        searchKeywords = intent.getStringExtra(SearchManager.QUERY);
	        ContentResolver cr = getContentResolver();
	        // Same argument order as the store search: keywords, page "1", page size, token, empty
	        // string.
	        Cursor cursor = cr.query(NewsStandStoreProvider.CONTENT_URI_SEARCH, null, null, new String[] { searchKeywords, "1", "" + StoreConstants.DEFAULT_PER_PAGE, GetToken.GETTOKENINSTANCE.getToken(), "" }, null);
	        
	        if (cursor != null) {
	        	try {
					// The boolean result is ignored; on an empty cursor isAfterLast is true, so
					// the loop below does not run and the list stays empty.
					cursor.moveToFirst();
					// The adapter must be built before the loop because its constructor creates
					// the mSearchResults vector that the loop fills; each new search replaces both
					// vectors.
					mAdapter = new SearchAdapter();
					mSearchJsons = new Vector<String>();
					mListView.setAdapter(mAdapter);
					mListView.setOnItemClickListener(this);
					mListView.setBackgroundColor(Color.WHITE);
					mListView.setCacheColorHint(Color.WHITE);
					while (!cursor.isAfterLast()) {
						String title = cursor.getString(1);
						String data = cursor.getString(2);
						Log.i(TAG, title);
						mSearchResults.add(title);
						mSearchJsons.add(data);
						cursor.moveToNext();
					}
					mAdapter.notifyDataSetChanged();
	        	} finally {
	        		// Runs even if reading a row throws, so the cursor is always closed.
	        		cursor.close();
	        	}
	        }
		}
	}
	
	
	@Override
	protected void onResume() {

		super.onResume();
	}
	
	
	@Override
	protected void onPause() {

		super.onPause();
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	
		Intent listIntent = new Intent(SearchableActivity.this, ArticlesListActivity.class);
		listIntent.putExtra("index_type", 4); //search
		// The clicked position indexes the JSON vector, which was filled in step with the titles
		// shown.
		listIntent.putExtra("article", mSearchJsons.elementAt(position));
		startActivity(listIntent);
		SearchableActivity.this.finish();
	}
	
	
	private class SearchAdapter extends BaseAdapter {
		
		public SearchAdapter() {
			
			mSearchResults = new Vector<String>();
		}

		@Override
		public int getCount() {

			return mSearchResults.size();
		}

		@Override
		public Object getItem(int position) {

			return position > mSearchResults.size() ? null : mSearchResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new row is inflated on every call; convertView is never reused.
			View view = getLayoutInflater().inflate(R.layout.search_result_item, null);
			final String title = (String) getItem(position);
			if (title != null) {
				TextView tv = (TextView) view.findViewById(R.id.SearchResultTitle);
				if (tv != null) {
					tv.setText(title);
				}
			}
			return view;
		}
	}
}
