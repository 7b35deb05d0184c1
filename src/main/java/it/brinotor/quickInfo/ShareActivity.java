/*
 * Builds a send intent for one stored item and hands it to the system chooser, then closes.
 * onCreate reads the kind and database id from the extras and dispatches to one builder per kind.
 * Each builder loads the item, exports it to a KMZ file where needed, and goes through newMail for
 * the subject, text and attachment. Any exception from loading or exporting is logged and leaves
 * the intent null, which shows the error toast. The activity always finishes in the same call,
 * whether the chooser opened or not.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.MarkerExport;
import it.brinotor.common.Route;
import it.brinotor.common.RouteExport;
import it.brinotor.common.TrackExport;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.nativelib.NavManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Vector;

import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;

/**
 * Shares one of the user's items by e-mail (or any app that sends files): the item is exported to
 * a KMZ file with the app's exporters and attached, with its name as subject and its details as
 * text. "ActivityId" tells the kind, "dbId" the item: 0 route, 1 track, 2 marker, 3 photo (the
 * photo itself is attached too), 4 a day or month of tracks, sent as text from "Name" and
 * "trackdetails". The screen has no view of its own: it closes once the chooser is shown.
 */
public class ShareActivity extends Activity {

	private static final String TAG = "SHAREACTIVITY";

	public static final int SHARE_ROUTE = 0;
	public static final int SHARE_TRACK = 1;
	public static final int SHARE_MARKER = 2;
	public static final int SHARE_PHOTO = 3;
	public static final int SHARE_GROUPED_TRACKS = 4;

	private static final String FLURRY_SHARE = "Share - Item shared";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// A missing extra gives -1, which matches no case and only logs.
		int kind = b.getInt("ActivityId", -1);
		int dbId = b.getInt("dbId", -1);

		Intent send = null;
		try {
			switch (kind) {
			case SHARE_ROUTE:
				send = shareRoute(dbId);
				break;
			case SHARE_TRACK:
				send = shareTrack(dbId);
				break;
			case SHARE_MARKER:
				send = shareMarker(dbId);
				break;
			case SHARE_PHOTO:
				send = sharePhoto(dbId, b.getString("descr"));
				break;
			case SHARE_GROUPED_TRACKS:
				send = shareText(b.getString("Name"), b.getStringArrayList("trackdetails"));
				break;
			default:
				Log.e(TAG, "Unknown share kind " + kind);
				break;
			}
		} catch (Exception e) {
			// The exporters throw when the item or one of the files it needs is missing.
			Log.e(TAG, "Export failed for kind " + kind + ", item " + dbId, e);
		}

		if (send != null) {
			// The share event is logged once an intent exists, even if no app then takes it.
			FlurryAgent.logEvent(FLURRY_SHARE);
			try {
				startActivity(Intent.createChooser(send, getString(R.string.share)));
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "No application can send the item", e);
				Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
		}
		// Reached on every path, so the activity never stays on screen.
		finish();
	}

	/**
	 * With a KMZ path the intent gets the KMZ MIME type and the file as EXTRA_STREAM; with null it
	 * is plain text only, which is how grouped tracks are sent.
	 */
	private Intent newMail(String subject, String text, String kmzPath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(kmzPath != null ? "application/vnd.google-earth.kmz" : "text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		if (kmzPath != null)
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(kmzPath)));
		return intent;
	}

	private Intent shareRoute(int dbId) throws IOException {
		Route route = Route.loadRoute(dbId, this);
		SettingsData settings = SettingsData.getInstance(this);
		// Distance and bearing of each leg, as the route details show them.
		Vector<String> info = new Vector<String>();
		Vector<WayPoint> points = route.getPoints();
		NumberFormat nf = NumberFormat.getInstance();
		// Bearings keep at most two decimals in the default locale, so 123.456 becomes "123.46°"
		// (with a comma where the locale uses one).
		nf.setMaximumFractionDigits(2);
		// Runs size - 1 times, once per leg: three waypoints give two legs and four entries. A
		// route with zero or one point gives an empty list.
		for (int i = 0; i < points.size() - 1; i++) {
			Point p1 = points.elementAt(i).getPoint();
			Point p2 = points.elementAt(i + 1).getPoint();
			info.add(Utils.getDistanceText(NavManager.syncGetDistance(p1.x, p1.y, p2.x, p2.y), settings));
			info.add(nf.format(NavManager.syncGetBearing(p1.x, p1.y, p2.x, p2.y)) + "\u00b0");
		}
		String totalDistance = Utils.getDistanceText(route.calculateTotalDistance(), settings);
		String path = RouteExport.routeExportKmz(points, info, totalDistance);
		String name = route.getName();
		return newMail(getString(R.string.route) + " " + name, name + "\n" + getString(R.string.total_distance) + " "
				+ totalDistance, path);
	}

	private Intent shareTrack(int dbId) throws IOException {
		TrackItem track = (TrackItem) Utils.buildGenericItemFromId(this, dbId);
		TrackItem.TrackItemInfos infos = track.getInfos(DateFormat.is24HourFormat(this));
		Vector<TrackSegment> segments = new Vector<TrackSegment>();
		track.getTrack().retrieveTrack(segments);
		// Placeholders that getFirstAndLast fills in as output parameters; the zeros never reach
		// the export.
		TrackPoint first = new TrackPoint(0, 0, 0, 0);
		TrackPoint last = new TrackPoint(0, 0, 0, 0);
		track.getTrack().getFirstAndLast(first, last);
		// The photos taken while recording go into the KMZ with the track.
		Vector<GeoPhoto> photos = new Vector<GeoPhoto>();
		for (Integer photoId : track.getPhotosId()) {
			GeoItems photo = Utils.buildGenericItemFromId(this, photoId);
			// Ids that do not resolve to a photo are skipped, so the KMZ may hold fewer photos
			// than getPhotosId lists.
			if (photo instanceof GeoPhoto)
				photos.add((GeoPhoto) photo);
		}
		String name = track.getName();
		String path = TrackExport.trackExport(this, first, last, segments, infos.startTime, name, infos.endTime, photos,
				infos.distance, infos.averageSpeed, infos.maxSpeed, infos.time);
		String text = name + "\n" + getString(R.string.total_distance) + " " + infos.distance + "\n"
				+ getString(R.string.tottime) + " " + infos.time;
		// The subject is the localized word for track followed by the name; the text repeats name,
		// distance and total time.
		return newMail(getString(R.string.track) + " " + name, text, path);
	}

	private Intent shareMarker(int dbId) throws IOException {
		GeoIcon marker = Utils.buildGeoIconFromId(this, dbId);
		// A marker is exported with no photo and an empty description.
		String path = MarkerExport.markerExportKmz(marker, null, "");
		return newMail(marker.getName(), marker.getName() + "\n" + markerPosition(marker), path);
	}

	/**
	 * The description typed on the photo screen ("descr") is used when given, so it is shared even
	 * before it is saved.
	 */
	private Intent sharePhoto(int dbId, String description) throws IOException {
		GeoPhoto photo = (GeoPhoto) Utils.buildGeoIconFromId(this, dbId);
		String descr = description != null ? description : photo.getDescr();
		// The description can be absent both in the extras and in the stored photo; the empty
		// string keeps "null" out of the KMZ and the message text.
		if (descr == null)
			descr = "";
		String path = MarkerExport.markerExportKmz(photo, photo.getPhotoPath(), descr);
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.photo) + " " + photo.getName());
		intent.putExtra(Intent.EXTRA_TEXT, photo.getName() + "\n" + descr + "\n" + markerPosition(photo));
		ArrayList<Uri> files = new ArrayList<Uri>();
		// The image file is the photo path with ".jpg" appended, while the exporter is given the
		// path without it.
		files.add(Uri.fromFile(new File(photo.getPhotoPath() + ".jpg")));
		files.add(Uri.fromFile(new File(path)));
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		return intent;
	}

	private String markerPosition(GeoIcon marker) {
		// Converts the marker's engine coordinates to a Location, then joins the first two text
		// entries of its representation with a space.
		Vector<String> latLon = Utils.LatLongRep(NavManager.mMtoLatLong(marker.getPoint()));
		return latLon.elementAt(0) + " " + latLon.elementAt(1);
	}

	private Intent shareText(String name, ArrayList<String> details) {
		// A null name starts the text empty, but it is still passed as the subject.
		StringBuilder text = new StringBuilder(name != null ? name : "");
		if (details != null) {
			for (String line : details)
				text.append('\n').append(line);
		}
		return newMail(name, text.toString(), null);
	}
}
