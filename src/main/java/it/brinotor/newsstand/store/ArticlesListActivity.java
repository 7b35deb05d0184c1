/*
 * Shows a paged list of newsstand articles for one kind of index (top free, category, magazine,
 * nearby or search), where each page is a JSON file whose path the bound StoreService supplies.
 * onResume resets the list and binds the service, and onStoreServiceConnected then requests page
 * 1, first showing a language dialog if no language is set. A cached page can be shown at once,
 * and completed() later appends the downloaded page or replaces it in place. A footer row switches
 * between a spinner, a "more" button and an error row. The sort order is stored per index type in
 * shared preferences, read in onResume and written in onPause.
 */
package it.brinotor.newsstand.store;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.map.MapInfos;
import it.brinotor.map.SavedData;
import it.brinotor.newsstand.reader.NewsreaderActivity;
import it.brinotor.resources.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the StoreService paging listener: completed(), onHttpError() and onException() are the
 * callbacks for each updateIndexPage request.
 */
public class ArticlesListActivity extends StoreListActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		StoreUtils.PaginableRequestListener {
	/** Used to request start of ArticleDetails activity */
	public static final int ARTICLE_DETAILS_REQUEST_CODE = 1;
	/** Used to request start of Languages activity */
	protected static final int LANGUAGES_REQCODE = 1010;
	/** Used to pass the category code to this activity */
	public static final String INDEX_CATEGORY_CODE_EXTRA = "index_category_code";
	/** Used to pass the category name to this activity */
	public static final String INDEX_CATEGORY_NAME_EXTRA = "index_category_name";
	/** Used to pass the magazine name to this activity */
	public static final String INDEX_MAGAZINE_NAME_EXTRA = "index_magazione_name";
	/** Used to pass the articles list to this activity */
	public static final String INDEX_ARTICLES_EXTRA = "index_articles_list";
	/** Used to pass the main index type to this activity */
	public static final String INDEX_TYPE_EXTRA = "index_type";
	/** Used to pass a search result to this activity */
	public static final String INDEX_SEARCH_RESULT_EXTRA = "index_search_result";
	/** Indicates a home page index */
	public static final int INDEX_TYPE_TOPFREE = 1;
	/** Indicates a category index */
	public static final int INDEX_TYPE_CATEGORY = 2;
	/** Indicates a nearby articles index */
	public static final int INDEX_TYPE_NEARBY = 3;
	/** Indicates a search result index */
	public static final int INDEX_TYPE_SEARCH_RESULT = 4;
	/**
	 * Loads like INDEX_TYPE_NEARBY but gets the generic articles title instead of the nearby one.
	 */
	public static final int INDEX_TYPE_NEARBY_FROM_SEARCH = 5;
	public static final int INDEX_TYPE_MAGAZINE = 6;
	/**
	 * setIndexType has no case for this value, so it falls through to the top free index.
	 */
	public static final int INDEX_TYPE_PIN = 7;
	/**
	 * Filled with mType.toString(), so each index type keeps its own order, e.g.
	 * "articles_list_order_for_index_type_TopFree".
	 */
	private static final String ORDER_PREFERENCE = "articles_list_order_for_index_type_%s";
	/**
	 * Sort order values are sent to StoreService as orderBy and stored in preferences, so they
	 * must stay stable.
	 */
	private static final String ORDER_BY_DOWNLOADS = "downloads";
	private static final String ORDER_BY_PROXIMITY = "proximity";
	private static final String ORDER_BY_FRESHNESS = "published_at";
	protected static final String TAG = "ArticlesListActivity";
	/**
	 * Used both to turn total_objects into a page count and to find where a page's rows start in
	 * the adapter.
	 */
	protected static final int ARTICLES_PER_PAGE = 25;

	/** Paths of all the downloaded index pages, by page number */
	protected HashMap<Integer, String> mPagesIndex;
	/**
	 * Recreated in every onResume; the same object is unbound in onPause and again in onDestroy.
	 */
	protected StoreServiceConnection mConnection;
	/**
	 * Null until onServiceConnected and again after a disconnect; every updateIndexes path
	 * dereferences it.
	 */
	protected StoreService mStoreService;
	protected ArticlesAdapter mAdapter;
	protected StoreService.IndexType mType;
	protected int mCategoryCode;
	/**
	 * Current sort order; onClick compares it to the button pressed to skip reloading the same
	 * order.
	 */
	private String orderby = ORDER_BY_DOWNLOADS;
	/**
	 * True once mMoreArticles has replaced the spinner footer; onPause clears it so the footer is
	 * added again after resume.
	 */
	protected boolean isPagingViewAdded = false;
	protected LogoCacheListener mLogoCacheListener;
	/**
	 * Total articles, taken from total_objects of the last parsed page.
	 */
	protected int mArticleNo;
	/**
	 * Page count derived from mArticleNo by rounding up.
	 */
	protected int mPagesNo;
	/**
	 * Highest page received so far; the next "more" request asks for mCurrentPage + 1.
	 */
	protected int mCurrentPage;
	protected LayoutInflater mInflater;
	protected LinearLayout mProgressView;
	protected View mErrorView;
	protected View languagesFooter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsstand_article_layout);
		mInflater = LayoutInflater.from(this);
		mAdapter = new ArticlesAdapter();
		mLogoCacheListener = new LogoCacheListener();

		// Spinner footer built in code, shown while the first page downloads.
		mProgressView = new LinearLayout(this);
		mProgressView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.FILL_PARENT));
		mProgressView.setGravity(Gravity.CENTER);

		mProgressView.setPadding(0, 100, 0, 100);
		mProgressView.setBackgroundColor(Color.WHITE);
		ProgressBar progress = new ProgressBar(this, null,
				android.R.attr.progressBarStyleInverse);
		mProgressView.addView(progress);

		// Error footer; tapping it retries the page that failed and puts the spinner back in its
		// place.
		mErrorView = mInflater.inflate(R.layout.download_error_linear_layout,
				null);
		mErrorView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		mErrorView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// mCurrentPage was not advanced by the failed request, so this asks for the same
				// page again.
				updateIndexes(mCurrentPage + 1, orderby);
				ListView lv = getListView();
				lv.removeFooterView(mErrorView);
				lv.setFooterDividersEnabled(false);
				lv.addFooterView(mProgressView);
				setListAdapter(mAdapter);
			}
		});
		mPagesIndex = new HashMap<Integer, String>();
		mArticleNo = Integer.MAX_VALUE; // don't let it be less than the actual
		mPagesNo = Integer.MAX_VALUE; // number of articles to avoid the more
										// button to disappear
		mCurrentPage = 0;
		getListView().setBackgroundColor(Color.WHITE);
		getListView().setOnItemClickListener(this);
		getListView().setHeaderDividersEnabled(false);
		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

		// The languages button sits inside the more-articles footer and is handled by this
		// activity's onClick.
		mMoreArticles.findViewById(R.id.languagesButton)
				.setOnClickListener(this);

		Intent intent = getIntent();
		// Defaults to 0 when no category is passed.
		mCategoryCode = intent.getIntExtra(INDEX_CATEGORY_CODE_EXTRA, 0);
		setIndexType();
		boolean fromSearch =false;
		if (intent!=null)
			fromSearch = intent.getBooleanExtra("fromSearch", false);
		// When opened from a search, the menu bar and library/map buttons are hidden and a plain
		// back button is shown instead.
		if (fromSearch) {
			Utils.setViewVisibility(this, R.id.newsStandmenuBar, View.GONE);
			Utils.setViewVisibility(this, R.id.backToMyLibrary, View.GONE);
			Utils.setViewVisibility(this, R.id.backToMapButton, View.GONE);
			Utils.setViewVisibility(this, R.id.backToCategory, View.VISIBLE);
			Utils.setViewText(this, R.id.backToCategory,
					R.string.back);
		} else {
			Utils.setViewVisibility(this, R.id.newsStandmenuBar, View.VISIBLE);
			Utils.setViewVisibility(this, R.id.backToMyLibrary, View.VISIBLE);
		}
		Utils.setViewOnClickListener(this, R.id.recentMenuButton, this);
		Utils.setViewOnClickListener(this, R.id.nearbyMenuButton, this);
		Utils.setViewOnClickListener(this, R.id.topDownloadedMenuButton, this);

		// Stays null until the service binding made in onResume connects.
		mStoreService = null;
	}
	
	protected void setViewVisibility(View view, int visibility){
		if (view!=null)
			view.setVisibility(visibility);
	}
	
	/**
	 * Views that are not TextViews are logged and left unchanged, so a layout change does not
	 * crash the screen.
	 */
	protected void setTextViewText(View view, String string){
		if (view!=null){
			try {
				TextView textView = (TextView)view;
				textView.setText(string);
			}catch (ClassCastException e){
				Log.e(TAG, "Error trying to setText on a non TextView");
			}
		}
	}
	
	public String getOrderBy(){
		return orderby;
	}

	/**
	 * Maps INDEX_TYPE_EXTRA to mType and the title; unknown values fall back to the top free
	 * index. The title is set only when the layout has a title view.
	 */
	protected void setIndexType() {
		Intent intent = getIntent();
		int indexType = intent.getIntExtra(INDEX_TYPE_EXTRA,
				INDEX_TYPE_TOPFREE);
		TextView t = (TextView) findViewById(R.id.titleText);

		switch (indexType) {
		// Category and magazine indexes swap the map button for a back button labelled with the
		// parent list's name.
		case INDEX_TYPE_CATEGORY:
			if (t != null)
				setTitle(intent.getStringExtra(INDEX_CATEGORY_NAME_EXTRA));
			mType = StoreService.IndexType.Category;
			setViewVisibility(findViewById(R.id.backToMapButton), View.GONE);
			setTextViewText(findViewById(R.id.backToCategory), getString(R.string.categories));
			setViewVisibility(findViewById(R.id.backToCategory), View.VISIBLE);
			setViewVisibility(findViewById(R.id.backToMyLibrary), View.VISIBLE);
			break;
		case INDEX_TYPE_NEARBY:
			if (t != null)
				setTitle(R.string.near_articles);
			mType = StoreService.IndexType.NearArticles;
			break;
		case INDEX_TYPE_SEARCH_RESULT:
			if (t != null)
				setTitle(R.string.search);
			mType = StoreService.IndexType.Search;
			break;
		case INDEX_TYPE_NEARBY_FROM_SEARCH:
			if (t != null)
				setTitle(R.string.articles);
			mType = StoreService.IndexType.NearArticles;
			break;
		case INDEX_TYPE_MAGAZINE:
			if (t != null)
				setTitle(intent.getStringExtra(INDEX_MAGAZINE_NAME_EXTRA));
			mType = StoreService.IndexType.Magazines;
			setViewVisibility(findViewById(R.id.backToMapButton), View.GONE);
			setTextViewText(findViewById(R.id.backToCategory), getString(R.string.magazines));
			setViewVisibility(findViewById(R.id.backToCategory), View.VISIBLE);
			setViewVisibility(findViewById(R.id.backToMyLibrary), View.VISIBLE);
			break;
		case INDEX_TYPE_TOPFREE:
		default:
			if (t != null)
				t.setText(R.string.newsstandmenu);
			mType = StoreService.IndexType.TopFree;
			break;
		}
	}

	@Override
	protected void onResume() {
		// Extents are read before any request, so a proximity order saved earlier can find a map
		// center.
		readCurrentExtents();
		SharedPreferences preferences = getSharedPreferences(
				"BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		String key = String.format(ORDER_PREFERENCE, mType.toString());
		orderby = preferences.getString(key, ORDER_BY_DOWNLOADS);
		int id;
		// Checks the radio button matching the restored order; any unknown stored value selects
		// top downloaded.
		if (ORDER_BY_PROXIMITY.equals(orderby))
			id = R.id.nearbyMenuButton;
		else
			if(ORDER_BY_FRESHNESS.equals(orderby))
				id = R.id.recentMenuButton;
			else
				id = R.id.topDownloadedMenuButton;
		RadioButton v = (RadioButton) findViewById(id);
		if (v!=null)
			v.setChecked(true);
		// The old adapter is emptied and replaced, and the page counter and the shown pages reset,
		// so resuming always reloads from page 1 once the service binds.
		mAdapter.clearArticles();
		super.onResume();
		mAdapter = new ArticlesAdapter();
		mCurrentPage = 0;
		mPagesIndex.clear();

		mConnection = new StoreServiceConnection();
		// Bound on the application context so the unbind in onPause, which also uses it, matches
		// this binding.
		if (!getApplicationContext().bindService(
				new Intent(this, StoreService.class), mConnection,
				BIND_AUTO_CREATE))
			Log.e(TAG, "Error binding StoreService");
		// Search indexes never load pages in updateIndexes, so no spinner is added for them.
		if (mType != StoreService.IndexType.Search) {
			getListView().setFooterDividersEnabled(false);
			getListView().addFooterView(mProgressView);
		}
		setListAdapter(mAdapter);
	}
	
	/**
	 * Used when the sort order changes; it resets the rows and the page counter but leaves the
	 * footers and mPagesIndex as they are.
	 */
	private  void clearAndSetAdapter(){
		mAdapter.clearArticles();
		mAdapter = new ArticlesAdapter();
		mCurrentPage = 0;
		setListAdapter(mAdapter);
	}

	/**
	 * First load after binding; with no language settings, loading waits until the dialog's
	 * onDone.
	 */
	protected void onStoreServiceConnected() {
		if (!StoreUtils.hasLanguageSettings(this)) {
			NewsStandLanguageDialog dialog = new NewsStandLanguageDialog(this,
					false) {
				@Override
				protected void onDone() {
					super.onDone();
					updateIndexes(1, orderby);
					resumeLogoCacheUpdateListener();
				}
			};
			dialog.show();
		} else {
			updateIndexes(1, orderby);
			resumeLogoCacheUpdateListener();
		}
	}

	/**
	 * For types other than nearby, a cached page is shown and recorded at once, and mCurrentPage
	 * moves from 0 to 1 so "more" asks for page 2. Nearby pages are never taken from the cache,
	 * and the page entry is removed so completed() appends the download as new. Search indexes
	 * send no request.
	 */
	private void updateIndexes(int page, String orderBy, int centerX,
			int centerY, float radius) {
		if (mType != StoreService.IndexType.Search) {
			if (mType != StoreService.IndexType.NearArticles) {
				String path = mStoreService.getCachedIndexPage(mType,
						mCategoryCode, orderBy, page);
				if (path != null) {
					mPagesIndex.put(page, path);
					addArticles(page, path);
					if (mCurrentPage == 0)
						++mCurrentPage;
				}
			} else {
				mPagesIndex.remove(page);
			}
			// Always asks for a fresh copy; the result arrives through completed(), onHttpError()
			// or onException().
			mStoreService.updateIndexPage(mType, mCategoryCode, page, centerX,
					centerY, radius, orderBy, this);
		}

	}
	
	/**
	 * Center and radius come from intent extras and are -1 when absent. Proximity order with no
	 * center uses the middle of the saved extents, e.g. west 100 and east 300 give centerX 100 +
	 * 200 / 2 = 200. With no extents it falls back to downloads order for this request only, and
	 * orderby keeps its value.
	 */
	private void updateIndexes(int page, String orderBy) {
		Intent intent = getIntent();
		int centerX = intent.getIntExtra("centerX", -1);
		int centerY = intent.getIntExtra("centerY", -1);
		float radius = intent.getFloatExtra("radius", -1);
		if (orderBy.equals(ORDER_BY_PROXIMITY) && (centerX == -1 && centerY == -1)) {
			if (extents != null) {
				centerX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
				centerY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
			} else {
				orderBy = ORDER_BY_DOWNLOADS;
			}
		}
		updateIndexes(page, orderBy, centerX, centerY, radius);
	}
	
	/**
	 * Requests page 1 in downloads order.
	 */
	private void updateIndexes(int page) {
		updateIndexes(1, ORDER_BY_DOWNLOADS);
	}

	protected void resumeLogoCacheUpdateListener() {
		mStoreService.setLogoCacheUpdateListener(mLogoCacheListener);
	}

	protected StoreService getStoreService() {
		return mStoreService;
	}

	/**
	 * All three footers are removed so onResume and updatePaging can add them again without
	 * duplicates.
	 */
	@Override
	protected void onPause() {
		getListView().removeFooterView(mProgressView);
		getListView().removeFooterView(mErrorView);
		getListView().removeFooterView(mMoreArticles);
		isPagingViewAdded = false;
		super.onPause();
		if (mStoreService != null) {
			mStoreService.setLogoCacheUpdateListener(null);
		}
		// unbindService throws IllegalArgumentException when the connection is not bound; this is
		// logged and ignored.
		try {
			Log.i(TAG, "StoreService unbound");
			getApplicationContext().unbindService(mConnection);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Error unbinding StoreService");
		}
		SharedPreferences preferences = getSharedPreferences(
				"BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		String key = String.format(ORDER_PREFERENCE, mType.toString());
		// Saves the order under the same per-type key that onResume reads.
		preferences.edit().putString(key, orderby).commit();
	}

	@Override
	protected void onDestroy() {
		// Unbinds again through the activity context; any exception, such as the connection
		// already being unbound, is ignored.
		super.onDestroy();
		try {
			unbindService(mConnection);
		} catch (Exception e) {
			Log.w(TAG, "Error unbinding StoreService");
		}
	}
	
	/**
	 * The error footer is shown unless the parent is exactly StoreActivity and its
	 * checkConnection() returns false. Only that exact class is checked, so subclasses count as
	 * other parents.
	 */
	private void handleError() {
		Activity group = getParent();
		if (group==null || !group.getClass().equals(StoreActivity.class) || ((StoreActivity) getParent()).checkConnection() ){
			Log.e(TAG, "handleError()");
			ListView listView = getListView();
			listView.removeFooterView(mProgressView);
			hideMoreArticle();
			listView.addFooterView(mErrorView);
			// The adapter is set again after the footers change so the list shows the new footer.
			setListAdapter(mAdapter);
		}
	}
	
	@Override
	public void onHttpError(int errorCode, String errorDescription) {
		handleError();
	}

	@Override
	public void onException(Exception exception) {
		handleError();
	}

	/**
	 * Service callback for a finished page. A page already recorded with a different path is
	 * reloaded in place, the same path changes nothing, and a new page is appended. E.g. cached
	 * page 2 from path A, then a download at path B, rewrites rows 25 to 49.
	 */
	public void completed(int pageNo, String path) {
		Log.i(TAG, "completed(), pageNo: " + pageNo + " , path: " + path);
		if (mMoreArticlesProgress != null) {
			mMoreArticlesProgress.setVisibility(View.GONE);
		}
		if (pageNo > mCurrentPage) {
			mCurrentPage = pageNo;
		}
		String oldPath;
		if (mPagesIndex.containsKey(pageNo)
				&& ((oldPath = mPagesIndex.get(pageNo)) != null)) {
			if (oldPath.compareTo(path) != 0) {
				updateArticles(pageNo, path);
			}
		} else {
			mPagesIndex.put(pageNo, path);
			addArticles(pageNo, path);
		}
		// With total_objects 0, mPagesNo becomes 0, so page 1 already passes pageNo > mPagesNo and
		// the empty message shows.
		if (pageNo>mPagesNo && mArticleNo==0) {
			View v = findViewById(R.id.no_articles_available);
			if (v!=null)
				v.setVisibility(View.VISIBLE);
		}
	}

	protected void hideMoreArticle() {
		View v = mMoreArticles.findViewById(R.id.moreArticlesRe);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
		v = mMoreArticles.findViewById(R.id.separtor);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	protected void showMoreArticles() {
		View v = mMoreArticles.findViewById(R.id.moreArticlesRe);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
		v = mMoreArticles.findViewById(R.id.separtor);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On the first page, the spinner footer is replaced by the more-articles footer. Its label
	 * shows how many articles the next page adds, capped to a page: total 60 with 50 shown gives
	 * 10, and with 25 shown it gives 35, capped to 25. The last page hides the button.
	 */
	private void updatePaging(int pageNo) {
		if (!isPagingViewAdded) {
			isPagingViewAdded = true;
			getListView().removeFooterView(mProgressView);
			getListView().setFooterDividersEnabled(true);
			getListView().addFooterView(mMoreArticles);
			setListAdapter(mAdapter);
		}
		if (pageNo < mPagesNo) {
			TextView moreLabel = (TextView) mMoreArticles
					.findViewById(R.id.moreArticles);
			// mArticleNo is MAX_VALUE until a page is parsed, but callers parse a page before
			// calling here.
			int articlesLeft = mArticleNo - mAdapter.getCount();
			if (articlesLeft > ArticlesListActivity.ARTICLES_PER_PAGE)
				articlesLeft = ArticlesListActivity.ARTICLES_PER_PAGE;
			moreLabel.setText(String.format(getString(R.string.more_pl),
					articlesLeft));
			mAdapter.notifyDataSetChanged();
			getListView().refreshDrawableState();
			showMoreArticles();
		} else if (pageNo == mPagesNo) {
			mAdapter.notifyDataSetChanged();
			getListView().refreshDrawableState();
			hideMoreArticle();
		}
	}

	/**
	 * Reads the whole file and parses it, updates the totals, then overwrites that page's rows
	 * through the adapter. A missing total_objects reads as 0, which leaves the rows unchanged.
	 * Read and parse errors are printed and the list stays as it was.
	 */
	private void updateArticles(int pageNo, String path) {
		Log.i(TAG, "updateArticles(): pageNo: " + pageNo + " , path: " + path
				+ ", mArticleNo: " + mArticleNo);
		try {
			File f = new File(path);
			FileInputStream fis = new FileInputStream(f);
			byte[] buffer = new byte[(int) f.length()];
			fis.read(buffer);
			fis.close();
			String json = new String(buffer);
			JSONObject result = new JSONObject(json);
			mArticleNo = result.optInt("total_objects");
			// Rounds up: 60 articles give 60 / 25 = 2 with remainder 10, so 3 pages.
			mPagesNo = mArticleNo / ARTICLES_PER_PAGE;
			if (mArticleNo % ARTICLES_PER_PAGE > 0)
				++mPagesNo;
			JSONArray articles = result.optJSONArray("articles");
			if (articles != null && mArticleNo != 0) {
				mAdapter.updateArticles(pageNo, articles);
				updatePaging(pageNo);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same parsing as updateArticles, but the page's rows are appended instead of written at the
	 * page offset. Any exception is printed and leaves the list unchanged.
	 */
	private void addArticles(int pageNo, String path) {
		Log.i(TAG, "addArticles(), pageNo: " + pageNo + " , path: " + path
				+ ", mArticleNo: " + mArticleNo);
		try {
			File f = new File(path);
			FileInputStream fis = new FileInputStream(f);
			byte[] buffer = new byte[(int) f.length()];
			fis.read(buffer);
			fis.close();
			String json = new String(buffer);
			JSONObject result = new JSONObject(json);
			mArticleNo = result.optInt("total_objects");
			mPagesNo = mArticleNo / ARTICLES_PER_PAGE;
			if (mArticleNo % ARTICLES_PER_PAGE > 0)
				++mPagesNo;
			JSONArray articles = result.optJSONArray("articles");
			if (articles != null && mArticleNo != 0) {
				mAdapter.addArticles(articles);
				updatePaging(pageNo);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The row tag is the article JSON that getView stored. A missing id or magazine leaves -1 or "
	 * ". An article that is not downloaded opens its details, and one already downloaded opens in
	 * the reader.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowId) {
		JSONObject obj = (JSONObject) view.getTag();
		if (obj != null) {
			long id = -1;
			String magazine = " ";
			try {
				id = obj.getLong("id");
				magazine = obj.getString("magazine");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (!mStoreService.isArticleDownloaded(id)) {
				Intent intent = new Intent(getApplicationContext(),
						ArticleDetailsActivity.class);
				intent.putExtra("article", obj.toString());
				StoreActivity storeActivity = getStoreActivity();
				Intent myIntent = getIntent();
				int index = -1;
				String activityId = "";
				if (myIntent!=null){
					index = myIntent.getIntExtra("tab_index_extra", -1);
					activityId = myIntent.getStringExtra("tab_activity_id_extra");
				}
				// Inside a StoreActivity tab with tab extras, the details screen is pushed into
				// the same tab; otherwise it starts for a result handled in onActivityResult.
				if (storeActivity != null && index>=0 && activityId!=null) {
					intent.putExtra("tab_index_extra", index);
					intent.putExtra("tab_activity_id_extra", activityId);
					storeActivity.pushActivityOn(index, activityId, intent);
				} else
					startActivityForResult(intent, ARTICLE_DETAILS_REQUEST_CODE);
			} else {
				Intent newsIntent = new Intent(this, NewsreaderActivity.class);
				newsIntent.putExtra("ID", id);
				newsIntent.putExtra("magazine", magazine);
				startActivity(newsIntent);
			}
		}
	}
	
	/**
	 * Returns null when there is no parent or the parent is not a StoreActivity.
	 */
	private StoreActivity getStoreActivity(){
		StoreActivity storeActivity = null;
		try{
			storeActivity = (StoreActivity) getParent();
		}catch (ClassCastException e) {
		}
		return storeActivity;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes 12 and 13 from the details screen are passed to the parent, or to this
		// activity, which then finishes. Any other details or languages result that equals
		// RESULT_OK empties the list. Other request codes are ignored.
		switch(requestCode){
		case ARTICLE_DETAILS_REQUEST_CODE:
			switch (resultCode) {
			case 12:
			case 13:
				Activity activity = getParent();
				if (activity==null)
					activity=this;
				activity.setResult(resultCode);
				activity.finish();
				return;
			}
			break;
		case LANGUAGES_REQCODE:
			break;
		default:
			return;
		}
		switch (resultCode) {
		case RESULT_OK:
			mAdapter.clearArticles();
			break;
		}
	}

	/**
	 * Titles go to the layout's titleText view rather than the window title.
	 */
	public void setTitle(int titleId) {
		setTitle(getString(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		TextView titleView = (TextView) findViewById(R.id.titleText);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * activityToFinish is the parent StoreActivity when there is one, so back closes the whole tab
	 * host.
	 */
	public void onClick(View v) {
		StoreActivity storeActivity = null;
		Activity activityToFinish = this;
		try{
			storeActivity = (StoreActivity) getParent();
		    if (storeActivity!=null)
				activityToFinish = storeActivity;
		}catch (ClassCastException e) {
		}
		switch (v.getId()) {
		case R.id.languagesButton: {
			Intent languagesIntent = new Intent(this, Languages.class);
			startActivityForResult(languagesIntent, LANGUAGES_REQCODE);
			break;
		}
		case R.id.recentMenuButton: {
			// The sort buttons reload only when the order actually changes.
			if (orderby!=ORDER_BY_FRESHNESS)
				getRecentlyAddedArticles();
			break;
		}
		case R.id.nearbyMenuButton:
			if (orderby!=ORDER_BY_PROXIMITY)
				getNearbyArticles();
			break;
		case R.id.topDownloadedMenuButton:
			if (orderby!=ORDER_BY_DOWNLOADS)
				getTopDownloadedArticles();
			break;
		// Shows the footer spinner until completed() hides it, then asks for the page after the
		// highest one received.
		case R.id.newsstandMoreArticles:
			if (mMoreArticlesProgress != null) {
				mMoreArticlesProgress.setVisibility(View.VISIBLE);
			}
			updateIndexes(mCurrentPage + 1, orderby);
			break;
		case R.id.backToCategory:
			if (storeActivity != null) {
				switch (mType) {
				// Pops the tab stack back to the magazine list in tab 2 or the category list in
				// tab 1; other types just finish.
				case Magazines:
					storeActivity.popActivityFrom(2, "MAGAZINE");
					break;
				case Category:
					storeActivity.popActivityFrom(1, "CATEGORY");
					break;
				default:
					activityToFinish.finish();
					break;
				}
			} else
				activityToFinish.finish();
			break;
		default:
			// Buttons not handled here go to the superclass.
			super.onClick(v);
			break;
		}
	}

	/**
	 * Clears the rows and reloads from page 1 in freshness order.
	 */
	private void getRecentlyAddedArticles() {
		Utils.setViewVisibility(this, R.id.no_articles_available, View.GONE);
		clearAndSetAdapter();
		orderby = ORDER_BY_FRESHNESS;
		updateIndexes(1, ORDER_BY_FRESHNESS);
	}

	/**
	 * Clears the rows and reloads from page 1 in downloads order.
	 */
	private void getTopDownloadedArticles() {
		Utils.setViewVisibility(this, R.id.no_articles_available, View.GONE);
		clearAndSetAdapter();
		orderby = ORDER_BY_DOWNLOADS;
		updateIndexes(1);
	}

	/**
	 * Map bounds from saved state; stays null until readCurrentExtents finds a saved state.
	 */
	private MapInfos extents;

	/**
	 * If no saved state is read, any extents read earlier are kept.
	 */
	private void readCurrentExtents() {
		SavedData savedData = new SavedData("Marine_EuropeHD");
		if (savedData.stateReaded()) {
			extents = new MapInfos();
			extents.setWest(savedData.west);
			extents.setNorth(savedData.north);
			extents.setEast(savedData.east);
			extents.setSouth(savedData.south);
		}
	}

	/**
	 * Works out the center itself and passes radius -1, then calls the five-argument updateIndexes
	 * directly. With no extents the center stays at -1 and there is no fallback to downloads
	 * order.
	 */
	private void getNearbyArticles() {
		Utils.setViewVisibility(this, R.id.no_articles_available, View.GONE);
		if (extents == null)
			readCurrentExtents();
		int centerX = -1;
		int centerY = -1;
		if (extents != null) {
			centerX = extents.getWest() + (extents.getEast() - extents.getWest())
			/ 2;
			centerY = extents.getSouth()
			+ (extents.getNorth() - extents.getSouth()) / 2;
		}
		clearAndSetAdapter();
		orderby = ORDER_BY_PROXIMITY;
		updateIndexes(1, orderby, centerX, centerY, -1);
		Log.e(TAG, "getting nearby " + centerX + " cY "
				+ centerY);
	}

	/**
	 * Starts the first load as soon as the service is bound, and clears mStoreService if the
	 * service disconnects.
	 */
	private class StoreServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "StoreService bound");
			mStoreService = ((StoreService.StoreServiceBinder) service)
					.getService();
			onStoreServiceConnected();
		}

		public void onServiceDisconnected(ComponentName componentName) {
			Log.i(TAG, "Service disconnected");
			mStoreService = null;
		}

	}

	/**
	 * Redraws the rows when a logo arrives so getView can take it from the cache; errors are
	 * ignored and the placeholder stays.
	 */
	private class LogoCacheListener implements
			LogoCache.LogoCacheUpdateListener {

		public void onCacheUpdated(String guid) {
			mAdapter.notifyDataSetChanged();
		}

		public void onException(Exception e) {
		}

		public void onError(int errorCode, String errorDescription) {
		}
	}

	public class ArticlesAdapter extends BaseAdapter {
		/**
		 * Holds each entry's inner "article" object in page order, so row i is on page i / 25 + 1.
		 */
		private Vector<JSONObject> mArticles = new Vector<JSONObject>();

		public ArticlesAdapter() {

		}

		public ArticlesAdapter(Vector<JSONObject> articles) {
			this();
			mArticles = new Vector<JSONObject>(articles);
		}

		/**
		 * Writes a page at its offset, e.g. page 3 starts at row (3 - 1) * 25 = 50. Rows beyond
		 * the end are appended, and skipped entries leave their slot unchanged.
		 */
		public void updateArticles(int pageNo, JSONArray articlesArray) {
			final int startIndex = (pageNo - 1) * ARTICLES_PER_PAGE;

			for (int i = 0; i < articlesArray.length(); ++i) {
				JSONObject top = articlesArray.optJSONObject(i);
				if (top == null) {
					Log.e(TAG, "Error getting an article from json, index "
							+ i);
					continue;
				}
				JSONObject article = top.optJSONObject("article");
				if (article == null) {
					Log.e(TAG, "Error getting an article from json, index "
							+ i);
					continue;
				}

				int index = startIndex + i;
				if (index >= mArticles.size())
					mArticles.add(article);
				else
					mArticles.set(index, article);
			}
			notifyDataSetChanged();
		}

		/**
		 * Vector.setSize pads with nulls or truncates; getView leaves null rows unfilled.
		 */
		public void setArticlesNo(int articlesNo) {
			mArticles.setSize(articlesNo);
			notifyDataSetChanged();
		}

		/**
		 * Replaces the backing vector with the caller's instance.
		 */
		public void setArticles(Vector<JSONObject> articles) {
			mArticles.clear();
			mArticles = articles;
		}

		public void addArticles(Vector<JSONObject> articles) {
			mArticles.addAll(articles);
		}

		/**
		 * Unwraps each entry's "article" object and skips entries without one.
		 */
		public void addArticles(JSONArray articlesArray) {
			for (int i = 0; i < articlesArray.length(); ++i) {
				JSONObject top = articlesArray.optJSONObject(i);
				if (top == null) {
					Log.e(TAG, "Error getting an article from json, index "
							+ i);
					continue;
				}
				JSONObject article = top.optJSONObject("article");
				if (article == null) {
					Log
							.e(TAG, "Error getting an article from json, index "
									+ i);
					continue;
				}
				mArticles.add(article);
			}
			notifyDataSetChanged();
		}

		/**
		 * Invalidated rather than changed, so the list drops its current rows.
		 */
		public void clearArticles() {
			mArticles.clear();
			notifyDataSetInvalidated();
		}

		public int getCount() {
			return mArticles == null ? 0 : mArticles.size();
		}

		public Object getItem(int position) {
			return position > mArticles.size() ? null : mArticles.get(position);
		}

		/**
		 * Parsing through BigInteger accepts an id stored as a number or a string; longValue keeps
		 * the low 64 bits. Returns -1 when there is no id.
		 */
		public long getItemId(int position) {
			JSONObject jobj = (JSONObject) getItem(position);
			if (jobj != null) {
				Object oid = jobj.opt("id");
				if (oid != null) {
					BigInteger bigId = new BigInteger(oid.toString());
					return bigId.longValue();
				}
			}
			return -1L;
		}

		/**
		 * Recycles convertView and fills it from the article. Rows with one review or one download
		 * use singular strings. The logo comes from the service's cache, with a placeholder until
		 * it arrives. The article is stored as the tag for onItemClick.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.articles_list_item,
						null);
			}

			TextView titleTv = (TextView) convertView
					.findViewById(R.id.articleTitle);
			TextView authorTv = (TextView) convertView
					.findViewById(R.id.articleAuthor);
			TextView reviewsTv = (TextView) convertView
					.findViewById(R.id.articleReviews);
			TextView downloadsTv = (TextView) convertView
					.findViewById(R.id.articleDownloads);
			RatingBar ratingBar = (RatingBar) convertView
					.findViewById(R.id.articleRatingBar);
			ImageView logoIv = (ImageView) convertView
					.findViewById(R.id.magazineLogo);
			JSONObject article = (JSONObject) getItem(position);
			if (article != null) {
				String title = article.optString("name", "Title");
				titleTv.setText(title);
				String author = article.optString("author", "Author");
				authorTv.setText(author);
				double rating = article.optDouble("average_rating", 0);
				ratingBar.setRating((float) rating);
				int reviews = article.optInt("reviews_count", 0);
				if (reviews == 1) {
					reviewsTv.setText(R.string.review1);
				} else {
					reviewsTv.setText(reviews + " "
							+ getString(R.string.reviews));
				}
				int downloads = article.optInt("downloads", 0);
				if (downloads == 1) {
					downloadsTv.setText(R.string.download1);
				} else {
					downloadsTv.setText(getString(R.string.downloads,
							downloads));
				}
				String logoName = article.optString("publisher_logo_url");
				Bitmap logo = null;

				if (logoName != null) {
					logo = mStoreService.getMagazineLogo(logoName);
				}
				if (logo != null) {
					logoIv.setImageBitmap(logo);
				} else {
					logoIv.setImageResource(R.drawable.camera_white_);
				}
				convertView.setTag(article);
			}

			return convertView;
		}

	}

}
