/*
 * Static helpers the sync tests share, used in a fixed order. The remote GPX is built and seeded
 * first, and then the app is launched already signed in with sync on. After that, screens are
 * opened on stored rows, views are found by type and text, and each asynchronous effect is awaited
 * by polling the looper until a condition holds.
 */
package it.brinotor.uds;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import it.brinotor.AppHost;
import it.brinotor.MainActivity;
import it.brinotor.SplashActivity;
import it.brinotor.account.SaveLoginInformation;

/** What the sync tests share: the GPX another device sends, the start of a returning user, waiting. */
final class UdsSteps {

	private UdsSteps() {
	}

	/** A marker as another device's app writes it (GpxParser.exportMarker's form). */
	static String marker(String uuid, String name) {
		// The position is fixed at 1000, 2000 with itemType 3. The name is inserted without
		// escaping, so it must hold no XML markup.
		return "<?xml version=\"1.0\" ?>\n<gpx xmlns=\"http://www.topografix.com/GPX/1/1\"><wpt lat=\"1000\" lon=\"2000\">"
				+ "<ele>0</ele><time>2023-11-14T22:13:20Z</time><name>" + name + "</name><desc></desc><extensions><uuid>"
				+ uuid + "</uuid><itemType>3</itemType><iconType>0</iconType><markerType>0</markerType><guid>0</guid>"
				+ "</extensions></wpt></gpx>";
	}

	/**
	 * The start of a user who logged in and turned sync on in an earlier run: the login the app
	 * saved and the setting are in place before the launcher runs.
	 */
	static void startWithSyncOn(String email, String password, String userToken) throws Exception {
		Context app = AppHost.startApplication();
		// Committed, so it is written before the launch, with UDS_STATE at 2.
		app.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).edit().putInt("UDS_STATE", 2).commit();
		SaveLoginInformation login = new SaveLoginInformation();
		login.setUsername(email);
		login.setPassword(password);
		login.setUserToken(userToken);
		// The nickname is the part of the email before the @. An email without one makes indexOf
		// return -1, and substring then throws.
		login.setNickname(email.substring(0, email.indexOf('@')));
		login.setEmailConfirmed(true);
		// The login is saved before the launch, so the app starts signed in.
		login.saveInfo();
		// The splash runs through setup, and the activity it starts must be MainActivity.
		Robolectric.buildActivity(SplashActivity.class).setup();
		AppHost.follow(MainActivity.class);
	}

	/** A screen opened on a stored item, as the lists and the map open it (extra "dbId"). */
	static <T extends Activity> T screen(Class<T> cls, int dbId) {
		// The screen is built through setup, so by the time it returns it has been created with
		// its dbId extra.
		return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("dbId", dbId)).setup().get();
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 150 polls of 100 ms, about 15 seconds. The condition is checked once more after
		// the loop, so a timeout fails as an assertion.
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++)
			AppHost.idleFor(100);
		assertTrue(done.getAsBoolean());
	}

	static <T extends View> T find(Activity a, Class<T> cls, String text) {
		// Starts from the content frame, so only the activity's own layout is searched.
		return find(a.findViewById(android.R.id.content), cls, text);
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, Class<T> cls, String text) {
		// The search is depth first and checks a view before its children; the first match in
		// child order wins. A non-null text needs the matching view to be a TextView or the cast
		// throws; a null text matches any view of the class.
		if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls, text);
				if (found != null)
					return found;
			}
		return null;
	}
}
