/*
 * Shows a centred progress spinner while it binds StoreService, then opens a screen for the
 * articles passed in the "index_articles_list" extra. The choice is made in the connection
 * callback because the single-article case needs the service to check whether that article is
 * already downloaded. Each resume binds a fresh connection that onPause unbinds, and the parent
 * StoreActivity's tab stack is used to swap this screen for the chosen one.
 */
package it.brinotor.newsstand.store;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import it.brinotor.NavActivity;
import it.brinotor.newsstand.reader.NewsreaderActivity;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity will switch to an ArticleDetailsActivity, a NewsreaderActivity or a PinArticleList activity depending on the number
 * of nearby articles set through an Intent parameter
 */
public class NearbyArticlesSwitcherActivity extends NavActivity {
    private static final String TAG = NearbyArticlesSwitcherActivity.class.getSimpleName();
    private StoreService mStoreService;
    private StoreActivity mStoreActivity;
    private StoreServiceConnection mConnection;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(this);
        progressBar.setIndeterminate(true);
        frameLayout.addView(progressBar, lp);
        setContentView(frameLayout);
        // getParent is null unless hosted as a child of another activity, so this screen refuses
        // to run standalone.
        mStoreActivity = (StoreActivity) getParent();
        if (mStoreActivity == null) {
            throw new RuntimeException("This activity has to be bindend inside a StoreActivity");
        }
    }
    
    @Override
    protected void onResume() {
		super.onResume();
		// A new connection object is created on each resume and is unbound in onPause.
		mConnection = new StoreServiceConnection();
		if (!getApplicationContext().bindService(new Intent(this, StoreService.class), mConnection, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "Error binding StoreService");
			// Cleared so onPause does not try to unbind a connection that was never bound.
			mConnection = null;
		}
    }

    @Override
    protected void onPause() {
        if (mConnection != null) {
            getApplicationContext().unbindService(mConnection);
            mConnection = null;
            mStoreService = null;
        }
        super.onPause();
    }
    
    /**
     * Requires an intent with at least one article, otherwise it throws. Example: three articles
     * open the pin list; one not yet downloaded opens its details in place of this screen; one
     * already downloaded starts the reader directly and pops this screen from the parent's stack.
     */
    private void onStoreConnected() {
        Intent intent = getIntent();
        if (intent == null) {
            throw new RuntimeException("Can't get intent");
        }
        Vector<JSONObject> articles =   (Vector<JSONObject>) getIntent().getSerializableExtra("index_articles_list");
        if (articles == null || articles.size() < 1) {
            throw new RuntimeException("No articles in intent");
        }
        if (articles.size() > 1) {
            Intent startLstIntent = new Intent(this, PinArticleList.class);
            startLstIntent.putExtra("index_type", 7);
            startLstIntent.putExtra("index_articles_list", articles);
            startLstIntent.putExtra("tab_index_extra", 3);
            startLstIntent.putExtra("tab_activity_id_extra", "ARTICLE_DETAILS_FROM_NEARBY");
            mStoreActivity.replaceLastActivityIn(3, "NEARBYARTICLESSWITCHER", "NEARBY_PIN", startLstIntent);
        } else {
            JSONObject obj = articles.elementAt(0);
            long id = -1;
            String magazine = null;
            try {
                // If id or magazine is missing the error is only printed, leaving id at -1 and
                // magazine null for the checks below.
                id = obj.getLong("id");
                magazine = obj.getString("magazine");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // mStoreService is non-null here because this method is only reached from
            // onServiceConnected after that check.
            if (!mStoreService.isArticleDownloaded(id)) {
                Intent startArticleDetailsIntent = new Intent(getApplicationContext(), ArticleDetailsActivity.class); 
                startArticleDetailsIntent.putExtra("article", obj.toString());
                startArticleDetailsIntent.putExtra("tab_index_extra", 3);
                startArticleDetailsIntent.putExtra("tab_activity_id_extra", "ARTICLE_DETAILS_FROM_NEARBY");
                mStoreActivity.replaceLastActivityIn(3, "NEARBYARTICLESSWITCHER", "ARTICLE_DETAILS_FROM_NEARBY", startArticleDetailsIntent);
            } else {
                Intent newsReaderIntent = new Intent(this, NewsreaderActivity.class);
                newsReaderIntent.putExtra("ID", id);
                newsReaderIntent.putExtra("magazine", magazine);
                startActivity(newsReaderIntent);
                // The reader is started as its own activity rather than inside the tab, so the
                // switcher is simply removed from the parent's stack.
                mStoreActivity.popActivityFrom(3, "NEARBYARTICLESSWITCHER");
            }

        }
    }

    private void cantConnectToStoreService() {
        
    }
    
    /**
     * The routing runs only when the binder returns a service; onPause nulls mStoreService after
     * unbinding.
     */
    private class StoreServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName name, IBinder service) {
            StoreService.StoreServiceBinder binder = (StoreService.StoreServiceBinder) service;
            mStoreService = binder.getService();
            if (mStoreService != null) {
                onStoreConnected();
            } else {
                cantConnectToStoreService();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            mStoreService = null;
        }
        
    }
}
