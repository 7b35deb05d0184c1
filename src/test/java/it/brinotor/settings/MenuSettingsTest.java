/*
 * Drives one pass from the map through its Menu. Menu entries are found by their integer tag, and
 * each screen that opens is picked up with AppHost.follow. Robolectric does not route results
 * between activities, so the results are handed back by hand: Settings to Menu, then Menu to map.
 * Only after the map has its result are the saved units and preference flags read. A second Menu
 * is then opened for Help.
 */
package it.brinotor.settings;

import android.content.Context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import it.brinotor.AppHost;
import it.brinotor.resources.R;

/** The map's Menu, the feedback mail, the settings (units, screen saver, UGC), About and Help. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MenuSettingsTest {

	@Test
	public void menuOpensFeedbackSettingsAboutAndHelp() throws Exception {
		Activity map = AppHost.startMap();
		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		// the window's title has room for the title bar and its Map button
		View bar = menu.findViewById(R.id.titleBar);
		// A height of at least the minimum means the layout gave the bar all the room it asks for.
		assertTrue(bar.getHeight() >= bar.getMinimumHeight());

		entry(menu, MenuActivity.FEEDBACK_ID).performClick();
		// The feedback entry starts a chooser, so the ACTION_SEND mail is the intent wrapped in
		// the chooser's EXTRA_INTENT, not the started intent itself.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail body carries the current position behind a "[Lat: " tag.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("[Lat: "));

		entry(menu, MenuActivity.SETTINGS_ID).performClick();
		SettingsActivity settings = AppHost.follow(SettingsActivity.class);
		// dark words on the light cells
		assertTrue(Color.luminance(((TextView) cell(settings, R.id.ugcCheckBox)).getCurrentTextColor()) < 0.3f);
		// The assertions after the round trip expect exactly these four clicks, each made once and
		// in this order.
		cell(settings, R.id.kmetersSel).performClick();
		cell(settings, R.id.feetSel).performClick();
		cell(settings, R.id.screenSaverCheckBox).performClick();
		cell(settings, R.id.ugcCheckBox).performClick();
		// About is reached through the list's own item click on its last row, position count - 1,
		// with the cell passed as the clicked view; a plain click on the cell is not used.
		settings.getListView().performItemClick(cell(settings, R.id.aboutLL), settings.getListView().getAdapter().getCount() - 1, 0);
		AboutActivity about = AppHost.follow(AboutActivity.class);
		// The server name text starts with a space before the host.
		assertEquals(" 127.0.0.1", ((TextView) about.findViewById(R.id.serverName)).getText().toString());
		about.finish();

		settings.findViewById(R.id.titleLeftButton).performClick();
		// The title bar's left button ends Settings. Its result code and intent are passed to the
		// menu, which must finish on receiving them.
		shadowOf(menu).receiveResult(new Intent(menu, SettingsActivity.class), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertTrue(menu.isFinishing());
		// The menu's result goes on to the map; SettingsData is read only after this.
		shadowOf(map).receiveResult(new Intent(map, MenuActivity.class), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		SettingsData saved = SettingsData.getInstance(map);
		assertEquals(1, saved.distanceUnits);
		assertEquals(2, saved.depthUnits);
		assertTrue(map.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).getBoolean(SettingsActivity.SCREEN_OFF, false));
		// UGC_ON is read with a default of true, so a missing key makes this check fail rather
		// than pass.
		assertTrue(!map.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).getBoolean(SettingsActivity.UGC_ON, true));

		map.findViewById(R.id.settingsButton).performClick();
		menu = AppHost.follow(MenuActivity.class);
		// A fresh Menu opens Help, and that menu finishes once Help starts.
		entry(menu, MenuActivity.HELP_ID).performClick();
		HelpActivity help = AppHost.follow(HelpActivity.class);
		// Help's page is the WebView that is the first child of the content frame.
		WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/hdhelp.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(menu.isFinishing());
	}

	/** The settings list's cells (the list lays out only the rows on screen). */
	private static View cell(SettingsActivity settings, int id) {
		// This scans every adapter item instead of the list's children, because rows off screen
		// have no child view; each item is itself a View. It returns the first row holding the id
		// in adapter order, or null, and a caller's click on null throws.
		ListAdapter cells = settings.getListView().getAdapter();
		for (int i = 0; i < cells.getCount(); i++) {
			View v = ((View) cells.getItem(i)).findViewById(id);
			if (v != null)
				return v;
		}
		return null;
	}

	private static View entry(MenuActivity menu, int id) {
		// The tag is the boxed integer id, and the search starts at the decor view so the whole
		// window is covered.
		return menu.getWindow().getDecorView().findViewWithTag(Integer.valueOf(id));
	}
}
