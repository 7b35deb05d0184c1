/*
 * Seeds a route, a track and a photo on the server as GPX strings, starts the app as a returning
 * user with sync on, and waits until all three uuids have local rows. Each item is rebuilt from
 * its row and cast to its kind to check names, points and files. Each is then renamed on its own
 * details screen, each screen saving in its own way. The test waits until every server object
 * reads op 2 before reading the GPX each one sent back.
 */
package it.brinotor.uds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import it.brinotor.AppHost;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoDetailsActivity;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.quickInfo.TrackDetailsActivity;
import it.brinotor.resources.R;
import stubs.server.StubServer;

/**
 * Sync, the other kinds: a route, a track and a photo another device stored arrive in the GeoItems
 * provider with their points and files; the user renames each on its details screen and the
 * change goes back as GPX.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UdsItemsTest {

	/**
	 * The GPX head every seeded object starts with; the caller appends the body and the closing
	 * tag.
	 */
	private static final String GPX = "<?xml version=\"1.0\" ?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">";
	/**
	 * Two lines of ten space-separated numbers, sent Base64 in the track's trkFile and expected
	 * back unchanged.
	 */
	private static final String POINTS = "1000 2000 0 1700000000000 0 2.5 90 0 0 0\n1100 2100 0 1700000060000 0 2.5 90 0 0 60\n";

	@Test
	public void routeTrackAndPhotoGoBothWays() throws Exception {
		StubServer server = AppHost.server();
		String user = server.addAccount("mate@example.com", "secret3", "mate");
		// A route object of type 2 with two way points; the second, at 1500 and 2500, is checked
		// after sync.
		server.putUdsObject(user, "R-1", 2, 1, 1700000000, GPX + "<rte><name>Passage</name><extensions><lat>1000</lat>"
				+ "<lon>2000</lon><uuid>R-1</uuid><itemType>4</itemType><totalDistance>1</totalDistance><ele>0</ele>"
				+ "<time>2023-11-14T22:13:20Z</time></extensions>" + wayPoint("R-1-A", 1000, 2000) + wayPoint("R-1-B", 1500, 2500)
				+ "</rte></gpx>");
		// A track object of type 3 carrying the point file and a segment file, each Base64 inside
		// CDATA.
		server.putUdsObject(user, "T-1", 3, 1, 1700000000, GPX + "<trk><name>Morning</name><extensions>"
				+ "<time>2023-11-14T22:13:20Z</time><uuid>T-1</uuid><trkFileName>T-1</trkFileName><trkFile><![CDATA["
				+ b64(POINTS) + "]]></trkFile><segFileName>segT-1</segFileName><segFile><![CDATA[" + b64("0 0\n")
				+ "]]></segFile></extensions></trk></gpx>");
		// A photo object of type 4 whose file bytes travel Base64 in photoFile.
		server.putUdsObject(user, "P-1", 4, 1, 1700000000, GPX + "<extensions><photoItem lat=\"1200\" lon=\"2200\" alt=\"3.0\" >"
				+ "<ele>0</ele><creation_date>2023-11-14T22:13:20Z</creation_date><mod_date>2023-11-14T22:13:20Z</mod_date>"
				+ "<name>Lighthouse</name><photoItemList /><uuid>P-1</uuid><photoFileName>IMG_P1.jpg</photoFileName>"
				+ "<smallPhotoFileName>IMG_P1_small.jpg</smallPhotoFileName><photoFile><![CDATA[" + b64("jpeg bytes")
				+ "]]></photoFile></photoItem></extensions></gpx>");
		UdsSteps.startWithSyncOn("mate@example.com", "secret3", user);
		Context app = RuntimeEnvironment.getApplication();
		// All three must be stored before any of them is read.
		UdsSteps.waitFor(() -> Utils.getDbIdFromUUID(app, "R-1") > 0 && Utils.getDbIdFromUUID(app, "T-1") > 0
				&& Utils.getDbIdFromUUID(app, "P-1") > 0);

		Route route = (Route) Utils.buildGenericItemFromId(app, Utils.getDbIdFromUUID(app, "R-1"));
		assertEquals("Passage", route.getName());
		assertEquals(2, route.getPointCount());
		// Index 1 is the second way point, whose lat attribute 1500 is read back as x.
		assertEquals(1500, route.getPoints().get(1).getX());
		TrackItem track = (TrackItem) Utils.buildGenericItemFromId(app, Utils.getDbIdFromUUID(app, "T-1"));
		assertEquals("Morning", track.getName());
		// Two points, one per line of the decoded POINTS.
		assertEquals(2, track.getTrack().getPointCount());
		GeoPhoto photo = (GeoPhoto) Utils.buildGenericItemFromId(app, Utils.getDbIdFromUUID(app, "P-1"));
		assertEquals("Lighthouse", photo.getName());
		// The decoded photo bytes are found in the file at the photo path plus _small.jpg, and
		// must equal the seeded text.
		assertEquals("jpeg bytes", new String(Files.readAllBytes(new File(photo.getPhotoPath() + "_small.jpg").toPath()), StandardCharsets.UTF_8));

		// the user renames each on its details screen: the changes go back as GPX
		AdvancedRouteDetails routeScreen = UdsSteps.screen(AdvancedRouteDetails.class, route.dbId);
		((EditText) routeScreen.findViewById(R.id.NameEditText)).setText("Passage east");
		// The route screen saves on back, not through a button.
		routeScreen.onBackPressed();
		TrackDetailsActivity trackScreen = UdsSteps.screen(TrackDetailsActivity.class, track.dbId);
		((EditText) trackScreen.findViewById(R.id.trackNameET)).setText("Morning run");
		// The track and photo screens save with their save buttons.
		trackScreen.findViewById(R.id.saveButton).performClick();
		PhotoDetailsActivity photoScreen = UdsSteps.screen(PhotoDetailsActivity.class, photo.dbId);
		((EditText) photoScreen.findViewById(R.id.phEditText01)).setText("Lighthouse north");
		photoScreen.findViewById(R.id.saveButton).performClick();
		// Every object, not just one, must read op 2 before any contents are checked.
		UdsSteps.waitFor(() -> server.udsObjects(user).values().stream().allMatch(o -> o.op() == 2));
		String gpx = server.udsObjects(user).get("R-1").contents();
		// The route goes back with both way point uuids, so its points survive the rename.
		assertTrue(gpx, gpx.contains("<name>Passage east</name>") && gpx.contains("<uuid>R-1-A</uuid>") && gpx.contains("<uuid>R-1-B</uuid>"));
		gpx = server.udsObjects(user).get("T-1").contents();
		// The point file goes back as the same Base64.
		assertTrue(gpx, gpx.contains("<name>Morning run</name>") && gpx.contains(b64(POINTS)));
		gpx = server.udsObjects(user).get("P-1").contents();
		// The renamed photo keeps its seeded mod_date, and its file goes back as the same Base64.
		assertTrue(gpx, gpx.contains("<name>Lighthouse north</name>") && gpx.contains("<mod_date>2023-11-14T22:13:20Z</mod_date>")
				&& gpx.contains(b64("jpeg bytes")));
	}

	private static String wayPoint(String uuid, int x, int y) {
		// A route point as the route GPX embeds it: x goes in lat, y in lon, and it has its own
		// uuid, itemType 3.
		return "<rtept lat=\"" + x + "\" lon=\"" + y + "\"><ele>0</ele><time>2023-11-14T22:13:20Z</time><name>wp</name>"
				+ "<desc></desc><extensions><uuid>" + uuid + "</uuid><itemType>3</itemType><iconType>6</iconType>"
				+ "<markerType>1</markerType><guid>0</guid></extensions></rtept>";
	}

	private static String b64(String s) {
		// Standard Base64 of the UTF-8 bytes, the same form the seeded GPX and the checks on
		// returned GPX use.
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
