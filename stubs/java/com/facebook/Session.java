/*
 * Stand-in for the Facebook SDK's Session (com.facebook, not on Maven Central in the version the
 * code calls). Facebook sign-in is an outside service this machine does not have, so this is a plain
 * stand-in: a new session holds no token and is never opened by itself. openForPublish asks for the
 * sign-in screen with an activity request (ACTION_LOGIN); no app here answers it, so the session
 * closes with an error (CLOSED_LOGIN_FAILED). Only where an activity does answer it, and hands back
 * RESULT_OK with a non-empty EXTRA_TOKEN through the caller's onActivityResult, does it open; any
 * other result closes it with an error.
 */
package com.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Session {

	private static final String TAG = "FacebookSession";

	/** The request openForPublish starts; no app on this machine answers it. */
	public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
	/** Extra of ACTION_LOGIN: the permissions asked for (String ArrayList). */
	public static final String EXTRA_PERMISSIONS = "permissions";
	/** Extra of the sign-in result: the access token the user's sign-in gave. */
	public static final String EXTRA_TOKEN = "access_token";

	private static volatile Session sActiveSession;

	private final Context mContext;
	private SessionState mState = SessionState.CREATED;
	private String mAccessToken;
	private OpenRequest mPendingRequest;
	private StatusCallback mCallback;

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private final Activity mActivity;
		private StatusCallback mCallback;
		private int mRequestCode;
		private List<String> mPermissions = new ArrayList<String>();
		private SessionLoginBehavior mLoginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;

		public OpenRequest(Activity activity) {
			mActivity = activity;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}

		public OpenRequest setRequestCode(int requestCode) {
			mRequestCode = requestCode;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = new ArrayList<String>(permissions);
			return this;
		}

		/**
		 * Stored but never read here, while in the Facebook SDK this chooses whether sign-in first
		 * tries the installed Facebook app.
		 */
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			mLoginBehavior = loginBehavior;
			return this;
		}
	}

	/**
	 * A new session never loads a saved token here, unlike the SDK, whose constructor can load a
	 * cached one into CREATED_TOKEN_LOADED.
	 */
	public Session(Context context) {
		mContext = context;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public final String getAccessToken() {
		return mAccessToken;
	}

	public final void openForPublish(OpenRequest request) {
		mPendingRequest = request;
		mCallback = request.mCallback;
		changeState(SessionState.OPENING, null);
		Intent login = new Intent(ACTION_LOGIN);
		login.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(request.mPermissions));
		try {
			if (login.resolveActivity(request.mActivity.getPackageManager()) == null)
				throw new ActivityNotFoundException(ACTION_LOGIN);
			request.mActivity.startActivityForResult(login, request.mRequestCode);
		} catch (ActivityNotFoundException e) {
			mPendingRequest = null;
			Log.w(TAG, "no Facebook sign-in on this machine");
			changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook sign-in is not available"));
		}
	}

	/**
	 * Takes the sign-in result of the request openForPublish started; returns false for any other
	 * request.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (mPendingRequest == null || requestCode != mPendingRequest.mRequestCode)
			return false;
		mPendingRequest = null;
		String token = (data != null) ? data.getStringExtra(EXTRA_TOKEN) : null;
		if (resultCode == Activity.RESULT_OK && token != null && token.length() > 0) {
			mAccessToken = token;
			changeState(SessionState.OPENED, null);
		} else {
			changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Facebook sign-in cancelled"));
		}
		return true;
	}

	public final void closeAndClearTokenInformation() {
		// Only the token held in memory is dropped, while the SDK's closeAndClearTokenInformation
		// also clears its cached token.
		mAccessToken = null;
		mPendingRequest = null;
		// A session that is already closed is not reported closed again.
		if (mState != SessionState.CLOSED && mState != SessionState.CLOSED_LOGIN_FAILED)
			changeState(SessionState.CLOSED, null);
	}

	private void changeState(SessionState state, Exception exception) {
		mState = state;
		if (mCallback != null)
			mCallback.call(this, state, exception);
	}
}
