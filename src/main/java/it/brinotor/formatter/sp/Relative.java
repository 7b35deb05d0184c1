/*
 * Wraps a string in a SpannableString whose whole length is scaled by one RelativeSizeSpan, so 0.5
 * halves and 2 doubles the surrounding text size.
 */
package it.brinotor.formatter.sp;

import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import it.brinotor.formatter.SpannableProvider;

public class Relative implements SpannableProvider {
	private float relSize;
	
	public Relative(float relSize) {
		this.relSize = relSize;
	}
	
	public SpannableString getSpannable(String value) {
    	SpannableString unitSpannable = new SpannableString(value);
        // The span runs from 0 to length with flags 0; on an empty value it covers nothing.
        unitSpannable.setSpan(new RelativeSizeSpan(relSize), 0, unitSpannable.length(), 0);
        return unitSpannable;
	}
}
