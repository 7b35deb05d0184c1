/*
 * Seeds one marker on the server, then goes from the map through Menu and Settings, ticks the sync
 * box, and moves from the first dialog to the login dialog to sign in with the seeded account.
 * Once signed in, the remote marker is expected in the local store. A marker created on
 * AddMarkerActivity with dbId -1 is then expected as a second server object, of type 1 and op 1.
 * Its GPX must hold its uuid, escaped name and position, and that uuid must also have a local row.
 */
package it.brinotor.uds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import it.brinotor.AppHost;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.quickInfo.AddMarkerActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsActivity;
import stubs.server.StubServer;

/**
 * The user ticks the sync setting and logs in; then a marker another device stored arrives
 * in the GeoItems provider, and a marker the user saves reaches the server as GPX 1.1.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UdsSyncTest {

	@Test
	public void syncSettingLogsInAndSyncsMarkersBothWays() throws Exception {
		StubServer server = AppHost.server();
		String user = server.addAccount("sailor@example.com", "secret1", "sailor");
		// Type 1 and op 1, the values the app's own new marker is later expected to carry.
		server.putUdsObject(user, "REMOTE-1", 1, 1, 1700000000, UdsSteps.marker("REMOTE-1", "Other device"));

		Activity map = AppHost.startMap();
		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		// The int id is autoboxed to an Integer, the same tag the menu entry carries.
		menu.getWindow().getDecorView().findViewWithTag(MenuActivity.SETTINGS_ID).performClick();
		SettingsActivity settings = AppHost.follow(SettingsActivity.class);
		CheckBox sync = (CheckBox) settings.findViewById(R.id.udsCheckBox);
		sync.performClick();
		// Ticking the box shows a dialog whose second button leads to the login dialog, which then
		// becomes the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.ThreeButtonRegisterButton2).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.LoginEmailEditText)).setText("sailor@example.com");
		((EditText) login.findViewById(R.id.LoginPasswordEditText)).setText("secret1");
		login.findViewById(R.id.LoginButton).performClick();

		Context app = RuntimeEnvironment.getApplication();
		UdsSteps.waitFor(() -> Utils.getDbIdFromUUID(app, "REMOTE-1") > 0);
		// The box is still ticked after the login succeeded.
		assertTrue(sync.isChecked());
		GeoItems got = Utils.buildGenericItemFromId(app, Utils.getDbIdFromUUID(app, "REMOTE-1"));
		assertEquals("Other device", got.getName());
		// x comes from the wpt lat attribute, 1000.
		assertEquals(1000, got.getX());

		// a marker of the user's, saved on the screen the quick info's "add marker" opens
		Intent add = new Intent(app, AddMarkerActivity.class).putExtra("dbId", -1).putExtra("XCoord", 3000).putExtra("YCoord", 4000);
		AddMarkerActivity marker = Robolectric.buildActivity(AddMarkerActivity.class, add).setup().get();
		// The ampersand checks that the name is escaped in the GPX.
		UdsSteps.find(marker, EditText.class, null).setText("Harbour & mine");
		UdsSteps.find(marker, Button.class, marker.getString(R.string.done)).performClick();
		// Two objects: the seeded one and the new marker.
		UdsSteps.waitFor(() -> server.udsObjects(user).size() == 2);
		Map<String, StubServer.UdsObject> sent = server.udsObjects(user);
		// Removing the seeded uuid from the returned map leaves the new marker as its only entry.
		sent.remove("REMOTE-1");
		StubServer.UdsObject mine = sent.values().iterator().next();
		assertEquals(1, mine.type());
		assertEquals(1, mine.op());
		String gpx = mine.contents();
		assertTrue(gpx, gpx.contains("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\">") && gpx.contains("<uuid>" + mine.uuid() + "</uuid>")
				&& gpx.contains("<name>Harbour &amp; mine</name>") && gpx.contains("<wpt lat=\"3000\" lon=\"4000\">"));
		// The uuid the app gave the new marker also maps to a local row.
		assertTrue(Utils.getDbIdFromUUID(app, mine.uuid()) > 0);
	}
}
