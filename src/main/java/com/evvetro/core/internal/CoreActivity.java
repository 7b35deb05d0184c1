/*
 * Base for the app's activities: before the framework's own onCreate it fills fields from intent
 * extras and saved state and creates a per-activity NetworkActivityWorker, then builds a progress
 * dialog from saved state. If the navigation manager is not initialized and this is not the splash
 * screen, it relaunches SplashActivity and finishes. Lifecycle callbacks are forwarded to the
 * worker (start, stop, save, retain) and to the application, which records the activity on
 * onResume and clears it on onPause. Saved state goes under two private keys that are read back on
 * the next creation, and subclasses hook in through the empty callback methods.
 */
package com.evvetro.core.internal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.evvetro.core.dialogs.AlertDialog;
import com.evvetro.core.dialogs.ProgressDialog;
import com.evvetro.core.network.NetworkActivityWorker;
import com.evvetro.core.network.NetworkRequest;
import com.evvetro.core.network.NetworkResponse;
import com.evvetro.core.network.NetworkTask;
import com.evvetro.core.network.RequestInterface;
import com.evvetro.core.utilities.Action;
import com.evvetro.core.utilities.Dbg;
import com.evvetro.core.utilities.InjectionUtils;

import it.brinotor.BrinotorApplication;
import it.brinotor.SplashActivity;

import java.util.ArrayList;

/**
 * Base activity. Intent extras and saved state variables are injected through
 * {@link InjectionUtils} before any other setup is done; views are injected when
 * {@link #setContentView(int, boolean)} is called with injectViews set to 'true'.
 */
public abstract class CoreActivity extends FragmentActivity implements AlertDialog.OnAlertDialogFinished, NetworkTask.NetworkListener
{
	protected static final String TAG = "CoreActivity";
	/**
	 * One Handler shared by every instance, created when the class is initialized and returned by
	 * getHandler.
	 */
	private static Handler handler = new Handler();
	private NetworkActivityWorker worker;
	private ProgressDialog progress;
	
	/**
	 * Starts true and stays true until the first onResume; onPause sets it back.
	 */
	private boolean isPaused = true;
	/**
	 * Guards doInjections so extras and state vars are injected at most once per instance, even if
	 * a subclass override calls it again.
	 */
	private boolean injectionsDone = false;
	private boolean validationsDisabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Dbg.activityStart(this);
        // Runs before super.onCreate, so injected fields are already set when the framework and
        // subclass code run; the worker is also built here from the same saved state.
        doInjections(savedInstanceState);
        worker = NetworkActivityWorker.onCreate(this, savedInstanceState);

        super.onCreate(savedInstanceState);

        // On first launch savedInstanceState is null and the dialog gets null state; on recreation
        // it gets the bundle that onSaveInstanceState stored under STATE_PROGRESS.
        progress = getApp().newProgressDialog(this, savedInstanceState == null ? null : savedInstanceState.getBundle(STATE_PROGRESS));

        // The redirect starts the splash screen as a launcher entry with FLAG_ACTIVITY_CLEAR_TOP
        // and finishes this activity; the check skips SplashActivity itself, so the splash screen
        // never redirects to itself.
        if ( !(this instanceof SplashActivity) && !BrinotorApplication.getAppConfig().getNavManager().isInitialized()) {
            // Application not initialized yet: restart from the splash screen
            Log.e(TAG, "onCreate - application not yet initialized");
            Intent targetIntent = new Intent(this, SplashActivity.class);
            targetIntent.setAction(Intent.ACTION_MAIN);
            targetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(targetIntent);
            finish();
        }
    }
	
	/**
	 * 
	 * @param resourceID : the resource id of the layout to inflate 
	 * @param injectViews : setting it to 'true' will result in the subclass injection being performed
	 */
	protected void setContentView(int resourceID, boolean injectViews)
	{
		setContentView(resourceID);
		if(injectViews)
			InjectionUtils.injectViews(this);
	}

	private void broadcastChanges() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (localBroadcastManager != null) {
            // Sent only through the local broadcast manager, as action handle_attention with
            // shouldShowAttention set to true; onResume calls this when the application reports
            // background detection.
            Intent attention = new Intent("handle_attention");
            attention.putExtra("shouldShowAttention", true);
            localBroadcastManager.sendBroadcast(attention);
        }
    }

	/**
	 * Can be overridden by the subclass in order to add custom injections (like layers)
	 */
	protected void doInjections(Bundle savedInstanceState)
	{
		if(!injectionsDone)
		{
			injectionsDone = true;
			// Extras come from the launching intent on every creation; state vars exist only on
			// recreation, under the STATE_VARS key written by onSaveInstanceState.
			InjectionUtils.injectExtraVars(this, getIntent().getExtras());
			if(savedInstanceState != null)
				InjectionUtils.injectStateVars(this, savedInstanceState.getBundle(STATE_VARS));
		}
	}
	
	public RequestInterface server()
	{
		return getWorker().server();
	}

	public CoreApplication getApp()
    {
		// Casts the application context, so the app's application class must extend
		// CoreApplication or this throws ClassCastException.
		return (CoreApplication)getApplicationContext();
	}
	
	protected void requireValidation(final EditText editText)
	{
		// afterTextChanged fires on every edit, including text set from code, so calling
		// setValidationsDisabled(true) first lets a field change without running validateForm.
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s)
			{
				if(!isValidationsDisabled())
					validateForm(editText);
			}
		});
	}
	
	@SuppressWarnings("static-method")
	protected void validateForm(View formElement) {}
	
	public NetworkActivityWorker getWorker()
	{
		return worker;
	}

	@Override
	@SuppressWarnings("unused")
	public void onAlertDialogClosed(int command, int subCommand) {}
	
	@SuppressWarnings("static-method")
	public void doInitialRequests() {}

	public void onCustomProgressCanceled(int command) {}
	
	public void performRequest(NetworkRequest req)
	{
		// Requests go through this activity's own worker, not through the application's
		// NetworkWorker.
		getWorker().performRequest(req);
	}
	
	@Override
	@SuppressWarnings("unused")
	public void onServerResponse(NetworkRequest mRequest, NetworkResponse response) {}
	
	@Override
	@SuppressWarnings("unused")
	public void onInvalidSession(NetworkRequest mRequest, NetworkResponse response) {}

	@SuppressWarnings("unused")
	public void onRequestCanceled(NetworkRequest req) {}

	public Handler getHandler()
	{
		return handler;
	}
	
	public void onCreateMenu(ArrayList<Action> menu) {}
	
	@SuppressWarnings("static-method")
	public void onMenuOptionChosen(Enum<?> what)
	{
	}
	
	private static final String STATE_PROGRESS = "_stateProgress";
	private static final String STATE_VARS = "_stateVars";
	@Override
	protected void onPause()
	{
		// The flag is set and the application's current activity is cleared before super.onPause;
		// while no activity is registered, CoreApplication.deliverToActivity keeps waiting instead
		// of delivering.
		isPaused = true;
		getApp().onPause(this);
        BrinotorApplication application = (BrinotorApplication) getApplication();
        application.startTransitionTimer();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		isPaused = false;
		// Registering with the application first lets pending responses from deliverToActivity
		// reach this instance; a handle_attention broadcast follows only if the application
		// flagged background detection.
		getApp().onResume(this);
        BrinotorApplication application = (BrinotorApplication) getApplication();
        if (application.isBackgroundDetected)
            broadcastChanges();
        application.stopTransitionTimer();
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The worker starts after super.onStart and stops before super.onStop, so it is only
		// active while the framework considers the activity started.
		worker.onStart();
	}

	@Override
	protected void onStop()
	{
		worker.onStop();
		super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Writes the worker's state, the injected vars under STATE_VARS and the progress dialog
		// under STATE_PROGRESS; onCreate and doInjections read these keys back.
		worker.onSaveInstanceState(outState);
		Bundle varsState = InjectionUtils.saveInjectedVars(this);
		
		outState.putBundle(STATE_VARS, varsState);
		outState.putBundle(STATE_PROGRESS, progress.saveState());
	}
	
	@Override
	public final NetworkActivityWorker.NetworkActivityRetainedData onRetainCustomNonConfigurationInstance()
	{
		return worker.onRetainNonConfigurationInstance();
	}
	
	public Object onRetainCustomData()
	{
		return null;
	}
	
	protected Object getRetainedCustomData()
	{
		return worker.getRetainedCustomData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public boolean requiresLogin()
	{
		// Returns true for every subclass that does not override it.
		return true;
	}
	
	public boolean isPaused()
	{
		return isPaused;
	}
	
	public ProgressDialog getProgress()
	{
		return progress;
	}

	public boolean isValidationsDisabled() {
		return validationsDisabled;
	}

	public void setValidationsDisabled(boolean validationsDisabled) {
		this.validationsDisabled = validationsDisabled;
	}
}
