/*
 * Tab activity with translucent panel handling. A positive translucent_activity_min_width makes
 * onCreate attach a TranslucentContentManager, and configuration changes reapply its size and
 * style. Touches are forwarded to the manager so taps outside the panel close it, and onDestroy
 * unregisters it. Phones are locked to portrait.
 */
package it.brinotor.hd;

import android.app.TabActivity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import it.brinotor.resources.R;

public class TranslucentTabActivity extends TabActivity implements TranslucentContentManager.TranslucentActionsHandler
{
	private static final String TAG = "TranslucentTabActivity";
	private TranslucentContentManager mManager;
	private boolean requestNoTitle = true;
	/**
	 * True, the default, makes an outside tap finish every registered translucent activity, not
	 * only this one.
	 */
	private boolean closeAllOnTouchOutside = true;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mManager != null)
			mManager.applyTranslucentWindowStyle(true);
	}

	@Override
	public void setNoTitleFeature()
	{
		requestNoTitle = true;
	}

	@Override
	public void setCloseAllOnTouchOutside(boolean isClosingActivities) 
	{	
		closeAllOnTouchOutside = isClosingActivities;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        boolean isTablet=getResources().getBoolean(R.bool.isTablet);
        if(!isTablet)
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if(!requestNoTitle) 
			this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // Truncated pixel size; a value below 1 px gives 0 and no manager.
        int x = (int)getResources().getDimension(R.dimen.translucent_activity_min_width);
		if (x > 0)
			mManager = new TranslucentContentManager(this); // no translucent handling when the min width is not positive
	}
	
	@Override
	protected void onDestroy() 
	{
        int x = (int)getResources().getDimension(R.dimen.translucent_activity_min_width);
		// Repeats the onCreate test so destroy only runs on a manager that was created.
		if (x > 0)
			mManager.destroy();
		mManager = null;
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
        int x = (int)getResources().getDimension(R.dimen.translucent_activity_min_width);
		// Returns true only for the touch release that closed the panel.
		if (x > 0)
			return mManager.closeOnTapOutside(event, closeAllOnTouchOutside);
		else
			return false;
	}
}
