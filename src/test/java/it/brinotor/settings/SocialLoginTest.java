/*
 * Opens Settings from the map through the Menu, then presses the Facebook connect button and then
 * the Twitter one. After each attempt it checks that no token is stored, no logged-in flag is set,
 * and the list is enabled again. The twitter4j request-token URL is pointed at AppHost's server
 * through a system property before the map starts. The preferences checked are the same named
 * private settings file the app writes.
 */
package it.brinotor.settings;

import android.content.Context;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import it.brinotor.AppHost;
import it.brinotor.resources.R;

/**
 * The Facebook and Twitter buttons of the settings. Neither sign-in service is here: the
 * Facebook session closes with an error and the button comes back; twitter4j's OAuth request goes
 * to this machine's server (twitter4j's own setting), which has no OAuth, and fails. Neither leaves
 * a logged-in state, and the settings list works again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SocialLoginTest {

	@Test
	public void facebookAndTwitterLoginsFailCleanlyWithoutTheirServices() throws Exception {
		// This is set before the app starts, so the property is in place ahead of any twitter4j
		// use.
		System.setProperty("twitter4j.oauth.requestTokenURL", AppHost.server().baseUrl() + "/oauth/request_token");
		Activity map = AppHost.startMap();
		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		menu.getWindow().getDecorView().findViewWithTag(Integer.valueOf(MenuActivity.SETTINGS_ID)).performClick();
		SettingsActivity settings = AppHost.follow(SettingsActivity.class);
		ListAdapter list = settings.getListView().getAdapter();
		SharedPreferences prefs = settings.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);

		View facebook = cell(list, R.id.facebookConnectButton);
		facebook.performClick();
		// Gives the session's failure 200 ms on the looper to come back.
		AppHost.idleFor(200);
		// A non-null parent means the button is still attached to its row.
		assertNotNull(facebook.getParent());
		assertFalse(FacebookManager.get().isLoggedIn());
		assertNull(prefs.getString(SettingsActivity.FACEBOOK_ACCESS_TOKEN, null));
		// The adapter reports all items enabled only when no login holds the list.
		assertTrue(list.areAllItemsEnabled());

		View twitter = cell(list, R.id.twitterConnectButton);
		twitter.performClick();
		// Right after the click the list is disabled while the request runs, so this check must
		// come before any idling.
		assertFalse(list.areAllItemsEnabled());
		// Polls up to 100 times at 100 ms, about 10 seconds, for the failed request to re-enable
		// the list; the assertion below fails if it never does.
		for (int i = 0; i < 100 && !list.areAllItemsEnabled(); i++)
			AppHost.idleFor(100);
		assertTrue(list.areAllItemsEnabled());
		assertNotNull(twitter.getParent());
		// The key is spelled exactly as the app stores it.
		assertFalse(prefs.getBoolean("isTwitterLogedIn", false));
		assertNull(prefs.getString(SettingsActivity.TWITTER_ACCESS_TOKEN, null));
	}

	/**
	 * Returns the first adapter item whose view holds the id, or null; off-screen rows are covered
	 * because items, not children, are scanned.
	 */
	private static View cell(ListAdapter cells, int id) {
		for (int i = 0; i < cells.getCount(); i++) {
			View v = ((View) cells.getItem(i)).findViewById(id);
			if (v != null)
				return v;
		}
		return null;
	}
}
