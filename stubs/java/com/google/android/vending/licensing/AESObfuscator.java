/*
 * Stand-in for Google Play licensing's AESObfuscator (License Verification Library), which is not
 * on Maven Central. The caller only builds it to hand to ServerManagedPolicy; it keeps the salt,
 * package name and device id it is given and obfuscates nothing.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {

	private final byte[] mSalt;
	private final String mPackageName;
	private final String mDeviceId;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		mSalt = salt;
		mPackageName = applicationId;
		mDeviceId = deviceId;
	}
}
