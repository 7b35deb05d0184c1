/*
 * Provides the same SpannableProvider contract as the sized variants, but returns the text with no
 * span attached.
 */
package it.brinotor.formatter.sp;

import android.text.SpannableString;

import it.brinotor.formatter.SpannableProvider;

public class Zero implements SpannableProvider {
	public Zero() {
	}
	
	public SpannableString getSpannable(String value) {
		return new SpannableString(value);
	}
}
