/*
 * Wraps a Facebook SDK Session in a lazily created singleton and keeps the access token in private
 * SharedPreferences. login opens a new session for publishing and makes it the SDK's active
 * session. checkLogin calls login again when a token is stored but no session is active, then
 * either saves the new token or calls errorQuit. logout removes the token at once, closes the
 * session on a worker thread, and then clears fbSession and runs the callback on the Handler's
 * thread.
 */
package it.brinotor.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;

import java.util.Arrays;

public class FacebookManager {
	/**
	 * volatile because logout's posted runnable writes this field while other code reads it.
	 */
	private volatile Session fbSession;
    /**
     * The Handler is bound to the looper of the thread that first calls get(); logout's completion
     * runs on that thread.
     */
    private Handler mHandler = new Handler();
	private static FacebookManager gInstance = null;
	public static FacebookManager get() {
		if (gInstance == null){
			gInstance = new FacebookManager();
		}
		return gInstance;
	}
	
	public boolean isLoggedIn() {
		Session currentSession = Session.getActiveSession();
		// Logged in means both this manager's session and the SDK's active session are set.
		return fbSession != null && currentSession!=null;
	}
	
	public void logout(final Context cx, final Runnable onFinish) {
		SharedPreferences.Editor editor = getPreferences(cx).edit();
		editor.remove(FacebookManager.FACEBOOK_TOKEN_KEY);
		// The commit is synchronous, so getStoredToken returns null before the session has
		// finished closing.
		editor.commit();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Any exception, including a missing active session, is printed, and the
				// completion below is posted anyway.
				try {
					Session session = Session.getActiveSession();
					session.closeAndClearTokenInformation();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						FacebookManager.this.fbSession = null;
						if(onFinish!=null)
							onFinish.run();
					}
				});
			}
		}).start();

	}
	
	public void login(Activity activity, Session.StatusCallback sessionStatusCallback) {
		String facebookToken = getPreferences(activity).getString(FacebookManager.FACEBOOK_TOKEN_KEY, null);
		fbSession = new Session(activity.getApplicationContext());
		Session.OpenRequest request = new Session.OpenRequest(activity).setCallback(sessionStatusCallback);
		// The login result reaches the calling activity's onActivityResult under this request
		// code.
		request.setRequestCode(SettingsActivity.FACEBOOK_REQUEST_CODE);
		request.setPermissions(Arrays.asList("publish_actions"));
		if (facebookToken == null)
			request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
		// The session becomes active before it opens, so isLoggedIn and errorQuit, which read the
		// active session, see this one.
		Session.setActiveSession(fbSession);
		fbSession.openForPublish(request);
	}
	
	public void errorQuit() {
		Session.getActiveSession().closeAndClearTokenInformation();
		fbSession = null;		
	}
	
	public Session getSession() {
		return fbSession;
	}
	
	public void newSession(Activity act){
		fbSession = new Session(act.getApplicationContext());	
	}
	
	public void checkLogin(final Activity act) {
		String facebookToken = getStoredToken(act);
		// With no stored token, nothing happens. With a token, a login runs only if the SDK has no
		// active session.
		if (facebookToken != null) {
			if (Session.getActiveSession()==null){
				FacebookManager.get().login(act, new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (exception != null) {	
							FacebookManager.get().errorQuit();
						} else {
							Session fbSession = FacebookManager.get().getSession();
							// Only the OPENED state saves a token; other states are ignored.
							if (fbSession != null && state == SessionState.OPENED) {
								String token = fbSession.getAccessToken();
								SharedPreferences.Editor editor = getPreferences(act).edit();
								editor.putString(FacebookManager.FACEBOOK_TOKEN_KEY, token);
								editor.commit();
							}
						}
					}
				});
			}
		}
	}
	public String getStoredToken(Context cx){
		return getPreferences(cx).getString(FacebookManager.FACEBOOK_TOKEN_KEY, null);
	}

	private SharedPreferences getPreferences(Context cx) {
		// Every method uses the same private preferences file and key, so the stored token is
		// shared across them.
		return cx.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
	}

	private static final String FACEBOOK_TOKEN_KEY = "FACEBOOK_ACCESS_TOKEN";
}
