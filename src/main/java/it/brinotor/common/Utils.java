/*
 * Static helpers shared by the screens. Null-tolerant view lookups set visibility, listeners and
 * text, and small AlertDialog builders show errors and GPS alerts. The GeoItems section queries
 * the content provider by row id, picks the subclass from the TYPE column and fills it from the
 * cursor; routes fetch their waypoints through the WAYPOINT table. The camera pair must run in
 * order: camera starts the capture and returns the file Uri, and processImage, given that Uri from
 * the activity result, copies the picture, writes a thumbnail and stores a photo marker. The rest
 * converts nautical miles, m/s and metres into the user's units, formats times and fills the ski
 * statistics views.
 */
package it.brinotor.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.talbenor.utils.Pair;
import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.backup.BackedupCounter;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.TitleBarHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Static helpers shared by the screens: views and dialogs, device checks, the GeoItems database,
 * camera photos, units and times, icons and a few geometry helpers.
 */
public class Utils {
	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * Name of the SharedPreferences file that setNavigationModuleAvailability writes. Code that
	 * reads the flag must open the same name to see it.
	 */
	private static final String SETTINGS_PREFERENCES = "BRINOTOR_SETTINGS_Marine_EuropeHD";

	/**
	 * Base Uri of the GeoItems provider. Queries pick rows with a where clause on this Uri rather
	 * than with an id path segment.
	 */
	private static final Uri GEOITEMS_URI = Uri.parse("content://" + GeoItems.AUTHORITY);
	/**
	 * The WAYPOINT table links a route id (ROUTE_ID) to each of its waypoint ids (WAYPOINT_ID), as
	 * getWayPointID reads it.
	 */
	private static final Uri WAYPOINTS_URI = Uri.parse(String.format("content://%s/WAYPOINT", GeoItems.AUTHORITY));
	/**
	 * Projection used by every item builder. getInt and getString look columns up by name, so a
	 * column left out here reads as its default instead of failing.
	 */
	private static final String[] GEOITEM_COLUMNS = { GeoItems.GeoItem._ID, GeoItems.GeoItem.NAME,
			GeoItems.GeoItem.X, GeoItems.GeoItem.Y, GeoItems.GeoItem.ICON_NAME, GeoItems.GeoItem.EXTENDED_INFOS,
			GeoItems.GeoItem.TYPE, GeoItems.GeoItem.SUB_TYPE, GeoItems.GeoItem.UUID, GeoItems.GeoItem.MOD_DATE };

	/** Request code of the camera activity; onActivityResult handles it as case 8. */
	public static final int CAMERA_REQUEST = 8;
	/** Longer side of the "_small.jpg" copy kept next to each photo. */
	private static final int PHOTO_THUMB_SIZE = 320;

	// Same factors as the rest of the app: distances come from the engine in nautical miles.
	private static final double NM_TO_KM = 1.8522700032;
	private static final double NM_TO_MI = 1.1511900425;
	/**
	 * Used for km/h to mph and the reverse. Going from miles to km divides by it, as convertSpeed
	 * and getTotalTime do.
	 */
	private static final double KM_TO_MI = 0.6215022866597162;
	private static final double METERS_TO_FEET = 3.2808399;
	private static final double LITERS_PER_GALLON = 3.785411784;

	// ---------------------------------------------------------------------------------------------
	// Views and dialogs
	// ---------------------------------------------------------------------------------------------

	/** A missing view is ignored, so layouts without the id can share the caller's code. */
	public static void setViewVisibility(Activity activity, int id, int visibility) {
		if (activity != null)
			setVisibility(activity.findViewById(id), visibility);
	}

	public static void setViewVisibility(View parent, int id, int visibility) {
		if (parent != null)
			setVisibility(parent.findViewById(id), visibility);
	}

	public static void setViewVisibility(Dialog dialog, int id, int visibility) {
		if (dialog != null)
			setVisibility(dialog.findViewById(id), visibility);
	}

	private static void setVisibility(View v, int visibility) {
		if (v != null)
			v.setVisibility(visibility);
	}

	public static void setViewOnClickListener(Activity activity, int id, View.OnClickListener listener) {
		if (activity != null) {
			View v = activity.findViewById(id);
			if (v != null)
				v.setOnClickListener(listener);
		}
	}

	public static void setViewOnClickListener(View parent, int id, View.OnClickListener listener) {
		if (parent != null) {
			View v = parent.findViewById(id);
			if (v != null)
				v.setOnClickListener(listener);
		}
	}

	/**
	 * Unlike the other view helpers, the activity must not be null here. A view that is not a
	 * TextView is left unchanged.
	 */
	public static void setViewText(Activity activity, int id, int stringId) {
		View v = activity.findViewById(id);
		if (v instanceof TextView)
			((TextView) v).setText(stringId);
	}

	/**
	 * Builds, without showing it, an alert whose OK button only closes it. Callers that need
	 * another action replace the positive button before showing the dialog.
	 */
	public static AlertDialog buildErrorForMessage(Context context, String title, String message) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
			}
		});
		return dialog;
	}

	public static void displayOkDialog(Context context, int titleId, int messageId, DialogInterface.OnClickListener okListener) {
		// A null okListener still closes the dialog, because AlertDialog dismisses itself after a
		// button click.
		new AlertDialog.Builder(context)
				.setTitle(titleId)
				.setMessage(messageId)
				.setPositiveButton(R.string.ok, okListener)
				.show();
	}

	/** Tells that the GPS is off; the settings button opens the location settings. */
	public static void showGpsDisabledAlert(final Activity activity) {
		AlertDialog dialog = buildErrorForMessage(activity, activity.getString(R.string.status_gps),
				activity.getString(R.string.alert_gps_not_active));
		// Adds a neutral button next to the OK one set by buildErrorForMessage. The catch covers
		// devices with no activity for the location settings, since ActivityNotFoundException is a
		// RuntimeException.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.settings), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				d.dismiss();
				try {
					activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				} catch (RuntimeException e) {
					Log.e(TAG, "Location settings not available", e);
				}
			}
		});
		dialog.show();
	}

	public static void showGpsNoSignalAlert(Activity activity) {
		buildErrorForMessage(activity, activity.getString(R.string.alert_no_gps_signal),
				activity.getString(R.string.alert_wait_gps_signal)).show();
	}

	public static void showCameraErrorAlert(Activity activity) {
		buildErrorForMessage(activity, activity.getString(R.string.error),
				activity.getString(R.string.alert_camera_error)).show();
	}

	public static void closeKeyboard(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// With no input method service or no window token there is nothing to hide, and the call
		// does nothing.
		if (imm != null && windowToken != null)
			imm.hideSoftInputFromWindow(windowToken, 0);
	}

	// ---------------------------------------------------------------------------------------------
	// Navigation module purchase
	// ---------------------------------------------------------------------------------------------

	/**
	 * The navigation module (route editing console, navigation console, GPS-to-point and speed/COG
	 * dialogs) is available when its product is bought in the shop, or while its trial is active
	 * (started from the route menu, it ends after MAX_TRIAL_UNITS routes stopped: CommonBase).
	 */
	public static boolean isNavigationModuleAvailable(Context context) {
		BackedupCountersManager counters = BackedupCountersManager.getInstance();
		// A purchase is checked first. A null counters manager counts as no active trial, so the
		// module is then available only if bought.
		return isNavigationModuleConfirmationAvailable(context) || (counters != null
				&& counters.isTrialActiveForFeature(BackedupCounter.BACKUP_COUNTER_TYPE.ENHANCED_NAVIGATION_MODULE));
	}

	/**
	 * True when the shop reports the navigation module product as bought. Without the shop
	 * (not created yet) the purchase is not confirmed.
	 */
	public static boolean isNavigationModuleConfirmationAvailable(Context context) {
		InAppProductsManager manager = BrinotorApplication.getNavInAppProductsManager();
		if (manager == null)
			return false;
		return manager.isProductPurchased(InAppProductsManager.getNavModuleStoreID());
	}

	/**
	 * Records in the settings the availability found at start. The record is kept for the
	 * settings only: isNavigationModuleAvailable always asks the shop.
	 */
	public static void setNavigationModuleAvailability(Context context, boolean available) {
		SharedPreferences preferences = context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
		// commit writes synchronously and blocks the calling thread until the preferences file is
		// updated.
		preferences.edit().putBoolean(ApplicationCommonCostants.NEW_NAVIGATION_MODULE, available).commit();
	}

	// ---------------------------------------------------------------------------------------------
	// Device
	// ---------------------------------------------------------------------------------------------

	/** The HD layouts for tablets are used on large and extra large screens. */
	public static boolean isHDonTablet(Context context) {
		// The answer comes from a boolean resource, so it follows the resource qualifiers of the
		// device rather than a test in code.
		return context.getResources().getBoolean(R.bool.isTablet);
	}

	/** Only the large size class; callers test extra large screens on their own. */
	public static boolean isLarge(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** xhdpi screens and denser ones. */
	public static boolean isOverXhdpi(Context context) {
		// Uses >= so xhdpi itself counts. hasDpiOverATreshold below uses >, so a density equal to
		// its threshold gives false there.
		return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
	}

	public static boolean hasDpiOverATreshold(Context context, int dpi) {
		return context.getResources().getDisplayMetrics().densityDpi > dpi;
	}

	public static boolean isNexus7(Context context) {
		return Build.MODEL != null && Build.MODEL.contains("Nexus 7");
	}

	public static boolean isDeviceRooted() {
		// Builds signed with test keys count first. Otherwise, the presence of any listed su
		// binary or Superuser package is enough; files are only tested for existence.
		if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
			return true;
		String[] suPaths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", "/data/local/xbin/su" };
		for (String path : suPaths) {
			if (new File(path).exists())
				return true;
		}
		return false;
	}

	public static int convertDiptoPix(int dip) {
		// Uses the system display metrics, not a context's. For example, density 2.0 turns 10 dip
		// into 20 px, and density 1.5 turns 3 dip into 4.5, rounded to 5.
		return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
	}

	public static float convertPixtoDip(int pixels) {
		// Returns a float without rounding, so 5 px at density 2.0 gives 2.5.
		return pixels / Resources.getSystem().getDisplayMetrics().density;
	}

	public static int inPX(Context context, int dip) {
		// Same conversion as convertDiptoPix, but with the metrics of the given context's
		// resources.
		return Math.round(dip * context.getResources().getDisplayMetrics().density);
	}

	public static String getStackTraceFromPrint(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * Posts a caught throwable to the crash log, tagged with the issue it belongs to, off the UI
	 * thread.
	 */
	public class SendStackTraceForIssue extends AsyncTask<Throwable, Void, Void> {
		private final String mIssue;

		public SendStackTraceForIssue(String issue) {
			mIssue = issue;
		}

		@Override
		protected Void doInBackground(Throwable... params) {
			// A null issue gives an empty prefix. Each non-null throwable then adds a newline and
			// its full printed stack trace, and null ones are skipped.
			StringBuilder sb = new StringBuilder(mIssue == null ? "" : mIssue);
			for (Throwable t : params) {
				if (t != null)
					sb.append('\n').append(getStackTraceFromPrint(t));
			}
			BrinotorApplication.sendCrashLog(null, sb.toString());
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// GeoItems database
	// ---------------------------------------------------------------------------------------------

	/**
	 * Builds the item stored with the given id, of the class its TYPE names, or null when there is
	 * no such row.
	 */
	public static GeoItems buildGenericItemFromId(Context context, int dbId) {
		GeoItems item = null;
		Cursor cur = null;
		// The id is bound as a selection argument. Only the first matching row is used, and the
		// finally closes the cursor even when a builder throws.
		try {
			cur = context.getContentResolver().query(GEOITEMS_URI, GEOITEM_COLUMNS,
					GeoItems.GeoItem._ID + "=?", new String[] { String.valueOf(dbId) }, null);
			if (cur != null && cur.moveToFirst())
				item = buildItemFromCursor(context, cur);
		} finally {
			if (cur != null)
				cur.close();
		}
		return item;
	}

	public static GeoIcon buildGeoIconFromId(Context context, int dbId) {
		GeoItems item = buildGenericItemFromId(context, dbId);
		// instanceof is false for null, so both a missing row and a row of another type give null.
		// getTrackFromDBID and getRouteFromDBID behave the same way.
		return item instanceof GeoIcon ? (GeoIcon) item : null;
	}

	public static TrackItem getTrackFromDBID(int dbId, Context context) {
		GeoItems item = buildGenericItemFromId(context, dbId);
		return item instanceof TrackItem ? (TrackItem) item : null;
	}

	public static Route getRouteFromDBID(int dbId, Context context) {
		GeoItems item = buildGenericItemFromId(context, dbId);
		return item instanceof Route ? (Route) item : null;
	}

	private static GeoItems buildItemFromCursor(Context context, Cursor cur) {
		// A null or absent TYPE reads as GeoItems.Types.STANDARD.
		int type = getInt(cur, GeoItems.GeoItem.TYPE, GeoItems.Types.STANDARD);
		switch (type) {
		case GeoItems.Types.MARKER:
			return buildGeoIconFromCursor(cur);
		case GeoItems.Types.PHOTOMARKER:
			return buildPhotoFromCursor(cur);
		// Both route types share one builder, and buildRouteFromCursor sets the temp flag from the
		// same TYPE value.
		case GeoItems.Types.ROUTE:
		case GeoItems.Types.TEMPROUTE:
			return buildRouteFromCursor(cur, context);
		case GeoItems.Types.TRACK:
			return buildTrackFromCursor(cur, context);
		case GeoItems.Types.NAVITEM:
			return buildNavItemFromCursor(context, cur);
		case GeoItems.Types.WAYPOINT: {
			int id = getInt(cur, GeoItems.GeoItem._ID, -1);
			// X and Y default to 0 and the id to -1 when the cursor gives null for them.
			WayPoint wp = new WayPoint(getInt(cur, GeoItems.GeoItem.X, 0), getInt(cur, GeoItems.GeoItem.Y, 0), id, 0);
			fillCommonFields(wp, cur);
			return wp;
		}
		default: {
			GeoItems item = new GeoItems(getInt(cur, GeoItems.GeoItem.X, 0), getInt(cur, GeoItems.GeoItem.Y, 0),
					getInt(cur, GeoItems.GeoItem._ID, -1));
			fillCommonFields(item, cur);
			// Extras are applied only when present, so an item without them keeps whatever its
			// constructor set.
			String extras = getString(cur, GeoItems.GeoItem.EXTENDED_INFOS, null);
			if (extras != null)
				item.setExtras(extras);
			return item;
		}
		}
	}

	/** A marker row; a row without a known icon name gets the plain marker icon. */
	public static GeoIcon buildGeoIconFromCursor(Cursor cur) {
		// The icon is looked up by drawable name, and a name with no matching drawable also falls
		// back to R.drawable.icon_.
		int iconId = getIconIdFromName(getString(cur, GeoItems.GeoItem.ICON_NAME, null), R.drawable.icon_);
		GeoIcon icon = new GeoIcon(getInt(cur, GeoItems.GeoItem.X, 0), getInt(cur, GeoItems.GeoItem.Y, 0),
				getInt(cur, GeoItems.GeoItem._ID, -1), iconId, getString(cur, GeoItems.GeoItem.NAME, ""), "");
		// Null extras are passed as "" rather than null.
		icon.setExtras(getString(cur, GeoItems.GeoItem.EXTENDED_INFOS, ""));
		fillCommonFields(icon, cur);
		return icon;
	}

	/** A photo row; path, description, date and altitude come from its extras. */
	public static GeoPhoto buildPhotoFromCursor(Cursor cur) {
		int iconId = getIconIdFromName(getString(cur, GeoItems.GeoItem.ICON_NAME, null), R.drawable.camera_black_);
		GeoPhoto photo = new GeoPhoto(getInt(cur, GeoItems.GeoItem.X, 0), getInt(cur, GeoItems.GeoItem.Y, 0),
				getInt(cur, GeoItems.GeoItem._ID, -1), iconId, getString(cur, GeoItems.GeoItem.NAME, ""), "", "", "");
		try {
			photo.setExtras(getString(cur, GeoItems.GeoItem.EXTENDED_INFOS, ""));
		} catch (RuntimeException e) {
			// Old "date|path|descr" extras with missing parts: the photo keeps empty fields.
			Log.e(TAG, "Bad extras for photo " + photo.dbId, e);
		}
		fillCommonFields(photo, cur);
		return photo;
	}

	/**
	 * A route row. Old rows hold their points in the extras; the others list them in the WAYPOINT
	 * table, in the order they were stored. TYPE 7 marks a temporary route.
	 */
	public static Route buildRouteFromCursor(Cursor cur, Context context) {
		int dbId = getInt(cur, GeoItems.GeoItem._ID, -1);
		Route route = new Route(dbId);
		route.setName(getString(cur, GeoItems.GeoItem.NAME, null));
		// Extras are parsed first. A failure is only logged, and the route goes on to the WAYPOINT
		// table below.
		String extras = getString(cur, GeoItems.GeoItem.EXTENDED_INFOS, "");
		try {
			route.setExtras(extras, context);
		} catch (RuntimeException e) {
			Log.e(TAG, "Bad extras for route " + dbId, e);
		}
		// Points found in the extras win. Only a route still empty after setExtras reads the
		// WAYPOINT table, with one query for the ids plus one per waypoint.
		if (route.getPointCount() == 0) {
			Vector<Integer> wayPointIds = getWayPointID(context, dbId);
			for (int i = 0; i < wayPointIds.size(); i++) {
				// Each id goes through buildGenericItemFromId, so an id with no row, or a row that
				// is not a WAYPOINT, is skipped and the route gets fewer points.
				GeoItems wp = buildGenericItemFromId(context, wayPointIds.get(i));
				if (wp instanceof WayPoint)
					route.addPoint((WayPoint) wp, context);
			}
		}
		// A TYPE other than the two route types, or a null one (-1), leaves route.temp as the
		// constructor set it.
		int type = getInt(cur, GeoItems.GeoItem.TYPE, -1);
		if (type == GeoItems.Types.ROUTE || type == GeoItems.Types.TEMPROUTE)
			route.temp = type == GeoItems.Types.TEMPROUTE;
		fillCommonFields(route, cur);
		return route;
	}

	public static TrackItem buildTrackFromCursor(Cursor cur, Context context) {
		TrackItem track = new TrackItem(getInt(cur, GeoItems.GeoItem._ID, -1));
		track.setName(getString(cur, GeoItems.GeoItem.NAME, null));
		// Unlike the route and photo builders, a throwing setExtras is not caught here. It reaches
		// the caller after buildGenericItemFromId's finally has closed the cursor.
		track.setExtras(getString(cur, GeoItems.GeoItem.EXTENDED_INFOS, ""));
		fillCommonFields(track, cur);
		return track;
	}

	/** A favourite: its category id is stored as SUB_TYPE and in the extras. */
	public static NavItem buildNavItemFromCursor(Context context, Cursor cur) {
		String extras = getString(cur, GeoItems.GeoItem.EXTENDED_INFOS, "");
		int categoryId = getInt(cur, GeoItems.GeoItem.SUB_TYPE, -1);
		String category = "";
		try {
			JSONObject json = new JSONObject(extras);
			// JSON extras override SUB_TYPE only when they hold "categoryId". For example,
			// SUB_TYPE 5 with {"categoryId":7} gives 7, and with {} it stays 5.
			categoryId = json.optInt("categoryId", categoryId);
			category = json.optString("category", "");
		} catch (Exception e) {
			// old "x:::category:::url" extras: NavItem.setExtras reads them
		}
		// -1 marks a favourite with no usable ICON_NAME; there is no default drawable here.
		int iconId = getIconIdFromName(getString(cur, GeoItems.GeoItem.ICON_NAME, null), -1);
		NavItem item = new NavItem(getInt(cur, GeoItems.GeoItem.X, 0), getInt(cur, GeoItems.GeoItem.Y, 0),
				getInt(cur, GeoItems.GeoItem._ID, -1), getString(cur, GeoItems.GeoItem.NAME, ""), category, categoryId, iconId);
		// The raw extras are passed on in either format, so NavItem sees the same string whether
		// or not it parsed as JSON above.
		item.setExtras(extras);
		fillCommonFields(item, cur);
		return item;
	}

	/** The ids of the waypoints of a route, in the order they were stored. */
	public static Vector<Integer> getWayPointID(Context context, int routeId) {
		Vector<Integer> ids = new Vector<Integer>();
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(WAYPOINTS_URI, new String[] { GeoItems.GeoItem.WAYPOINT_ID },
					GeoItems.GeoItem.ROUTE_ID + "=?", new String[] { String.valueOf(routeId) }, null);
			if (cur != null) {
				while (cur.moveToNext())
					ids.add(Integer.valueOf(cur.getInt(0)));
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		return ids;
	}

	/** The id of the row with that UUID, or -1. */
	public static int getDbIdFromUUID(Context context, String uuid) {
		int id = -1;
		// Returns without querying for null or empty input.
		if (uuid == null || uuid.length() == 0)
			return id;
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(GEOITEMS_URI, new String[] { GeoItems.GeoItem._ID },
					GeoItems.GeoItem.UUID + "=?", new String[] { uuid }, null);
			// Only the first row is read, so when several rows share a UUID, the one the provider
			// returns first decides.
			if (cur != null && cur.moveToFirst())
				id = cur.getInt(0);
		} finally {
			if (cur != null)
				cur.close();
		}
		return id;
	}

	/** Number of stored items of a TYPE (0 marker, 1 photo, 2 route, 3 track, 4 favourite...). */
	public static int getItemCountOnDb(Context context, int type) {
		int count = 0;
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(GEOITEMS_URI, new String[] { GeoItems.GeoItem._ID },
					GeoItems.GeoItem.TYPE + "=?", new String[] { String.valueOf(type) }, null);
			// getCount counts every matching row. Only _ID is projected, to keep the cursor small.
			if (cur != null)
				count = cur.getCount();
		} finally {
			if (cur != null)
				cur.close();
		}
		return count;
	}

	public static boolean checkIfNameExists(Context context, String name, int type) {
		boolean exists = false;
		Cursor cur = null;
		try {
			cur = context.getContentResolver().query(GEOITEMS_URI, new String[] { GeoItems.GeoItem._ID },
					GeoItems.GeoItem.NAME + "=? AND " + GeoItems.GeoItem.TYPE + "=?",
					new String[] { name, String.valueOf(type) }, null);
			// moveToFirst is true only when at least one row matches both the name and the type.
			exists = cur != null && cur.moveToFirst();
		} finally {
			if (cur != null)
				cur.close();
		}
		return exists;
	}

	/** True when no item of that type has the name yet, so it can be used. */
	public static boolean verifyNameForType(Context context, String name, int type) {
		return !checkIfNameExists(context, name, type);
	}

	/**
	 * The first free default name for a new item of a type, e.g. "Route 3" when two routes exist
	 * (or the next number not yet taken).
	 */
	public static String getFirstNameForKind(int type, Context context) {
		int nameId;
		switch (type) {
		case GeoItems.Types.PHOTOMARKER:
			nameId = R.string.photo;
			break;
		case GeoItems.Types.ROUTE:
		case GeoItems.Types.TEMPROUTE:
			nameId = R.string.route;
			// Temporary routes are counted and checked as ROUTE, so they take names from the same
			// "Route n" sequence as saved routes.
			type = GeoItems.Types.ROUTE;
			break;
		case GeoItems.Types.TRACK:
			nameId = R.string.track;
			break;
		default:
			// Markers and any other type use the location name but still count and check against
			// their own TYPE.
			nameId = R.string.location;
			break;
		}
		String base = context.getString(nameId);
		// Starts at count + 1 and walks up past taken names. For example, with "Route 1" and
		// "Route 3" stored, the count is 2, "Route 3" is taken, and the result is "Route 4". Gaps
		// below count + 1 are not reused.
		int n = getItemCountOnDb(context, type) + 1;
		String name = base + " " + n;
		while (checkIfNameExists(context, name, type)) {
			n++;
			name = base + " " + n;
		}
		return name;
	}

	private static void fillCommonFields(GeoItems item, Cursor cur) {
		String uuid = getString(cur, GeoItems.GeoItem.UUID, null);
		// The UUID is set only when the row has one, so the item keeps its own value otherwise. A
		// null MOD_DATE reads as 0.
		if (uuid != null)
			item.setUuid(uuid);
		item.setModDate(getInt(cur, GeoItems.GeoItem.MOD_DATE, 0));
	}

	private static int getInt(Cursor cur, String column, int defaultValue) {
		int index = cur.getColumnIndex(column);
		// getColumnIndex returns -1 for a column not in the projection. Both that case and an SQL
		// NULL give the default.
		return (index < 0 || cur.isNull(index)) ? defaultValue : cur.getInt(index);
	}

	private static String getString(Cursor cur, String column, String defaultValue) {
		int index = cur.getColumnIndex(column);
		return (index < 0 || cur.isNull(index)) ? defaultValue : cur.getString(index);
	}

	/** Icons are stored by drawable name (see GeoItems.commitOnDb). */
	private static int getIconIdFromName(String iconName, int defaultId) {
		if (iconName == null || iconName.length() == 0)
			return defaultId;
		try {
			// Reads the static int field of R.drawable with that name; getInt(null) works because
			// the field is static. Any failure, such as no such field, gives the default.
			return R.drawable.class.getField(iconName).getInt(null);
		} catch (Exception e) {
			return defaultId;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Camera and photos
	// ---------------------------------------------------------------------------------------------

	/**
	 * Starts the camera writing its picture into the temporary photos folder; the result comes back
	 * to the activity with request code 8. Returns where the picture will be, or null when no
	 * camera could be started.
	 */
	public static Uri camera(Activity activity) {
		File dir = new File(ApplicationCommonPaths.tmpPhotos);
		// isDirectory is tested first, so an existing folder skips mkdirs. If the folder cannot be
		// made, the user sees the camera error and no capture starts.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			showCameraErrorAlert(activity);
			return null;
		}
		// Named by the current time in ms, so two captures get different files unless started in
		// the same millisecond.
		Uri picture = Uri.fromFile(new File(dir, "camera_" + System.currentTimeMillis() + ".jpg"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, picture);
		try {
			// processImage looks at this file first, so the caller keeps the returned Uri until
			// the activity result arrives. The catch also covers ActivityNotFoundException when no
			// app handles the capture intent.
			activity.startActivityForResult(intent, CAMERA_REQUEST);
		} catch (RuntimeException e) {
			Log.e(TAG, "Camera not available", e);
			showCameraErrorAlert(activity);
			return null;
		}
		return picture;
	}

	/**
	 * Stores the picture taken by camera() as a photo marker: the picture goes into the photos
	 * folder as NAME.jpg with a NAME_small.jpg copy, and the marker is placed at the last GPS fix,
	 * or at the given point without a fix. Returns the stored photo, or null on failure.
	 */
	public static GeoPhoto processImage(Intent data, Activity activity, Uri picture, int x, int y) {
		File photosDir = new File(ApplicationCommonPaths.photosPath);
		if (!photosDir.isDirectory() && !photosDir.mkdirs())
			return null;
		long now = System.currentTimeMillis();
		// basePath has no extension. The full picture is basePath.jpg and the thumbnail
		// basePath_small.jpg, and the photo marker stores basePath.
		String basePath = new File(photosDir, "IMG_" + now).getAbsolutePath();
		File full = new File(basePath + ".jpg");

		try {
			// Three sources are tried in order: the file the camera wrote (file: scheme only,
			// non-empty), a content Uri in the result, and a Bitmap in the "data" extra. When the
			// file is empty or absent and only that Bitmap comes back, it becomes the stored full
			// picture.
			File taken = (picture != null && "file".equals(picture.getScheme())) ? new File(picture.getPath()) : null;
			if (taken != null && taken.length() > 0) {
				InputStream in = new FileInputStream(taken);
				try {
					StreamUtils.copy(in, full);
				} finally {
					StreamUtils.close(in);
				}
				// The temporary capture file is removed only after a successful copy. The other
				// two sources leave nothing to clean.
				taken.delete();
			} else if (data != null && data.getData() != null) {
				InputStream in = activity.getContentResolver().openInputStream(data.getData());
				if (in == null)
					return null;
				try {
					StreamUtils.copy(in, full);
				} finally {
					StreamUtils.close(in);
				}
			} else if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
				if (!writeJpeg((Bitmap) data.getExtras().get("data"), full))
					return null;
			} else {
				return null;
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot store the picture", e);
			// Removes a partly written copy so no broken IMG file stays in the photos folder.
			full.delete();
			return null;
		}

		// The thumbnail is decoded from the stored copy, not from the source, so all three sources
		// go through the same path. A copy that cannot be decoded is deleted.
		Bitmap small = decodeScaled(full.getAbsolutePath(), PHOTO_THUMB_SIZE);
		if (small == null) {
			full.delete();
			return null;
		}
		// Only the thumbnail is turned upright. The full picture stays as stored, with its EXIF
		// orientation tag.
		int rotation = getExifRotation(full.getAbsolutePath());
		if (rotation != 0)
			small = rotateImage(small, rotation);
		boolean written = writeJpeg(small, new File(basePath + "_small.jpg"));
		// Recycled after writing, since the bitmap is not returned.
		small.recycle();
		if (!written) {
			full.delete();
			return null;
		}

		// The caller's point is the default. After the first GPS fix, the last GPS point and its
		// altitude replace it, and any exception from the location manager keeps the default.
		Point position = new Point(x, y);
		double altitude = 0;
		try {
			NLocationManager locationManager = NLocationManager.getInstance();
			if (locationManager.getFirstFixReceived()) {
				position = locationManager.getLastGpsPoint();
				altitude = locationManager.getLastGpsPointAltitude();
			}
		} catch (Exception e) {
			// no location manager yet: the given point is used
		}

		// -1 is the id of a photo not stored yet. The name comes from getFirstNameForKind, so it
		// is the next free photo name.
		GeoPhoto photo = new GeoPhoto(position.x, position.y, altitude, -1, R.drawable.camera_black_,
				getFirstNameForKind(GeoItems.Types.PHOTOMARKER, activity), "", basePath, "");
		photo.setDate(now);
		// When the row cannot be stored, both image files are removed, so no files are left
		// without a marker.
		if (!photo.commitOnDb(activity)) {
			new File(basePath + "_small.jpg").delete();
			full.delete();
			return null;
		}
		return photo;
	}

	public static Bitmap rotateImage(Bitmap source, float degrees) {
		if (source == null)
			return null;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Returns a new bitmap and leaves the source as it is. The last argument turns on
		// filtering for the rotation.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	private static Bitmap decodeScaled(String path, int maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass decodes only the size, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int sample = 1;
		// Doubles the sample while half the image is still at least maxSide. For example,
		// 4000x3000 with 320 gives 2, then 4, then 8, and stops because 4000/16 = 250. Decoding at
		// 8 gives 500x375, which is then scaled to 320x240.
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide)
			sample *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap decoded = BitmapFactory.decodeFile(path, options);
		if (decoded == null)
			return null;
		int longer = Math.max(decoded.getWidth(), decoded.getHeight());
		// Images already within maxSide are returned as decoded and never scaled up.
		if (longer <= maxSide)
			return decoded;
		float ratio = (float) maxSide / longer;
		Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.max(1, Math.round(decoded.getWidth() * ratio)),
				Math.max(1, Math.round(decoded.getHeight() * ratio)), true);
		// createScaledBitmap can return the same instance, so the decoded bitmap is recycled only
		// when a new one was made.
		if (scaled != decoded)
			decoded.recycle();
		return scaled;
	}

	private static int getExifRotation(String path) {
		try {
			// Mirrored and transposed orientations fall to the default and count as 0.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	private static boolean writeJpeg(Bitmap bitmap, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// JPEG at quality 90. The result of compress is returned, and the stream is closed in
			// finally either way.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e(TAG, "Cannot write " + file, e);
			return false;
		} finally {
			StreamUtils.close(out);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Units. Distances arrive in nautical miles, speeds in m/s (GPS) or knots (currents), altitudes
	// in metres. distanceUnits: 1 km, 2 NM, 3 mi; fuelUnits: 1 litres, 2 gallons.
	// ---------------------------------------------------------------------------------------------

	public static float convertDistance(int distanceUnits, float distanceNM) {
		// NM, and any unknown setting, fall to the default and return the value unchanged.
		switch (distanceUnits) {
		case SettingsData.DiUunitKM:
			return (float) (distanceNM * NM_TO_KM);
		case SettingsData.DIUunitMI:
			return (float) (distanceNM * NM_TO_MI);
		default:
			return distanceNM;
		}
	}

	public static float getDistance(int distanceUnits, float distanceNM) {
		return convertDistance(distanceUnits, distanceNM);
	}

	/**
	 * Length between two map points as shown by the scale bar: below one unit it is given in
	 * metres (km) or feet (NM, mi).
	 */
	public static String getDistance(int distanceUnits, int x1, int y1, int x2, int y2) {
		float distanceNM = NavManager.syncGetDistance(x1, y1, x2, y2);
		float distance = convertDistance(distanceUnits, distanceNM);
		// Below one unit, metres are recomputed from the NM value. For example, 0.3 NM with the km
		// setting is 0.556 km, shown as "556 m". With the NM setting, 0.5 NM is 926 m, shown as
		// "3038 ft".
		if (distance < 1f) {
			double meters = distanceNM * NM_TO_KM * 1000;
			if (distanceUnits == SettingsData.DiUunitKM)
				return String.format(Locale.US, "%d m", Math.round(meters));
			return String.format(Locale.US, "%d ft", Math.round(meters * METERS_TO_FEET));
		}
		// From 1 up to 10 units one decimal is shown, such as "2.3 km" for 2.34. From 10 up the
		// value is rounded, such as "13 km" for 12.6.
		if (distance < 10f)
			return String.format(Locale.US, "%.1f%s", distance, getDistanceLabel(distanceUnits, distance));
		return String.format(Locale.US, "%d%s", Math.round(distance), getDistanceLabel(distanceUnits, distance));
	}

	/** The unit of the distance setting, led by a space: " km", " NM", " mi". */
	public static String getDistanceLabel(int distanceUnits, float distance) {
		switch (distanceUnits) {
		case SettingsData.DiUunitKM:
			return " km";
		case SettingsData.DIUunitMI:
			return " mi";
		default:
			return " NM";
		}
	}

	public static String getDistanceText(float distanceNM, SettingsData settings) {
		float distance = convertDistance(settings.distanceUnits, distanceNM);
		// Two decimals with Locale.US, so the separator is always "." whatever the device locale.
		return String.format(Locale.US, "%.2f%s", distance, getDistanceLabel(settings.distanceUnits, distance));
	}

	/** The value at 20dp and the unit at 12dp, scaled by the screen density. */
	public static SpannableStringBuilder getSpannableDistanceText(float distanceNM, SettingsData settings, float density) {
		float distance = convertDistance(settings.distanceUnits, distanceNM);
		String value = String.format(Locale.US, "%.2f", distance);
		SpannableStringBuilder builder = new SpannableStringBuilder(value);
		// AbsoluteSizeSpan(int) takes pixels, hence the density factor. The cast truncates: at
		// density 1.5 the spans are 30 px and 18 px.
		builder.setSpan(new AbsoluteSizeSpan((int) (20 * density)), 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		int start = builder.length();
		builder.append(getDistanceLabel(settings.distanceUnits, distance));
		builder.setSpan(new AbsoluteSizeSpan((int) (12 * density)), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return builder;
	}

	/** Unit of heights and verticals: "m" with km, "ft" otherwise. */
	public static String getSKIDistanceLabel(int distanceUnits) {
		// Both the NM and mi settings show feet.
		return distanceUnits == SettingsData.DiUunitKM ? "m" : "ft";
	}

	public static double convertAltitudeValue(double meters, int distanceUnits) {
		return distanceUnits == SettingsData.DiUunitKM ? meters : meters * METERS_TO_FEET;
	}

	public static String convertMetersIn(double meters, int distanceUnits) {
		// Rounded to whole units, such as 100 m giving "328 ft" outside the km setting.
		return String.format(Locale.US, "%d %s", Math.round(convertAltitudeValue(meters, distanceUnits)),
				getSKIDistanceLabel(distanceUnits));
	}

	/** The speed unit of the distance setting, led by a space: " km/h", " Kts", " mph". */
	public static String getSpeedLabel(int distanceUnits) {
		switch (distanceUnits) {
		case SettingsData.DiUunitKM:
			return " km/h";
		case SettingsData.DIUunitMI:
			return " mph";
		default:
			return " Kts";
		}
	}

	public static String getSpeedLabelNoSpace(int distanceUnits) {
		return getSpeedLabel(distanceUnits).trim();
	}

	/** A speed in knots (tidal currents) in the speed unit of the settings. */
	public static String getSpeedText(double speedKnots, SettingsData settings) {
		double speed = speedKnots;
		if (settings.distanceUnits == SettingsData.DiUunitKM)
			speed *= NM_TO_KM;
		else if (settings.distanceUnits == SettingsData.DIUunitMI)
			speed *= NM_TO_MI;
		return String.format(Locale.US, "%.1f%s", speed, getSpeedLabel(settings.distanceUnits));
	}

	/** A GPS speed in m/s in the speed unit of the distance setting. */
	public static double convertSpeedValue(double metersPerSecond, int distanceUnits) {
		// m/s times 3.6 is km/h. For example, 10 m/s gives 36 km/h, 19.44 knots or 22.37 mph.
		double kmh = metersPerSecond * 3.6;
		switch (distanceUnits) {
		case SettingsData.DiUunitKM:
			return kmh;
		case SettingsData.DIUunitMI:
			return kmh * KM_TO_MI;
		default:
			return kmh / NM_TO_KM;
		}
	}

	/** A speed from one distance unit to another (km/h, knots, mph). */
	public static float convertSpeed(float speed, int fromUnits, int toUnits) {
		if (fromUnits == toUnits)
			return speed;
		// km/h is the common step between units. For example, 10 knots from NM to mi gives 18.52
		// km/h and then 11.51 mph.
		double kmh;
		switch (fromUnits) {
		case SettingsData.DiUunitKM:
			kmh = speed;
			break;
		case SettingsData.DIUunitMI:
			kmh = speed / KM_TO_MI;
			break;
		default:
			kmh = speed * NM_TO_KM;
			break;
		}
		switch (toUnits) {
		case SettingsData.DiUunitKM:
			return (float) kmh;
		case SettingsData.DIUunitMI:
			return (float) (kmh * KM_TO_MI);
		default:
			return (float) (kmh / NM_TO_KM);
		}
	}

	public static String getFuelConsumptionLabel(int fuelUnits) {
		// Any value other than gallons means litres.
		return fuelUnits == SettingsData.FUunitGallons ? " G/h" : " L/h";
	}

	/** A fuel consumption from one fuel unit to another (litres or gallons per hour). */
	public static float updateFuel(float consumption, int fromUnits, int toUnits) {
		if (fromUnits == toUnits)
			return consumption;
		// Any target other than gallons is treated as litres. For example, 10 L/h to gallons gives
		// 2.64 G/h.
		if (toUnits == SettingsData.FUunitGallons)
			return (float) (consumption / LITERS_PER_GALLON);
		return (float) (consumption * LITERS_PER_GALLON);
	}

	/**
	 * Seconds to cover a distance in nautical miles at the cruising speed of the settings, which is
	 * in the speed unit of the distance setting.
	 */
	public static float getTotalTime(SettingsData settings, double distanceNM) {
		// The setting holds whole units and tenths apart, so 12 and 5 give 12.5. With the NM
		// setting, 10 NM at 12.5 knots is 18522.7 m at 6.43 m/s, which is 2880 s.
		float speed = settings.cruisingSpeed + settings.cruisingSpeedDecimal / 10f;
		float meters = (float) (distanceNM * NM_TO_KM * 1000);
		float speedInMS;
		switch (settings.distanceUnits) {
		case SettingsData.DiUunitKM:
			speedInMS = speed / 3.6f;
			break;
		case SettingsData.DIUunitMI:
			speedInMS = (float) (speed / KM_TO_MI / 3.6f);
			break;
		default:
			speedInMS = (float) (speed * NM_TO_KM / 3.6f);
			break;
		}
		// A zero or negative speed returns 0 instead of the infinity that float division would
		// give.
		if (speedInMS <= 0)
			return 0;
		return meters / speedInMS;
	}

	// ---------------------------------------------------------------------------------------------
	// Time
	// ---------------------------------------------------------------------------------------------

	/** Hours, minutes and seconds of a number of seconds. */
	public static int[] parseSeconds(long seconds) {
		// Negative input is clamped, so it shows as zero time.
		if (seconds < 0)
			seconds = 0;
		// Hours are not wrapped at 24. For example, 90061 s gives {25, 1, 1}.
		return new int[] { (int) (seconds / 3600), (int) ((seconds % 3600) / 60), (int) (seconds % 60) };
	}

	/** An elapsed time in seconds (as the track service counts it) as "H:MM:SS". */
	public static String getSkiTimeFromMS(long seconds) {
		int[] c = parseSeconds(seconds);
		// Hours are not padded, so 3725 s gives "1:02:05".
		return String.format(Locale.US, "%d:%02d:%02d", c[0], c[1], c[2]);
	}

	/**
	 * An elapsed time as "1h 05m" (or "5m 12s" under an hour), the numbers at numberSize dp and
	 * the units at unitSize dp.
	 */
	public static SpannableStringBuilder formatSKITime(Context context, long seconds, int numberSize, int unitSize) {
		int[] c = parseSeconds(seconds);
		SpannableStringBuilder builder = new SpannableStringBuilder();
		// From one hour up, seconds are dropped: 3725 s gives "1h 02m". Under an hour, 312 s gives
		// "5m 12s".
		if (c[0] > 0) {
			appendSized(builder, String.valueOf(c[0]), numberSize);
			appendSized(builder, "h ", unitSize);
			appendSized(builder, String.format(Locale.US, "%02d", c[1]), numberSize);
			appendSized(builder, "m", unitSize);
		} else {
			appendSized(builder, String.valueOf(c[1]), numberSize);
			appendSized(builder, "m ", unitSize);
			appendSized(builder, String.format(Locale.US, "%02d", c[2]), numberSize);
			appendSized(builder, "s", unitSize);
		}
		return builder;
	}

	private static void appendSized(SpannableStringBuilder builder, String text, int sizeDip) {
		int start = builder.length();
		builder.append(text);
		// The true flag makes the size dip, unlike the pixel spans of getSpannableDistanceText.
		builder.setSpan(new AbsoluteSizeSpan(sizeDip, true), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public static String dateRepForNow() {
		// Uses the device's default locale, unlike the Locale.US formats elsewhere in this class.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date());
	}

	/** Same layout as the track dates: "dd/mm/yy HH.MM" or "dd/mm/yy h.MM am". */
	public static String getFormattedDateTime(boolean is24HourFormat, Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// %< reuses the same Calendar. %ty is a two-digit year, %tl an unpadded 1 to 12 hour, and
		// %tp a lower-case am or pm.
		if (is24HourFormat)
			return String.format(Locale.US, "%td/%<tm/%<ty %<tH.%<tM", cal);
		return String.format(Locale.US, "%td/%<tm/%<ty %<tl.%<tM %<tp", cal);
	}

	// ---------------------------------------------------------------------------------------------
	// Ski track (ski builds only). Ski distances are in metres, speeds in m/s, times in seconds.
	// ---------------------------------------------------------------------------------------------

	public static void setSKIRuns(View bar, int runs) {
		// setText skips a null bar and ids that are not TextViews, so bars without some of the
		// fields are filled only in part.
		setText(bar, R.id.number_of_runs, String.valueOf(runs));
	}

	public static void setSKIMaxSpeed(View bar, double maxSpeed, int distanceUnits) {
		double speed = convertSpeedValue(maxSpeed, distanceUnits);
		// The value is rounded to tenths and then split: 19.44 becomes 194, shown as "19" and
		// ".4".
		int[] parts = splitOneDecimal(speed);
		setText(bar, R.id.max_speed_value, String.valueOf(parts[0]));
		setText(bar, R.id.max_speed_dec_value, "." + parts[1]);
		setText(bar, R.id.max_speed_unit, getSpeedLabel(distanceUnits));
	}

	public static void setSKIAltitude(View bar, int altitude, int distanceUnits) {
		setText(bar, R.id.elevation_text, String.valueOf(Math.round(convertAltitudeValue(altitude, distanceUnits))));
		setText(bar, R.id.elevation_unit, getSKIDistanceLabel(distanceUnits));
	}

	public static void setSKITime(View bar, long seconds) {
		int[] c = parseSeconds(seconds);
		// Same hour rule as formatSKITime: from one hour up the fields show hours and minutes,
		// otherwise minutes and seconds.
		if (c[0] > 0) {
			setText(bar, R.id.ski_time_val1, String.valueOf(c[0]));
			setText(bar, R.id.ski_time_unit1, "h");
			setText(bar, R.id.ski_time_val2, String.format(Locale.US, "%02d", c[1]));
			setText(bar, R.id.ski_time_unit2, "m");
		} else {
			setText(bar, R.id.ski_time_val1, String.valueOf(c[1]));
			setText(bar, R.id.ski_time_unit1, "m");
			setText(bar, R.id.ski_time_val2, String.format(Locale.US, "%02d", c[2]));
			setText(bar, R.id.ski_time_unit2, "s");
		}
	}

	/** The elapsed recording time goes in the title bar. */
	public static void setSKITime(TitleBarHandler handler, long seconds) {
		if (handler != null)
			handler.setTitle(getSkiTimeFromMS(seconds));
	}

	public static void setSKIDistance(View bar, double meters, int distanceUnits) {
		// Metres are converted to the distance unit, then split into whole units and one decimal,
		// as in setSKIMaxSpeed.
		int[] parts = splitOneDecimal(skiDistance(meters, distanceUnits));
		setText(bar, R.id.ski_distance_val, String.valueOf(parts[0]));
		setText(bar, R.id.ski_distance_val_dec, "." + parts[1]);
		setText(bar, R.id.ski_distance_unit, getDistanceLabel(distanceUnits, 0));
	}

	public static void setSKIVerticalValues(View bar, int meters, int distanceUnits) {
		setText(bar, R.id.ski_vertical_val, String.valueOf(Math.round(convertAltitudeValue(meters, distanceUnits))));
		setText(bar, R.id.ski_vertical_unit, getSKIDistanceLabel(distanceUnits));
	}

	// The six detail dialogs show the details sheet of the ski track, titled by their section.

	public static Dialog createSkiTrackSpeedDialog(Activity activity) {
		return createSkiTrackDialog(activity, R.string.ski_speed);
	}

	public static Dialog createSkiTrackRunsDialog(Activity activity) {
		return createSkiTrackDialog(activity, R.string.runs_and_lifts);
	}

	public static Dialog createSkiTrackElevationDialog(Activity activity) {
		return createSkiTrackDialog(activity, R.string.elevation);
	}

	public static Dialog createSkiTrackTimeDialog(Activity activity) {
		return createSkiTrackDialog(activity, R.string.tottime);
	}

	public static Dialog createSkiTrackVerticalDialog(Activity activity) {
		return createSkiTrackDialog(activity, R.string.ski_vertical);
	}

	public static Dialog createSkiTrackDistanceDialog(Activity activity) {
		return createSkiTrackDialog(activity, R.string.total_distance);
	}

	private static Dialog createSkiTrackDialog(Activity activity, int titleId) {
		// All six dialogs inflate the same layout. The update methods below find R.id.alldetails
		// inside it.
		Dialog dialog = new Dialog(activity);
		dialog.setTitle(titleId);
		dialog.setContentView(R.layout.skitrack_details);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public static void updateSkiTrackSpeedDialog(Dialog dialog, double maxSpeed, int distanceUnits, double avgSpeed, double lastRunMaxSpeed) {
		// A null dialog is ignored. A layout without alldetails gives a null view, which setText
		// also ignores.
		if (dialog != null)
			updateSkiTrackSpeedView(dialog.findViewById(R.id.alldetails), maxSpeed, distanceUnits, avgSpeed, lastRunMaxSpeed);
	}

	public static void updateSkiTrackRunsDialog(Dialog dialog, int runs, int lifts) {
		if (dialog != null)
			updateSkiTrackRunsView(dialog.findViewById(R.id.alldetails), runs, lifts);
	}

	public static void updateSkiTrackElevationDialog(Dialog dialog, int elevation, int distanceUnits, double maxElevation, double minElevation) {
		if (dialog != null)
			updateSkiTrackElevationView(dialog.findViewById(R.id.alldetails), elevation, distanceUnits, maxElevation, minElevation);
	}

	public static void updateSkiTrackTimeDialog(Dialog dialog, long skiSeconds, long liftSeconds) {
		if (dialog != null)
			updateSkiTrackTimeView(dialog.findViewById(R.id.alldetails), skiSeconds, liftSeconds);
	}

	public static void updateSkiTrackVerticalDialog(Dialog dialog, int skiVertical, int distanceUnits, int liftVertical, int totalVertical) {
		if (dialog != null)
			updateSkiTrackVerticalView(dialog.findViewById(R.id.alldetails), skiVertical, distanceUnits, liftVertical, totalVertical);
	}

	public static void updateSkiTrackDistanceDialog(Dialog dialog, double skiDistance, int distanceUnits, double liftDistance, double totalDistance) {
		if (dialog != null)
			updateSkiTrackDistanceView(dialog.findViewById(R.id.alldetails), skiDistance, distanceUnits, liftDistance, totalDistance);
	}

	public static void updateSkiTrackSpeedView(View details, double maxSpeed, int distanceUnits, double avgSpeed, double lastRunMaxSpeed) {
		String unit = getSpeedLabel(distanceUnits);
		// The two maximum speeds arrive in m/s and are converted here.
		setText(details, R.id.maxSpeed, String.format(Locale.US, "%.1f%s", convertSpeedValue(maxSpeed, distanceUnits), unit));
		// The average arrives already converted to the user's unit (see SkiTrack).
		setText(details, R.id.avgSpeed, String.format(Locale.US, "%.1f%s", avgSpeed, unit));
		setText(details, R.id.lastRunMaxSpeed, String.format(Locale.US, "%.1f%s", convertSpeedValue(lastRunMaxSpeed, distanceUnits), unit));
	}

	public static void updateSkiTrackRunsView(View details, int runs, int lifts) {
		setText(details, R.id.number_of_runs, String.valueOf(runs));
		setText(details, R.id.number_of_lifts, String.valueOf(lifts));
	}

	public static void updateSkiTrackElevationView(View details, int elevation, int distanceUnits, double maxElevation, double minElevation) {
		String unit = " " + getSKIDistanceLabel(distanceUnits);
		setText(details, R.id.elevation_text, Math.round(convertAltitudeValue(elevation, distanceUnits)) + unit);
		// Maximum and minimum share one field as "max / min", each rounded in the altitude unit.
		setText(details, R.id.maxElevationInfo, Math.round(convertAltitudeValue(maxElevation, distanceUnits)) + unit
				+ " / " + Math.round(convertAltitudeValue(minElevation, distanceUnits)) + unit);
	}

	public static void updateSkiTrackTimeView(View details, long skiSeconds, long liftSeconds) {
		setText(details, R.id.ski_time_val1, getSkiTimeFromMS(skiSeconds));
		setText(details, R.id.lift_time, getSkiTimeFromMS(liftSeconds));
		// The total is the sum of ski and lift time, formatted like the other two.
		setText(details, R.id.total_time, getSkiTimeFromMS(skiSeconds + liftSeconds));
	}

	public static void updateSkiTrackVerticalView(View details, int skiVertical, int distanceUnits, int liftVertical, int totalVertical) {
		String unit = " " + getSKIDistanceLabel(distanceUnits);
		setText(details, R.id.ski_vertical_val, Math.round(convertAltitudeValue(skiVertical, distanceUnits)) + unit);
		setText(details, R.id.lift_vertical, Math.round(convertAltitudeValue(liftVertical, distanceUnits)) + unit);
		setText(details, R.id.total_vertical, Math.round(convertAltitudeValue(totalVertical, distanceUnits)) + unit);
	}

	public static void updateSkiTrackDistanceView(View details, double skiDistance, int distanceUnits, double liftDistance, double totalDistance) {
		String unit = getDistanceLabel(distanceUnits, 0);
		// The three distances arrive in metres and are shown with one decimal in the distance
		// unit.
		setText(details, R.id.ski_distance_val, String.format(Locale.US, "%.1f%s", skiDistance(skiDistance, distanceUnits), unit));
		setText(details, R.id.lift_distance, String.format(Locale.US, "%.1f%s", skiDistance(liftDistance, distanceUnits), unit));
		setText(details, R.id.total_distance, String.format(Locale.US, "%.1f%s", skiDistance(totalDistance, distanceUnits), unit));
	}

	/** Metres in the distance unit of the settings (km, NM or mi). */
	private static double skiDistance(double meters, int distanceUnits) {
		// A mile is 1609.344 m, and a nautical mile here is NM_TO_KM * 1000 m. For example, 2500 m
		// gives 2.5 km, 1.55 mi or 1.35 NM.
		if (distanceUnits == SettingsData.DiUunitKM)
			return meters / 1000.0;
		if (distanceUnits == SettingsData.DIUunitMI)
			return meters / 1609.344;
		return meters / (NM_TO_KM * 1000.0);
	}

	private static int[] splitOneDecimal(double value) {
		long tenths = Math.round(value * 10);
		// abs keeps the decimal digit positive for negative values: -1.25 rounds to -12 tenths,
		// giving {-1, 2}.
		return new int[] { (int) (tenths / 10), (int) Math.abs(tenths % 10) };
	}

	private static void setText(View parent, int id, CharSequence text) {
		if (parent == null)
			return;
		View v = parent.findViewById(id);
		if (v instanceof TextView)
			((TextView) v).setText(text);
	}

	/** Trail difficulty (3 green ... 10 triple diamond) to its icon; unknown ones get the gray one. */
	public static int getIconForDifficulty(int difficulty) {
		switch (difficulty) {
		case 3:
			return R.drawable.down_green;
		case 4:
			return R.drawable.down_blu;
		case 5:
			return R.drawable.down_red;
		case 6:
			return R.drawable.down_black;
		case 8:
			return R.drawable.diamonds;
		case 9:
			return R.drawable.diamonds_2;
		case 10:
			return R.drawable.diamonds_3;
		default:
			return R.drawable.down_gray;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Weather
	// ---------------------------------------------------------------------------------------------

	/**
	 * The drawable named "weather_" plus the symbol (lower case, other characters as '_'), or 0
	 * when there is none, so getDrawable throws Resources.NotFoundException for the caller's
	 * fallback.
	 */
	public static int getWeatherDrawableFromName(String weatherSymbol) {
		if (weatherSymbol == null)
			return 0;
		// Uses the application context, so callers need no context of their own.
		Context context = BrinotorApplication.getAppContext();
		// For example, " Partly Cloudy " becomes "weather_partly_cloudy".
		String name = "weather_" + weatherSymbol.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9_]", "_");
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/**
	 * The order matters: index i stands for i * 22.5 degrees clockwise from north.
	 */
	private static final String[] COMPASS_POINTS = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
			"S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW" };

	/** A compass point ("N", "NNE", ... "NNW") or a number of degrees, in degrees; 0 if unknown. */
	public static float getWindDirection(String direction) {
		if (direction == null)
			return 0f;
		// Lower case is accepted, so "sw" is index 10, which gives 225. Numeric text such as "270"
		// is parsed, and anything else gives 0, the same as north.
		String d = direction.trim().toUpperCase(Locale.US);
		for (int i = 0; i < COMPASS_POINTS.length; i++) {
			if (COMPASS_POINTS[i].equals(d))
				return i * 22.5f;
		}
		try {
			return Float.parseFloat(d);
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	private static final int[] WIND_ARROWS = { R.drawable.wind_arrow_1, R.drawable.wind_arrow_2, R.drawable.wind_arrow_3,
			R.drawable.wind_arrow_4, R.drawable.wind_arrow_5, R.drawable.wind_arrow_6, R.drawable.wind_arrow_7,
			R.drawable.wind_arrow_8, R.drawable.wind_arrow_9, R.drawable.wind_arrow_10, R.drawable.wind_arrow_11,
			R.drawable.wind_arrow_12 };

	/** The wind arrow for a speed in m/s, in the 5 knot bands of the wind overlay. */
	public static int getImageArrowWithSpeed(float metersPerSecond) {
		// m/s goes to km/h and then to knots. Below 3 knots the first arrow is used. For example,
		// 10 m/s is 19.44 knots, giving index 4, which is wind_arrow_5. From 53 knots up the last
		// arrow is kept.
		double knots = metersPerSecond * 3.6 / NM_TO_KM;
		int index = knots < 3 ? 0 : (int) ((knots - 3) / 5) + 1;
		return WIND_ARROWS[Math.min(index, WIND_ARROWS.length - 1)];
	}

	// ---------------------------------------------------------------------------------------------
	// Icons and UGC
	// ---------------------------------------------------------------------------------------------

	/** Any code of the feature. */
	private static final int ANY_CODE = Integer.MIN_VALUE;

	/**
	 * Chart feature class, feature code and icon, after the FEATURE_ and CODE_ pairs of
	 * UgcConstants and the icons of the same objects there.
	 */
	private static final int[][] FEATURE_ICONS = {
		// ports and marinas
		{ 0x101, 0, R.drawable.poi_navigation_port59co },
		{ 0x10A, 0, R.drawable.poi_navigation_harbourmaster },
		{ 0xD6, 0x80, R.drawable.poi_shops_dock02 },
		{ 0xD6, 21, R.drawable.poi_shops_gas001o },
		{ 0xD6, 53, R.drawable.harbourmaster_btn },
		{ 0xD6, 1 | 0x80, R.drawable.poi_shops_dock02 },
		{ 0xD6, 13, R.drawable.poi_navigation_harbourmaster },
		{ 0xD6, 81, R.drawable.poi_navigation_helm01o },
		{ 0xD6, 11, R.drawable.poi_navigation_harbourmaster },
		{ 33, 4, R.drawable.poi_navigation_dflt63co },
		{ 27, 0, R.drawable.poi_navigation_cgst65co },
		{ 0x83, 12, R.drawable.poi_navigation_ramp01co },
		// anchorages and moorings
		{ 0x02, 0, R.drawable.poi_navigation_acar59c },
		{ 0xD6, 3 | 0x80, R.drawable.poi_navigation_mooringservice },
		// beacons
		{ 0x07, 0x01, R.drawable.beacons_bngn61co },
		{ 0x07, 0x02, R.drawable.beacons_bngn60co },
		{ 0x07, 0x03, R.drawable.beacons_bngn75co },
		{ 0x07, 0x04, R.drawable.beacons_bngn74co },
		{ 0x07, 0x05, R.drawable.beacons_bngn67co },
		{ 0x07, 0x06, R.drawable.beacons_bngn66co },
		{ 0x05, 0x01, R.drawable.beacons_bngn69co },
		{ 0x05, 0x02, R.drawable.beacons_bngn68co_top },
		{ 0x05, 0x03, R.drawable.beacons_bngn71co_top },
		{ 0x05, 0x04, R.drawable.beacons_bngn70co_top },
		{ 0x06, ANY_CODE, R.drawable.beacons_bngn72co_top },
		{ 0x09, ANY_CODE, R.drawable.beacons_bngn63co },
		{ 0x08, ANY_CODE, R.drawable.beacons_bngn73co },
		{ 0x2b, ANY_CODE, R.drawable.poi_navigation_dsmk01co },
		// buoys
		{ 0x0E, 0x01, R.drawable.buoys_byca61co },
		{ 0x0E, 0x02, R.drawable.buoys_byco60co },
		{ 0x0E, 0x03, R.drawable.buoys_byca75co },
		{ 0x0E, 0x04, R.drawable.buoys_byco74co },
		{ 0x0E, 0x05, R.drawable.buoys_byca67co },
		{ 0x0E, 0x06, R.drawable.buoys_byco66co },
		{ 0x0B, 0x01, R.drawable.buoys_bypl69co_top },
		{ 0x0B, 0x02, R.drawable.buoys_bypl68co_top },
		{ 0x0B, 0x03, R.drawable.buoys_bypl71co_top },
		{ 0x0B, 0x04, R.drawable.buoys_bypl70co_top },
		{ 0x0D, ANY_CODE, R.drawable.buoys_bypl72co_top },
		{ 0x10, ANY_CODE, R.drawable.buoys_bysr62co },
		{ 0x0F, ANY_CODE, R.drawable.buoys_bypl73co },
		{ 0x5E, ANY_CODE, R.drawable.buoys_mooringbuoy },
		// generic information
		{ 0xDA, 0xBC, R.drawable.poi_shops_fishspot },
		{ 0xDA, 2, R.drawable.divespot },
		{ 0x88, ANY_CODE, R.drawable.poi_navigation_sounding },
		{ 0xCD, ANY_CODE, R.drawable.text_note },
	};

	/**
	 * The icon of a search or quick info result: marinas, tides, currents and lakes by their
	 * category id, chart objects by feature class (the category id) and the code of their url.
	 * Returns -1 when there is no icon for them.
	 */
	public static int findIconIdForCat(int categoryId, String category, String code) {
		// The fixed categories are matched before the feature table and need no code.
		switch (categoryId) {
		case GeoItems.SubTypes.NAVMARINA:
			return R.drawable.marina;
		case GeoItems.SubTypes.NAVTIDES:
			return R.drawable.tiden;
		case GeoItems.SubTypes.NAVCURRENTS:
			return R.drawable.carrent;
		case GeoItems.SubTypes.NAVLAKES:
			return R.drawable.lakes;
		default:
			break;
		}
		int featureCode = ANY_CODE;
		if (code != null && code.length() > 0) {
			try {
				// Integer.decode accepts decimal, hex ("0x80" gives 128, also "#80") and a leading
				// 0 as octal. Text that does not parse is logged and treated as no code.
				featureCode = Integer.decode(code.trim());
			} catch (NumberFormatException e) {
				Log.w(TAG, "Not a feature code: " + code);
			}
		}
		int anyCodeIcon = -1;
		// The whole table is scanned. An exact code match returns at once. Otherwise the last
		// ANY_CODE row of that class is the fallback, and -1 means there is neither.
		for (int[] entry : FEATURE_ICONS) {
			if (entry[0] != categoryId)
				continue;
			if (entry[1] == ANY_CODE)
				anyCodeIcon = entry[2];
			else if (entry[1] == featureCode)
				return entry[2];
		}
		return anyCodeIcon;
	}

	/** The "code" parameter of a feature url ("...?code=21"), or "" when it has none. */
	public static String getCodeFromURL(String url) {
		if (url == null)
			return "";
		int query = url.indexOf('?');
		if (query < 0)
			return "";
		// Only the text after the first '?' is split on '&'. The first parameter named exactly
		// "code" wins, and its value is percent-decoded. For example, "a?x=1&code=21" gives "21".
		for (String param : url.substring(query + 1).split("&")) {
			int eq = param.indexOf('=');
			if (eq > 0 && param.substring(0, eq).equals("code"))
				return Uri.decode(param.substring(eq + 1));
		}
		return "";
	}

	private static final int UGC_BADGE_ADDED = 0xFF2E9E3E;
	private static final int UGC_BADGE_EDITED = 0xFFF09B1B;
	private static final int UGC_BADGE_DELETED = 0xFFD32F2F;

	/**
	 * The badge of the user changes of a feature, from its UGC meta info (isDeleted, isAdded,
	 * isEdited), or null when it has none. A new bitmap each call: callers recycle it.
	 */
	public static Bitmap getBitmapForUGC(JSONObject ugcMetaInfo, Context context) {
		if (ugcMetaInfo == null)
			return null;
		// When several flags are true, deleted is checked before added, and added before edited.
		if (ugcMetaInfo.optBoolean("isDeleted", false))
			return drawUgcBadge(context, UGC_BADGE_DELETED, "x");
		if (ugcMetaInfo.optBoolean("isAdded", false))
			return drawUgcBadge(context, UGC_BADGE_ADDED, "+");
		if (ugcMetaInfo.optBoolean("isEdited", false))
			return drawUgcBadge(context, UGC_BADGE_EDITED, "*");
		return null;
	}

	/**
	 * The badge for the UGC status of a search result: 1 and 3 are new points waiting for the
	 * upload, 2 an existing point changed by users, 0 (or an error) none.
	 */
	public static Bitmap getBitmapForUGCInt(int ugcStatus, Context context) {
		switch (ugcStatus) {
		case 1:
		case 3:
			return drawUgcBadge(context, UGC_BADGE_ADDED, "+");
		case 2:
			return drawUgcBadge(context, UGC_BADGE_EDITED, "*");
		default:
			return null;
		}
	}

	private static Bitmap drawUgcBadge(Context context, int color, String sign) {
		float density = context.getResources().getDisplayMetrics().density;
		// 14 dp, but never under 8 px: density 0.5 gives 7, which is raised to 8.
		int size = Math.max(8, Math.round(14 * density));
		Bitmap badge = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(badge);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setColor(color);
		// The coloured disc is inset by one dp over the white one, which leaves a 1 dp white ring.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f - density, paint);
		paint.setColor(Color.WHITE);
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(size * 0.8f);
		// ascent is negative and descent positive, so this baseline puts the middle of the glyph
		// at the centre of the badge.
		float baseline = size / 2f - (paint.descent() + paint.ascent()) / 2f;
		canvas.drawText(sign, size / 2f, baseline, paint);
		return badge;
	}

	/** A copy of the icon with the UGC badge in its top-right corner; the inputs are left as they are. */
	public static Bitmap getUgcModBitmap(Bitmap icon, Bitmap ugcBadge, Context context) {
		if (icon == null)
			return null;
		// Canvas needs a mutable bitmap, so the icon is copied as mutable ARGB_8888. A badge wider
		// than the icon starts at a negative x and is cut at the left.
		Bitmap result = icon.copy(Bitmap.Config.ARGB_8888, true);
		if (ugcBadge != null) {
			Canvas canvas = new Canvas(result);
			canvas.drawBitmap(ugcBadge, result.getWidth() - ugcBadge.getWidth(), 0, null);
		}
		return result;
	}

	/**
	 * Draws the bitmap centred in the size x size square at the origin of the canvas, shrunk to fit
	 * if bigger, and returns where it was drawn. Bitmaps from the chart engine (scaleToDensity) are
	 * at baseline density and are first scaled to the screen; resource bitmaps already are.
	 */
	public static Rect checkIconDimensionAndDrawBitmapInSquare(Bitmap bitmap, int size, Canvas canvas, float density, int densityDpi, boolean scaleToDensity) {
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		// For example, a 48x32 bitmap at density 2 becomes 96x64. With size 80 it is shrunk by
		// 0.833 to 80x53.3, giving the rect (0, 13, 80, 66).
		if (scaleToDensity) {
			width *= density;
			height *= density;
		}
		float longer = Math.max(width, height);
		if (longer > size) {
			float ratio = size / longer;
			width *= ratio;
			height *= ratio;
		}
		int left = Math.round((size - width) / 2f);
		int top = Math.round((size - height) / 2f);
		Rect dst = new Rect(left, top, left + Math.round(width), top + Math.round(height));
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// A null source rect draws the whole bitmap scaled into dst, and the filter flag smooths
		// the scaling.
		canvas.drawBitmap(bitmap, null, dst, paint);
		return dst;
	}

	// ---------------------------------------------------------------------------------------------
	// Geometry
	// ---------------------------------------------------------------------------------------------

	/**
	 * Latitude and longitude as degrees and decimal minutes: element 0 like "45°07.050'N", element
	 * 1 like "9°30.000'E".
	 */
	public static Vector<String> LatLongRep(Location location) {
		Vector<String> rep = new Vector<String>();
		rep.add(formatDegreesMinutes(location.getLatitude(), "N", "S"));
		rep.add(formatDegreesMinutes(location.getLongitude(), "E", "W"));
		return rep;
	}

	private static String formatDegreesMinutes(double value, String positive, String negative) {
		// Zero counts as north or east.
		String hemisphere = value < 0 ? negative : positive;
		// Rounding to thousandths of a minute before splitting carries over correctly: 9.99999999
		// gives 600000, shown as 10°00.000' rather than 9°60.000'.
		long thousandthsOfMinute = Math.round(Math.abs(value) * 60000d);
		long degrees = thousandthsOfMinute / 60000;
		long minutes = thousandthsOfMinute % 60000;
		return String.format(Locale.US, "%d°%02d.%03d'%s", degrees, minutes / 1000, minutes % 1000, hemisphere);
	}

	/** A touch counts on a segment within 10dp of it, anywhere along it. */
	public static boolean isPointNearSegment(Point p, Point a, Point b) {
		// Tolerance uses the system density. For example, 10 dp at density 2 is 20 px.
		int tolerance = Math.round(10 * Resources.getSystem().getDisplayMetrics().density);
		return isPointNearSegment(p, a, b, tolerance, 100);
	}

	/**
	 * True when p is within tolerance pixels of the segment ab, its projection falling in the
	 * central percent of the segment (100: anywhere along it, ends included).
	 */
	public static boolean isPointNearSegment(Point p, Point a, Point b, int tolerance, int percent) {
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		double lengthSquared = dx * dx + dy * dy;
		// t is 0 at a and 1 at b. A zero-length segment uses t = 0, which is the distance to a.
		double t = lengthSquared == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared;
		// margin is half the excluded share. For example, percent 80 gives 0.1, so t must lie in
		// [0.1, 0.9]. Percent 0 accepts only t = 0.5.
		double margin = (100 - Math.max(0, Math.min(100, percent))) / 200.0;
		if (t < margin || t > 1 - margin)
			return false;
		double nx = a.x + t * dx - p.x;
		double ny = a.y + t * dy - p.y;
		// Squared distances are compared, so no square root is needed.
		return nx * nx + ny * ny <= (double) tolerance * tolerance;
	}

	/** Step of the samples added between two plot samples, in ms. */
	private static final long SMOOTHING_STEP_MS = 1000;
	/**
	 * Caps the added samples, so across long gaps the step grows beyond one second.
	 */
	private static final int SMOOTHING_MAX_POINTS = 60;

	/**
	 * The samples that follow "from" up to and including "to", with linearly interpolated values
	 * every second in between (at most 60), so the plots do not jump across gaps.
	 */
	public static Vector<Pair<Long, Double>> calculateSmoothingPointsBetweenPoint(Pair<Long, Double> from, Pair<Long, Double> to) {
		Vector<Pair<Long, Double>> points = new Vector<Pair<Long, Double>>();
		long span = to.first - from.first;
		// Integer division of the gap. For example, a 5500 ms gap gives 5 steps, and samples are
		// added at 1100, 2200, 3300 and 4400 ms after "from", then "to". A gap of 120 s is capped
		// at 60, one sample every 2 s.
		int steps = (int) Math.min(SMOOTHING_MAX_POINTS, span / SMOOTHING_STEP_MS);
		// With one step or none (a gap under 2 s, or a negative one), only "to" is returned.
		// "from" itself is never included.
		for (int i = 1; i < steps; i++) {
			double fraction = (double) i / steps;
			long time = from.first + Math.round(span * fraction);
			double value = from.second + (to.second - from.second) * fraction;
			points.add(new Pair<Long, Double>(time, value));
		}
		points.add(to);
		return points;
	}
}
