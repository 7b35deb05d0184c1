/*
 * Takes one user-added object through its whole life against the stub server: log in and add it
 * from the quick info, then delete, undelete, edit, move and report it from its details. The
 * fields hold the map, the server and the screens currently open, so the helpers can reopen the
 * quick info and unwind the stack in order. Every change is checked with waitFor, which polls
 * until the server holds exactly one object that meets the condition. Results travel down the
 * stack through receiveResult, and the map is paused and resumed by hand around each visit, as the
 * system would do.
 */
package it.brinotor.quickInfo.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

import it.brinotor.AppHost;
import it.brinotor.MainActivity;
import it.brinotor.Steps;
import it.brinotor.account.AccountRequests;
import it.brinotor.map.MapInfos;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.resources.R;
import stubs.server.StubServer;

/**
 * Zoomed in on the chart, the user adds a dangerous wreck with its name, text, depth and unit from
 * the quick info (logging in first), then from the object's details (titled by that name) deletes
 * it, brings it back, edits its text (its kind kept), moves it to where the GPS puts the boat and
 * reports it as spam; each change reaches the server, whose tiles bring the object back to the map.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UgcTest {

	private Activity map;
	private StubServer server;
	/**
	 * Set by details and cleared by backFromDetails; while it is null, the next details call opens
	 * a fresh quick info.
	 */
	private QuickInfoActivity shownQuickInfo;
	/**
	 * The details screen opened last; backFromDetails hands its result to shownQuickInfo.
	 */
	private QuickInfoDetails shownDetails;

	@Test
	public void addDeleteUndeleteEditMoveReportSpam() throws Exception {
		server = AppHost.server();
		server.addAccount("diver@example.com", "reef12", "diver");
		map = AppHost.startMap();
		AppHost.idleFor(300);
		MapInfos view = ((MainActivity) map).getBase().getMainView().getMapInfos();
		// At most 20 zoomup taps, each with 700 ms of main-looper time, stopping once
		// metersPerPixel is 13 or below; the cap ends the loop even if that scale is never
		// reached.
		for (int i = 0; i < 20 && view.metersPerPixel > 13; i++) {
			map.findViewById(R.id.zoomup).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		}
		// 3 more seconds leave the map still, so the centre read next is the settled one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The added object is expected at exactly this point.
		Point centre = new Point(view.getCenterX(), view.getCenterY());

		// add: the quick info asks for a log in first, then opens the categories
		QuickInfoActivity qi = quickInfo();
		// The footer is the adapter's last view, and child 1 of it is the add button.
		Button addUgc = (Button) ((ViewGroup) footer(qi.getListView())).getChildAt(1);
		addUgc.performClick();
		// While logged out, the first tap shows a dialog; its ThreeButtonRegisterButton2 leads to
		// the login dialog. dialogWith returns null if no shown dialog has the id, and that would
		// throw here.
		dialogWith(R.id.ThreeButtonRegisterButton2).findViewById(R.id.ThreeButtonRegisterButton2).performClick();
		Dialog login = dialogWith(R.id.LoginButton);
		((EditText) login.findViewById(R.id.LoginEmailEditText)).setText("diver@example.com");
		((EditText) login.findViewById(R.id.LoginPasswordEditText)).setText("reef12");
		login.findViewById(R.id.LoginButton).performClick();
		// Polls up to 50 times at 100 ms, about 5 seconds, until the login is recorded.
		for (int i = 0; i < 50 && !AccountRequests.isUserRegistered(); i++)
			AppHost.idleFor(100);
		// Now logged in, the same button opens the categories.
		addUgc.performClick();
		UgcPreferences categories = AppHost.follow(UgcPreferences.class);
		categories.findViewById(R.id.ugc_preferencesRockWreckObstruction).performClick();
		UgcSecondLevel kinds = AppHost.follow(UgcSecondLevel.class);
		kinds.findViewById(R.id.ugc_rockWreckObstructionWreckDangerous).performClick();
		UgcFinalLayout2 form = AppHost.follow(UgcFinalLayout2.class);
		field(form, "Name").setText("Reef");
		field(form, "Description").setText("Shallow reef");
		field(form, "Depth").setText("2");
		// The meters choice is what the edit form must show checked later.
		form.findViewById(R.id.fishingSpotMeters).performClick();
		form.findViewById(R.id.addButton).performClick();
		// Each finished screen hands its result to the one below, top down, ending at the map.
		back(form, kinds);
		back(kinds, categories);
		back(categories, qi);
		backToMap(qi);
		// Any condition matches, so this returns as soon as the server holds exactly one object.
		JsonObject added = waitFor(o -> true);
		assertEquals(centre.x, added.get("x").getAsInt());
		assertEquals(centre.y, added.get("y").getAsInt());
		assertEquals("Shallow reef", text(added));
		JsonObject kind = added.getAsJsonObject("data");
		// The kind's id on the server must equal the id UgcConstants maps the tapped kind to.
		assertEquals((int) UgcConstants.category.get(R.id.ugc_rockWreckObstructionWreckDangerous), kind.get("id").getAsInt());
		assertEquals("1", kind.getAsJsonObject("84").get("value").getAsString());
		// The url is what each details call below uses to check it opened this object.
		String url = added.get("url").getAsString();

		// delete, then undelete (the details offer it for a deleted object)
		details(url, "Delete");
		confirm();
		backFromDetails();
		waitFor(o -> o.get("deleted").getAsBoolean());
		details(url, "Delete");
		backFromDetails();
		waitFor(o -> !o.get("deleted").getAsBoolean());

		// edit: the form holds the object's text and no kind of its own; the server keeps the kind
		QuickInfoDetails info = details(url, "Edit");
		assertEquals("Reef", ((TextView) info.findViewById(R.id.detailedInfoName)).getText().toString());
		UgcFinalLayout2 edit = AppHost.follow(UgcFinalLayout2.class);
		assertEquals("Shallow reef", field(edit, "Description").getText().toString());
		assertEquals(R.id.fishingSpotMeters, ((RadioGroup) edit.findViewById(R.id.fishingSpotDepthGroup)).getCheckedRadioButtonId());
		field(edit, "Description").setText("Shallow reef, buoyed");
		edit.findViewById(R.id.addButton).performClick();
		back(edit, info);
		backFromDetails();
		JsonObject edited = waitFor(o -> text(o).equals("Shallow reef, buoyed"));
		// Both the kind's id and its category are compared with the values sent when the object
		// was added.
		assertEquals(kind.get("id"), edited.getAsJsonObject("data").get("id"));
		assertEquals(kind.get("category"), edited.getAsJsonObject("data").get("category"));

		// move to the boat's GPS position, confirmed on the map
		details(url, "Move");
		// The map comes back to the front first, because the move is confirmed there.
		backFromDetails();
		// 500 and 300 units away from the centre in map coordinates, converted to lat/long for the
		// GPS fix.
		Location boat = NavManager.mMtoLatLong(new Point(centre.x + 500, centre.y + 300));
		fix(boat);
		map.findViewById(R.id.gps).performClick();
		map.findViewById(R.id.apply).performClick();
		// The expected point is converted back from the fix, so rounding in the round trip does
		// not make the check fail.
		Point to = NavManager.latLongToMm(boat);
		JsonObject moved = waitFor(o -> o.get("x").getAsInt() == to.x);
		assertEquals(to.y, moved.get("y").getAsInt());

		details(url, "Abuse");
		confirm();
		backFromDetails();
		// Abuse is confirmed like the delete, and the server's report counter must reach exactly
		// 1.
		waitFor(o -> o.get("spam_reports").getAsInt() == 1);
	}

	/** Opens the quick info at the sight, the map going to the back. */
	private QuickInfoActivity quickInfo() throws Exception {
		map.findViewById(R.id.sightOverlay).performClick();
		// The pause is delivered by hand, as when another activity covers the map; backToMap
		// resumes it.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(map);
		return AppHost.follow(QuickInfoActivity.class);
	}

	/** Opens the details of the object from the quick info and taps the footer button tagged so. */
	private QuickInfoDetails details(String url, String button) throws Exception {
		// Up to 50 tries while the quick info has fewer than two entries: the object at row 0 and,
		// last, the footer. Each retry finishes the stale quick info, hands it back to the map,
		// waits 200 ms and opens a new one.
		for (int i = 0; i < 50 && (shownQuickInfo == null || shownQuickInfo.getListView().getAdapter().getCount() < 2); i++) {
			if (shownQuickInfo != null) {
				shownQuickInfo.finish();
				backToMap(shownQuickInfo);
			}
			AppHost.idleFor(200);
			shownQuickInfo = quickInfo();
		}
		ListView rows = shownQuickInfo.getListView();
		assertEquals(2, rows.getAdapter().getCount());
		// The row is built fresh by getView and clicked at position 0 with item id 0.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		shownDetails = AppHost.follow(QuickInfoDetails.class);
		// Checks through its url extra that the details belong to this object.
		assertEquals(url, shownDetails.getIntent().getStringExtra("url"));
		// Footer buttons are found by tag, such as "Delete", "Edit", "Move" or "Abuse".
		footer(shownDetails.getListView()).findViewWithTag(button).performClick();
		return shownDetails;
	}

	/** The details, then the quick info, hand their results back down to the map. */
	private void backFromDetails() throws Exception {
		back(shownDetails, shownQuickInfo);
		backToMap(shownQuickInfo);
		// Cleared so that the next details call opens a fresh quick info, which reads the object's
		// current state.
		shownQuickInfo = null;
	}

	private void backToMap(Activity qi) throws Exception {
		back(qi, map);
		// The resume comes after the result, the order in which the system delivers them, followed
		// by 300 ms for the map's own work.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(map);
		AppHost.idleFor(300);
	}

	/** Hands a finished activity's result to the activity that started it, as the system does. */
	private static void back(Activity done, Activity caller) {
		// A screen that has not called finish may not pass a result; the message names that
		// screen.
		assertTrue(done + " did not finish", done.isFinishing());
		// The request intent is built from the caller and the finished screen's class, unlike
		// Screens.back, which passes the finished screen's own start intent.
		shadowOf(caller).receiveResult(new Intent(caller, done.getClass()), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** The input under the form's label. */
	private static EditText field(Activity form, String label) {
		// The label is found by its text, and the input is taken to be its next sibling in the
		// same parent; any other layout gives the wrong view or a ClassCastException.
		View l = Steps.text(Steps.root(form), label);
		ViewGroup row = (ViewGroup) l.getParent();
		return (EditText) row.getChildAt(row.indexOfChild(l) + 1);
	}

	/** The text field (tag 98) of the object's form as the server holds it. */
	private static String text(JsonObject o) {
		return o.getAsJsonObject("data").getAsJsonObject("98").get("value").getAsString();
	}

	private static View footer(ListView list) {
		// The last adapter position, inflated fresh with no convertView.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** The server's only UGC object once it satisfies the condition. */
	private JsonObject waitFor(Predicate<JsonObject> condition) throws Exception {
		// 100 polls at 100 ms, about 10 seconds. The size must be exactly 1, so a duplicate object
		// on the server never matches.
		for (int i = 0; i < 100; i++) {
			List<JsonObject> objects = server.ugcObjects();
			if (objects.size() == 1 && condition.test(objects.get(0)))
				return objects.get(0);
			AppHost.idleFor(100);
		}
		// On timeout, the error lists everything the server holds.
		throw new AssertionError("server holds " + server.ugcObjects());
	}

	/** Taps the positive button of the alert shown last. */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work that the click posts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Dialog dialogWith(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches newest first and skips dismissed dialogs.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null)
				return shown.get(i);
		return null;
	}

	/** The GPS gives a fix at the boat's position. */
	private void fix(Location at) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(at.getLatitude());
		l.setLongitude(at.getLongitude());
		// Accuracy, wall time and elapsed realtime are all set, so the fix carries a current time
		// on both clocks.
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) map.getSystemService(LocationManager.class)).simulateLocation(l);
		// Idling delivers the simulated fix to the listeners on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
