/*
 * Shows the saved locations as a swipeable gallery, with a name label, an "n/total" counter and
 * left/right arrows kept in step with the selected page. onResume rebuilds the MyInfosManager,
 * picks the starting index from shared preferences, wires the arrows and the gallery selection
 * listener, and attaches a fresh adapter. Every selection change goes through setPosition, which
 * is the only place that updates the index, labels and arrows together. onPause stops the weather
 * thread and stores the index under the key that onResume reads back, so the gallery reopens on
 * the same location.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.NavActivity;
import it.brinotor.infos.InfoActivity;
import it.brinotor.myinfo.skiweather.GetWeatherInfoThread;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.WeatherListener;
import it.brinotor.myinfo.skiweather.WeatherRequests;
import it.brinotor.resources.R;

import java.util.Vector;

public class MyInfoGalleryActivity extends NavActivity {
    private MyInfoGallery mGallery;  
	private TextView mNumTextView;
    private TextView mLocationName;  
    private ImageButton mLeftButton;
    private ImageButton mRightButton;    
    /**
     * Zero-based index of the shown location; it is kept in shared preferences and in the saved
     * instance state.
     */
    private int mCurrentLocationIndex; 
    private MyInfosManager mManager;
    private SharedPreferences mPreference;  
    /**
     * Also notified from weather results and configuration changes.
     */
    private MyInfoGalleryAdapter galleryAdapter; //gallery current adapter for update
    private GetWeatherInfoThread mTread;
    /**
     * Lock taken by weather callbacks so that only one result at a time updates and saves the
     * manager.
     */
    private Object  syncs;
    private static final int REFRESH_PERIOD = 1000*60*60*2; // refresh data if more than 2 hour passed
    
    /**
     * Alpha for a disabled arrow on the 0–255 scale, where 255 is opaque.
     */
    private final int ARROW_TRANSPARENCY = 65;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mManager = new MyInfosManager(this);
        // Defaults to the last location, e.g. index 2 when there are 3 locations; onResume
        // recomputes the index from preferences anyway.
        mCurrentLocationIndex = mManager.getLocationSize()-1;
        if (savedInstanceState!=null && savedInstanceState.containsKey("current")){
		    mCurrentLocationIndex  = savedInstanceState.getInt("current");
        }
        setContentView(R.layout.myinfo_gallery);    
        mNumTextView = (TextView)findViewById(R.id.number);
        mLocationName = (TextView)findViewById(R.id.location);
        mLeftButton = (ImageButton)findViewById(R.id.left_button);
        mRightButton = (ImageButton)findViewById(R.id.right_button);
        mGallery = (MyInfoGallery)findViewById(R.id.info_gallery);
        syncs = new Object();
    }
    
    /**
     * Queues a weather request for each resort whose data is at least REFRESH_PERIOD old (2 h =
     * 7,200,000 ms); locations without a resort are skipped. Requests are only queued while mTread
     * is set.
     */
    private void startWeatherThread(){
    	final MyInfoGalleryActivity me = this;
    	int size = mManager.getLocationSize();
        for (int i = 0; i < size; i++) {
        	MyInfoDescriptor d = mManager.getLocationAtIndex(i);
        	NaviItemAppSkiResort res = d.getResort();
        	if (res==null)
        		continue;
        	long lastUpdate = res.lastUpdate;
        	long now = System.currentTimeMillis();
        	if (((now-lastUpdate) >= REFRESH_PERIOD)){
        	
	    		WeatherRequests req = new WeatherRequests();
	    		req.setCoord(res.currentLatitude,
	    					 res.currentLongitude,
	    					 res.resort_id,
	    		new WeatherListener(){
	
					@Override
					public void onResultsRetrieved(Vector<NaviItemAppSkiResort> results) {}
	
					@Override
					public void onError(String error) {
						Log.e("TAG", "WeatherListener received error:  " + error);
					}
	
					@Override
					public void onResultRetrieved(final NaviItemAppSkiResort resort) {
						// Serialises concurrent results so that refreshItem and save on the shared
						// manager do not interleave.
						synchronized (syncs) {
							
							try{
								resort.lastUpdate = System.currentTimeMillis();
								SkiMyInfoManager mSkiManager = (SkiMyInfoManager) me.mManager;
								mSkiManager.refreshItem(resort);
								mSkiManager.save();
								Log.i("TAG", "updating: " + resort.itemName);
								// Adapter notifications must run on the UI thread, whatever thread
								// delivers the result.
								me.runOnUiThread(new Runnable(){
									public void run(){
								    	if (galleryAdapter != null){
								    		galleryAdapter.notifyDataSetChanged();
							            }
									}
								});
							}
							catch(ClassCastException cce){}//not a ski manager: nothing to refresh
						}
						
					}

					@Override
					public void onException(String error) {}
	    		});
	    		if (mTread != null)
	    			mTread.addRequest(req);
        	}
        }
    }
    
    private void stopWeatherThread(){
    	if(mTread!=null){
    		mTread.stopThread();
            
    	}
    	mTread = null;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        // A new manager is built on every resume so that edits made in other screens (added,
        // removed or reordered locations) are picked up.
        mManager = new MyInfosManager(this);
        //if the weather info needs updating request it from the weather thread
        startWeatherThread();
        mPreference = getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
        // The stored default -1 means no position was saved; the list screen removes this key to
        // make the gallery open on the last location.
        mCurrentLocationIndex = mPreference.getInt("it.brinotor.myinfo.MYINFO_GALLERY_POSTION", -1);
        if(mCurrentLocationIndex < 0)
			mCurrentLocationIndex = mManager.getLocationSize()-1;
        MyInfoDescriptor currentLocation = null;
		// Walks back to the nearest non-null location, e.g. stored 4 with index 4 null gives 3; if
		// every index down to 0 is null, currentLocation stays null.
		while(mCurrentLocationIndex >= 0){
			currentLocation = mManager.getLocationAtIndex(mCurrentLocationIndex);
			if(currentLocation != null){
				break;
			}
			mCurrentLocationIndex--;
		}
		if(currentLocation == null){
			// Without any location the gallery cannot show anything, so the screen closes and the
			// info screen opens so one can be added.
			finish();
			//no location available, go back to the info activity
			Intent toInfo = new Intent(this, InfoActivity.class);
			startActivity(toInfo);
		}else{
	        mLocationName.setText(currentLocation.getName());
	        // Display is one-based: index 0 of 3 locations shows "1/3".
	        mNumTextView.setText((mCurrentLocationIndex+1)+"/"+mManager.getLocationSize());
	        mLeftButton.setOnClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View v) {
	            	FlurryAgent.logEvent("Snow Report - Next page button pressed");
					// Only asks the gallery to move; the index itself changes in setPosition when
					// the gallery reports the new selection.
					mGallery.setSelection(mCurrentLocationIndex-1, true);
	            }
	            
	        });
	        mRightButton.setOnClickListener(new View.OnClickListener(){
	
	            @Override
	            public void onClick(View v) {
	            	FlurryAgent.logEvent("Snow Report - Next page button pressed");
					mGallery.setSelection(mCurrentLocationIndex+1, true);
					FlurryAgent.logEvent("My Info - Next location accessed");
	            }
	            
	        });
	        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	        	@Override
	            public void onItemSelected(AdapterView<?> arg0,
	                            View arg1, int arg2, long arg3) {
	        		// arg2 is the selected adapter position, which maps one to one onto the
	        		// manager's location index.
	        		setPosition(arg2);
	        	}
	        	@Override
	            public void onNothingSelected(AdapterView<?> arg0) {}
	        });
	        setLocationArrows();
	        galleryAdapter = new MyInfoGalleryAdapter(this, mManager);
	        mGallery.setSpacing(5);
	        mGallery.setAdapter(galleryAdapter);
	        // Without animation, so the gallery opens directly on the restored page.
	        mGallery.setSelection(mCurrentLocationIndex, false);        
		}
    }
    
    /**
     * Throws if the manager has no descriptor at position, because getName is called on the result
     * directly.
     */
    public void setPosition(int position){
    	mCurrentLocationIndex = position;
    	MyInfoDescriptor currentLocation = mManager.getLocationAtIndex(mCurrentLocationIndex);
        mLocationName.setText(currentLocation.getName());
        mNumTextView.setText((mCurrentLocationIndex+1)+"/"+mManager.getLocationSize());
        setLocationArrows();
    }

    /**
     * Disables and dims each arrow at its end of the list; with a single location both arrows are
     * disabled.
     */
    private void setLocationArrows(){
        if(mCurrentLocationIndex == 0){
            mLeftButton.setEnabled(false);
            mLeftButton.setAlpha(ARROW_TRANSPARENCY);
        }else{
            mLeftButton.setEnabled(true);
            mLeftButton.setAlpha(255);
        }
        if(mCurrentLocationIndex + 1 == mManager.getLocationSize()){
        	mRightButton.setEnabled(false);
        	mRightButton.setAlpha(ARROW_TRANSPARENCY);
        }else{
        	mRightButton.setEnabled(true);
        	mRightButton.setAlpha(255);
        }
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// The weather thread is stopped first so no request outlives the visible screen.
    	stopWeatherThread();
    	//Remember the last item displayed
    	SharedPreferences.Editor editor = mPreference.edit();
    	editor.putInt("it.brinotor.myinfo.MYINFO_GALLERY_POSTION", mCurrentLocationIndex);
    	// commit writes synchronously, so the position is stored before another screen reads it.
    	editor.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putInt("current", mCurrentLocationIndex);
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        if (galleryAdapter != null){
	    	// Rebinds the visible pages so they lay out for the new configuration.
	    	galleryAdapter.notifyDataSetChanged();
        }
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
    	if (savedInstanceState.containsKey("current")){		    
		    mCurrentLocationIndex  = savedInstanceState.getInt("current");
		}else{
			// Without a saved index this is set to the location count, one past the last location;
			// onResume then replaces it with the stored preference.
			mCurrentLocationIndex = mManager.getLocationSize();
		}
    	super.onRestoreInstanceState(savedInstanceState);
    }
}
