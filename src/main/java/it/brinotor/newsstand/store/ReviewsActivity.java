/*
 * Shows the paged reviews of one article in a list, filling it from JSON files whose paths a bound
 * StoreService hands over. Once the service connects, a cached first page, if there is one, is
 * shown at once while a fresh download is requested. Each download reports back through completed,
 * onException or onHttpError. addReviews parses a page file, replaces that page's rows and any
 * later ones, records the path, and refreshes the header rating and the footer. The footer swaps
 * among three views: a spinner while loading, an error row that retries on tap, and a "see more"
 * row that loads the next page.
 */
package it.brinotor.newsstand.store;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsActivity extends TranslucentListActivity implements StoreUtils.PaginableRequestListener {

	private static final String TAG = ReviewsActivity.class.getSimpleName();
	private View mErrorView;
	private View foot;

	private ReviewsListAdapter mAdapter;
	private LinearLayout mProgressView;

	/**
	 * Highest page requested so far, starting at 1; the retry row and the "see more" row both
	 * request this page.
	 */
	private int mPageNumber = 1;
	private int article_id;
	private StoreService mStoreService;
	private final StoreServiceConnection mConnection = new StoreServiceConnection();
	/**
	 * Paths of the page files already shown; completed skips any path in here. It is created in
	 * onServiceConnected, so it stays null until the service binds.
	 */
	private Vector<String> paths;
	private View head;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getListView());
		// Is -1 when the caller passes no count, and then the count is left out of the title.
		int reviewsNumber =  getIntent().getIntExtra("reviewsNumber", -1);
		

		final TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if (handler != null) {
			handler.setBackButton(R.string.back, new View.OnClickListener() {

				public void onClick(View v) {
					finish();
				}
			});
			if (reviewsNumber==-1){
				handler.setTitle(R.string.reviews);
			} else {
				handler.setTitle(getString(R.string.reviews)+" ("+reviewsNumber+")");
			}
			handler.closeHandler();
		}

		// Is -1 when no article id extra is given; that value is still passed to the service
		// unchanged.
		article_id = getIntent().getIntExtra("articleId", -1);
		Log.i(TAG, "article id = "+article_id);
		
		foot = getLayoutInflater().inflate(R.layout.reviews_footer_item, null);
		getListView().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.newsstand_darkestgray)));
		getListView().setCacheColorHint(0);
		mProgressView = new LinearLayout(this);
		mProgressView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		mProgressView.setGravity(Gravity.CENTER_HORIZONTAL);
		ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
		mProgressView.addView(bar);
		mErrorView = getLayoutInflater().inflate(R.layout.download_error_linear_layout, null);
		mErrorView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		// Retry asks for the current page again and puts the spinner back in place of the error
		// row and the "see more" row.
		mErrorView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mStoreService.updateIndexPage(StoreService.IndexType.ReviewsByArticle, article_id, mPageNumber, -1, -1, "downloads", ReviewsActivity.this);
				ListView lv = getListView();
				lv.removeFooterView(mErrorView);
				lv.removeFooterView(foot);
				lv.addFooterView(mProgressView);
				setListAdapter(mAdapter);				
			}
		});
		mAdapter = new ReviewsListAdapter();
		// The spinner is the first footer, so it shows until a page arrives or the request fails.
		getListView().addFooterView(mProgressView);
		head = getLayoutInflater().inflate(R.layout.reviews_header_item, null);
		getListView().addHeaderView(head);
		setListAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();		
		// Binds only while no service is held; onServiceConnected then loads page 1. onDestroy
		// ignores any exception thrown while unbinding.
		if (mStoreService == null) {			
			getApplicationContext().bindService(new Intent(this, StoreService.class), mConnection, BIND_AUTO_CREATE);		
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			getApplicationContext().unbindService(mConnection);
		}catch (Exception e) {}
	}

	/**
	 * Reads the whole file into a buffer sized by the file's length. A missing file has length 0,
	 * so the string is empty, JSON parsing throws, and the page is skipped.
	 */
	private void addReviews(int pageNo, String path) {	

		File f = new File(path);
		byte[] buffer = new byte[(int) f.length()];
		try {
			FileInputStream fis = new FileInputStream(f);
			fis.read(buffer);
			fis.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String json = new String(buffer);
		Log.i(TAG, json);
		try {
			JSONObject j = new JSONObject(json);
			JSONArray jArray = j.optJSONArray("reviews");
			Vector<JSONObject> tmp = new Vector<JSONObject>();
			// A response without a "reviews" array leaves jArray null, and then nothing is added.
			for (int i = 0; jArray != null && i < jArray.length(); i++) {
				JSONObject review = jArray.optJSONObject(i);					
				tmp.add(review);					
				}
			// An empty page changes nothing: the rows, paths, header and footer all keep their
			// current state.
			if (tmp.size()>0){
				Log.e(TAG, "progress view = null"+(mProgressView == null));
				
				//in caso di aggiornamento in background cancello le recensioni dallo stesso path (se ce ne sono)
				//(è un esempio "artOrd_1_userId" infatti conterrà il nomero di pagina)
				for (Iterator<String> it = paths.iterator(); it.hasNext();){
					String p = it.next();
					// For article 42 and page 2, the substring checked is 42_2_, so an older path
					// for the same page is dropped before the new one is recorded.
					if (p.contains(article_id+"_"+pageNo+"_")){
						it.remove();
					}
				}
				// Removes every row tagged with this page or a later one and keeps in init the
				// first removed position. Because rows stay ordered by page, the new rows go back
				// in at that spot. For example, with pages 1 and 2 loaded (50 rows), a refreshed
				// page 1 gives init 0: all 50 rows are removed and 25 new rows are inserted at
				// positions 0 to 24. If no row matches, init stays -1 and the rows are appended.
				int init=-1;
				for(int i=0;i<mAdapter.reviews.size();i++){
					if (mAdapter.reviews.elementAt(i).index>=pageNo){
						if (init==-1){init = i;}						
						mAdapter.reviews.removeElementAt(i);
						i--;
					}
				}
				for(int k=0;k<tmp.size();k++){
					if (init!=-1){
						mAdapter.reviews.insertElementAt(new IndexedJSONObject(pageNo, tmp.elementAt(k)),init+k);
					} else {
						mAdapter.reviews.add(new IndexedJSONObject(pageNo, tmp.elementAt(k)));
					}
				}
				paths.add(path);
				// optInt gives 0 when the count is missing, and a count of 0 hides the "see more"
				// row.
				int reviewsCount = j.optInt("reviews_count");
				setHeaderView(j);
				setFooterView(reviewsCount);
				mAdapter.notifyDataSetChanged();	
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}				
	}

	
	/**
	 * Adapter over rows that each pair a review object with the page it came from; isEnabled
	 * returns false, so no row can be selected.
	 */
	private class ReviewsListAdapter extends BaseAdapter {
		
		private Vector<IndexedJSONObject> reviews;

		public ReviewsListAdapter() {
			reviews = new Vector<IndexedJSONObject>();
		}

		@Override
		public int getCount() {
			return reviews.size();
		}

		@Override
		public Object getItem(int position) {
			return (position > reviews.size() ? null : reviews.get(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.reviews_article_item, null);
			}
			// Alternates two background colours by row position.
			if (position % 2 == 0) {
				convertView.findViewById(R.id.ReviewsArticleLL).setBackgroundResource(R.color.newsstand_dkgray);
			} else {
				convertView.findViewById(R.id.ReviewsArticleLL).setBackgroundResource(R.color.newsstand_ltgray);
			}
			TextView title = (TextView) convertView.findViewById(R.id.ReviewsItemTitleTextView);
			IndexedJSONObject ij = (IndexedJSONObject) getItem(position);
			JSONObject j1 = ij.object;
			// Review fields sit under "product_review". A literal "null" title or review becomes
			// empty before it is URL-decoded.
			JSONObject j = j1.optJSONObject("product_review");
			String tit = j.optString("title");
			if (tit.equals("null")){tit="";}			
			try {
				// A malformed encoding leaves the raw title as it is, whereas for the review text
				// below it blanks the text.
				tit = URLDecoder.decode(tit, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IllegalArgumentException e2){
				e2.printStackTrace();
			}
			title.setText(String.format("%d. %s", position+1, tit));
			
			RatingBar ratingBar = ((RatingBar) convertView.findViewById(R.id.ReviewsItemRatingBar));
			ratingBar.setRating(j.optInt("rate"));
			TextView writtenBy = ((TextView) convertView.findViewById(R.id.ReviewsItemWrittenByTextView));
			String dateStr = j.optString("updated_at");
			// Keeps the date part before "T" and reverses its dash-separated fields, so yyyy-mm-dd
			// becomes dd-mm-yyyy.
			String[] s1 = dateStr.split("T")[0].split("-");
			String s2="";
			for(int i=s1.length-1;i>=0;i--){
				if (i!=s1.length-1){
					s2 += "-" +s1[i];
				} else {
					s2 += s1[i];
				}
			}
			
			writtenBy.setText(String.format(getString(R.string.written_by_on_date), j.optString("nickname"), s2));
			TextView reviewText = ((TextView) convertView.findViewById(R.id.ReviewsItemreviewTextView));
			String rev = j.optString("review");
			if (rev.equals("null")){rev="";}
			try {
				rev = URLDecoder.decode(rev, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e2){
				e2.printStackTrace();
				rev="";
			}
			reviewText.setText(rev);
			convertView.setTag(j);
			return convertView;
		}		
	}
	
	@Override
	public void completed(int pageNo, String path) {
		if (!paths.contains(path)){
			addReviews(pageNo, path);
		}
	}	
	
	private class StoreServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Resets paths and shows the cached page 1 before requesting a fresh copy; a download
			// that arrives under a path not yet shown replaces those rows through addReviews.
			mStoreService = ((StoreService.StoreServiceBinder)service).getService();
			paths = new Vector<String>();
			String path = mStoreService.getCachedIndexPage(StoreService.IndexType.ReviewsByArticle, article_id, mPageNumber);
			if (path != null){
				addReviews(1, path);
			} 
			mStoreService.updateIndexPage(StoreService.IndexType.ReviewsByArticle, article_id, mPageNumber, -1, -1, "downloads", ReviewsActivity.this);

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mStoreService = null;
		}
	}

	@Override
	public void onException(final Exception exception) {
		getListView().removeFooterView(mProgressView);
		getListView().removeFooterView(foot);
		getListView().addFooterView(mErrorView);
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onHttpError(int errorCode, String message){
		getListView().removeFooterView(mProgressView);
		getListView().removeFooterView(foot);
		getListView().addFooterView(mErrorView);
		setListAdapter(mAdapter);
	}
	
	/**
	 * Pairs a review with its page number so that a whole page can be replaced in place.
	 */
	private class IndexedJSONObject {
		int index;
		JSONObject object;
		
		public IndexedJSONObject(int i,JSONObject j){
			index=i;
			object=j;
		}
	}
	
	private void setHeaderView(JSONObject j){
		
		// optInt gives 0 when the rating count is missing.
		int ratingsCount = j.optInt("rating_count");
		double averageRating = j.optDouble("avg_rating");
		TextView avgRating = (TextView)head.findViewById(R.id.ReviewsHeaderItemTextView);
		avgRating.setText(String.format(getString(R.string.average_value_based_on_ratings),ratingsCount));		
		avgRating.setVisibility(View.VISIBLE);
		
		RatingBar ratingBar = (RatingBar)head.findViewById(R.id.ReviewsHeaderRatingBar);				
		ratingBar.setRating((float) averageRating);
		
	}
	
	private void setFooterView(int reviewsCount){
		
		// Offers more only when every page up to the current one is full, 25 reviews per page.
		if (mAdapter.reviews.size()==mPageNumber*25 && reviewsCount > mPageNumber*25){
			getListView().removeFooterView(mProgressView);
			getListView().removeFooterView(mErrorView);
			getListView().addFooterView(foot);	
			setListAdapter(mAdapter);
			TextView tv = (TextView) foot.findViewById(R.id.ReviewsFooterTextView);
			// The count shown is what is left after the pages already shown.
			int more = reviewsCount - mPageNumber*25;
			String s = String.format(getString(R.string.see_more_reviews),more);
			tv.setText(s);	
			foot.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Moves to the next page before loading it: a cached copy shows at once and a
					// download is still requested. The "see more" row stays until the new page
					// arrives.
					mPageNumber++;
					String path = mStoreService.getCachedIndexPage(StoreService.IndexType.ReviewsByArticle, article_id, mPageNumber);
					if (path !=null){
						addReviews(mPageNumber, path);
					}
					
					mStoreService.updateIndexPage(StoreService.IndexType.ReviewsByArticle, article_id, mPageNumber, -1, -1, "downloads", ReviewsActivity.this);
					 
				}
			});
		} else {
			getListView().removeFooterView(foot);	
			getListView().removeFooterView(mProgressView);
			getListView().removeFooterView(mErrorView);
		}
	}
}
