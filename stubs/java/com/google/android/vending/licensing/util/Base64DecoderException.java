/*
 * Stand-in for Google Play licensing's util.Base64DecoderException (License Verification Library),
 * which is not on Maven Central: thrown by the stand-in Base64 on text that is not Base64.
 */
package com.google.android.vending.licensing.util;

public class Base64DecoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message) {
		super(message);
	}
}
