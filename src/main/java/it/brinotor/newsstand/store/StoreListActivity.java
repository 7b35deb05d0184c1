/*
 * Base list screen for the store. Whichever setContentView variant runs, it wires the
 * back-to-category, library and map buttons to this activity. The layout-id variant also builds a
 * "more articles" footer with a progress view and a languages button. onClick turns these taps
 * into a result code and finishes the right activity, or opens Languages for a result.
 */
package it.brinotor.newsstand.store;

import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.NewsStandActivity;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.resources.R;

class StoreListActivity extends TranslucentListActivity implements View.OnClickListener{
	protected static final int LANGUAGES_REQCODE = 1010;

	protected View mMoreArticles;
	protected View mMoreArticlesProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate so the window feature is in place before any content
		// view is set.
		setNoTitleFeature();
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initButtons();
		// Inflated with a null parent, so the root's layout params are dropped; the next line
		// supplies list-item params instead.
		mMoreArticles = LayoutInflater.from(this).inflate(R.layout.newsstand_more_articles, null);
		mMoreArticles.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		mMoreArticles.setOnClickListener(this);
		mMoreArticlesProgress = mMoreArticles.findViewById(R.id.moreArticlesProgress);
		mMoreArticles.findViewById(R.id.languagesButton).setOnClickListener(this);
		mMoreArticles.findViewById(R.id.separtor).setVisibility(View.GONE);
		
	}

	@Override
	public void setContentView(View view) {
		// The view-based variants only wire the buttons, so mMoreArticles stays null unless the
		// layout-id variant ran.
		super.setContentView(view);
		initButtons();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initButtons();
	}

	private void initButtons(){
		setThisAsClickListener(findViewById(R.id.backToCategory));
		setThisAsClickListener(findViewById(R.id.backToMyLibrary));
		setThisAsClickListener(findViewById(R.id.backToMapButton));
	}

	protected final void setThisAsClickListener(View view){
		if(view!=null){
			view.setOnClickListener(this);
		}
	}
	public void onClick(View v) {
		// When hosted inside a StoreActivity, the result and finish go to that parent so the whole
		// hosting screen closes.
		Activity activityToFinish = this;
		try {
			// A null parent passes the cast and fails the check; a parent of another type throws,
			// which is swallowed so this activity is used.
			StoreActivity mainParent = ((StoreActivity)getParent());
			if (mainParent!=null) {
				activityToFinish = mainParent;
			} 
		} catch (ClassCastException e) {}

		switch(v.getId()){
		case R.id.backToCategory:
			break;
		case R.id.backToMyLibrary:
			activityToFinish.setResult(NewsStandActivity.RESULT_GO_TO_LIBRARY);
			activityToFinish.finish();
			break;
		case R.id.backToMapButton:
			activityToFinish.setResult(LibraryActivity.STORE_RESULT_BACKTOMAP);
			activityToFinish.finish();
			break;
		// The result returns to this activity under LANGUAGES_REQCODE, not to activityToFinish.
		case R.id.languagesButton:
			Intent intent = new Intent(StoreListActivity.this, Languages.class);
			startActivityForResult(intent, LANGUAGES_REQCODE);
			break;
		}
	}


}
