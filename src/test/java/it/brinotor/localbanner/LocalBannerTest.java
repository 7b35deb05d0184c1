/*
 * Drives the map activity through three pause-resume cycles against the stub server. The first
 * banner's more-info button must start the shop list screen with a chart product type, the second
 * banner's cancel must reach the server, and the third cycle must show no banner. backToFront
 * gives a position fix before each cycle. waitForBanner polls the latest dialog and only accepts
 * one newer than the dialog already handled. The server's recorded banner events are then checked:
 * a PUT, then a DELETE, under the same session.
 */
package it.brinotor.localbanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import it.brinotor.AppHost;
import it.brinotor.Steps;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.resources.R;
import stubs.server.StubServer;

/**
 * Each time the map comes back to the front it asks for a local banner for the boat's
 * position; "more info" tells the server and opens the shop page the banner names, "cancel" tells
 * it to drop the banner, which then stays away, and a banner far from the boat never comes.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class LocalBannerTest {

	@Test
	public void bannerMoreInfoThenCancelThenGone() throws Exception {
		StubServer server = AppHost.server();
		Activity map = AppHost.startMap();
		// Gives the map's startup work 300 ms to finish before the first cycle begins.
		AppHost.idleFor(300);

		backToFront(map);
		// Passing null lets any showing banner dialog count as the first one.
		Dialog banner = waitForBanner(null);
		assertEquals("Harbour guide", ((TextView) banner.findViewById(R.id.title)).getText().toString());
		banner.findViewById(R.id.moreinfobutton).performClick();
		Intent shop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SeeAllListActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("chart", shop.getStringExtra("PRODUCT_TYPE"));

		backToFront(map);
		// The first banner is passed as previous, so only a different dialog object is accepted;
		// the same dialog still showing would not count.
		Dialog again = waitForBanner(banner);
		again.findViewById(R.id.cancelbutton).performClick();
		// Polls up to 50 times 100 ms (5 s) until the server has logged both the PUT and the
		// DELETE, so the event checks below don't race the cancel request.
		for (int i = 0; i < 50 && server.bannerEvents().size() < 2; i++)
			AppHost.idleFor(100);

		backToFront(map);
		// A null here means no new banner showed within 3 s after the cancel.
		assertNull(waitForBanner(again));
		List<StubServer.BannerEvent> events = server.bannerEvents();
		assertEquals("PUT", events.get(0).method());
		assertEquals("DELETE", events.get(1).method());
		// Both events must carry the same non-null session, which ties the cancel to the session
		// of the banner that was shown.
		assertEquals(events.get(0).session(), events.get(1).session());
		assertTrue(events.get(0).session() != null);
	}

	/** The user, off La Spezia, leaves the map for another screen and comes back to it. */
	private static void backToFront(Activity map) throws Exception {
		// Each cycle first gives a fix, so the request made on resume has a current position.
		Steps.fix(map, 44.0, 9.8);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(map);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(map);
	}

	/** The banner dialog shown after the given one, or null if none comes within 3 s. */
	private static Dialog waitForBanner(Dialog previous) throws Exception {
		// 30 rounds of 100 ms give the 3 s limit. A dialog counts only if it is showing and has a
		// more-info button, which keeps other dialogs out.
		for (int i = 0; i < 30; i++) {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != previous && d != null && d.isShowing() && d.findViewById(R.id.moreinfobutton) != null)
				return d;
			AppHost.idleFor(100);
		}
		return null;
	}
}
