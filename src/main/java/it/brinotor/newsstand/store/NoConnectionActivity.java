/*
 * Shows a cannot-connect message with three navigation buttons. The back-to-map and library
 * buttons set a result code and finish the hosting StoreActivity, or this activity when it has no
 * such parent. The category button does nothing.
 */
package it.brinotor.newsstand.store;

import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.NewsStandActivity;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;

public class NoConnectionActivity extends TranslucentActivity  implements View.OnClickListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setNoTitleFeature();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsstand_noconnection_layout);
		
		TextView navBgTitle = (TextView) findViewById(R.id.navBackgroundTitle);
		TextView navBgText = (TextView) findViewById(R.id.navBackgroundText);
		
		navBgTitle.setText(getText(R.string.cant_connect_to_newsstand));
		navBgText.setText(getText(R.string.please_connect_through));
		initButtons();
	}
	private void initButtons() {
		final int[] viewIds ={R.id.backToCategory,
							  R.id.backToMyLibrary,
							  R.id.backToMapButton};
		for (int id : viewIds) {
			// A button missing from the layout is skipped by the null check.
			setThisAsClickListener(findViewById(id));
		}	
	}
	
	protected final void setThisAsClickListener(View view) {
		if (view != null) {
			view.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		// finish the hosting StoreActivity if there is one
		Activity activityToFinish = this;
		try {
			// A parent of another type throws ClassCastException and a null parent is replaced, so
			// in both cases this activity is the one finished.
			activityToFinish = (StoreActivity)getParent();
			if (activityToFinish == null) {
				activityToFinish = this;
			}
		} catch (ClassCastException cce) {
		}
		
		switch (v.getId()) {
		case R.id.backToMapButton:
			activityToFinish.setResult(LibraryActivity.STORE_RESULT_BACKTOMAP);
			activityToFinish.finish();
			break;
		case R.id.backToMyLibrary:
			activityToFinish.setResult(NewsStandActivity.RESULT_GO_TO_LIBRARY);
			activityToFinish.finish();
			break;
		case R.id.backToCategory:
			// No Op
			break;
		}
	}
}
