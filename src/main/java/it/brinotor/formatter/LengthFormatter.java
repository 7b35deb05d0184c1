/*
 * Builds a styled length string from a number that an external helper splits into two integer
 * parts. The first part is written as plain text, the second after a dot through a decimal-size
 * provider, and then the unit through a spaced provider.
 */
package it.brinotor.formatter;

import android.text.SpannableStringBuilder;

import it.brinotor.enm.NavigationDataValuesFormatter;

public class LengthFormatter {
	private final UnitFormatter unitFormatter;
	private final UnitFormatter decimalFormatter;

	public LengthFormatter() {
		// The default size is 0.55 for the decimal part and 0.33 for the unit.
		this(0.55f, 0.33f);
	}

	public LengthFormatter(float decimalRelSize, float unitRelSize) {
		decimalFormatter = new UnitFormatter(decimalRelSize);
		unitFormatter = new UnitFormatter(true, unitRelSize);
	}

	public CharSequence formatLength(Float length, String unit) {
		if (length == null || unit == null) {
			return  ShortDurationFormatter.NO_VALUE;
		}

		final int[] splitDecimal = NavigationDataValuesFormatter
				.splitDecimal(length);

		SpannableStringBuilder ssb = new SpannableStringBuilder(
				Integer.toString(splitDecimal[0]));

		// The dot and second part are dropped once the first part's magnitude reaches 100, so 99
		// keeps them but 100 and -100 do not.
		if (Math.abs(splitDecimal[0]) < 100) {
			ssb.append(decimalFormatter.formatUnit("." + splitDecimal[1]));
		}

		ssb.append(unitFormatter.formatUnit(unit));

		return ssb;
	}

}
