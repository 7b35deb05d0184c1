/*
 * Encodes bytes in URL-safe Base64 through java.util.Base64, with or without '=' padding; one byte
 * gives 4 characters padded and 2 unpadded.
 */
package it.brinotor.v3inappbilling;

/**
 * The web-safe Base64 the billing code uses for its nonces.
 */
public class Base64 {

	public static String encodeWebSafe(byte[] source, boolean doPadding) {
		java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
		return (doPadding ? encoder : encoder.withoutPadding()).encodeToString(source);
	}
}
