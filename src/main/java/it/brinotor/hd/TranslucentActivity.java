/*
 * Base activity that shows its content as a floating translucent panel. When the
 * translucent_activity_min_width dimension resolves to a positive size, onCreate builds a
 * TranslucentContentManager that sizes and styles the window and registers it on a shared queue.
 * Touch events go to that manager so taps outside the panel close it, and onDestroy unregisters
 * it. Phones are locked to portrait, and activityVisible follows the create, resume and pause
 * callbacks.
 */
package it.brinotor.hd;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import it.brinotor.NavActivity;
import it.brinotor.resources.R;

public abstract class TranslucentActivity extends NavActivity implements TranslucentContentManager.TranslucentActionsHandler    
{
	@SuppressWarnings("unused")
	private static final String TAG = "TranslucentActivity";
	private TranslucentContentManager mManager;
	/**
	 * Read once in onCreate, so setNoTitleFeature only takes effect when called before onCreate.
	 */
	private boolean requestNoTitle;
	/**
	 * Passed to the manager on every touch; true makes an outside tap finish all registered
	 * translucent activities instead of only this one.
	 */
	private boolean closeAllOnTouchOutside = true;
	private boolean activityVisible = false;

	@Override
	public void setNoTitleFeature()
	{
		requestNoTitle = true;
	}

	@Override
	public void setCloseAllOnTouchOutside(boolean isCancelableOutside) {
		closeAllOnTouchOutside = isCancelableOutside;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// The panel size depends on the display metrics, so a change such as rotation recomputes
		// and reapplies it.
		if (mManager != null)
			mManager.applyTranslucentWindowStyle(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityVisible = false;
	}
	
	public boolean isActivityProbablyVisible()
	{
		return (activityVisible && !isFinishing());
	}

	@Override
	protected void onResume() {
		activityVisible = true;
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		activityVisible = true;
		// The window feature is requested before super.onCreate, ahead of any content being set.
		if (!requestNoTitle)
			this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		else
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        // getDimension returns pixels as a float, truncated here, so a dimension below 1 px, such
        // as 0.5, gives 0 and leaves mManager null.
        int x = (int)getResources().getDimension(R.dimen.translucent_activity_min_width);
		if (x > 0)
			mManager = new TranslucentContentManager(this); // no translucent handling when the min width is not positive
		
        boolean isTablet=getResources().getBoolean(R.bool.isTablet);
        if(!isTablet)
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	}

	@Override
	protected void onDestroy() 
	{
        // Same test as onCreate, so mManager exists here; destroy removes this activity from the
        // shared queue.
        int x = (int)getResources().getDimension(R.dimen.translucent_activity_min_width);
		if (x > 0) {
			mManager.destroy();
			mManager = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
        int x = (int)getResources().getDimension(R.dimen.translucent_activity_min_width);
		// True only for the ACTION_UP that closed the panel.
		if (x > 0)
			return mManager.closeOnTapOutside(event, closeAllOnTouchOutside);
		else
			return false;
	}
	
	public boolean hasMapBelow()
	{
		return TranslucentContentManager.hasMapBelow();
	}
}
