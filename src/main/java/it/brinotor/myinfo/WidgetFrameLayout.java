/*
 * Builds one tile of the My Info screen and fills it once, in the constructor, according to its
 * kind: sun times computed locally, tide or current events from a native station built from the
 * url, or a wind forecast read from a per-place file. Every path ends either with the two value
 * lines set or with showNoData, which blanks them and shows the no-data label. Wind is the only
 * asynchronous path: when the cached file is missing or stale, a background thread downloads it,
 * and the result comes back on the main thread. It arrives through the same listener that the
 * synchronous path calls directly. Times follow the device's 12- or 24-hour setting as read at
 * construction.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbenor.utils.HttpConnectionHelper;
import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.Current;
import it.brinotor.nativelib.GribData;
import it.brinotor.nativelib.NavManager;
import it.brinotor.nativelib.Tide;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * One widget of a My Info place: sunrise and sunset (INFO_RISE_SET), the forecast wind
 * (INFO_WIND), the next high and low tide (INFO_TIDE) or the next flood and ebb (INFO_CURRENT) at
 * the place or at the station its url names. Without data the widget shows the view with id
 * noDataAvailableTextView, which MyInfoContainer checks before opening the tide or current
 * screen; the view with id EditFrame marks the widget being dragged in edit mode.
 */
public class WidgetFrameLayout extends MyInfoWidget {
	private static final String TAG = "WidgetFrameLayout";

	/** Forecast files, one per place named by its map position (x_y): the location list deletes it with the place. */
	private static final String WIND_FOLDER = ApplicationCommonPaths.appPath + "/gribdata/singlegrib";

	private final int mType;
	private final String mUrl;
	/**
	 * Latitude and longitude, converted once from the map position; the sun times, the wind lookup
	 * and the forecast URL all use it.
	 */
	private final Location mLocation;
	/**
	 * Absolute path of this place's forecast file: x 120 and y 45 give WIND_FOLDER/120_45, so
	 * every widget of the same place shares one file.
	 */
	private final String mWindFile;
	/**
	 * Read once here, so a later change of the device setting shows only in widgets built
	 * afterwards.
	 */
	private final boolean mIs24HourFormat;

	private final TextView mFirstLine;
	private final TextView mSecondLine;
	private final TextView mNoData;

	public WidgetFrameLayout(Context context, int type, String url, int x, int y, MyInfoItem item) {
		super(context);
		setItem(item);
		mType = type;
		mUrl = url;
		mLocation = NavManager.mMtoLatLong(new Point(x, y));
		mWindFile = new File(WIND_FOLDER, String.valueOf(x) + "_" + String.valueOf(y)).getAbsolutePath();
		mIs24HourFormat = DateFormat.is24HourFormat(context);

		float density = getResources().getDisplayMetrics().density;
		// 8 dp in pixels: at density 2.0 this is 16 px, used both for the content padding and for
		// the no-data label's bottom margin.
		int padding = (int) (8 * density);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		content.setPadding(padding, padding, padding, padding);

		ImageView icon = new ImageView(context);
		TextView title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// Tide and current lines carry a time and a value, so they take a smaller size to fit a tile.
		int valueSize = type == MyInfoItem.INFO_TIDE || type == MyInfoItem.INFO_CURRENT ? 14 : 18;
		mFirstLine = newValueLine(context, valueSize);
		mSecondLine = newValueLine(context, valueSize);
		// Icon, title and the two value lines stack top to bottom in this order inside the centred
		// column.
		content.addView(icon);
		content.addView(title);
		content.addView(mFirstLine);
		content.addView(mSecondLine);
		// Added first so that the no-data label and the edit overlay added later are drawn above
		// it, since a FrameLayout draws its children in the order they were added.
		addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mNoData = new TextView(context);
		mNoData.setId(R.id.noDataAvailableTextView);
		mNoData.setText(R.string.no_data_available);
		mNoData.setTextColor(Color.LTGRAY);
		mNoData.setGravity(Gravity.CENTER);
		mNoData.setVisibility(View.GONE);
		FrameLayout.LayoutParams bottom = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		bottom.bottomMargin = padding;
		// The label starts hidden and only showNoData makes it visible; only showWind hides it
		// again.
		addView(mNoData, bottom);

		View editFrame = new View(context);
		editFrame.setId(R.id.EditFrame);
		editFrame.setBackgroundColor(0x40FFFFFF);
		editFrame.setVisibility(View.INVISIBLE);
		// Added last, so once made visible it covers the whole tile, label included.
		addView(editFrame, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Runs after every view above exists, because each show or load method writes into
		// mFirstLine, mSecondLine or mNoData.
		switch (type) {
		case MyInfoItem.INFO_RISE_SET:
			icon.setImageResource(R.drawable.myinfo_service_select_inactive_sun_moon);
			title.setText(R.string.sunrise_sunset);
			showSun();
			break;
		case MyInfoItem.INFO_WIND:
			icon.setImageResource(R.drawable.myinfo_service_select_inactive_wind);
			title.setText(R.string.wind);
			loadWind();
			break;
		case MyInfoItem.INFO_TIDE:
			icon.setImageResource(R.drawable.myinfo_service_select_inactive_tide);
			title.setText(R.string.tides);
			showTide();
			break;
		case MyInfoItem.INFO_CURRENT:
			icon.setImageResource(R.drawable.myinfo_service_select_inactive_current);
			title.setText(R.string.currents);
			showCurrent();
			break;
		default:
			// The snow and resort kinds belong to the ski build, which fills them elsewhere.
			showNoData();
			break;
		}
	}

	/**
	 * Shared styling of both value lines; only the size differs by kind.
	 */
	private static TextView newValueLine(Context context, int sizeSp) {
		TextView tv = new TextView(context);
		tv.setTextColor(Color.WHITE);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		return tv;
	}

	/**
	 * Also clears both lines, so earlier text such as the download placeholder does not stay
	 * beside the label.
	 */
	private void showNoData() {
		mFirstLine.setText("");
		mSecondLine.setText("");
		mNoData.setVisibility(View.VISIBLE);
	}

	/**
	 * Uses the device's default time zone with a US locale, so the 24-hour form gives 07:05 and
	 * the 12-hour form gives 7:05 AM whatever the language.
	 */
	private String formatTime(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return String.format(Locale.US, mIs24HourFormat ? "%tH:%<tM" : "%tl:%<tM %<Tp", cal);
	}

	/* SUN */

	private void showSun() {
		// Today in the device time zone picks the date; sunEventTime reads only its day of year,
		// year, month and day of month.
		Calendar today = Calendar.getInstance();
		long rise = sunEventTime(today, mLocation.getLatitude(), mLocation.getLongitude(), true);
		long set = sunEventTime(today, mLocation.getLatitude(), mLocation.getLongitude(), false);
		// Polar day or night: the sun neither rises nor sets today.
		if (rise < 0 || set < 0) {
			showNoData();
			return;
		}
		mFirstLine.setText("\u2191 " + formatTime(rise));
		mSecondLine.setText("\u2193 " + formatTime(set));
	}

	/**
	 * Time of today's sunrise or sunset at the given place in epoch milliseconds, or -1 when the
	 * sun does not rise or set that day. Uses the almanac sunrise algorithm with the official
	 * zenith of 90 degrees 50 minutes; it is good to about a minute.
	 */
	static long sunEventTime(Calendar day, double latitude, double longitude, boolean sunrise) {
		int dayOfYear = day.get(Calendar.DAY_OF_YEAR);
		double lngHour = longitude / 15.0;
		// t is the day of year plus a first guess of the event time: 6 h local for sunrise or 18 h
		// for sunset, shifted by the longitude in hours. At 15°E (lngHour 1) on day 172, sunrise
		// gives t = 172 + 5/24 ≈ 172.21.
		double t = dayOfYear + ((sunrise ? 6.0 : 18.0) - lngHour) / 24.0;
		// Sun's mean anomaly and true longitude
		double m = 0.9856 * t - 3.289;
		double l = normalize(m + 1.916 * Math.sin(Math.toRadians(m)) + 0.020 * Math.sin(Math.toRadians(2 * m)) + 282.634, 360);
		// Right ascension, in the same quadrant as the longitude, in hours
		double ra = normalize(Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(l)))), 360);
		// Moves the right ascension into the quadrant of l. For l = 100°, atan gives -79.1°, which
		// normalizes to 280.9°; the correction 90 - 270 = -180 brings it to 100.9°, which is 6.73
		// h after dividing by 15.
		ra = ra + (Math.floor(l / 90) * 90 - Math.floor(ra / 90) * 90);
		ra = ra / 15.0;
		// Declination and local hour angle
		double sinDec = 0.39782 * Math.sin(Math.toRadians(l));
		double cosDec = Math.cos(Math.asin(sinDec));
		double cosH = (Math.cos(Math.toRadians(90.833)) - sinDec * Math.sin(Math.toRadians(latitude)))
				/ (cosDec * Math.cos(Math.toRadians(latitude)));
		// cosH above 1 means the sun stays below the horizon all day, and below -1 that it stays
		// above it; either way there is no event, and the caller treats any negative result as
		// none.
		if (cosH > 1 || cosH < -1)
			return -1;
		double h = Math.toDegrees(Math.acos(cosH));
		// The rising hour angle lies on the east side, so it is taken as 360 minus the acos value.
		if (sunrise)
			h = 360 - h;
		h = h / 15.0;
		// Local mean time of the event on that day, then universal time, which may fall on the day
		// before (far east) or after (far west).
		double localMean = normalize(h + ra - 0.06571 * t - 6.622, 24);
		double ut = localMean - lngHour;

		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() drops the time of day, so the base is exactly 00:00 UTC of the date; the signed
		// ut hours then move away from it, and ut = -1.5 gives 22:30 UTC of the day before.
		utc.clear();
		utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		return utc.getTimeInMillis() + Math.round(ut * 3600000.0);
	}

	/**
	 * Java's % keeps the sign of the dividend, so -30 % 360 is -30, and adding the range turns it
	 * into 330; a positive value such as 370 becomes 10.
	 */
	private static double normalize(double value, double range) {
		double r = value % range;
		return r < 0 ? r + range : r;
	}

	/* TIDE */

	private void showTide() {
		Tide tide;
		try {
			// The url is the station description handed to the native create; a description it
			// rejects ends in the no-data label instead of an exception.
			tide = new Tide(mUrl);
		} catch (InvalidObjectException e) {
			Log.e(TAG, "Tide station not available: " + mUrl, e);
			showNoData();
			return;
		}
		Tide.TideSample high = null, low = null;
		long now = System.currentTimeMillis();
		Calendar day = Calendar.getInstance();
		// Midnight today in the device zone; the event minutes are counted from here.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// Today's and, if needed, tomorrow's events; event times are minutes after midnight.
		for (int i = 0; i < 2 && (high == null || low == null); i++) {
			long dayStart = day.getTimeInMillis();
			Tide.TideSample[][] events = tide.getDailyEvents(day);
			// Fewer than two rows give no pair of minima and maxima for that day, which is skipped
			// without giving up on the next day.
			if (events != null && events.length > 1) {
				// Row 0 holds the minima and row 1 the maxima. Each slot is searched only until it
				// is found, so a low found today is kept while tomorrow is searched for the high.
				if (low == null)
					low = firstTideAfter(events[0], dayStart, now);
				if (high == null)
					high = firstTideAfter(events[1], dayStart, now);
			}
			// Moves to tomorrow's midnight; the loop ends after two days or as soon as both events
			// are found.
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		// The tile is empty only when neither event is found; a single event leaves the other line
		// blank.
		if (high == null && low == null) {
			showNoData();
			return;
		}
		SettingsData settings = SettingsData.getInstance(getContext());
		mFirstLine.setText(high != null ? "\u25B2 " + formatTime(high.time) + " " + formatHeight(high.value, settings.depthUnits) : "");
		mSecondLine.setText(low != null ? "\u25BC " + formatTime(low.time) + " " + formatHeight(low.value, settings.depthUnits) : "");
	}

	/**
	 * Returns a new sample whose time is absolute epoch milliseconds rather than minutes, leaving
	 * the native array untouched. The first sample in array order that is at or after now wins:
	 * 750 minutes is 12:30 that day, kept only if that moment has not passed.
	 */
	private static Tide.TideSample firstTideAfter(Tide.TideSample[] samples, long dayStart, long now) {
		if (samples == null)
			return null;
		for (Tide.TideSample s : samples) {
			long time = dayStart + s.time * 60L * 1000L;
			if (time >= now)
				return new Tide.TideSample(s.value, time);
		}
		return null;
	}

	/**
	 * Heights come in metres and are shown in the depth unit of the settings, as on the tide
	 * screen: 1.5 m is "1.50m", "4.92ft" or "0.82fa".
	 */
	private static String formatHeight(float meters, int depthUnits) {
		switch (depthUnits) {
		case SettingsData.DUunitFeet:
			return String.format(Locale.US, "%.2fft", meters * 3.280839895);
		case SettingsData.DUunitFathoms:
			return String.format(Locale.US, "%.2ffa", meters * 0.54701999);
		default:
			return String.format(Locale.US, "%.2fm", meters);
		}
	}

	/* CURRENT */

	private void showCurrent() {
		Current current;
		try {
			// As with tides, a rejected station description ends in the no-data label.
			current = new Current(mUrl);
		} catch (InvalidObjectException e) {
			Log.e(TAG, "Current station not available: " + mUrl, e);
			showNoData();
			return;
		}
		Current.CurrentSample flood = null, ebb = null;
		long now = System.currentTimeMillis();
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < 2 && (flood == null || ebb == null); i++) {
			long dayStart = day.getTimeInMillis();
			Current.CurrentSample[][] events = current.getDailyEvents(day);
			// The length check guards the EBB_EVENTS index before either row is read.
			if (events != null && events.length > Current.EBB_EVENTS) {
				// As with tides, each slot is searched only until it is found, over at most today
				// and tomorrow.
				if (flood == null)
					flood = firstCurrentAfter(events[Current.FLOOD_EVENTS], dayStart, now);
				if (ebb == null)
					ebb = firstCurrentAfter(events[Current.EBB_EVENTS], dayStart, now);
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		if (flood == null && ebb == null) {
			showNoData();
			return;
		}
		SettingsData settings = SettingsData.getInstance(getContext());
		// Ebb speeds come negative; the arrow tells the direction.
		mFirstLine.setText(flood != null ? "\u25B2 " + formatTime(flood.time) + " " + Utils.getSpeedText(Math.abs(flood.speed), settings) : "");
		mSecondLine.setText(ebb != null ? "\u25BC " + formatTime(ebb.time) + " " + Utils.getSpeedText(Math.abs(ebb.speed), settings) : "");
	}

	/**
	 * Keeps speed and direction and replaces the minutes with absolute epoch milliseconds; the
	 * first sample in array order at or after now wins.
	 */
	private static Current.CurrentSample firstCurrentAfter(Current.CurrentSample[] samples, long dayStart, long now) {
		if (samples == null)
			return null;
		for (Current.CurrentSample s : samples) {
			long time = dayStart + s.time * 60L * 1000L;
			if (time >= now)
				return new Current.CurrentSample(s.speed, s.direction, time);
		}
		return null;
	}

	/* WIND */

	private void loadWind() {
		// The forecast URL is built for this moment.
		Calendar now = Calendar.getInstance();
		String path = mWindFile;

		// Both the cache check below and the download end in this listener: either the file is
		// read and shown, or the no-data label appears.
		MyInfoWindUtils.PrevisionPresenceListener listener = new MyInfoWindUtils.PrevisionPresenceListener() {
			public void onPrevisionPresent(String path) {
				showWind(path);
			}

			public void onPrevisionNotPresent() {
				showNoData();
			}
		};
		// A current file is shown at once on the calling thread, with no network access.
		if (!isFileToDownload(path)) {
			listener.onPrevisionPresent(path);
			return;
		}
		// Placeholder kept until the download ends; showWind or showNoData later overwrite it.
		mFirstLine.setText("\u2026");
		// The thread receives this widget and the listener, and its outcome is posted back to the
		// main thread, where the views may be touched.
		new Thread(new DownloadWindWidgetPrevisionRunnable(this, listener,
				MyInfoWindUtils.getUrl(mLocation, now), new File(path))).start();
	}

	private void showWind(String path) {
		// A file that cannot be loaded, or that has no wind for this place, ends in the no-data
		// label.
		GribData data = GribData.loadFromFile(path);
		MyInfoWindUtils.Wind wind = null;
		if (data != null)
			wind = MyInfoWindUtils.getWindComponent(mLocation.getLongitude(), mLocation.getLatitude(), data);
		if (wind == null) {
			showNoData();
			return;
		}
		mNoData.setVisibility(View.GONE);
		// Both values are rounded to whole numbers: intensity 12.6 shows as 13 kn. The direction
		// is alfa turned by 180 and brought into 0 to 360, so alfa 45 shows 225° and alfa 270
		// shows 90°.
		mFirstLine.setText(String.format(Locale.US, "%.0f kn", wind.intensity));
		mSecondLine.setText(String.format(Locale.US, "%.0f\u00B0", normalize(wind.alfa + 180, 360)));
	}

	/**
	 * True while the forecast stored at the path is missing or older than the current 3-hour
	 * forecast step (the step the forecast URL asks for), so it has to be fetched. A download
	 * that finds a current one there (fetched meanwhile by another widget) drops its copy.
	 */
	boolean isFileToDownload(String path) {
		File f = new File(path);
		Calendar step = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Start of the current 3-hour step in GMT: at 14:20 GMT this is 12:00, so a file last
		// written at 11:50 is stale and one written at 12:05 is kept.
		step.set(Calendar.HOUR_OF_DAY, (step.get(Calendar.HOUR_OF_DAY) / 3) * 3);
		step.set(Calendar.MINUTE, 0);
		step.set(Calendar.SECOND, 0);
		step.set(Calendar.MILLISECOND, 0);
		// A zero-length file counts as missing and is fetched again.
		return !f.exists() || f.length() == 0 || f.lastModified() < step.getTimeInMillis();
	}

	/**
	 * Fetches the forecast into a temporary file off the main thread, then hands the outcome to
	 * DownloadPrevisionCompletedRunnable on the main thread, which moves the file into place and
	 * tells the listener.
	 */
	static class DownloadWindWidgetPrevisionRunnable implements Runnable {
		/**
		 * Handed on, together with this runnable, to the completion step.
		 */
		final WidgetFrameLayout widgetFrameLayout;
		final MyInfoWindUtils.PrevisionPresenceListener mFirstPrevisionListener;
		private final String mUrl;
		private final File mDestination;
		/**
		 * Bound to the main looper, so the completion step runs on the UI thread whichever thread
		 * runs this.
		 */
		private final Handler mHandler = new Handler(Looper.getMainLooper());

		DownloadWindWidgetPrevisionRunnable(WidgetFrameLayout widget,
				MyInfoWindUtils.PrevisionPresenceListener listener, String url, File destination) {
			widgetFrameLayout = widget;
			mFirstPrevisionListener = listener;
			mUrl = url;
			mDestination = destination;
		}

		@Override
		public void run() {
			Exception exception = null;
			// Stays -1 when execute throws before any answer arrives.
			int statusCode = -1;
			// a copy of its own: another widget of the place may be fetching the same forecast
			File tmp = new File(mDestination.getAbsolutePath() + "." + Thread.currentThread().getId() + ".part");
			HttpConnectionHelper client = HttpConnectionHelper.newIstance();
			InputStream is = null;
			OutputStream os = null;
			try {
				// The folder is created before the request so that the temporary file, which lives
				// beside the destination, can be opened.
				mDestination.getParentFile().mkdirs();
				HttpResponse response = client.execute(new HttpGet(mUrl));
				statusCode = response.getStatusLine().getStatusCode();
				// Only a 200 answer writes the temporary file; any other code leaves it uncreated
				// and is reported only through statusCode.
				if (statusCode == 200) {
					is = response.getEntity().getContent();
					os = new BufferedOutputStream(new FileOutputStream(tmp));
					byte[] buffer = new byte[8192];
					int read;
					// Copies in 8 KB chunks until the stream reports its end.
					while ((read = is.read(buffer)) > 0)
						os.write(buffer, 0, read);
				}
			} catch (Exception e) {
				// Any failure, from the request or during the copy, is kept and handed on rather
				// than thrown out of the thread.
				Log.e(TAG, "Wind forecast download failed: " + mUrl, e);
				exception = e;
			} finally {
				// Closing os flushes the buffered bytes into the temporary file; all three are
				// closed even after a failure.
				StreamUtils.close(os);
				StreamUtils.close(is);
				client.close();
			}
			// Always posted, whether the download succeeded or not, so the listener always hears
			// back; the temporary file is moved or dropped there, not here.
			mHandler.post(new DownloadPrevisionCompletedRunnable(this, exception, statusCode, mDestination, tmp));
		}
	}
}
