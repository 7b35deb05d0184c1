/*
 * Shows the details of one store article and lets the user queue its download or open its reviews.
 * When the activity has a parent it uses the embedded layout and wires its own title buttons;
 * otherwise it configures a standalone title bar. On resume it binds to StoreService, and once
 * connected, init either parses article JSON passed in the intent or fetches it by id through the
 * service. Parsing fills the views and stores the article id and review count that the click
 * handlers use later. Logo cache updates arrive through the listener methods and reload the icon
 * from disk.
 */
package it.brinotor.newsstand.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetailsActivity extends TranslucentActivity implements
		View.OnClickListener, LogoCache.LogoCacheUpdateListener {
	/**
	 * Result code set on this activity after a download starts; when there is no StoreActivity
	 * parent, goBackToLibrary overwrites it with BACK_TO_MY_LIBRARY_RESULT_CODE.
	 */
	public static final int DOWNLOAD_ARTICLE_RESULT_CODE = 12;
	public static final int BACK_TO_MY_LIBRARY_RESULT_CODE = 13;

	private final static String TAG = ArticleDetailsActivity.class
			.getSimpleName();
	/**
	 * The event name carries the application version, so downloads are logged separately per
	 * version.
	 */
	private final static String FLURRY_ARTICLE_DOWNLOAD = "NEWS_26_ArticleDetail_DownloadArticle_V."
			+ BrinotorApplication.getAppConfig().getApplicationVersionNumber();
	public final static String DOWNLOAD_ARTICLE_ACTION = "it.brinotor.newsstand.store.START_DOWNLOAD";

	/**
	 * Null whenever the service is not bound: it is set by the connection and cleared in onPause
	 * and onServiceDisconnected, so code outside init and onClick checks it before use.
	 */
	private StoreService mStoreManager;
	private ProgressDialog mProgress;
	private StoreServiceConnection mConnection;
	/**
	 * Raw article JSON, taken from the intent or from the fetch callback, and handed unchanged to
	 * addArticle when downloading.
	 */
	private String mJson;
	/**
	 * Stays -1 when the JSON has no id; it goes into both the download URI and the reviews intent.
	 */
	private int articleId;
	private int reviewsNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// With a parent, the embedded layout supplies its own title views, so the window title is
		// dropped before any content is set.
		Activity parent = getParent();
		if (parent != null) {
			setNoTitleFeature();
		}

		super.onCreate(savedInstanceState);

		if (parent == null) {
			setContentView(R.layout.download_article_layout);

			// A null handler leaves the standalone title bar unconfigured.
			TitleBarHandler handler = TitleBarHandler.createHandler(this);
			if (handler != null) {
				handler.setBackButton(R.string.back, titleBarClickListener);
				handler.setTitle(R.string.details);
				handler.setRightButton(R.string.my_library,
						titleBarClickListener);
				handler.closeHandler();
			}
		} else {
			setContentView(R.layout.embedded_download_article_layout);

			TextView title = (TextView) findViewById(R.id.titleText);
			title.setText(R.string.details);
			title.setVisibility(View.VISIBLE);

			Button leftButton = (Button) findViewById(R.id.titleBackButton);
			leftButton.setText(R.string.back);
			leftButton.setOnClickListener(titleBarClickListener);
			leftButton.setVisibility(View.VISIBLE);

			Button rightButton = (Button) findViewById(R.id.titleRightButton);
			rightButton.setText(R.string.my_library);
			rightButton.setOnClickListener(titleBarClickListener);
			rightButton.setVisibility(View.VISIBLE);
		}

		// Starting from null makes the first onResume bind to the service.
		mStoreManager = null;

		findViewById(R.id.DownloadArticleDownloadButton).setOnClickListener(
				this);
		findViewById(R.id.DownloadArticleReviewBottomRelativeLayout)
				.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A fresh connection is made on each resume; onPause unbinds whichever one was created
		// last.
		mConnection = new StoreServiceConnection(this);

		// When a service reference is already held, init is called directly instead of binding
		// again, so the logo listener is re-registered and the article reloaded.
		if (mStoreManager == null) {
			getApplication().bindService(
					new Intent(this, StoreService.class), mConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			init();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mStoreManager != null) {
			mStoreManager.setLogoCacheUpdateListener(null);
		}
		// unbindService throws IllegalArgumentException for a connection that is not registered,
		// including the null left by onServiceDisconnected; the catch keeps onPause from crashing.
		try {
			getApplication().unbindService(mConnection);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		mStoreManager = null;
	}

	private final View.OnClickListener titleBarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final StoreActivity storeActivity = getStoreActivity();
			// -1 and null mean the intent carried no tab information, in which case Back simply
			// finishes this activity.
			int tabIndex = -1;
			String activityIdOnTab = null;
			final Intent myIntent = getIntent();
			if (myIntent != null) {
				tabIndex = myIntent.getIntExtra("tab_index_extra", -1);
				activityIdOnTab = myIntent
						.getStringExtra("tab_activity_id_extra");
			}

			switch (v.getId()) {
			case R.id.titleBackButton:
				if ((storeActivity != null) && (tabIndex != -1)
						&& (activityIdOnTab != null)) {
					storeActivity.popActivityFrom(tabIndex, activityIdOnTab);
				} else {
					finish();
				}
				break;
			case R.id.titleRightButton:
				goBackToLibrary(storeActivity, false);
				break;
			}
		}
	};

	/**
	 * Requires mStoreManager to be set. JSON in the intent takes precedence over an articleId
	 * extra; with neither extra, the views keep their layout defaults.
	 */
	private void init() {
		mStoreManager.setLogoCacheUpdateListener(this);
		Intent intent = getIntent();
		mJson = intent.getStringExtra("article");
		if (mJson != null) {
			Log.i(TAG, mJson);
			parseArticleJSON(mJson);
		} else {
			long id = intent.getLongExtra("articleId", -1);
			if (id != -1) {
				// The dialog cannot be cancelled; it is dismissed only in the listener callbacks.
				mProgress = ProgressDialog.show(this, null,
						getString(R.string.loading), true, false);
				mStoreManager.getArticleInfos(id, mListener);
			}
		}
	}

	private final StoreUtils.GetArticleInfoListener mListener = new StoreUtils.GetArticleInfoListener() {
		// HTTP errors get the same failure dialog as exceptions.
		public void onHttpError(int errorCode, String msg) {
			onException(null);
		}

		// Pressing OK on the failure dialog finishes the activity, because no article is available
		// to show.
		public void onException(Exception e) {
			if (!isFinishing()) {
				mProgress.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ArticleDetailsActivity.this);
				builder.setMessage(
						ArticleDetailsActivity.this
								.getString(R.string.download_failed_message));
				builder.setTitle(ArticleDetailsActivity.this
						.getString(R.string.download_failed_title));
				builder.setPositiveButton(
						ArticleDetailsActivity.this.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (!isFinishing())
									dialog.dismiss();
								ArticleDetailsActivity.this.finish();
							}
						});
				builder.show();
			}
		}

		public void completed(final String json) {
			// The result is applied on the UI thread because it touches views, and it is skipped
			// once the activity is finishing.
			runOnUiThread(new Runnable() {
				public void run() {
					if (!isFinishing()) {
						mProgress.dismiss();
						mJson = json;
						parseArticleJSON(json);
					}
				}
			});
		}
	};

	/**
	 * Malformed JSON is logged and leaves the views unchanged. Missing text fields fall back to
	 * placeholder strings. For reviews_count, 0 hides the arrow and shows the count followed by
	 * the plural string, 1 shows the singular string, and 5 shows the count followed by the plural
	 * string.
	 */
	private void parseArticleJSON(String json) {
		JSONObject jObj = null;
		try {
			jObj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (jObj != null) {
			Log.i("ARTICLE", jObj.toString());

			TextView title = (TextView) findViewById(R.id.DownloadArticleTitleTextView);
			title.setText(jObj.optString("name", "Title"));

			TextView author = (TextView) findViewById(R.id.DownloadArticleAuthorTextView);
			author.setText(jObj.optString("author", "Author"));

			TextView publisher = (TextView) findViewById(R.id.DownloadArticlePublisherTextView);
			publisher.setText(jObj.optString("magazine", "Publisher"));

			TextView summary = (TextView) findViewById(R.id.DownloadArticleSummaryTextView);
			summary.setText(jObj.optString("summary", "Summary"));

			ImageView logoIv = (ImageView) findViewById(R.id.DownloadArticleIcon);

			String logoName = jObj.optString("publisher_logo_url");
			if (logoName != null && mStoreManager != null) {
				Bitmap logo = mStoreManager.getMagazineLogo(logoName);
				// A null bitmap leaves the icon as it is; onCacheUpdated can set it later.
				if (logo != null) {
					logoIv.setImageBitmap(logo);
				}
			}

			double rating = jObj.optDouble("average_rating", 0);
			RatingBar ratingBar = (RatingBar) findViewById(R.id.DownloadArticleRatingBar);
			// RatingBar takes a float, so the JSON double is narrowed.
			ratingBar.setRating((float) rating);

			int reviews = jObj.optInt("reviews_count", 0);
			reviewsNumber = reviews;
			if (reviews == 0) {
				findViewById(R.id.DownloadArticleReviewArrow).setVisibility(
						View.GONE);
			}

			TextView reviewsText = (TextView) findViewById(R.id.DownloadArticleReviewNumberTextView);
			if (reviews == 1) {
				reviewsText.setText(R.string.review1);
			} else {
				reviewsText.setText(reviews + " " + getString(R.string.reviews));
			}

			articleId = jObj.optInt("id", -1);
			Button downloadButton = (Button) findViewById(R.id.DownloadArticleDownloadButton);
			// An article the service already has is shown with a disabled button reading
			// installed.
			if (mStoreManager != null && mStoreManager.isArticleDownloaded(articleId)) {
				downloadButton.setEnabled(false);
				downloadButton.setText(getString(R.string.installed));
			}
		}
	}

	/**
	 * Decodes the named file from the logo cache directory; decodeFile yields null for a missing
	 * or undecodable file, which leaves the current icon.
	 */
	public void onCacheUpdated(String name) {
		ImageView logoIv = (ImageView) findViewById(R.id.DownloadArticleIcon);

		Bitmap b = BitmapFactory.decodeFile(ApplicationCommonPaths.logoCachePath
				+ "/" + name);
		if (b != null) {
			logoIv.setImageBitmap(b);
		}
	}

	/**
	 * Logo cache errors and exceptions are ignored here.
	 */
	public void onError(int code, String message) {
	}

	public void onException(Exception e) {
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.DownloadArticleDownloadButton:
			FlurryAgent.logEvent(FLURRY_ARTICLE_DOWNLOAD);
			if (StoreUtils.checkConnection(ArticleDetailsActivity.this)) {
				try {
					mStoreManager.addArticle(mJson);
					setResult(DOWNLOAD_ARTICLE_RESULT_CODE);
					Intent intent = new Intent(ArticleDetailsActivity.this,
							ArticleDownloaderService.class);
					Uri uri = Uri.parse("content://newsstand.downloader/article/"
							+ articleId);
					intent.setData(uri);
					startService(intent);
				} catch (JSONException e) {
					Log.e(TAG,
							"Impossible to download the article, malformed json");
				}
				// Passing true makes a StoreActivity parent receive 103 rather than 102.
				goBackToLibrary(getStoreActivity(), true);
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(
						ArticleDetailsActivity.this);
				alert.setTitle(R.string.error);
				alert.setMessage(getString(R.string.alert_connection_err_library));
				alert.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
							}
						});
				if (!isFinishing())
					alert.show();
			}
			break;
		case R.id.DownloadArticleReviewBottomRelativeLayout:
			// Tapping the review row does nothing while there are no reviews.
			if (reviewsNumber > 0) {
				Intent i = new Intent(ArticleDetailsActivity.this,
						ReviewsActivity.class);
				i.putExtra("articleId", articleId);
				i.putExtra("reviewsNumber", reviewsNumber);
				startActivity(i);
			}

			break;
		}
	}

	/**
	 * With a StoreActivity parent, the result is set on the parent, which then finishes and closes
	 * the whole store screen: 103 when forceRecents is true, 102 otherwise. Without one, only this
	 * activity finishes, with result 13.
	 */
	private void goBackToLibrary(final StoreActivity storeActivity,
			boolean forceRecents) {
		if (storeActivity != null) {
			storeActivity.setResult(forceRecents ? 103 : 102);
			storeActivity.finish();
		} else {
			setResult(ArticleDetailsActivity.BACK_TO_MY_LIBRARY_RESULT_CODE);
			finish();
		}
	}

	/**
	 * Returns null when there is no parent, since casting null succeeds, and also when the parent
	 * is not a StoreActivity.
	 */
	private StoreActivity getStoreActivity() {
		StoreActivity storeActivity = null;
		try {
			storeActivity = (StoreActivity) getParent();
		} catch (ClassCastException e) {
		}
		return storeActivity;
	}

	/**
	 * Writes directly into the activity's fields; init runs only after mStoreManager has been
	 * assigned.
	 */
	private static class StoreServiceConnection implements ServiceConnection {

		private ArticleDetailsActivity activity;

		public StoreServiceConnection(ArticleDetailsActivity detailsActivity) {
			activity = detailsActivity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			activity.mStoreManager = ((StoreService.StoreServiceBinder) service)
					.getService();
			activity.init();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing mConnection here makes the next unbindService in onPause throw, and that
			// exception is caught there.
			activity.mStoreManager.setLogoCacheUpdateListener(null);
			activity.mStoreManager = null;
			activity.mConnection = null;
			activity = null;
		}
	}
}
