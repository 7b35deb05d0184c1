/*
 * Checks the console's data formatters on sample values. The duration formatters choose their
 * units by range and round, and null or zero gives NO_VALUE. Lengths show one decimal below a
 * hundred, and the limiter caps the value. Degrees are rounded and marked T.
 */
package it.brinotor.formatter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The formatters of the navigation console's data boxes. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FormattersTest {

	@Test
	public void shortDurationPicksTheUnitsByRangeAndRounds() {
		ShortDurationFormatter f = new ShortDurationFormatter();
		// 125 s is 2 min 5 s.
		assertEquals("2M05S", f.getFormattedShortTimeString(125L).toString());
		// above an hour: hours and minutes, rounded to the nearest minute
		assertEquals("1H02M", f.getFormattedShortTimeString(3725L).toString());
		// above two days: days and hours, rounded to the nearest hour (2 days 5 h 40 min)
		assertEquals("2D06H", f.getFormattedShortTimeString(2 * 86400L + 5 * 3600 + 40 * 60).toString());
		// A zero duration gives NO_VALUE, just as null does.
		assertEquals(ShortDurationFormatter.NO_VALUE, f.getFormattedShortTimeString(0L).toString());
		// The Float cast chooses that overload for the null.
		assertEquals(ShortDurationFormatter.NO_VALUE, f.getFormattedShortTimeString((Float) null).toString());
	}

	@Test
	public void longDurationShowsSecondsBetweenOneHourAndTwoDays() {
		// 3725 s is 1 h 2 min 5 s, and the long formatter keeps the seconds.
		assertEquals("1H02M05S", new LongDurationFormatter().getFormattedLongTimeString(3725L).toString());
	}

	@Test
	public void lengthShowsOneDecimalBelowAHundredAndTheLimiterCaps() {
		LengthFormatter f = new LengthFormatter();
		// 12.34 keeps one decimal as 12.3, while 123.4 shows none; the unit is followed by a
		// space.
		assertEquals("12.3 NM ", f.formatLength(12.34f, "NM").toString());
		assertEquals("123 NM ", f.formatLength(123.4f, "NM").toString());
		assertEquals(ShortDurationFormatter.NO_VALUE, f.formatLength(null, "NM").toString());
		// The limiter turns 150 into its 99.9 cap.
		assertEquals("99.9 NM ", new LenghtLimitingFormatter(99.9f).formatLength(150f, "NM").toString());
	}

	@Test
	public void degreesAreRoundedAndTrue() {
		// 7.6 rounds to 8 and is padded to three characters before the T.
		assertEquals("  8°T", new DegreeFormatter(false, 0.5f).formatDegrees(7.6f).toString());
		assertEquals("--:--", new DegreeFormatter(false, 0.5f).formatDegrees(null).toString());
	}
}
