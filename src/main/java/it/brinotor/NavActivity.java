package it.brinotor;

import com.evvetro.core.internal.CoreActivity;

/**
 * Use to centralize common behavior of all the Activity 
 * of the application
 *
 */
public abstract class NavActivity extends CoreActivity {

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
