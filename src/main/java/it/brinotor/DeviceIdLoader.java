/*
 * Resolves a device id by trying the telephony device id, then ANDROID_ID, then a random UUID kept
 * in shared preferences. It takes the first result that is neither null nor twenty zeros. Every
 * candidate goes through formatId, so the id is at least twenty characters long and its non-word
 * characters are turned into '0'.
 */
package it.brinotor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

public class DeviceIdLoader {
	
	private static final String PREFS_DEVICE_ID = "device_id";
	private static final String FAULTY_DEVICE_ID = "00000000000000000000";
	
	public static String getDeviceId(Context context) {
		String devId = getTelephonyId(context);
		if (devId == null || FAULTY_DEVICE_ID.equals(devId)) {
			devId = getAndroidId(context);
		}
		if (devId == null || FAULTY_DEVICE_ID.equals(devId)) {
			devId = getOrGenerateSelfMadeId(context);
		}
		return devId;
	}

	private static String getTelephonyId(Context context) {
		String devId;
		TelephonyManager telman = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		devId = formatId(telman!=null ? telman.getDeviceId() : null);
    	return devId;
	}

	private static String getAndroidId(Context context) {
		String devId = null;
		if (Build.VERSION.SDK_INT > 8)
			devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// One fixed ANDROID_ID value is rejected as if it were absent.
		if ("9774d56d682e549c".equals(devId))
			devId =  null;
		return formatId(devId);
	}

	private static String getOrGenerateSelfMadeId(Context context) {
		String devId;
		SharedPreferences prefs = context.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		devId = prefs.getString(PREFS_DEVICE_ID, null);
		// The id is generated once and committed, so later calls return the same stored id.
		if (devId==null) {
			devId = UUID.randomUUID().toString();
			devId = formatId(devId);
			prefs.edit().putString(PREFS_DEVICE_ID, devId).commit();
		}
		return devId;
	}

	private static String formatId(String devId) {
		// Right-aligns the id to width 20 with spaces, then replaces spaces, hyphens and other
		// non-word characters with '0'. So "abc" becomes seventeen zeros followed by "abc", while
		// a 36-character UUID gets no padding and only its hyphens change.
		return devId!=null ? String.format(Locale.US, "%20s", devId).replaceAll("\\W", "0") : null;
	}
}
