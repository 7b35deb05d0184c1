/*
 * Sets up the preinstalled articles by binding to StoreService as soon as it is constructed, with
 * no further call needed to start the work. When the service connects, it fetches the list of
 * preinstalled articles and keeps at most three of them. For each article not yet downloaded, it
 * requests metadata and then starts a download. Shared atomic counters track what is still
 * pending, and when they reach zero the service is unbound and the listener is told once.
 */
package it.brinotor.newsstand.store;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.BrinotorApplication;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsStandInitializer {
	private static final String TAG = NewsStandInitializer.class.getSimpleName(); 
	/**
	 * Receives onInitDone or onError at most once, because mCallback is cleared after either. In
	 * between, onArticleDownloaded receives the running count of completed downloads and the
	 * number of handled articles.
	 */
	public interface OnInitDoneListener {

		void onInitDone();

		void onArticleDownloaded(int article, int size);

		void onError();
	}
	
	/**
	 * Cleared after the terminal notification, so later calls to updateMessage notify nobody.
	 */
	private OnInitDoneListener mCallback = null;
	private Context mAppContext;
	/**
	 * Counts metadata requests still pending; set to the number of handled articles.
	 */
	private AtomicInteger numOfCallbackMefaInfo = new AtomicInteger();
	/**
	 * Created once the handled count is known. A single instance serves every download, so its
	 * counter covers all the articles.
	 */
	DownloadArticlesListenerImpl downloadArticlesListenerImpl = null;
	/**
	 * Holds the articles still to be obtained. It reaches zero only when every handled article has
	 * completed or was already downloaded, and only then is the preference flag written.
	 */
	private AtomicInteger articleToGet = new AtomicInteger(0);

	/**
	 * This constructor passes a null listener, so nothing is notified.
	 */
	@Deprecated
	public NewsStandInitializer(Activity activity) {
		this(activity.getApplicationContext(), null);
	}
	/**
	 * Holds the number of handled articles, between zero and three, which is reported as the total
	 * in onArticleDownloaded.
	 */
	int size = 0;
	public NewsStandInitializer(Context context, OnInitDoneListener callback) {
		// A null context falls back to the application-wide context.
		if(context == null) {
			context = BrinotorApplication.getAppContext();
		}
		// The same application context is used both to bind and to unbind in handleInitResult and
		// handleError, which keeps the two calls paired.
		mAppContext = context.getApplicationContext();
		mAppContext.bindService(new Intent(context, StoreService.class), mStoreServiceConnection, Context.BIND_AUTO_CREATE);
		mCallback = callback;
	}
	
	private void updateMessage(int count){
		if (mCallback != null) {
			mCallback.onArticleDownloaded(count,size);
		}
	}
	
	private void updateSharedPreferences(){
		// Writes the preinstalled flag with commit, which saves it synchronously.
		SharedPreferences mPreferences = mAppContext.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		mPreferences.edit().putBoolean("preinstalled_article",true).commit();
	}
	
	/**
	 * Ends a run that finished with no fatal error. A failed unbind, for example when the service
	 * was already unbound, is only logged, and the listener is still notified.
	 */
	private void handleInitResult(){
		try{
			mAppContext.unbindService(mStoreServiceConnection);
		}catch(Exception e){
			e.printStackTrace();
		}
		if (mCallback != null) {
			mCallback.onInitDone();
			mCallback = null;
		}
		mAppContext = null;
	}
	/**
	 * Ends a run whose preinstalled list request failed: it unbinds as handleInitResult does but
	 * calls onError instead.
	 */
	private void handleError(){
		try{
			mAppContext.unbindService(mStoreServiceConnection);
		}catch(Exception e){
			e.printStackTrace();
		}
		if (mCallback != null) {
			mCallback.onError();
			mCallback = null;
		}
		mAppContext = null;
	}
	
	/**
	 * Counts the download callbacks still outstanding, starting from the handled count. Every
	 * terminal callback and every skip decrements it, and reaching zero finishes the run. For
	 * example, with size 3 and one article already present, the count drops to 2 in the loop, and
	 * two completed downloads bring it to 0.
	 */
	private class DownloadArticlesListenerImpl implements StoreUtils.DownloadArticleListener {
		private final static String TAG = "DownloadArticlesListenerImpl";
		private AtomicInteger numOfCallbackDownladArticle = new AtomicInteger();
		private AtomicInteger articleNumber = new AtomicInteger();
		public DownloadArticlesListenerImpl(int size) {
			numOfCallbackDownladArticle.set(size);
		}
		
		/**
		 * Counts an article whose metadata was abandoned as finished, even though no download was
		 * started.
		 */
		private void skip() {
			if(numOfCallbackDownladArticle.decrementAndGet() == 0){
				handleInitResult();
			}
		}
		
		@Override
		public void onHttpError(int errorCode, String message) {
			Log.e(TAG, "onHttpError errorCode: " + errorCode + " message " + message);
			if(numOfCallbackDownladArticle.decrementAndGet() == 0){
				handleInitResult();
			}
		}

		@Override
		public void onException(Exception exception) {
			Log.e(TAG, "Exception exception: " + exception);
			if(numOfCallbackDownladArticle.decrementAndGet() == 0){
				handleInitResult();
			}
		}

		@Override
		public void progress(long id, int percentage) {}

		@Override
		public void completed(long id, File path) {
			Log.w(TAG, "completed id: " + id + " path " + path.getAbsolutePath());
			// Reports the running number of completed downloads; with size 2, the calls are (1,2)
			// and then (2,2).
			updateMessage(articleNumber.incrementAndGet());
			if(articleToGet.decrementAndGet() == 0){
				updateSharedPreferences();
			}
			if(numOfCallbackDownladArticle.decrementAndGet() == 0){
				handleInitResult();
			}
		}

		@Override
		public void interrupted(long id) {
			Log.e(TAG, "interrupted id: " + id);
			if(numOfCallbackDownladArticle.decrementAndGet() == 0){
				handleInitResult();
			}
		}
		@Override
		public void tokenError() {
			Log.e(TAG,"tokenError");
			if(numOfCallbackDownladArticle.decrementAndGet() == 0){
				handleInitResult();
			}
		}
	}

	private StoreService mStoreService;
	
	/**
	 * Kicks off the work when the service connects and drops the service reference when it
	 * disconnects.
	 */
	private ServiceConnection mStoreServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mStoreService = null;
		};

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mStoreService = ((StoreService.StoreServiceBinder)service).getService();
			// Requests the file holding the JSON array of preinstalled entries; each entry wraps
			// its data in an "article" object.
			mStoreService.getPreinstalledArticles(new StoreUtils.NonPaginableRequestListener() {
				@Override
				public void onHttpError(int errorCode, String message) {
					// A failure to get the list is the only case that reaches onError.
					handleError();
				}
				@Override
				public void onException(Exception exception) {
					handleError();
				}
				@Override
				public void completed(String path) {
					File articlesId = new File(path);
					try {
						String jsonMagazines = StreamUtils.copyInStringBuilder(new FileInputStream(
								articlesId));
						JSONArray magazinesArray = new JSONArray(jsonMagazines);
						// at most three preinstalled articles are handled
						size = magazinesArray.length() <= 3 ? magazinesArray.length():3;
						numOfCallbackMefaInfo.set(size);
						
						if(downloadArticlesListenerImpl == null){
							downloadArticlesListenerImpl = new DownloadArticlesListenerImpl(size);
						}
						articleToGet.set(size);
						int numOfErrors = 0;
						JSONObject magazine = null;
						int id = 0;
						for(int i = 0; i < size; i++){
							magazine = magazinesArray.optJSONObject(i).getJSONObject("article");
							// An entry with no article counts as an error, and if every handled
							// entry lacks one, the run ends here.
							if(magazine == null){
								numOfErrors++;
								if(numOfErrors == size){
									handleInitResult();
								}
								continue;
							}
							else{
								id = magazine.optInt("id");
								// An article already on the device is settled at once, by
								// decrementing both counters without any request.
								if(mStoreService.isArticleDownloaded(id)){
									articleToGet.decrementAndGet();
									downloadArticlesListenerImpl.numOfCallbackDownladArticle.decrementAndGet();
								}
								else{
									// Hands off to ArticleMetaInfo, which carries on to the
									// download.
									mStoreService.getMetaInfoPerArticle(new ArticleMetaInfo(id), id);
								}
							}
						}
						// When every article was already present, no download callback will
						// arrive, so the flag is written and the run is finished here.
						if(articleToGet.get() == 0){
							updateSharedPreferences();
							handleInitResult();
						}
					} catch (Exception e) {
						e.printStackTrace();
						handleInitResult();
					}
				}
			});
		};
	};
	
	/**
	 * Fetches one article's metadata, making up to three requests in total. The first two failures
	 * re-request, and the third gives up and counts the article as finished.
	 */
	private class ArticleMetaInfo implements StoreUtils.NonPaginableRequestListener {
		private int mId;
		private final AtomicInteger retries = new AtomicInteger(3);
		
		public ArticleMetaInfo(int id) {
			mId = id;
		}

		@Override
		public void onHttpError(int errorCode, String message) {
			if (retries.decrementAndGet() == 0) {
				numOfCallbackMefaInfo.decrementAndGet();
				downloadArticlesListenerImpl.skip();
			}
			else{
				mStoreService.getMetaInfoPerArticle(this, mId);
			}
		}

		@Override
		public void onException(Exception exception) {
			if (retries.decrementAndGet() == 0) {
				numOfCallbackMefaInfo.decrementAndGet();
				downloadArticlesListenerImpl.skip();
			}
			else{
				mStoreService.getMetaInfoPerArticle(this, mId);
			}
		}

		@Override
		public void completed(String json) {
			StoreService.LibraryEntry entry = new StoreService.LibraryEntry();
			try {
				Log.i(TAG, "json " + json);
				entry.id = mId;
				// Takes the "article" object from the first element of "articles", registers it
				// with the store, then downloads it with the shared listener.
				entry.json = new JSONObject(json).getJSONArray("articles").getJSONObject(0).getJSONObject("article");
				mStoreService.addArticle(entry.json.toString());
				mStoreService.downloadArticle(entry, downloadArticlesListenerImpl);
			} catch (JSONException e) {
				// Malformed metadata is not retried; the article is counted as finished.
				numOfCallbackMefaInfo.decrementAndGet();
				downloadArticlesListenerImpl.skip();
				e.printStackTrace();
			}
		}
	}
}
