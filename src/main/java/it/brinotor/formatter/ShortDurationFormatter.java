/*
 * Formats a duration in seconds as two labelled fields: days and hours above two days, hours and
 * minutes above one hour, and minutes and seconds otherwise. The two larger ranges are rounded to
 * the nearest shown unit before splitting. Field values are styled by one of two value providers,
 * and labels by the inherited unit formatter. appendVal, which LongDurationFormatter also uses,
 * writes each field. Null input and an all-zero or negative result produce the "--:--"
 * placeholder.
 */
package it.brinotor.formatter;

import android.text.SpannableStringBuilder;

import it.brinotor.formatter.sp.Zero;

import java.util.Locale;

public class ShortDurationFormatter extends UnitFormatter {

	public static final float DEFAULT_UNIT_RELATIVE_SIZE = 0.4f;
	public static final float DEFAULT_SECONDS_RELATIVE_SIZE = 0.6f;

	protected static final String MINUTE_LABEL = "M";
	protected static final String HOUR_LABEL = "H";
	protected static final String SECOND_LABEL = "S";
	protected static final String D_LABEL = "D";

	protected final SpannableProvider firstValProvider;
	protected final SpannableProvider secondValProvider;

	public static final String NO_VALUE = "--:--";

	/**
	 * By default, leading values go through a Zero provider, seconds are drawn at 0.6 relative
	 * size, and labels at 0.4.
	 */
	public ShortDurationFormatter() {
		super(false, buildProvider(false, DEFAULT_UNIT_RELATIVE_SIZE));
		firstValProvider = new Zero();
		secondValProvider = buildProvider(false, DEFAULT_SECONDS_RELATIVE_SIZE);
	}

	/**
	 * Both value fields share one provider built from a single size factor.
	 */
	public ShortDurationFormatter(boolean spaced, boolean absolute,
			float valueRelativeSizeFactor, float unitRelativeSizeFactor) {
		super(spaced, buildProvider(absolute, unitRelativeSizeFactor));
		firstValProvider = secondValProvider = buildProvider(absolute,
				valueRelativeSizeFactor);
	}

	public ShortDurationFormatter(boolean spaced, boolean absolute,
			float firstValueRelativeSizeFactor,
			float secondValueRelativeSizeFactor, float unitRelativeSizeFactor) {
		super(spaced, buildProvider(absolute, unitRelativeSizeFactor));
		firstValProvider = buildProvider(absolute, firstValueRelativeSizeFactor);
		secondValProvider = buildProvider(absolute,
				secondValueRelativeSizeFactor);
	}

	/**
	 * Returns the formatted time representation of an elapsedTime. formatting
	 * will be in the format DD:HH if the elapsed time is greater than two days,
	 * or will be HH:MM if elapsed time is between 1 hour and two days,
	 * otherwise its MM:SS
	 */
	public CharSequence getFormattedShortTimeString(Float elapsedTime) {
		if (elapsedTime == null) {
			return new SpannableStringBuilder(NO_VALUE);
		}

		return getFormattedShortTimeString(elapsedTime.longValue());
	}

	public SpannableStringBuilder getFormattedShortTimeString(Long elapsedTime) {
		if (elapsedTime == null) {
			return new SpannableStringBuilder(NO_VALUE);
		}
		return getFormattedShortTimeString(elapsedTime.longValue());
	}

	/**
	 * Returns the formatted time representation of the given elapsedTimeSeconds
	 * time. formatting will be in the format DD:HH if elapsed time is greater
	 * than two days, or will be HH:MM if elapsed time is between 1 hour and two
	 * days, otherwise its MM:SS
	 */
	public SpannableStringBuilder getFormattedShortTimeString(
			long elapsedTimeSeconds) {
		// The thresholds are strict, so exactly 172800 seconds still uses hours and minutes (48H),
		// and exactly 3600 uses minutes and seconds (60M).
		if (elapsedTimeSeconds > 60 * 60 * 24 * 2) {
			// Adding half an hour rounds to the nearest hour: 179000 seconds (2 days, 1 hour 43
			// minutes) becomes 180800, giving 2D02H rather than 2D01H.
			return formatDH(elapsedTimeSeconds + 60 * 30);
		} else if (elapsedTimeSeconds > 60 * 60) {
			// Adding 30 seconds rounds to the nearest minute: 3700 becomes 3730, which is 1 hour 2
			// minutes, shown as 1H02M.
			return formatHM(elapsedTimeSeconds + 30);
		}

		return formatMS(elapsedTimeSeconds);
	}

	private SpannableStringBuilder formatDH(long elapsedTimeSeconds) {
		int days = (int) (elapsedTimeSeconds / 60 / 60 / 24);
		int hours = (int) ((elapsedTimeSeconds - days * 60 * 60 * 24) / 60 / 60);

		return buildShortTimeSpannable(D_LABEL, days, HOUR_LABEL, hours);
	}

	private SpannableStringBuilder formatHM(long elapsedTimeSeconds) {
		int hours = (int) (elapsedTimeSeconds / 60 / 60);
		int minutes = (int) ((elapsedTimeSeconds - hours * 60 * 60) / 60);

		return buildShortTimeSpannable(HOUR_LABEL, hours, MINUTE_LABEL, minutes);
	}

	protected SpannableStringBuilder formatMS(long elapsedTimeSeconds) {

		int minutes = (int) (elapsedTimeSeconds / 60);
		int seconds = (int) (elapsedTimeSeconds - minutes * 60);

		return buildShortTimeSpannable(MINUTE_LABEL, minutes, SECOND_LABEL,
				seconds);
	}

	private SpannableStringBuilder buildShortTimeSpannable(
			String highestParamStr, int highestParam, String lowestParamStr,
			int lowestParam) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		// A minutes-led pair always writes its leading field, even at zero, so 59 seconds gives
		// 0M59S.
		final boolean minutes = highestParamStr.equals(MINUTE_LABEL);
		// When both fields are zero or negative, for example 0 seconds, the placeholder is shown
		// instead of any labels.
		if (highestParam > 0 || lowestParam > 0) {
			appendVal(ssb, highestParamStr, highestParam, firstValProvider,
					minutes, false);
			// The trailing field is zero-padded but skipped when zero, so 120 seconds gives 2M.
			// Seconds use the second provider; hours and minutes use the first.
			appendVal(ssb, lowestParamStr, lowestParam,
					lowestParamStr.equals(SECOND_LABEL) ? secondValProvider
							: firstValProvider, false, true);
		} else {
			ssb.append(firstValProvider.getSpannable(NO_VALUE));
		}

		return ssb;
	}

	protected void appendVal(SpannableStringBuilder ssb, String myParam,
			int myVal, SpannableProvider myValueProvider) {
		appendVal(ssb, myParam, myVal, firstValProvider, false, false);
	}

	protected void appendVal(SpannableStringBuilder ssb, String myParam,
			int myVal, SpannableProvider myValueProvider,
			boolean forceDischarging, boolean forceZeroPadding) {
		// A field is written only when it is positive or forced, and %02d padding turns 5 into 05
		// while 123 stays 123.
		if (myVal > 0 || forceDischarging) {
			ssb.append(myValueProvider.getSpannable(forceZeroPadding ? String
					.format(Locale.US, "%02d", myVal) : Integer
					.toString(myVal))).append(formatUnit(myParam));
		}
	}
}
