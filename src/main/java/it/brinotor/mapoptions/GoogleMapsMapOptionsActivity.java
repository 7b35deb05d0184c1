/*
 * An activity built on the Google Maps main activity that hands its map-options screen to a
 * MapOptionsWorker. The worker is built in the constructor from the base's CommonBase, supplies
 * the layout ID, and receives each lifecycle step, the saved state, both button clicks and the
 * back key. Results from child activities are passed on as this activity's own result.
 */
package it.brinotor.mapoptions;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import it.brinotor.CommonBase;
import it.brinotor.GoogleMapsMainActivity;

public class GoogleMapsMapOptionsActivity extends GoogleMapsMainActivity{
	
	private final String TAG = "MAPOPTIONSACTIVITY";
	private CommonBase mBase;
	private MapOptionsWorker mow;
		
	
	public GoogleMapsMapOptionsActivity() {
		super();
		mBase = super.getBase();			
		mow = new MapOptionsWorker(mBase, this);
	}
	
	@Override
	public int getLayoutID() {
		return mow.getLayoutID();		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Android requires window features to be requested before content is added, so this runs
		// ahead of super.onCreate, and the worker gets a hook on each side of that call.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mow.onPreCreate ();
		super.onCreate(savedInstanceState);
		mow.onCreate(savedInstanceState);
		
	    // Keep the Google Maps memory when this activity is destroyed
	    setFreeGoogleMapsMemoryOnDestroy(false);
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
	    mow.saveInstanceState(outState);
    }
	
	public void onTryAdvancedMapOptionsClick(View v){
		mow.onTryAdvancedMapOptionsClick(v);
	}
	
	public void onGetUnlimitedMapOptionsClick(View v){
		mow.onGetUnlimitedMapOptionsClick(v);
	}
	
	@Override
    public void finish(){
		super.finish();
    }
	
	@Override
    protected void onResume() {
    	// let's do things in the worker
        super.onResume();
        mow.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// let's do things in the worker
    	mow.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	mow.onDestroy();
    	super.onDestroy();
    }
 
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 * When back key pressed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		boolean retVal = true;
		
		// Back is consumed here, with true returned, and the worker finishes the screen instead of
		// the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
			mow.finish(true);
		else retVal = super.onKeyDown(keyCode, event);
			
		return retVal;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		
		this.setResult(resultCode, data);
		switch(resultCode) {
			case 11010:
				finish();		
				break;

			default: 
				break;
		}
	}
}
