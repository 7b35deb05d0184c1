/*
 * Forwards at once to either the library screen or the store screen, and moves the user between
 * them as they return. onCreate shows a centred spinner, reads the last section from preferences
 * and passes control to handleIntent, which starts the chosen screen for a result.
 * onActivityResult sends each result code to a handler that either opens the other screen or
 * finishes. The section in mLastRequestCode is saved whenever the activity finishes or its
 * configuration changes, so the next launch reopens it.
 */
package it.brinotor.newsstand;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import it.brinotor.hd.TranslucentActivity;
import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.store.StoreActivity;

public class NewsStandActivity extends TranslucentActivity{

	/**
	 * The two request codes double as the saved section id; a value other than STORE_REQUEST_CODE
	 * opens the library.
	 */
	public static final int LIBRARY_REQUEST_CODE = 1;
	public static final int STORE_REQUEST_CODE = 2;
	/**
	 * Result codes returned by the library and store screens to ask for a switch;
	 * RESULT_GO_TO_LIBRARY_RECENTS also sets LIBRARY_GO_TO_RECENTS_EXTRA on the library intent.
	 */
	public static final int RESULT_GO_TO_STORE = 101;
	public static final int RESULT_GO_TO_LIBRARY = 102;
	public static final int RESULT_GO_TO_LIBRARY_RECENTS = 103;
	public static final String LIBRARY_GO_TO_RECENTS_EXTRA = "GO_TO_RECENTS";
	public static final String NEWSSTAND_HISTORY = "NewsStand_navigation_history";
	public static final String REQUEST_CODE_EXTRA = "newsstand_activity_request_code";
	
	private SharedPreferences mSharedPreferences;
	private int mLastRequestCode;
    /**
     * Set when a screen is cancelled; onResume then finishes this activity.
     */
    private boolean hasToFinish;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setNoTitleFeature();
        super.onCreate(savedInstanceState);

	    FrameLayout mainLayout = new FrameLayout(this);
	    mainLayout.setBackgroundColor(getResources().getColor(android.R.color.white));
	    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
	    ProgressBar progressBar = new ProgressBar(this);
	    progressBar.setIndeterminate(true);
	    mainLayout.addView(progressBar, lp);
	    setContentView(mainLayout);
        mSharedPreferences = getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", MODE_PRIVATE);
        
        // Falls back to LIBRARY_REQUEST_CODE when nothing has been saved yet.
        mLastRequestCode = mSharedPreferences.getInt(NEWSSTAND_HISTORY, LIBRARY_REQUEST_CODE);
        hasToFinish = false;
        handleIntent(getIntent());
    }

    private void handleIntent(Intent lunchIntent){
    	
    	// An explicit REQUEST_CODE_EXTRA overrides the saved section. Any value other than
    	// STORE_REQUEST_CODE opens the library but is still used as the request code, so an extra
    	// of 5 starts the library with code 5, and onActivityResult finishes on its result.
    	if(lunchIntent != null && lunchIntent.hasExtra(REQUEST_CODE_EXTRA)) mLastRequestCode = lunchIntent.getIntExtra(REQUEST_CODE_EXTRA, mLastRequestCode);
    	Intent subIntent = new Intent();
    	switch(mLastRequestCode){
    	case STORE_REQUEST_CODE:
    		subIntent.setClass(getApplicationContext(), StoreActivity.class);
    		break;
    	default:
    		subIntent.setClass(getApplicationContext(), LibraryActivity.class);
    		break;
    	}
        startActivityForResult(subIntent, mLastRequestCode);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancellation only raises the flag; onActivityResult runs before onResume, which then
        // does the finish.
        if(resultCode == RESULT_CANCELED){hasToFinish = true;}
        else{
        switch(requestCode){
        case LIBRARY_REQUEST_CODE:
        	handleLibraryRequestCode(resultCode, data);
        	break;
        case STORE_REQUEST_CODE:
        	handleStoreRequestCode(resultCode, data);
        	break;
        default:
        	finish();
        	break;
        }}
    }
    
    private void handleLibraryRequestCode(int resultCode, Intent data){
    	switch(resultCode){
    	case RESULT_GO_TO_STORE:
    		// Updating mLastRequestCode first makes the store the section that storeStatus saves
    		// later.
    		mLastRequestCode = STORE_REQUEST_CODE;
    		startActivityForResult(new Intent(getApplicationContext(), StoreActivity.class), mLastRequestCode);
    		break;
    	default:
    		finish();
    		break;
    	}
    }
    
    private void handleStoreRequestCode(int resultCode, Intent data){
    	Intent toLibraryIntent = new Intent(this, LibraryActivity.class);
    	switch(resultCode){
    	case RESULT_GO_TO_LIBRARY_RECENTS:
    		toLibraryIntent.putExtra(LIBRARY_GO_TO_RECENTS_EXTRA, true);
    		// falls through
    	case RESULT_GO_TO_LIBRARY:
    		mLastRequestCode = LIBRARY_REQUEST_CODE;
        	startActivityForResult(toLibraryIntent, mLastRequestCode);
    		break;
    	default:
    		finish();
    		break;
    	}
    }

    /**
     * commit writes synchronously, so the value is stored before super.finish runs.
     */
    private void storeStatus(){
    	mSharedPreferences
    	.edit()
    	.putInt(NEWSSTAND_HISTORY, mLastRequestCode)
    	.commit();
    }
    
    
    @Override
    public void onConfigurationChanged(
    		Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	storeStatus();
    }
    
    @Override
    public void finish() {
    	storeStatus();
    	super.finish();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	if(hasToFinish) finish();
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Clearing a pending finish lets the new screen start instead of the activity closing in
		// the following onResume.
		hasToFinish = false;
		handleIntent(intent);
	}
}
