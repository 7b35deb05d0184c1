/*
 * Decides at launch whether to open the map at once or to start initialization first. On a cold
 * start it asks the application to begin its work, runs the initialization chain on the thread
 * pool and waits for the callback. Success stores the initial-start flag and opens the map screen
 * for the saved overlay setting; failure shows a blocking error dialog. errorDialogBuilder can
 * also be used by other activities and posts its dialog to the UI thread.
 */
package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.evvetro.core.internal.CoreActivity;

import it.brinotor.appinit.InitializationControllerTask;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.utils.CallbackAsyncTask.TaskResult;
import it.brinotor.utils.CallbackAsyncTask.TaskResultCallback;

/**
 * Launcher screen. CoreActivity sends every other activity here while the NavManager is not
 * initialized. It hands the start to the application (onCreateSplashActivityStarted, which
 * installs the charts and initializes the NavManager off the UI thread) and runs the
 * InitializationControllerTask, whose basemaps step waits on
 * BrinotorApplication.mInitializationSemaphore until the application is done. When the task
 * succeeds the map screen is opened: GoogleMapsMainActivity for the Google overlay, MainActivity
 * otherwise.
 */
public class SplashActivity extends CoreActivity {

	private static final String TAG = "SplashActivity";

	/**
	 * Salt of the obfuscator of the licence policy (CommonBase), fixed for the app.
	 */
	public static final byte[] SALT = new byte[] {
		46, 43, 103, 67, -22, -106, 44, -125, 67, -101,
		-59, -117, -86, -47, -97, 74, 16, -10, -94, 83
	};

	/**
	 * Implemented by the application, which is told when the splash screen starts the app.
	 */
	public interface SplashActivityInterface {
		void onCreateSplashActivityStarted();
	}

	/**
	 * Called on the UI thread once the initialization chain is over.
	 */
	private final TaskResultCallback mInitializationCallback = new TaskResultCallback() {
		@Override
		public void onResult(TaskResult taskResult) {
			Log.i(TAG, "Initialization finished: " + taskResult);
			// The callback can arrive after the user has left the splash screen; then neither the
			// map nor a dialog is opened.
			if (isFinishing())
				return;
			// Any result other than SUCCESS shows the generic error.
			if (taskResult == TaskResult.SUCCESS)
				openMap(true);
			else
				errorDialogBuilder(SplashActivity.this, getString(R.string.nullex));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The feature must be asked before CoreActivity builds the window content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		// Started again while the app is already up (e.g. from the track notification): nothing
		// to initialize.
		if (BrinotorApplication.getAppConfig().getNavManager().isInitialized()) {
			// false leaves the stored initial-start flag as it is.
			openMap(false);
			// Returning here skips both the application hook and the initialization chain.
			return;
		}

		((SplashActivityInterface) getApplication()).onCreateSplashActivityStarted();
		// The chain executes its own tasks on the serial executor and waits for them, so it must
		// not run on that executor itself.
		new InitializationControllerTask(this, mInitializationCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Opens the map screen of the chosen overlay and closes the splash screen. initialStart tells
	 * CommonBase that this map screen is the first of the start (update check, attention); it
	 * clears the flag at its first pause.
	 */
	private void openMap(boolean initialStart) {
		if (initialStart) {
			SharedPreferences preferences = getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", MODE_PRIVATE);
			// commit writes synchronously, so the flag is stored before the map activity starts
			// and reads it.
			preferences.edit().putBoolean(CommonBase.INITIAL_START_KEY, true).commit();
		}
		SettingsData settings = SettingsData.getInstance(this);
		Intent mapIntent;
		// Only the GOOGLE overlay uses the Google map screen; every other setting opens
		// MainActivity.
		if (settings.mapOverlayV2 == MapOptionsWorker.MapOverlay.GOOGLE) {
			mapIntent = new Intent(this, GoogleMapsMainActivity.class);
		} else {
			mapIntent = new Intent(this, MainActivity.class);
		}
		// A map screen left from an earlier start is brought back instead of a second one.
		mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mapIntent);
		// finish takes the splash screen off the back stack, so pressing back on the map does not
		// return here.
		finish();
	}

	/**
	 * Shows an error that stops the app (the chart engine could not be loaded) and closes the
	 * activity when it is confirmed. The stack trace the caller stored in BrinotorApplication is
	 * sent as a crash log. May be called from any thread.
	 */
	public static void errorDialogBuilder(final Activity activity, final String message) {
		// Read once, so the log line and the crash report carry the same trace.
		final String stackTrace = BrinotorApplication.getStackTrace();
		Log.e(TAG, message + (stackTrace != null ? "\n" + stackTrace : ""));
		if (stackTrace != null) {
			// Sent on a separate thread so the caller is not held up by the report.
			new Thread(new Runnable() {
				public void run() {
					BrinotorApplication.sendCrashLog(null, stackTrace);
				}
			}, "crash log").start();
		}
		// runOnUiThread runs at once when already on the UI thread and posts otherwise, which is
		// why any thread may call this method.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Skipped for a finishing activity, whose window may already be gone.
				if (activity.isFinishing())
					return;
				// Not cancelable, so the only way out is OK, which also finishes the activity.
				new AlertDialog.Builder(activity)
					.setTitle(R.string.error)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							activity.finish();
						}
					})
					.show();
			}
		});
	}
}
