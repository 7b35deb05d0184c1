/*
 * Activity group with the same translucent panel behaviour as the plain translucent activity. A
 * positive translucent_activity_min_width makes onCreate attach a TranslucentContentManager, and
 * touches are forwarded to it so taps outside the panel close it. onDestroy releases the manager.
 * Unlike that activity, it requests the title feature after super.onCreate, and it calls
 * BrinotorApplication to turn the screen saver off in onPause and set its status again in
 * onResume.
 */
package it.brinotor.hd;

import android.app.ActivityGroup;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import it.brinotor.BrinotorApplication;
import it.brinotor.resources.R;

public class TranslucentActivityGroup extends ActivityGroup implements TranslucentContentManager.TranslucentActionsHandler
{
	@SuppressWarnings("unused")
	private static final String TAG = "TranslucentActivityGroup";
	private TranslucentContentManager mManager;
	/**
	 * Read once in onCreate, so setNoTitleFeature has to be called before it.
	 */
	private boolean requestNoTitle;
	private boolean closeAllOnTouchOutside = true;
	
	@Override
	public void setNoTitleFeature()
	{
		requestNoTitle = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		if (mManager != null)
			mManager.applyTranslucentWindowStyle(true);
	}

	@Override
	public void setCloseAllOnTouchOutside(boolean isClosingActivities) {
		closeAllOnTouchOutside = isClosingActivities;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        boolean isTablet=getResources().getBoolean(R.bool.isTablet);
        if(!isTablet)
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Truncated pixel size; anything under 1 px gives 0 and no manager is made.
		int x = (int)getResources().getDimension(R.dimen.translucent_activity_min_width); 
		if(!requestNoTitle) 
			this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		else
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (x > 0) {
			mManager = new TranslucentContentManager(this); // no translucent handling when the min width is not positive
		}
	}

	@Override
	protected void onDestroy() 
	{
		int x = (int)getResources().getDimension(R.dimen.translucent_activity_min_width); 
		// Repeats the onCreate test so destroy is only called on a manager that was built.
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
		// With closeAllOnTouchOutside true, the default, an outside tap finishes every registered
		// translucent activity.
		if (x > 0)
			return mManager.closeOnTapOutside(event, closeAllOnTouchOutside);
		else
			return false;
	}
	
	@Override
	protected void onPause() {
		BrinotorApplication.setScreenSaver(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		BrinotorApplication.setRightScreenSaverStatus();
		super.onResume();
	}

}
