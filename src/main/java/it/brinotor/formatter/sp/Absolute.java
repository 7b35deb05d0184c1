/*
 * Wraps a string in a SpannableString whose whole length carries one AbsoluteSizeSpan, so every
 * character is drawn at the fixed pixel size given at construction.
 */
package it.brinotor.formatter.sp;

import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

import it.brinotor.formatter.SpannableProvider;

public class Absolute implements SpannableProvider {
	private int charSize;
	
	public Absolute (int charSize) {
		this.charSize = charSize;
	}
	
	public SpannableString getSpannable(String value) {
		SpannableString valueSpannable = new SpannableString(value);
    	// The span covers index 0 to length with flags 0; an empty string yields a span of zero
    	// length.
    	valueSpannable.setSpan(new AbsoluteSizeSpan(charSize), 0, valueSpannable.length(), 0);
    	return valueSpannable;
	}
}
