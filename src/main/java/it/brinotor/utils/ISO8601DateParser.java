/*
 * Converts ISO 8601 date-time text to a Date by matching it against a regular expression and
 * rebuilding a fixed-form string for a strict SimpleDateFormat. The fraction of a second is added
 * separately afterwards. Formatting goes the other way, in UTC and without a fraction.
 */
package it.brinotor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes ISO 8601 date-times as used in GPX files and UGC data, e.g.
 * "2013-05-02T10:20:30Z", "2013-05-02T12:20:30+02:00" or "2013-05-02T10:20:30.250Z".
 */
public class ISO8601DateParser {

	/**
	 * Date, time, optional fraction of a second, then "Z", an offset (+hh:mm, +hhmm, +hh) or
	 * nothing (read as UTC). The "T" may also be a space.
	 */
	private static final Pattern ISO8601 = Pattern.compile(
			"(\\d{4}-\\d{2}-\\d{2})[T ](\\d{2}:\\d{2}(?::\\d{2})?)(?:[.,](\\d+))?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

	/**
	 * Parses an ISO 8601 date-time into a Date. Throws ParseException for null or for text in
	 * another form.
	 */
	public static Date parse(String input) throws ParseException {
		if (input == null)
			throw new ParseException("null date", 0);
		// Surrounding whitespace is trimmed and the rest must match in full, so any text before or
		// after the date-time makes parsing fail.
		Matcher m = ISO8601.matcher(input.trim());
		if (!m.matches())
			throw new ParseException("Not an ISO 8601 date: " + input, 0);

		String time = m.group(2);
		// Seconds are optional in the input: "10:20" becomes "10:20:00" to fit the fixed pattern.
		if (time.length() == 5)
			time = time + ":00";
		String zone = m.group(4);
		// No zone and "Z" both become +0000; "+02:00" and "+02" both become "+0200", the form the
		// pattern's Z letter reads.
		if (zone == null || zone.equals("Z")) {
			zone = "+0000";
		} else {
			zone = zone.replace(":", "");
			if (zone.length() == 3)
				zone = zone + "00";
		}

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		// Strict parsing turns impossible fields such as month 13 or hour 25 into a ParseException
		// instead of rolling them over.
		df.setLenient(false);
		Date date = df.parse(m.group(1) + "T" + time + zone);

		String fraction = m.group(3);
		if (fraction != null) {
			// Only milliseconds are kept: ".25" is 250 ms and ".123456" is 123 ms.
			String millis = (fraction + "00").substring(0, 3);
			// The milliseconds are added after parsing, to the instant already fixed by the zone;
			// a short fraction is padded, so ".5" gives 500 ms.
			date = new Date(date.getTime() + Integer.parseInt(millis));
		}
		return date;
	}

	/**
	 * Writes the date in UTC, to the second: "2013-05-02T10:20:30Z".
	 */
	public static String toString(Date date) {
		// A new format is made on every call because SimpleDateFormat instances aren't
		// thread-safe. Milliseconds are dropped, so parse(toString(d)) can differ from d by up to
		// 999 ms.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(date);
	}
}
