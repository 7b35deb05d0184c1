/*
 * Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent), which is not on Maven
 * Central. Analytics is an outside service, so this is a plain stand-in: every call is accepted and
 * only written to the debug log; nothing is collected, stored or sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static int getAgentVersion() {
		// Always 0 here, where the real agent gives its own version number.
		return 0;
	}

	public static void setUseHttps(boolean useHttps) {
	}

	public static void setReportLocation(boolean reportLocation) {
	}

	public static void setContinueSessionMillis(long millis) {
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started (nothing is sent)");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session ended");
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, "event: " + eventId);
	}

	public static void logEvent(String eventId, boolean timed) {
		Log.d(TAG, "event: " + eventId + (timed ? " (timed)" : ""));
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.d(TAG, "event: " + eventId + " " + parameters);
	}

	public static void endTimedEvent(String eventId) {
		Log.d(TAG, "timed event ended: " + eventId);
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.d(TAG, "error: " + errorId + " in " + errorClass);
	}
}
