/*
 * Stand-in for Google Play licensing's LicenseChecker (License Verification Library), which is not
 * on Maven Central. The licence server is an outside service this machine does not have, so this
 * checker always refuses: every checkAccess answers dontAllow(NOT_LICENSED), whatever the policy,
 * key or device. Nothing here can answer allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {

	private static final String TAG = "LicenseChecker";

	/** The reason given with every refusal: the server found no licence. */
	public static final int NOT_LICENSED = 0x0231;

	private final Context mContext;
	private final ServerManagedPolicy mPolicy;
	private final String mEncodedPublicKey;

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
		mContext = context;
		mPolicy = policy;
		mEncodedPublicKey = encodedPublicKey;
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		Log.i(TAG, "no licence server here: access refused");
		// Calls back at once on the caller's thread, unlike the licensing library, which answers
		// later after asking the server.
		callback.dontAllow(NOT_LICENSED);
	}
}
