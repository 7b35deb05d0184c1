/*
 * Runs the browser step of the Twitter OAuth sign-in inside a dialog. The constructor loads the
 * authorization URL, and the WebView client checks every navigation for the callback address.
 * mCompleted lets the listener hear at most one outcome, whether the callback is seen in
 * shouldOverrideUrlLoading or in onPageStarted, or the dialog is cancelled.
 */
package com.talbenor.twitter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the Twitter authorization page in a WebView. When the page sends the browser on to the
 * callback address, the dialog closes and hands the oauth_token and oauth_verifier of that address
 * to the listener (the verifier is null when the user refused). Cancelling the dialog (back key)
 * calls onCancel.
 */
public class TwitterDialog extends Dialog {

	private static final String TAG = "TwitterDialog";

	public interface TwitterDialogListener {
		void onAccessTokenReceived(String accessToken, String accessVerifier);

		void onCancel();
	}

	private TwitterDialogListener mListener = null;
	/**
	 * Set by the first outcome. Both complete and the cancel listener check it; dismiss does not
	 * trigger the cancel listener.
	 */
	private boolean mCompleted = false;

	@SuppressLint("SetJavaScriptEnabled")
	public TwitterDialog(Context context, String url) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new TwitterWebViewClient());
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// mCompleted is set here only when a listener exists; without one, a later
				// callback still reaches complete.
				if (!mCompleted && mListener != null) {
					mCompleted = true;
					mListener.onCancel();
				}
			}
		});
		webView.loadUrl(url);
	}

	public void setTwitterDialogListener(TwitterDialogListener listener) {
		mListener = listener;
	}

	/**
	 * The callback address is the one carrying oauth_verifier (access granted) or denied (access
	 * refused).
	 */
	private static boolean isCallback(Uri uri) {
		// Opaque URIs such as mailto: are rejected first, because getQueryParameter throws on
		// them.
		return uri.isHierarchical()
				&& (uri.getQueryParameter("oauth_verifier") != null || uri.getQueryParameter("denied") != null);
	}

	private void complete(Uri uri) {
		if (mCompleted)
			return;
		mCompleted = true;
		Log.i(TAG, "Authorization page answered");
		// Dismissed before the listener runs, so the listener can show other UI without this
		// dialog on top.
		dismiss();
		if (mListener != null)
			mListener.onAccessTokenReceived(uri.getQueryParameter("oauth_token"), uri.getQueryParameter("oauth_verifier"));
	}

	private class TwitterWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			if (isCallback(uri)) {
				complete(uri);
				// Returning true keeps the WebView from loading the callback address.
				return true;
			}
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Uri uri = Uri.parse(url);
			if (isCallback(uri)) {
				// onPageStarted catches callback loads that did not pass through
				// shouldOverrideUrlLoading, such as some redirects; loading is stopped so the
				// address is not fetched.
				view.stopLoading();
				complete(uri);
				return;
			}
			super.onPageStarted(view, url, favicon);
		}
	}
}
