package it.brinotor.formatter;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

public class LongDurationFormatter extends ShortDurationFormatter {

	public LongDurationFormatter() {
		// Unspaced and relative, with no size change on the first value, 0.6 on seconds and 0.4 on
		// units.
		super(false, false, 0f, 0.6f, 0.4f);
	}

	/**
	 * Returns the formatted time representation of an elapsedTime. formatting
	 * will be in the format DD:HH:MM if the elapsed time is greater than two
	 * days, or will be HH:MM:SS if elapsed time is between 1 hour and two days,
	 * otherwise its MM:SS
	 */
	public SpannableStringBuilder getFormattedLongTimeString(Float elapsedTime) {
		if (elapsedTime == null) {
			return new SpannableStringBuilder(NO_VALUE);
		}

		final SpannableStringBuilder formattedString = getFormattedLongTimeString(elapsedTime
				.longValue());
		// Bold covers the whole text, including the smaller units.
		formattedString.setSpan(new StyleSpan(Typeface.BOLD), 0,
				formattedString.length(), 0);

		return formattedString;
	}

	/**
	 * Returns the formatted time representation of the given elapsedTimeSeconds
	 * time. formatting will be in the format DD:HH:MM if elapsed time is
	 * greater than two days, or will be HH:MM:SS if elapsed time is between 1
	 * hour and two days, otherwise its MM:SS
	 */
	public SpannableStringBuilder getFormattedLongTimeString(
			long elapsedTimeSeconds) {
		// Exactly two days (172800) or exactly one hour (3600) fall to the next lower format.
		if (elapsedTimeSeconds > 60 * 60 * 24 * 2) {
			return formatDHM(elapsedTimeSeconds);
		} else if (elapsedTimeSeconds > 60 * 60) {
			return formatHMS(elapsedTimeSeconds);
		}

		return formatMS(elapsedTimeSeconds);
	}

	private SpannableStringBuilder formatDHM(long elapsedTimeSeconds) {
		// Remaining seconds below a minute are truncated, not rounded.
		int days = (int) (elapsedTimeSeconds / 60 / 60 / 24);
		int hours = (int) ((elapsedTimeSeconds - days * 60 * 60 * 24) / 60 / 60);
		int minutes = (int) ((elapsedTimeSeconds - days * 60 * 60 * 24 - hours
				* 60 * 60) / 60);

		SpannableStringBuilder ssb = new SpannableStringBuilder();

		// A zero count is omitted by the four-argument appendVal, though here days are always at
		// least 2.
		appendVal(ssb, D_LABEL, days, firstValProvider);

		// Whole days print only the day part; otherwise hours and minutes are zero-padded, e.g.
		// 180000 s gives "2D02H00M".
		if (hours != 0 || minutes != 0) {
			// Hours are forced even when zero so minutes never appear without their hour.
			appendVal(ssb, HOUR_LABEL, hours, firstValProvider, true, true);
			appendVal(ssb, MINUTE_LABEL, minutes, firstValProvider, false, true);
		}

		return ssb;
	}

	private SpannableStringBuilder formatHMS(long elapsedTimeSeconds) {
		int hours = (int) (elapsedTimeSeconds / 60 / 60);
		int minutes = (int) ((elapsedTimeSeconds - hours * 60 * 60) / 60);
		int seconds = (int) (elapsedTimeSeconds - hours * 60 * 60 - minutes
				* 60);

		SpannableStringBuilder ssb = new SpannableStringBuilder();

		appendVal(ssb, HOUR_LABEL, hours, firstValProvider);

		// A whole hour prints only "1H"; otherwise e.g. 3725 s gives "1H02M05S".
		if (minutes != 0 || seconds != 0) {

			appendVal(ssb, MINUTE_LABEL, minutes, firstValProvider, true, true);
			appendVal(ssb, SECOND_LABEL, seconds, secondValProvider, false, true);
		}

		return ssb;
	}

}
