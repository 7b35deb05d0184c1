/*
 * Hosts one embedded activity at a time inside a full-screen frame and picks which one from the
 * launching intent's action and the number of saved locations. onCreate builds the frame and,
 * unless the no-title extra is set, a title bar whose buttons route back to onClick. Each onResume
 * chooses the map with the wind, pin or sights action, or the gallery when locations exist, and
 * passes it to resumeOrCreateActivity, which swaps that activity's window into the frame. Result
 * codes from the edit list screen are forwarded to this activity's own caller.
 */
package it.brinotor.infos;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;

import it.brinotor.MainActivity;
import it.brinotor.hd.TranslucentActivityGroup;
import it.brinotor.myinfo.MyInfoGalleryActivity;
import it.brinotor.myinfo.MyInfoListItemsActivity;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

/**
 * Generic activity for mixed screens like InfoActivity and MyInfos-Wind
 */
public class InfoActivity extends TranslucentActivityGroup implements View.OnClickListener {
	
	public final static int REQUEST_EDIT_WIDGET = 10;
    public final static int REQUEST_SHOW_WIND  = 13;
	public final static int REQUEST_PIN_ACTION = 14;
    public final static int RESULT_EDIT_WIDGET = 10;
    public final static int RESULT_SHOW_WIND = 13;
    
    /**
     * Boolean extra key; when true in the launching intent, onCreate drops the title bar and
     * mTitleHandler is never created, so every title update is skipped.
     */
    public final static String NO_TITLE_BUNDLE = "noTitle";
    
    private final static String GO_BACK_ON_RESUME = InfoActivity.class.getSimpleName() + " GO BACK ON RESUME";

    /**
     * Default embedded screen, shown by onResume when saved locations exist and no special action
     * was requested.
     */
    private Intent  mMyInfosIntent;    
    private LocalActivityManager mManager;
    /**
     * Container whose only child is the decor view of whichever embedded activity was started
     * last.
     */
    private FrameLayout mFrame;
    private boolean mNoTitle;

    private TitleBarHandler mTitleHandler;
    

	@Override
    protected void onCreate(Bundle icicle) {
		// The title mode must be known before super.onCreate so that the no-title feature and
		// theme apply to the window being created.
		Intent callingIntent = getIntent();
		if (callingIntent != null) {
			if (callingIntent.getBooleanExtra(NO_TITLE_BUNDLE, false)){
				mNoTitle = true;
				setNoTitleFeature();
				setTheme(R.style.Theme_TranslucentActivity_NoTitleBar);
			}
		}
        super.onCreate(icicle);
        mManager = getLocalActivityManager();
        mMyInfosIntent= new Intent(this, MyInfoGalleryActivity.class);
        
        
        // LayoutParams and style set
        mFrame = new FrameLayout(this);
        // -1 is MATCH_PARENT for both dimensions, so the frame fills the activity.
        mFrame.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
        mFrame.setDescendantFocusability(FrameLayout.FOCUS_BEFORE_DESCENDANTS);
        mFrame.setFocusableInTouchMode(true);
		setContentView(mFrame);
		mFrame.requestFocus();
		
        //set title
		int title = R.string.wind_and_tides;
		if (!mNoTitle){
			// createHandler may return null, hence the checks here and before each later title
			// update; the edit button is added but hidden until onResume finds saved locations.
			mTitleHandler = TitleBarHandler.createHandler(this);
			if (mTitleHandler != null) {
				mTitleHandler.setLeftButton(R.string.map, InfoActivity.this);
				mTitleHandler.setTitle(title);
				mTitleHandler.setRightButton(R.string.edit, InfoActivity.this);
				mTitleHandler.hideRightButton();
			}
		}
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the embedded screen is chosen again from the current action and
		// location count each time: with no action and 3 locations the gallery is shown with the
		// edit button, with 0 the sights map is shown.
		MyInfosManager manager = new MyInfosManager(this);
    	int size = manager.getLocationSize();
    	
		Intent intent = this.getIntent();		
	    String action = intent!=null ? intent.getAction():null;
	        
	    if("it.brinotor.myinfo.WIND_ACTION".equals(action)){
	    	// set the Map to show the wind overlay
			intent.setClass(this, getMapClass());
			resumeOrCreateActivity(MYINFOS_ACTIVITY_ID, intent);
	    }else if("it.brinotor.myinfo.PIN_ACTION".equals(action)){
			//set the new title
			if (!mNoTitle){
				if(mTitleHandler != null){
					mTitleHandler.hideLeftButton();
		        	mTitleHandler.setBackButton(R.string.back, InfoActivity.this);
		        	mTitleHandler.setTitle(R.string.selectpin);
		        	mTitleHandler.hideRightButton();
				}
			}
			intent.setClass(this, getMapClass());
			resumeOrCreateActivity(MYINFOS_ACTIVITY_ID, intent);
		} else if("it.brinotor.myinfo.SIGTH_ACTION".equals(action)){
			startSightAction(size);
	    }else if(manager.getLocationSize()>0){
	    	if(mTitleHandler != null) mTitleHandler.showRightButton();
	    	resumeOrCreateActivity(MYINFOS_ACTIVITY_ID, mMyInfosIntent);
	    } else {
			startSightAction(size);
		}
	}

	@Override
	protected void onDestroy() {
        if(mTitleHandler!=null){
			mTitleHandler.closeHandler();
		}
		super.onDestroy();
	}

	/**
	 * Every caller passes MYINFOS_ACTIVITY_ID, so only one embedded screen exists at a time. If
	 * starting throws ClassCastException and the current action is the wind action, it retries
	 * with MainActivity. The frame is changed only when a window was obtained; otherwise the
	 * current content stays.
	 */
	private void resumeOrCreateActivity(String id,Intent intent){
		Window wind = null;
		try {
		    wind = mManager.startActivity(id, intent);
		} catch (ClassCastException e) {
			e.printStackTrace();
			//retry showing the wind on MainActivity
			Intent tmpIntent = this.getIntent();
			if("it.brinotor.myinfo.WIND_ACTION".equals(tmpIntent.getAction())){
				tmpIntent.setClass(this, MainActivity.class);
				wind = mManager.startActivity(MYINFOS_ACTIVITY_ID, tmpIntent);
			}
		} finally {
			if(wind==null) return;
		    // The old content is removed first because a view can have only one parent, and this
		    // also detaches the same decor view when the manager returns the window already shown.
		    mFrame.removeAllViews();
		    mFrame.addView(wind.getDecorView());		  
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Back just finishes, left finishes with result code 11111, and right opens the item list with
	 * request code 30, whose answer arrives in onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		int viewId = v.getId();
		switch(viewId) {
			//go back to mapview
			case R.id.titleBackButton: {
				FlurryAgent.logEvent("Snow Report - Map button pressed");
				finish();
				break;
			}
			case R.id.titleLeftButton: {	
				setResult(11111);
				finish();
				break;
			}
			
			case R.id.titleRightButton: {
				FlurryAgent.logEvent("Snow Report - Edit button pressed");
				intent = new Intent(this, MyInfoListItemsActivity.class);
				startActivityForResult(intent, 30);
				break;
			}
			default:{
				break;
			}
		}
	}

	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back with no saved locations finishes with result code 11111, like the left title
		// button; with locations the key falls through to the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			//Go back to home page if there is not locations to show
			MyInfosManager manager = new MyInfosManager(this);
	    	int size = manager.getLocationSize();
	    	if(size<=0){
	    		setResult(11111);
	    		finish();
	    		return super.onKeyUp(keyCode, event);
	    	}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result 17382 from the request-30 list screen is acted on: the same code becomes
		// this activity's result and it finishes, while any other result leaves it open.
		switch(requestCode) {
			case 30: {
				switch(resultCode) {
				case 17382:
					setResult(17382);
					finish();
				}
				break;
			}
		}
	}
	
	
	/**
	 * The left button becomes a map button when size is 0 or less and a back button otherwise; the
	 * edit button is hidden in both cases.
	 */
	private void startSightAction(int size) {
		//set the new title
		int title = R.string.wind_and_tides;
		if (!mNoTitle){
			if(mTitleHandler != null) {
				mTitleHandler.hideLeftButton();
				if(size<=0){
					mTitleHandler.setLeftButton(R.string.map, InfoActivity.this);
				}else{
					mTitleHandler.setBackButton(R.string.back, InfoActivity.this);
				}
				mTitleHandler.setTitle(title);
				mTitleHandler.hideRightButton();
			}
			
		}
		// show the sights on the map
		Intent intentSights = new Intent(this,getMapClass());
		// Uses the same action string that onResume tests for, so the embedded map receives this
		// request as a sights request.
		intentSights.setAction("it.brinotor.myinfo.SIGTH_ACTION");
		resumeOrCreateActivity(MYINFOS_ACTIVITY_ID, intentSights);
	}
	
	private Class<? extends Activity> getMapClass() {
		return MainActivity.class;
	}

	/**
	 * Single slot name in the local activity manager; starting under it again replaces or resumes
	 * the same embedded activity.
	 */
	public final static String MYINFOS_ACTIVITY_ID = "myinfos_activity_56425367";
}
