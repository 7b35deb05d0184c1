package it.brinotor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvetro.core.internal.CoreListActivity;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.brinotor.digitalSearch.NewDigitalSearch;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.resources.R;

/** What a user does on the screens of the track, search, archive, quick info and photo jobs. */
public final class Steps {

	private Steps() {
	}

	/** Taps the action with the given text on the action sheet shown last. */
	public static void pickAction(Context c, int textId) {
		Dialog d = ShadowDialog.getLatestDialog();
		ViewGroup actions = d.findViewById(R.id.actions);
		String text = c.getString(textId);
		for (int i = 0; i < actions.getChildCount(); i++)
			if (text.equals(((Button) actions.getChildAt(i)).getText().toString())) {
				actions.getChildAt(i).performClick();
				return;
			}
		throw new AssertionError("no action " + text);
	}

	/** The names of the user's items of a type (0 marker, 1 photo, 2 route, 3 track, 4 favourite) as stored. */
	public static List<String> stored(Context c, int type) {
		Cursor cur = c.getContentResolver().query(Uri.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider"),
				new String[] {"NAME"}, "TYPE=?", new String[] {String.valueOf(type)}, null);
		List<String> names = new ArrayList<String>();
		while (cur.moveToNext())
			names.add(cur.getString(0));
		cur.close();
		return names;
	}

	/** A second on (for the app's clock and the device's), the GPS gives a fix. */
	public static void fix(Context c, double lat, double lon) throws InterruptedException {
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setSpeed(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the map's search and taps its name field: the search by name (its field is searchText). */
	public static NewDigitalSearch openSearchByName(Activity map) throws Exception {
		map.findViewById(R.id.searchButton).performClick();
		SearchActivityGroup search = AppHost.follow(SearchActivityGroup.class);
		search.findViewById(R.id.searchText).requestFocus();
		shadowOf(Looper.getMainLooper()).idle();
		return (NewDigitalSearch) search.getLocalActivityManager().getCurrentActivity();
	}

	/** From the map's search, picks the first result for a name typed in: the map centres there. */
	public static void searchAndPick(Activity map, String name) throws Exception {
		NewDigitalSearch byName = openSearchByName(map);
		((EditText) byName.getParent().findViewById(R.id.searchText)).setText(name);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		tapRow(byName.getListView(), 0);
		returnResult(byName, map);
	}

	/** Taps row i of a list screen. */
	public static void tapRow(CoreListActivity a, int i) {
		tapRow(a.getListView(), i);
	}

	public static void tapRow(ListView list, int i) {
		View row = list.getChildAt(i - list.getFirstVisiblePosition());
		list.performItemClick(row, i, list.getItemIdAtPosition(i));
	}

	/** The Back key, pressed and released on the activity's window. */
	public static void pressBack(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands an activity's result back to the one that started it for a result, as the system
	 * does once it has finished (a child of an ActivityGroup finishes its group, as on a device;
	 * Robolectric's finish() only marks the child).
	 */
	public static void returnResult(Activity done, Activity caller) {
		Activity parent = ReflectionHelpers.getField(done, "mParent");
		if (parent != null && done.isFinishing()) {
			parent.finishFromChild(done);
			done = parent;
		}
		if (!done.isFinishing())
			throw new AssertionError(done + " did not finish");
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view under v with the given tag. */
	public static View tagged(View v, Object tag) {
		if (tag.equals(v.getTag()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = tagged(((ViewGroup) v).getChildAt(i), tag);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The first view of the given class under v, or null. */
	public static <T extends View> T first(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = first(((ViewGroup) v).getChildAt(i), cls);
				if (f != null)
					return f;
			}
		return null;
	}

	/** The text view under v showing the given text, or null. */
	public static TextView text(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView f = text(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	public static View root(Activity a) {
		return a.getWindow().getDecorView();
	}
}
