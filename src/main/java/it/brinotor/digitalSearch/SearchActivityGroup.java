/*
 * Hosts a search screen whose lower frame shows one of two child activities, both started through
 * the group's LocalActivityManager. CategoryActivity is shown at start, and NewDigitalSearch
 * replaces it the first time the text field gains focus. The cancel button switches back to
 * CategoryActivity. Both child intents carry the extras of the intent that launched the group. The
 * title bar buttons either close the group or open LatLongActivity, and a result code of 6 from a
 * started activity is passed up to this group's caller before the group closes.
 */
package it.brinotor.digitalSearch;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import it.brinotor.hd.TranslucentActivityGroup;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

public class SearchActivityGroup extends TranslucentActivityGroup implements OnClickListener, OnFocusChangeListener {
	private Button mCancelButton;
	private EditText mEditText;
	private ViewGroup mActivityArea;
	private static final String ABCSEARCH_ID = "NewDigitalSearch";
	private static final String CATSEARCH_ID = "CategoryActivity";
	private static final String TAG = "SearchActivityGroup";
	private Intent mAbcIntent;
	private Intent mCategoryIntent;
	/**
	 * Set in onCreate before the first child start, and every child is started through it, so each
	 * id maps to one embedded activity.
	 */
	private LocalActivityManager mManager;
	
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        mManager = getLocalActivityManager();  // Activity's ActivityManager
        setContentView(R.layout.search_activity_group);
        mActivityArea = (ViewGroup) findViewById(R.id.searchActivityFrame);
        
        TitleBarHandler handler = TitleBarHandler.createHandler(this);
        if(handler != null){
        	handler.setLeftButton(R.string.map, this);
            handler.setTitle(R.string.search);
            handler.setRightButton(R.string.latlong, this);       
            handler.closeHandler();
        }
        
        mEditText = (EditText) findViewById(R.id.searchText);
        mEditText.setOnFocusChangeListener(this);
        mCancelButton = (Button) findViewById(R.id.cancelSearchButton);
        mCancelButton.setOnClickListener(this);
        
        Bundle extras = getIntent().getExtras();
        
        // Both child intents are built once and reused on every switch, so each child keeps
        // receiving the original launch extras.
        mAbcIntent = new Intent(getApplicationContext(), NewDigitalSearch.class);
        mAbcIntent.putExtras(extras);
        
        mCategoryIntent = new Intent(getApplicationContext(), CategoryActivity.class);
        mCategoryIntent.putExtras(extras);
        // CategoryActivity is the first child shown; NewDigitalSearch waits for focus on the text
        // field.
        startChildActivity(CATSEARCH_ID, mCategoryIntent);
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (view.equals(mEditText)) {
			if(hasFocus){
				// The listener is removed so later focus changes on the field do not restart the
				// child; the cancel branch attaches it again.
				mEditText.setOnFocusChangeListener(null);
				mCancelButton.setVisibility(View.VISIBLE);
				startChildActivity(ABCSEARCH_ID, mAbcIntent);
				FlurryAgent.logEvent("Search - abc Search selected");
			}
		}	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
    	case R.id.titleLeftButton: {
    		finish();
    		break;
    	}
    	case R.id.titleRightButton: {
    		Intent latLongIntent = new Intent(this, LatLongActivity.class);
		 	Bundle extras = getIntent().getExtras();
		 	latLongIntent.putExtras(extras);
			// Request code 2; onActivityResult looks only at the result code, so any started
			// activity that returns 6 closes this group.
			startActivityForResult(latLongIntent, 2);  
    		break;
    	}
    	case R.id.cancelSearchButton: {
    		mCancelButton.setVisibility(View.GONE);			
			// Focus leaves the text field before the listener is attached again, so the field must
			// gain focus anew to reopen the alphabetic child.
			mActivityArea.requestFocus();
			mEditText.setText("");
			mEditText.setOnFocusChangeListener(this);
			hideOnScreenKeyboardFromView(mEditText);
			startChildActivity(CATSEARCH_ID, mCategoryIntent);
			break;
		}
    	default:
    		break;

    	}
	}
	
	private void hideOnScreenKeyboardFromView(View v) {
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves the keyboard up if the user forced it open; any failure is
			// only logged.
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			Log.e(TAG, "Error while hiding keyboard: " + e.getMessage());
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch (resultCode) {
    	case 6:{
    		// Forwards result 6 and its data to whoever started this group, then closes; other
    		// result codes do nothing here.
    		setResult(6, data);
    		finish();
    		break;
    	}
    	}
    }
    
    private void startChildActivity(String Id, Intent intent) {
        // The returned window's decor view replaces whatever the frame held, so only one child is
        // visible at a time.
        Window window = mManager.startActivity(Id, intent);
        mActivityArea.removeAllViews();
        mActivityArea.addView(window.getDecorView());
    }
}
