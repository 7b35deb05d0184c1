/*
 * Hashes a string with the platform's MessageDigest and turns the 16-byte digest into hex text. If
 * the algorithm or encoding lookup fails, it logs the error and returns an empty string.
 */
package it.brinotor.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string (its UTF-8 bytes) as 32 lower-case hex digits.
 */
public class MD5 {
	private static final String TAG = "MD5";

	/**
	 * Returns "" only if the platform has no MD5 or no UTF-8, which Android always has.
	 */
	public static String getHash(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// A null input throws NullPointerException here, and it isn't caught.
			byte[] digest = md.digest(input.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Each byte gives two digits, high nibble first; masking with 0xF drops the sign,
				// so byte -1 (0xFF) gives "ff".
				sb.append(Character.forDigit((b >> 4) & 0xF, 16));
				sb.append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "MD5 not available", e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UTF-8 not available", e);
		}
		return "";
	}
}
