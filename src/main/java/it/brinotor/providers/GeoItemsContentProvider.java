/*
 * Serves the user's geo items and the links from routes to waypoints out of one SQLite file
 * through a ContentProvider. Every call first maps its URI to a code with match, and tableFor then
 * picks the table. For single-row URIs, selectionFor and argsFor put the row id in front of the
 * caller's own selection and arguments. The helper is made in onCreate and opens the database on
 * the first query or write. The schema is only ever created here, since onUpgrade just logs.
 */
package it.brinotor.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

/**
 * SQLite store of the user's geo items (markers, photos, routes, tracks, favourites, sights,
 * waypoints and temporary routes) and of the links between a route and its waypoints.
 *
 * <p>content://AUTHORITY is the MARKER table (columns _id, NAME, X, Y, ICON_NAME, EXTENDED_INFOS,
 * TYPE, SUB_TYPE, UUID, MOD_DATE); content://AUTHORITY/WAYPOINT is the ROUTE_DETAILS table (_id,
 * ROUTE_ID, WAYPOINT_ID). Both also answer for a single row as .../&lt;_id&gt;. Selections are
 * passed to SQLite as the callers wrote them; insert returns the URI of the new row, whose last
 * segment is its _id.</p>
 *
 * <p>A name is unique among the items of one kind for markers, photos, routes and tracks
 * (TYPE 0 to 3): a write that would repeat one fails with an SQLException, which the items report
 * as "already exists". Favourites, sights, waypoints and temporary routes may share names.</p>
 */
public class GeoItemsContentProvider extends ContentProvider {
	private static final String TAG = "GeoItemsContentProvider";

	private static final String DATABASE_NAME = "geoitems.db";
	/**
	 * Raising this runs onUpgrade, which only logs, so existing tables keep their old shape.
	 */
	private static final int DATABASE_VERSION = 1;

	static final String ITEMS_TABLE = "MARKER";
	static final String WAYPOINTS_TABLE = "ROUTE_DETAILS";

	/**
	 * Codes returned by the matcher: 1 and 3 for table URIs, 2 and 4 for single-row URIs ending in
	 * a numeric id.
	 */
	private static final int ITEMS = 1;
	private static final int ITEM_ID = 2;
	private static final int WAYPOINTS = 3;
	private static final int WAYPOINT_ID = 4;

	private final String mAuthority;
	private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Set in onCreate; every query, insert, update and delete goes through it, so none of them can
	 * run before onCreate.
	 */
	private DatabaseHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + ITEMS_TABLE + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "NAME TEXT,"
					+ "X INTEGER,"
					+ "Y INTEGER,"
					+ "ICON_NAME TEXT,"
					+ "EXTENDED_INFOS TEXT,"
					+ "TYPE INTEGER,"
					+ "SUB_TYPE INTEGER,"
					+ "UUID TEXT,"
					+ "MOD_DATE INTEGER);");
			// This is a partial unique index. Two rows named "Bay" with TYPE 0 clash, but two with
			// TYPE 4 do not, and neither does a "Bay" of TYPE 0 beside one of TYPE 1.
			db.execSQL("CREATE UNIQUE INDEX " + ITEMS_TABLE + "_NAME_TYPE ON " + ITEMS_TABLE
					+ " (NAME, TYPE) WHERE TYPE IN (0,1,2,3);");
			db.execSQL("CREATE INDEX " + ITEMS_TABLE + "_UUID ON " + ITEMS_TABLE + " (UUID);");
			db.execSQL("CREATE TABLE " + WAYPOINTS_TABLE + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "ROUTE_ID INTEGER,"
					+ "WAYPOINT_ID INTEGER);");
			// Lets a lookup of a route's waypoints by ROUTE_ID avoid a full table scan.
			db.execSQL("CREATE INDEX " + WAYPOINTS_TABLE + "_ROUTE ON " + WAYPOINTS_TABLE + " (ROUTE_ID);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
		}
	}

	public GeoItemsContentProvider(String authority) {
		mAuthority = authority;
		// A null path matches the bare authority. "#" matches only a numeric segment, so
		// ".../WAYPOINT" never falls into ITEM_ID.
		mMatcher.addURI(authority, null, ITEMS);
		mMatcher.addURI(authority, "#", ITEM_ID);
		mMatcher.addURI(authority, "WAYPOINT", WAYPOINTS);
		mMatcher.addURI(authority, "WAYPOINT/#", WAYPOINT_ID);
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Returns the code for a URI or throws IllegalArgumentException, so every public method
	 * rejects an unknown URI before touching the database.
	 */
	private int match(Uri uri) {
		int code = mMatcher.match(uri);
		// "content://authority/" (trailing slash) names the item table as well.
		if (code == UriMatcher.NO_MATCH && mAuthority.equals(uri.getAuthority())
				&& uri.getPathSegments().isEmpty())
			code = ITEMS;
		if (code == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return code;
	}

	/**
	 * Any code other than the two waypoint codes falls to the item table; match has already
	 * rejected unknown URIs.
	 */
	private static String tableFor(int code) {
		return (code == WAYPOINTS || code == WAYPOINT_ID) ? WAYPOINTS_TABLE : ITEMS_TABLE;
	}

	/**
	 * For a single-row URI the row id is added to the caller's selection as a parameter.
	 */
	private static String selectionFor(int code, String selection) {
		// Example: ITEM_ID with selection "TYPE=?" gives "_id=? AND (TYPE=?)". The parentheses
		// stop an OR in the caller's clause from escaping the id test.
		if (code == ITEM_ID || code == WAYPOINT_ID) {
			String byId = BaseColumns._ID + "=?";
			return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
		}
		return selection;
	}

	/**
	 * The id goes first because "_id=?" is the first placeholder selectionFor writes. For .../5
	 * with args {"0"}, the result is {"5", "0"}.
	 */
	private static String[] argsFor(int code, Uri uri, String[] selectionArgs) {
		if (code == ITEM_ID || code == WAYPOINT_ID) {
			String id = uri.getLastPathSegment();
			if (selectionArgs == null || selectionArgs.length == 0)
				return new String[] { id };
			String[] args = new String[selectionArgs.length + 1];
			args[0] = id;
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			return args;
		}
		return selectionArgs;
	}

	/**
	 * The default branch is WAYPOINT_ID, the only code left once match has thrown on unknown URIs.
	 */
	@Override
	public String getType(Uri uri) {
		switch (match(uri)) {
		case ITEMS:
			return "vnd.android.cursor.dir/vnd.brinotor.geoitem";
		case ITEM_ID:
			return "vnd.android.cursor.item/vnd.brinotor.geoitem";
		case WAYPOINTS:
			return "vnd.android.cursor.dir/vnd.brinotor.waypoint";
		default:
			return "vnd.android.cursor.item/vnd.brinotor.waypoint";
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int code = match(uri);
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Grouping and having are not offered, so both are passed as null.
		return db.query(tableFor(code), projection, selectionFor(code, selection),
				argsFor(code, uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = match(uri);
		// Rows can be inserted only through a table URI; the new _id comes from AUTOINCREMENT.
		if (code != ITEMS && code != WAYPOINTS)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// insertOrThrow hands a constraint failure (a repeated name) to the caller as an
		// SQLException instead of logging it and returning -1.
		long rowId = db.insertOrThrow(tableFor(code), null,
				values != null ? values : new ContentValues());
		// insertOrThrow already throws on failure, so this only catches a negative id returned
		// without an exception.
		if (rowId < 0)
			throw new SQLException("Failed to insert row into " + uri);
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Returns the number of rows changed. A name repeated among TYPE 0 to 3 makes SQLite throw
		// instead.
		return db.update(tableFor(code), values, selectionFor(code, selection),
				argsFor(code, uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// With a table URI and no selection, every row of that table is removed. A single-row URI
		// always limits the delete to that id.
		return db.delete(tableFor(code), selectionFor(code, selection),
				argsFor(code, uri, selectionArgs));
	}
}
