package it.brinotor.managers;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import it.brinotor.navinapp.InAppProductsManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import galberio.navnetwork.NavRemoteConfigurationManager;

/**
 * Decides whether to broadcast a map-update prompt, based on an interval from remote configuration
 * and the last prompt time in shared preferences.
 */
public class UpdateManager {
	private static final String TAG = "UpdateManager";

	private WeakReference<Activity> mainActivity = null;
	private SharedPreferences sharedPreferences = null;

	public static final String LAST_UPDATE_DATE = "last_update_date";
	public static final String MAP_UPATE_INTERVAL = "all_map_update_inteval";
	
	public UpdateManager(Activity mainActivity) {
		this.mainActivity = new WeakReference<Activity>(mainActivity);
		setUp();
	}
	
	public void checkForUpdate() {
		boolean showPrompt = shouldShowUpdateNotification();
		
		if (showPrompt) {
			broadcastResult();
		}
	}

	/**
	 * Determines if we should inform the user we should update one map. Users should have at least one NPL to update a map
	 */
	private boolean shouldShowUpdateNotification() {
		boolean shouldShowNotification = false;

		InAppProductsManager inAppManager = InAppProductsManager.getInstance();
		
        // Without an "npl" product nothing is checked and the prompt is never shown.
        boolean atLeastOneNPL = inAppManager.isAtLeastOneProductPurchasedForType("npl");

		// if we have to update a map, we have to check if NPL is on
		if (atLeastOneNPL == true) {
			// get frequence of the map update
			NavRemoteConfigurationManager configManager = NavRemoteConfigurationManager.getIstance();
			HashMap<String, String> params = null; 
			if (configManager != null) {
				// A null result means configuration is not ready, and the check quietly returns
				// false.
				params = configManager.getConfigurationParametersIfReady();
			}
			
			// now get date into sharedPreferences
			// check date of update and freq -> to see if we have to preompt user
			if (params != null) {
				String freqInterval = params.get(MAP_UPATE_INTERVAL);
				
				// if we have not to update, just returns
				if (freqInterval == null) {
					return shouldShowNotification;
				}
				
				// The value is parsed as a double and truncated, so "86400.9" becomes 86400
				// seconds; a non-numeric value throws NumberFormatException.
				long freq = (long) Double.parseDouble(freqInterval);

				long lastDate = sharedPreferences.getLong(LAST_UPDATE_DATE, 0);

				// first use of the app, set date and do nothing
				if (lastDate == 0) {
					// The first check only starts the clock, so the earliest prompt comes one
					// interval after first use.
					updatePreferences();
				}
				// otherwise, check if we are out of the freq
				else {
					Calendar tempCal = Calendar.getInstance();
					Date now = tempCal.getTime();

					// lastDate is in milliseconds, freq in seconds
					Date updateDate = new Date(lastDate + freq * 1000);

					if (now.after(updateDate)) {
						// update date also to restart clock
						updatePreferences();
						shouldShowNotification = true;
					}
				}
			}
		}

		return shouldShowNotification;
	}

	private void updatePreferences() {
		Calendar tempCal = Calendar.getInstance();
		Date now = tempCal.getTime();
		long currentTimeMillis = now.getTime();
	
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Stored as wall-clock milliseconds; moving the device clock backward delays the next
		// prompt.
		editor.putLong(LAST_UPDATE_DATE, currentTimeMillis);
		editor.commit();
	}
	
	/**
	 * Sends a broadcast to notify whatever activity is needed
	 */
	private void broadcastResult() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mainActivity.get());
		if (broadcastManager != null) {
			Intent tmpIntent = new Intent("update_show");
			broadcastManager.sendBroadcast(tmpIntent); 
		}
	}

	private void setUp() {
		sharedPreferences = mainActivity.get().getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
	}

	private void cleanUp() {
		// Only drops the activity reference; the preferences stay held.
		this.mainActivity = null;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			cleanUp();
		} finally {
			super.finalize();
		}
	}
}
