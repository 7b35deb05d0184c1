/*
 * Runs the map-options screen on a MainActivity base by handing nearly everything to a
 * MapOptionsWorker created in the constructor: the layout ID, each lifecycle step, saved state,
 * both button clicks and the back key.
 */
package it.brinotor.mapoptions;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import it.brinotor.CommonBase;
import it.brinotor.MainActivity;

public class MapOptionsActivity  extends MainActivity {
	private final String TAG = "MAPOPTIONSACTIVITY";
	private CommonBase mBase;
	private MapOptionsWorker mow;
		
	
	public MapOptionsActivity() {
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
	
		// The no-title feature has to be requested before super.onCreate adds content, and the
		// worker's onPreCreate and onCreate bracket that call.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mow.onPreCreate ();
		super.onCreate(savedInstanceState);
		mow.onCreate(savedInstanceState);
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
    protected void onResume() 
    {
    	// let's do things in the worker
        super.onResume();
        mow.onResume();
    }
    
    @Override
    protected void onPause() 
    {
    	super.onPause();
    	
    	// let's do things in the worker
    	mow.onPause();
    }
    
    @Override
    protected void onDestroy() 
    {
    	// The worker is torn down before the activity's own destroy runs.
    	mow.onDestroy();
    	super.onDestroy();
    }
 
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 * When back key pressed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{	
		boolean retVal = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) 
			mow.finish(true);
		else retVal = super.onKeyDown(keyCode, event);
			
		return retVal;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		
		// The child's result code and data are always forwarded as this activity's result, and
		// either of the two codes below also closes this screen.
		this.setResult(resultCode, data);
		switch(resultCode) {
			case 11010:
				finish();		
				break;
			case 11000:
				finish();
				break;
			default: 
				break;
		}
	}
}
