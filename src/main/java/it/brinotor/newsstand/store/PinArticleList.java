/*
 * Lists the articles for a map pin, which arrive as a complete vector in the launching intent
 * rather than being fetched page by page. The menu bar and the map button are hidden, and the
 * category button is relabelled. Both that button and the back key pop through the parent
 * StoreActivity. If no language settings exist yet, the first-run language dialog runs before the
 * list is filled.
 */
package it.brinotor.newsstand.store;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import it.brinotor.resources.R;

import java.util.Vector;

import org.json.JSONObject;

public class PinArticleList extends ArticlesListActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    findViewById(R.id.newsStandmenuBar).setVisibility(View.GONE);
	}
	@Override
	protected void setIndexType() {
		mType = StoreService.IndexType.Pin;
		setViewVisibility(findViewById(R.id.backToMapButton), View.GONE);
		setTextViewText(findViewById(R.id.backToCategory), getString(R.string.location));
		setViewVisibility(findViewById(R.id.backToCategory), View.VISIBLE);
		setViewVisibility(findViewById(R.id.backToMyLibrary), View.VISIBLE);
		findViewById(R.id.backToCategory).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backToCategory:
			// A parent that is not a StoreActivity makes the pop a no-op.
			try {
				((StoreActivity)(getParent())).popActivityFrom(3, "NEARBY_PIN");
			} catch (ClassCastException cce) {
			}
			break;
		default:
			super.onClick(v);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				((StoreActivity)(getParent())).popActivityFrom(3, "NEARBY_PIN");
			} catch (ClassCastException cce) {
			}
			// The back key is consumed even when the pop could not happen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@SuppressWarnings("unchecked")
	@Override
	protected void onStoreServiceConnected() {
		if (!StoreUtils.hasLanguageSettings(this)) {
            // The list loads only when OK is pressed, through the onDone override; cancelling
            // leaves it empty.
            NewsStandLanguageDialog lang = new NewsStandLanguageDialog(this, false) {
                @Override
                protected void onDone() {
                    super.onDone();
                    loadArticlesList();
                }
            };
            lang.show();
        } else {
            loadArticlesList();
        }
		
		// the whole list comes from the intent, so no paging footers are needed
		getListView().removeFooterView(mProgressView);
		getListView().removeFooterView(mErrorView);
		getListView().removeFooterView(mMoreArticles);
		
	}
	@SuppressWarnings("unchecked")
	private void loadArticlesList(){
		// Expects a Vector of JSONObject under "index_articles_list", and its size goes into the
		// title.
		Vector<JSONObject> articlesArray  = (Vector<JSONObject>)getIntent().getSerializableExtra("index_articles_list");
		setTitle(getString(R.string.number_articles_available, articlesArray.size()));
		mAdapter.addArticles(articlesArray);
		resumeLogoCacheUpdateListener();
	}
}
