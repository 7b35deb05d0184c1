package com.evvetro.core.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.evvetro.core.utilities.Dbg;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * A collection of static methods for dealing with HTTP-related functionality.
 */
public class NetworkUtils {

	/**
	 * Failures such as no app able to handle the URL are logged, not thrown.
	 */
	public static void launchUrl(Context context, String url) {
		try {
			Intent iBrowser = new Intent(Intent.ACTION_VIEW);
			iBrowser.setData(Uri.parse(url));
			context.startActivity(iBrowser);
		} catch (Exception ex) {
			Dbg.logE("HttpUtilities", "Error Launching Url, " + url, ex);
		}
	}

	/**
	 * No active network gives false. If the connectivity state cannot be read at all, the device
	 * is treated as online.
	 */
	public static boolean isOnline(Context cx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) cx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				return true;
			}
		} catch (Exception e) {
			// assume online when the connectivity state can't be determined
			return true;
		}
		return false;
	}

	/**
	 * Same as NetworkTask.consumeEntityQuietly, except that failures are logged.
	 */
	public static void consumeEntityQuietly(HttpResponse response) {
		try {
			if (response != null) {
				if (response.getEntity() != null) {
					consumeQuietly(response.getEntity());
				}
			}
		} catch (Exception ex) {
			Dbg.logE("NetworkUtils", "consumeEntityQuietly failed", ex);
		}
	}

	/**
	 * Ensures that the given entity has been consumed, logging any failure.
	 * 
	 * @param entity
	 *            An HTTP {@link HttpEntity entity}.
	 */
	public static void consumeQuietly(HttpEntity entity) {
		try {
			entity.consumeContent();
		} catch (Exception ex) {
			Dbg.logE("NetworkUtils", "consumeQuietly failed", ex);
		}
	}
}
