/*
 * A content provider for tests that answers only the "scan_file" call. Each scanned path is added
 * to a static list and handed back as a media content URI whose last segment is the file's
 * one-based position. file(uri) turns that URI back into the File. Every other operation returns
 * null, zero or a fixed JPEG type.
 */
package it.brinotor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media provider as far as a camera request needs it: for an app of this target SDK
 * the platform turns a file:// EXTRA_OUTPUT into a media content URI by scanning the file
 * (MediaStore.scanFile), and the camera app writes the picture into the file that URI stands for.
 * Register it with Robolectric.setupContentProvider(SystemMediaProvider.class, MediaStore.AUTHORITY).
 */
public class SystemMediaProvider extends ContentProvider {

	/**
	 * Static so that file() works without the provider instance; it is shared by every instance
	 * and never cleared here.
	 */
	private static final List<File> sFiles = new ArrayList<File>();

	/** The file a media URI handed out here stands for. */
	public static File file(Uri uri) {
		// The second file scanned gets a URI ending in 2, which maps to index 1. A non-numeric
		// segment throws NumberFormatException, and an unknown number throws
		// IndexOutOfBoundsException.
		return sFiles.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Any method other than "scan_file" gets null.
		if (!"scan_file".equals(method))
			return null;
		sFiles.add(new File(arg));
		Bundle out = new Bundle();
		// The URI's id is the list size after the add, so the first file gets 1.
		out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", sFiles.size()));
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI is reported as a JPEG image.
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
