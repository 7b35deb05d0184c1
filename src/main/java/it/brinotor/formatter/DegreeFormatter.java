/*
 * Renders a nullable angle as whole degrees padded to three characters, followed by a degree sign
 * and a T suffix styled through a provider that the constructor builds once.
 */
package it.brinotor.formatter;

import android.text.SpannableStringBuilder;

import java.util.Locale;

public class DegreeFormatter {

	private final SpannableProvider unitProvider;
	private final boolean spaced;

	public DegreeFormatter(boolean spaced, float unitRelSizeFactor) {
		this.spaced = spaced;
		unitProvider = UnitFormatter.buildProvider(false, unitRelSizeFactor);
	}

	public CharSequence formatDegrees(Float degrees) {
		// The %3.0f format rounds and left-pads, so 5.6 becomes "  6" and then "  6°T"; null
		// returns the placeholder without any styling.
		return degrees == null ? "--:--" : buildSpannable(String.format(
				Locale.US, "%3.0f", degrees));
	}

	private CharSequence buildSpannable(String degrees) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(degrees + "°");
		ssb.append(unitProvider.getSpannable(spaced ? " T" : "T"));
		return ssb;
	}

}
