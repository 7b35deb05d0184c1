/*
 * Contract for turning a plain string into a styled span string.
 */
package it.brinotor.formatter;

import android.text.SpannableString;

public interface SpannableProvider {

	public SpannableString getSpannable(String string);
}
