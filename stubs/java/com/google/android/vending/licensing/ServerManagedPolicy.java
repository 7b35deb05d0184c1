/*
 * Stand-in for Google Play licensing's ServerManagedPolicy (License Verification Library), which is
 * not on Maven Central. It only holds what it is built with; the stand-in LicenseChecker refuses
 * whatever the policy, so this policy never grants access.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	private final Context mContext;
	private final AESObfuscator mObfuscator;

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
		mContext = context;
		mObfuscator = obfuscator;
	}
}
