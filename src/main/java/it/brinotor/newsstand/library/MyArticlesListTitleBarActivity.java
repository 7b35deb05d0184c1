/*
 * Adds a title bar to the article list through TitleBarHandler, with a title chosen from the same
 * filters as the list, a back button that finishes the screen, and a Download button that brings
 * up NewsStandActivity. When createHandler returns null, the screen shows no title bar.
 */
package it.brinotor.newsstand.library;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

public class MyArticlesListTitleBarActivity extends MyArticlesListActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        TitleBarHandler mHandler = TitleBarHandler.createHandler(this);
        if(mHandler != null)
        {
        	String title = null;
        	// The title is the category name extra for a category filter, the magazine name for a
        	// magazine filter, and otherwise the first entry of the categories array.
        	if(this.onlyCategory > 0) {
        		title = getIntent().getStringExtra("index_category_name");
        	}
        	else if(this.onlyMagazine != null) {
        		title = this.onlyMagazine;
        	} else {
        		String[] categories = getResources().getStringArray(R.array.newsstand_categories);
        		title = categories[0];
        	}
        	if(title != null) mHandler.setTitle(title);
            mHandler.setBackButton(getString(R.string.back), new Button.OnClickListener(){
                public void onClick(View v) {
                	MyArticlesListTitleBarActivity.this.finish();
                }});
            
            Button downloadBtn = mHandler.setRightButton(getString(R.string.download), new Button.OnClickListener(){
				public void onClick(View v) {
                	Intent newActivityIntent = new Intent(MyArticlesListTitleBarActivity.this, NewsStandActivity.class);
                	// CLEAR_TOP with SINGLE_TOP reuses an existing NewsStandActivity instance and
                	// closes the activities above it instead of stacking a new one.
                	newActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                	newActivityIntent.putExtra("newsstand_activity_request_code", 2);
                	startActivity(newActivityIntent);
				}});
            
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float density = dm.density;
            // With density 1.5 the padding is 3 pixels, and the button becomes 127 by 48 pixels,
            // because int casts drop the fraction of 127.5.
            int offset = (int)(density * 2);
            
            downloadBtn.setBackgroundResource(R.drawable.green_button_glow);
            downloadBtn.setPadding(offset, 0, offset, 0);
            ViewGroup.LayoutParams lp = downloadBtn.getLayoutParams();
            lp.width = (int)(density * 85);
            lp.height = (int)(density * 32);
            downloadBtn.setLayoutParams(lp);     
			// Closed only after the title, both buttons and the button sizing have been set.
			mHandler.closeHandler();
        }
	}
	
	/**
	 * Reads the title text from the title bar view, or returns null when either the bar or its
	 * text view is absent.
	 */
	public CharSequence getTitleBarText() {
        ViewGroup titleBar = (ViewGroup)findViewById(R.id.titleBar);
        TextView mTitle = null;
     	if(titleBar != null) {
 	    	mTitle = (TextView)titleBar.findViewById(R.id.titleText);
     	}
     	if(mTitle != null) return mTitle.getText().toString();
     	return null;
	}

}
