/*
 * Stand-in for Google Play licensing's util.Base64 (License Verification Library), which is not on
 * Maven Central. It hands the work on to java.util.Base64 (standard alphabet). Like the original,
 * decode skips white space (line breaks in a CDATA block) and rejects any other character that is
 * not Base64 with a Base64DecoderException.
 */
package com.google.android.vending.licensing.util;

import java.util.Arrays;

public class Base64 {

	/** The standard Base64 alphabet (RFC 4648, section 4). */
	public static final byte[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

	private Base64() {
	}

	public static String encode(byte[] source) {
		return encode(source, 0, source.length, ALPHABET, true);
	}

	/**
	 * Encodes len bytes of source from off; only the standard ALPHABET is known here.
	 */
	public static String encode(byte[] source, int off, int len, byte[] alphabet, boolean doPadding) {
		// Any other alphabet throws in this stub, unlike the library's Base64, which encodes with
		// the alphabet passed in, such as its web-safe one.
		if (!Arrays.equals(alphabet, ALPHABET))
			throw new IllegalArgumentException("only the standard Base64 alphabet is supported");
		java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
		if (!doPadding)
			encoder = encoder.withoutPadding();
		return new String(encoder.encode(Arrays.copyOfRange(source, off, off + len)));
	}

	public static byte[] decode(String s) throws Base64DecoderException {
		StringBuilder clean = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c))
				clean.append(c);
		}
		try {
			return java.util.Base64.getDecoder().decode(clean.toString());
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
