/*
 * Records a track from the map's track button, continues it, and checks that the archive shows one
 * track holding all five points. From the track's detail screen, sharing produces a KMZ whose
 * doc.kml names the track and draws a five-point line. Deleting from the track button then empties
 * the store. The record helper's order of start action, fixes, then save is what lets the
 * continuation grow the same track.
 */
package it.brinotor.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.zip.ZipFile;

import it.brinotor.AppHost;
import it.brinotor.Steps;
import it.brinotor.common.TrackItem;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.digitalSearch.TracksSearch;
import it.brinotor.quickInfo.ShareActivity;
import it.brinotor.quickInfo.TrackDetailsActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

/** A track recorded from the map's track button, continued, shown, shared and deleted. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TrackRecordingTest {

	/**
	 * Picks the start action, feeds fixes stepping by 0.0001 degrees at longitude 13, then saves.
	 * For example, lat 45.0 with 3 fixes gives 45.0001, 45.0002 and 45.0003.
	 */
	private static void record(Activity map, int action, double lat, int fixes) throws Exception {
		map.findViewById(R.id.trackButton).performClick();
		Steps.pickAction(map, action);
		for (int i = 1; i <= fixes; i++)
			Steps.fix(map, lat + i * 0.0001, 13.0);
		map.findViewById(R.id.trackButton).performClick();
		Steps.pickAction(map, R.string.save_track);
		// Lets the save finish on the looper before the caller counts stored tracks.
		AppHost.idleFor(200);
	}

	@Test
	public void trackRecordedContinuedSharedAndDeleted() throws Exception {
		Activity map = AppHost.startMap();
		// Gives the map a position before recording starts.
		Steps.fix(map, 45.0, 13.0);
		record(map, R.string.new_track, 45.0, 3);
		// Steps.stored with 3 returns the stored items the test counts as tracks; there is one
		// after the first recording.
		assertEquals(1, Steps.stored(map, 3).size());
		record(map, R.string.continue_track, 45.0005, 2);
		// Continuing adds to the same track, so the count stays at one.
		assertEquals(1, Steps.stored(map, 3).size());

		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		Steps.tagged(Steps.root(menu), MenuActivity.ARCHIVE_ID).performClick();
		Steps.tapRow(AppHost.follow(FavouriteSearch.class), 0);
		TracksSearch tracks = AppHost.follow(TracksSearch.class);
		assertEquals(1, tracks.getListView().getCount());
		TrackItem track = (TrackItem) tracks.getListView().getItemAtPosition(0);
		// Three points from the first recording plus two from the continuation make five.
		assertEquals(5, track.getTrack().getPointCount());
		// the row's detail arrow
		((ViewGroup) tracks.getListView().getChildAt(0)).getChildAt(3).performClick();
		TrackDetailsActivity details = AppHost.follow(TrackDetailsActivity.class);
		details.findViewById(R.id.shareButton).performClick();
		AppHost.follow(ShareActivity.class);
		// The share goes through a chooser: the ACTION_SEND is the chooser's EXTRA_INTENT, and the
		// file travels as its EXTRA_STREAM.
		Intent send = shadowOf(map.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream URI's path is opened as a zip, and try-with-resources closes it.
		try (ZipFile kmz = new ZipFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
			String kml = new String(kmz.getInputStream(kmz.getEntry("doc.kml")).readAllBytes(), "UTF-8");
			assertTrue(kml.contains("<name>" + track.getName() + "</name>"));
			// the line drawn holds the five points recorded
			String line = kml.substring(kml.indexOf("<LineString>"));
			// Each coordinate with altitude 0 matches the pattern once. The closing tags follow
			// the last match, so split gives one piece more than there are matches: five points
			// give a length of 6, minus 1 is 5.
			assertEquals(5, line.split("[0-9.]+,[0-9.]+,0").length - 1);
		}

		map.findViewById(R.id.trackButton).performClick();
		Steps.pickAction(map, R.string.del_track);
		// After the delete no track remains.
		assertEquals(0, Steps.stored(map, 3).size());
	}
}
