/*
 * Formats a clock time as hours and minutes, choosing on each call between the 24-hour and 12-hour
 * patterns from the device setting. A null date returns the shared duration placeholder.
 */
package it.brinotor.formatter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

	public static final float DEFAULT_TIME_UNIT_SIZE = 0.55f;

	private static final SimpleDateFormat FORMAT_24 = new SimpleDateFormat(
			"H:mm", Locale.US);
	private static final SimpleDateFormat FORMAT_12 = new SimpleDateFormat(
			"h:mm a", Locale.US);

	private final Context context;
	private final float unitSize;

	public TimeFormatter(Context ctx) {
		context = ctx;
		unitSize = DEFAULT_TIME_UNIT_SIZE;
	}

	public CharSequence formatTime(Date time) {
		if (time == null) {
			return ShortDurationFormatter.NO_VALUE;
		}
		
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		if (DateFormat.is24HourFormat(context)) {
			ssb.append(FORMAT_24.format(time));
		} else {
			ssb.append(FORMAT_12.format(time));
			final int currLen = ssb.length();
			// The US 12-hour pattern ends in a space plus AM or PM, so the last three characters
			// are shrunk to unitSize; for example, "3:05 PM" shrinks " PM".
			ssb.setSpan(new RelativeSizeSpan(unitSize), currLen - 3, currLen, 0);
		}
		
		return ssb;
	}

}
