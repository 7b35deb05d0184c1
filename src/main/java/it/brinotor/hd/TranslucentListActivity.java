/*
 * List activity with the same translucent panel handling as the other translucent bases: a
 * positive translucent_activity_min_width makes onCreate attach a TranslucentContentManager,
 * touches are forwarded to it, and onDestroy releases it. It also styles its list: each
 * getListView call applies a transparent cache colour and a grey 1 px divider until
 * overrideListViewSettings(false) turns that off. onPause turns the application screen saver off
 * and onResume sets its status again.
 */
package it.brinotor.hd;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ListView;

import com.evvetro.core.internal.CoreListActivity;

import it.brinotor.BrinotorApplication;
import it.brinotor.resources.R;

public class TranslucentListActivity extends CoreListActivity implements TranslucentContentManager.TranslucentActionsHandler 
{	
	@SuppressWarnings("unused")
	private static final String TAG = "TranslucentListActivity";
	private TranslucentContentManager mManager;
	private boolean requestNoTitle;
	/**
	 * Set true only after super.onCreate, so any getListView call made before that returns the
	 * list unstyled.
	 */
	private boolean mHandleListViewSettings;
	private boolean closeAllOnTouchOutside = true;
	/**
	 * True from onCreate and onResume until onPause.
	 */
	private boolean activityVisible = false;
	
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
	public void setCloseAllOnTouchOutside(boolean isClosingActivities) {
		closeAllOnTouchOutside = isClosingActivities;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		activityVisible = true;
		// Only the custom title is requested; after setNoTitleFeature nothing is requested here,
		// and that call must come before onCreate.
		if (!requestNoTitle)
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);
        boolean isTablet=getResources().getBoolean(R.bool.isTablet);
        if(!isTablet)
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mHandleListViewSettings = true;
        // Truncated pixel size; anything below 1 px gives 0 and no manager is made.
        int x = (int)getResources().getDimension(R.dimen.translucent_activity_min_width);
		if (x > 0)
			mManager = new TranslucentContentManager(this); // no translucent handling when the min width is not positive
	}
	
	@Override
	protected void onPause() {
		BrinotorApplication.setScreenSaver(false);
		super.onPause();
		activityVisible = false;
	}

	public boolean isActivityProbablyVisible()
	{
		// Checks only the pause flag and isFinishing, so true does not prove the activity is on
		// screen.
		return (activityVisible && !isFinishing());
	}

	@Override
	protected void onResume() {
		activityVisible = true;
		BrinotorApplication.setRightScreenSaverStatus();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
        int x = (int)getResources().getDimension(R.dimen.translucent_activity_min_width);
		// Matches the onCreate test, so mManager is non-null when destroyed.
		if (x > 0) {
			mManager.destroy();
			mManager = null;
		}
		super.onDestroy();
	}
	
	@Override
	public ListView getListView() 
	{
    	final ListView list = super.getListView();
    	if (mHandleListViewSettings)
    	{
    		// runOnUiThread runs the block at once on the UI thread and posts it otherwise, so a
    		// list returned to a background thread may not be styled yet.
    		runOnUiThread(new Runnable() {
    			@Override
    			public void run() 
    			{
    				// Colour 0 is fully transparent, so the list background shows through while
    				// scrolling.
    				list.setCacheColorHint(0);
    				list.setDrawingCacheBackgroundColor(0);
    				list.setDivider(new ColorDrawable(getResources().getColor(R.color.listitem_divider_gray)));
    				list.setDividerHeight(1);
    			}
    		});
    	}
    	return list;
	}
	
	protected void overrideListViewSettings(boolean change)
	{
		// Pass false before calling getListView to keep the list's own settings.
		mHandleListViewSettings = change;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int)getResources().getDimension(R.dimen.translucent_activity_min_width); 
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
