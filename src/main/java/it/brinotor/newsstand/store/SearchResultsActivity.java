/*
 * Runs store searches and shows their results as a paged article list. handleIntent is reached
 * from onNewIntent and from onActivityResult, which receives the intent that SearchActivity
 * returns after a tap on the fake search bar. For ACTION_SEARCH it starts an asynchronous provider
 * query for page 1. SearchQueryHandler.onQueryComplete parses each row's article JSON into
 * mSearchAdapter and decides whether to show the "more" footer, whose click requests the next
 * page. For ACTION_VIEW it opens one article: the details screen inside the parent StoreActivity,
 * or the reader if the article is already downloaded.
 */
package it.brinotor.newsstand.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.common.NewsStandStoreProvider;
import it.brinotor.newsstand.reader.NewsreaderActivity;
import it.brinotor.resources.R;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends ArticlesListActivity implements View.OnClickListener {

	private final static String TAG = "SearchResultsActivity";
	public static final String REAL_ACTION_SEARCH = "it.brinotor.newsstand.REAL_ACTION_SEARCH";
	/**
	 * Used as the request code for SearchActivity, and also accepted as one of the two result
	 * codes that mean the returned intent should be handled.
	 */
	private static final int SEARCH_REQUEST_CODE = 14;
	/**
	 * The same token starts every query and cancels any pending one in onDestroy.
	 */
	private static final int SEARCH_TOKEN = 12;
	private SearchQueryHandler mQueryHandler;
	private Vector<JSONObject> mSearchResults;
	private ArticlesAdapter mSearchAdapter;
	private String searchKeywords;
	/**
	 * 1-based page of the current search. It is reset to 1 for each new search and incremented by
	 * the "more" footer. onQueryComplete uses it to choose between the no-results alert and a
	 * fresh adapter on page 1, and appending on later pages.
	 */
	private int mSearchCurrentPage;
	private EditText mFakeEditText;

	public SearchResultsActivity() {

		super();
		
		searchKeywords = "";
	}
	@Override
	protected void onCreate(Bundle arg0) {

		super.onCreate(arg0);
		setContentView(R.layout.live_search_layout);
		TextView t = (TextView)findViewById(R.id.titleText);
		if (t!=null) 
			t.setText(R.string.search);
		findViewById(R.id.fakeSearchBar).setOnClickListener(this);
		findViewById(R.id.search_app_icon).setOnClickListener(this);
		findViewById(R.id.search_src_text).setOnClickListener(this);
		findViewById(R.id.search_go_btn).setOnClickListener(this);
		mFakeEditText=(EditText)findViewById(R.id.search_src_text);
		mFakeEditText.setOnClickListener(this);
		
		ContentResolver cr = getContentResolver();
		mQueryHandler = new SearchQueryHandler(cr);
		mSearchCurrentPage = 1;
		mSearchResults = new Vector<JSONObject>();
		mSearchAdapter = new ArticlesAdapter();
		// 0x01 is ListView.TRANSCRIPT_MODE_NORMAL, so the list follows appended rows only when it
		// is already scrolled to the bottom.
		getListView().setTranscriptMode(0x01);
		getListView().setOnItemClickListener(this);
		mMoreArticles.setOnClickListener(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {

		Log.d(TAG, "onNewIntent(): "+intent.getAction());
		setIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String data = intent.getDataString();
			try {
				Log.i(TAG, "data = " + data);
				JSONObject obj = new JSONObject(data);
				obj = obj.getJSONObject("article");
				// If "id" or "magazine" is missing, id stays -1 and magazine stays null, and the
				// download check below still runs with those values.
				long id = -1;
				String magazine = null;
				try {
					id = obj.getLong("id");
					magazine = obj.getString("magazine");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				
				// An article that is not downloaded opens its details as a new activity stacked in
				// the parent's search tab (index 4, "SEARCH"); a downloaded one goes straight to
				// the reader.
				if (!mStoreService.isArticleDownloaded(id)) { 
					Intent detailsIntent = new Intent(getApplicationContext(), ArticleDetailsActivity.class);
					detailsIntent.putExtra("article", obj.toString());
					detailsIntent.putExtra("tab_index_extra", 4);
					detailsIntent.putExtra("tab_activity_id_extra", "SEARCH");
					((StoreActivity)getParent()).pushActivityOn(4, "SEARCH", detailsIntent);
				}
				else {
					Intent newsIntent = new Intent(SearchResultsActivity.this, NewsreaderActivity.class);
					newsIntent.putExtra("ID", id);
					newsIntent.putExtra("magazine", magazine);
					startActivity(newsIntent);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

	    	// The progress footer stays until onQueryComplete removes it.
	    	getListView().addFooterView(mProgressView);
	    	mProgressView.setVisibility(View.VISIBLE);	    	
	    	mSearchAdapter.clearArticles();
	    	setListAdapter(mSearchAdapter);
			mSearchCurrentPage = 1;
			searchKeywords = intent.getStringExtra(SearchManager.QUERY);
			// The selection arguments are ordered keywords, page, page size, token and an empty
			// string. The next-page request in onClick uses the same order.
			mQueryHandler.startQuery(SEARCH_TOKEN, null, NewsStandStoreProvider.CONTENT_URI_SEARCH, null, null, new String[] { searchKeywords, "1", ""+StoreConstants.DEFAULT_PER_PAGE, GetToken.GETTOKENINSTANCE.getToken(), "" }, null);
    	}
	}
	
	@Override
	protected void onStoreServiceConnected() {
		
		super.onStoreServiceConnected();
		// Clears any progress or error footer left over from before the store service was bound.
		getListView().removeFooterView(mProgressView);
		getListView().removeFooterView(mErrorView);
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		setListAdapter(mSearchAdapter);
	}
	
	@Override
	protected void onPause() {

		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		
		// Cancels a query that has not started yet, so a late completion cannot refill the lists
		// cleared below.
		mQueryHandler.cancelOperation(SEARCH_TOKEN);
		mSearchResults.clear();
		mSearchAdapter.clearArticles();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.fakeSearchBar:
			case R.id.search_app_icon:
			case R.id.search_src_text:
			case R.id.search_go_btn:
				// Hides this screen's search bar and the parent's menu bar while SearchActivity is
				// on top; onActivityResult shows them again.
				findViewById(R.id.fakeSearchBar).setVisibility(View.GONE);
				getParent().findViewById(R.id.menuBar).setVisibility(View.GONE);
				Intent intent = new Intent(this, SearchActivity.class);
				startActivityForResult(intent, SEARCH_REQUEST_CODE);
				break;
			default:
				super.onClick(v);
				break;
		}
		// Checked after the switch, so a click on mMoreArticles is first passed to super.onClick
		// by the default branch, and then also loads the next page.
		if (v.equals(mMoreArticles)) {
			
			if (mMoreArticlesProgress != null)
				mMoreArticlesProgress.setVisibility(View.VISIBLE);
			mSearchCurrentPage++;
			mQueryHandler.startQuery(SEARCH_TOKEN, null, NewsStandStoreProvider.CONTENT_URI_SEARCH, null, null, new String[] { searchKeywords, mSearchCurrentPage + "", "" + StoreConstants.DEFAULT_PER_PAGE, GetToken.GETTOKENINSTANCE.getToken(), "" }, null);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Log.d(TAG, "onActivityResult(), req:"+requestCode+", res:"+resultCode);
		// The fake search bar is restored for any request code, but the parent menu bar only for
		// SEARCH_REQUEST_CODE.
		this.findViewById(R.id.fakeSearchBar).setVisibility(View.VISIBLE);
		switch (requestCode) {
			case SEARCH_REQUEST_CODE:
				// Only these two result codes carry an intent to process; any other result, such
				// as a cancelled search, just restores the bars.
				if (resultCode == SEARCH_REQUEST_CODE || resultCode == 28)
					handleIntent(data);
				getParent().findViewById(R.id.menuBar).setVisibility(View.VISIBLE);
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	private class SearchQueryHandler extends AsyncQueryHandler {
		
		public SearchQueryHandler(ContentResolver cr) {
			
			super(cr);
		}
		
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			
			super.onQueryComplete(token, cookie, cursor);
			Vector<JSONObject> addedResults;
			if (cursor != null) {

		    	Activity activity = SearchResultsActivity.this;
		    				
				// An empty first page shows a "no results" alert and clears the lists. An empty
				// later page only means there are no more results.
				if (!cursor.moveToFirst() && mSearchCurrentPage == 1) {
					
					SearchResultsActivity.this.runOnUiThread(new Runnable() {
										
						@Override
						public void run() {
							
					    	AlertDialog.Builder ad = new AlertDialog.Builder(activity);
					    	ad.setTitle(getString(R.string.alert_warning)).setMessage(getString(R.string.alert_no_res_found)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					    		public void onClick(DialogInterface dialog, int id) {
					    			dialog.cancel();					    			
					    		}
					    	});
					    	mSearchResults.clear();
					    	mSearchAdapter.clearArticles();
					    	if (!isFinishing()) {
						    	ad.show();
					    	}
						}
					});
				}
				if (mMoreArticlesProgress != null)
					mMoreArticlesProgress.setVisibility(View.INVISIBLE);
				// The "more" footer is removed before appending and added back below only when
				// another page may exist.
				getListView().removeFooterView(mMoreArticles);
				addedResults = new Vector<JSONObject>();
				while (!cursor.isAfterLast()) {
					
					try {
						// Column 2 holds JSON whose "article" object is the list item; a row that
						// fails to parse is skipped.
						JSONObject article = (new JSONObject(cursor.getString(2)));
						article = article.getJSONObject("article");
						addedResults.add(article);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					cursor.moveToNext();
				}
				cursor.close();
				mSearchResults.addAll(addedResults);
				mSearchAdapter.addArticles(addedResults);
				getListView().removeFooterView(mProgressView);
				// The footer appears when the total count is a non-zero multiple of 25. For
				// example, 25 results show it, 30 do not, and 50 after page 2 show it again.
				if (mSearchAdapter.getCount() != 0 && mSearchAdapter.getCount()%25 == 0) {
					TextView moreLabel = (TextView) mMoreArticles.findViewById(R.id.moreArticles);
					moreLabel.setText(getString(R.string.more_pl_undef));		
					getListView().addFooterView(mMoreArticles);
				}
				
				// Page 1 installs the adapter and echoes the keywords into the fake search field;
				// later pages only refresh the rows already bound.
				if (mSearchCurrentPage == 1) {
					setListAdapter(mSearchAdapter);
					mFakeEditText.setText(searchKeywords);
				}
				else {
					mSearchAdapter.notifyDataSetChanged();
					getListView().refreshDrawableState();
				}
			}		
		}
	}
}
