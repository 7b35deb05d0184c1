/*
 * Drives the settings account flow from start to end against the stub server, clicking the app's
 * real dialogs and finding each one by a view id it holds. Under Robolectric the sign-up WebView
 * loads nothing, so the test posts the sign-up form itself over HTTP and hands the server's
 * redirect target to the page's WebViewClient. Each asynchronous step is awaited by a loop that
 * runs at most 100 times and idles the app host for 100 ms each time. A step that never completes
 * therefore fails an assertion after about ten seconds instead of hanging. The dialogWith and cell
 * helpers find dialogs and settings rows, and http makes plain requests to the stub server.
 */
package it.brinotor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.brinotor.AppHost;
import it.brinotor.ApplicationCommonCostants;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.NewRankingActivity;
import it.brinotor.settings.SettingsActivity;
import stubs.server.StubServer;

/**
 * From the settings the user creates an account on the sign-up page, asks for a new password,
 * logs in, gives the nickname the sync needs, and opens the ranking page.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AccountTest {

	/**
	 * The same credentials go into the sign-up form, the login dialog and the direct check against
	 * the server, so the account that is registered is also the one that logs in.
	 */
	private static final String EMAIL = "skipper@example.com";
	private static final String PASSWORD = "harbour1";

	@Test
	public void registerForgotPasswordNicknameAndRanking() throws Exception {
		// AppHost.follow is called right after each click that starts an activity, and each click
		// is made on the activity returned by the step before it.
		StubServer server = AppHost.server();
		Activity map = AppHost.startMap();
		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		menu.getWindow().getDecorView().findViewWithTag(Integer.valueOf(MenuActivity.SETTINGS_ID)).performClick();
		SettingsActivity settings = AppHost.follow(SettingsActivity.class);

		// register: the sign-up page's form goes to the server, whose answer sends the page on to
		// the result address; under Robolectric the WebView loads nothing, so the test is the page
		((ViewGroup) cell(settings, R.id.brinotor_login_button_container)).getChildAt(0).performClick();
		// The first button of the account dialog opens a second dialog, and that dialog holds the
		// sign-up WebView.
		dialogWith(R.id.ThreeButtonRegisterButton1).findViewById(R.id.ThreeButtonRegisterButton1).performClick();
		// NO_ID makes dialogWith return the latest shown dialog whatever it holds; the WebView is
		// the first child of that dialog's content view.
		WebView page = (WebView) ((ViewGroup) dialogWith(View.NO_ID).getWindow().findViewById(android.R.id.content)).getChildAt(0);
		String signUp = shadowOf(page).getLastLoadedUrl();
		// The page must be opened with the app's device id as the first query parameter.
		assertTrue(signUp.startsWith(server.baseUrl() + "/sign_up?device_id=" + ApplicationCommonCostants.getDeviceId()));
		// The body reuses the sign-up address's whole query, then adds the URL-encoded email (its
		// '@' becomes %40), the password and an empty nickname. The password is letters and digits
		// only, so it can go in unencoded.
		String form = signUp.substring(signUp.indexOf('?') + 1) + "&email=" + URLEncoder.encode(EMAIL, "UTF-8") + "&password=" + PASSWORD + "&nickname=";
		// Group 1 takes everything after "url=" up to the first double quote, which is the result
		// address in the server's answer.
		Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(http("POST", server.baseUrl() + "/sign_up", form));
		assertTrue(next.find());
		// Calling shouldOverrideUrlLoading plays the navigation the WebView would have made, so
		// the app's client sees the result address.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next.group(1));
		// Polls until the app records the registration, for about ten seconds at most.
		for (int i = 0; i < 100 && !AccountRequests.isUserRegistered(); i++)
			AppHost.idleFor(100);
		assertTrue(AccountRequests.isUserRegistered());

		// the sync the login turned on needs a nickname: the account dialog comes back
		AppHost.idleFor(300);
		// After registration the account dialog returns; its second button leads to the login
		// dialog, and that dialog's forgot-password button opens the reset form.
		dialogWith(R.id.ThreeButtonRegisterButton2).findViewById(R.id.ThreeButtonRegisterButton2).performClick();
		dialogWith(R.id.LoginForgotPasswordButton).findViewById(R.id.LoginForgotPasswordButton).performClick();
		Dialog forgot = dialogWith(R.id.ForgotPasswordConfirmButton);
		((EditText) forgot.findViewById(R.id.ForgotPasswordEmailEditText)).setText(EMAIL);
		forgot.findViewById(R.id.ForgotPasswordConfirmButton).performClick();
		// Waits until the stub server has recorded a reset. The extra 300 ms after that lets the
		// app handle the answer before the dialog is checked.
		for (int i = 0; i < 100 && server.passwordResets().isEmpty(); i++)
			AppHost.idleFor(100);
		AppHost.idleFor(300);
		// Exactly one reset was asked for, and it was for the registered email.
		assertEquals(List.of(EMAIL), server.passwordResets());
		assertTrue(!forgot.isShowing());

		// cell searches the adapter's row views instead of the list's children, because the list
		// lays out only the rows on screen.
		CheckBox sync = (CheckBox) cell(settings, R.id.udsCheckBox);
		// Turning sync on brings the account dialog back, and its second button opens the login
		// dialog.
		sync.performClick();
		dialogWith(R.id.ThreeButtonRegisterButton2).findViewById(R.id.ThreeButtonRegisterButton2).performClick();
		Dialog login = dialogWith(R.id.LoginButton);
		// Idling the main looper lets the dialog lay out, so the title bar's parent has a measured
		// height to compare.
		shadowOf(Looper.getMainLooper()).idle();
		// the title bar (Cancel and the title) has its full height
		assertEquals(login.getContext().getResources().getDimensionPixelSize(R.dimen.titlebar_height), ((View) login.findViewById(R.id.titleBar).getParent()).getHeight());
		((EditText) login.findViewById(R.id.LoginEmailEditText)).setText(EMAIL);
		((EditText) login.findViewById(R.id.LoginPasswordEditText)).setText(PASSWORD);
		// The account was registered with an empty nickname, so after the login the app asks for
		// one; the loop waits for that dialog, using the null that dialogWith returns while it is
		// absent.
		login.findViewById(R.id.LoginButton).performClick();
		for (int i = 0; i < 100 && dialogWith(R.id.UpdateNicknameUpdateButton) == null; i++)
			AppHost.idleFor(100);
		Dialog nickname = dialogWith(R.id.UpdateNicknameUpdateButton);
		((EditText) nickname.findViewById(R.id.UpdateNIcknameNicknameEditText)).setText("skipper");
		nickname.findViewById(R.id.UpdateNicknameUpdateButton).performClick();
		// The sync box becomes checked only once the nickname has been accepted.
		for (int i = 0; i < 100 && !sync.isChecked(); i++)
			AppHost.idleFor(100);
		assertTrue(sync.isChecked());
		// Asks the stub server directly, with the same credentials, for the account's JSON. It
		// must show the new nickname and the same token the app now holds.
		String user = http("POST", server.baseUrl() + "/devices/create?id=x&email=" + URLEncoder.encode(EMAIL, "UTF-8") + "&password=" + PASSWORD, null);
		assertTrue(user.contains("\"nickname\":\"skipper\""));
		assertTrue(user.contains("\"token\":\"" + AccountConstants.getUserToken() + "\""));

		// The position 2 passed here must match the ranking row's place in the settings adapter.
		settings.getListView().performItemClick(cell(settings, R.id.rankingLinearLayout), 2, 0);
		NewRankingActivity ranking = AppHost.follow(NewRankingActivity.class);
		// The ranking WebView loads nothing either, so its last requested address is fetched over
		// HTTP to check the page content.
		String top = shadowOf((WebView) ((ViewGroup) ranking.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
		assertTrue(http("GET", top, null).contains("Top contributors"));
	}

	/** The latest dialog shown that holds a view with this id (NO_ID: the latest dialog). */
	private static Dialog dialogWith(int id) {
		// Searches newest first. With NO_ID it returns the last dialog even if it has been
		// dismissed; otherwise it returns only a showing dialog that holds the id, and null when
		// there is none.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (id == View.NO_ID || shown.get(i).isShowing() && shown.get(i).findViewById(id) != null)
				return shown.get(i);
		return null;
	}

	/** The settings list's cells (the list lays out only the rows on screen). */
	private static View cell(SettingsActivity settings, int id) {
		// The adapter's items are the row views themselves, so each one is cast and searched; the
		// result is null if no row holds the id.
		ListAdapter cells = settings.getListView().getAdapter();
		for (int i = 0; i < cells.getCount(); i++) {
			View v = ((View) cells.getItem(i)).findViewById(id);
			if (v != null)
				return v;
		}
		return null;
	}

	/**
	 * Sends a request and returns the response body as text; when a form is given it is written as
	 * a URL-encoded body.
	 */
	private static String http(String method, String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// For a status of 400 or above the error stream is read, so a refused answer still returns
		// its body instead of throwing.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}
}
