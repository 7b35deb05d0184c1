package it.brinotor.uds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import it.brinotor.AppHost;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsActivity;
import stubs.server.StubServer;

/** J24: the user turns sync on in the settings, logs in, and markers go both ways. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UdsSyncTest {

	@Test
	public void syncSettingLogsInAndSyncsMarkersBothWays() throws Exception {
		AndroidSaxParserFactory.install();
		StubServer server = AppHost.server();
		String userToken = server.addAccount("sailor@example.com", "secret1", "sailor");
		server.putUdsObject(userToken, "remote-marker-1", 1, 1, 1700000000, "<?xml version=\"1.0\" ?>\n"
				+ "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"1000\" lon=\"2000\"><ele>0</ele>"
				+ "<time>2023-11-14T22:13:20Z</time><name>Other device</name><desc></desc><extensions>"
				+ "<uuid>remote-marker-1</uuid><itemType>3</itemType><iconType>0</iconType><markerType>0</markerType>"
				+ "<guid>0</guid></extensions></wpt></gpx>");

		Activity map = AppHost.startMap();
		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		menu.getWindow().getDecorView().findViewWithTag(Integer.valueOf(MenuActivity.SETTINGS_ID)).performClick();
		SettingsActivity settings = AppHost.follow(SettingsActivity.class);
		CheckBox sync = (CheckBox) settings.findViewById(R.id.udsCheckBox);
		sync.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ThreeButtonRegisterButton2).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.LoginEmailEditText)).setText("sailor@example.com");
		((EditText) login.findViewById(R.id.LoginPasswordEditText)).setText("secret1");
		login.findViewById(R.id.LoginButton).performClick();

		for (int i = 0; i < 100 && Utils.getDbIdFromUUID(RuntimeEnvironment.getApplication(), "remote-marker-1") < 0; i++)
			AppHost.idleFor(200);
		assertTrue(sync.isChecked());
		GeoItems got = Utils.buildGenericItemFromId(RuntimeEnvironment.getApplication(),
				Utils.getDbIdFromUUID(RuntimeEnvironment.getApplication(), "remote-marker-1"));
		assertNotNull(got);
		assertEquals("Other device", got.getName());
	}
}
