/*
 * Shows a server-hosted contributor ranking page inside a full-screen WebView, with a title bar
 * whose back button closes the activity. onCreate builds the page URL from the intent's token and
 * configures the title bar, user agent and page client before loading. If the page fails to load,
 * the client shows an alert whose button closes the activity. onDestroy stops loading and detaches
 * the WebView before destroying it.
 */
package it.brinotor.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.target.TargetCostants;
import it.brinotor.widgets.TitleBarHandler;

public class NewRankingActivity extends TranslucentActivity {
    private static final String TAG = "NewRankingActivity";
    private WebView mWebView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras bundle is read without a check, so the activity expects to be started with
        // extras.
        String token = this.getIntent().getExtras().getString("token");
        // Without a token the ranking page is still requested with a blank one
        if (token == null) {
            token = " ";
        }
        // The token goes into the query string unchanged, so a null token becomes a single space.
        String siteToCall = String.format("%s/ugc/top_contributors?token=%s", TargetCostants.BASE_URL, token);
        Log.i(TAG, "Asking ranking @ " + TargetCostants.BASE_URL);
        mWebView = new WebView(this);
        setContentView(mWebView);
        // When no handler is returned, the page shows without a title or back button.
        final TitleBarHandler title = TitleBarHandler.createHandler(this);
        if (title != null) {
            title.setTitle(R.string.ranking);
            title.setBackButton(R.string.back, new View.OnClickListener() {
                public void onClick(View v) {
                    NewRankingActivity.this.finish();
                }
            });
            // Closing the handler follows the title and button setup, so both are applied before
            // it is released.
            title.closeHandler();
        }
        final WebSettings webSet = mWebView.getSettings();
        final String curString = webSet.getUserAgentString();
        // When the agent string does not match the pattern, the first "Safari" in it is rewritten
        // as "Mobile Safari".
        if (!curString.matches("/Android.*Apple.*Mobile.*Safari/"))
            webSet.setUserAgentString(curString.replaceFirst("Safari", "Mobile Safari"));
        // The client must be set before loadUrl so that errors in the first load reach it.
        mWebView.setWebViewClient(new MyWebClient());
        mWebView.loadUrl(siteToCall);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Loading is stopped before the activity teardown runs.
        mWebView.stopLoading();
        super.onDestroy();
        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        mWebView.removeAllViews();
        mWebView.destroy();
        mWebView = null;
    }

    private class MyWebClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            final AlertDialog.Builder dialog = new AlertDialog.Builder(NewRankingActivity.this);
            dialog.setTitle(getString(R.string.error));
            dialog.setMessage(getString(R.string.alert_server_not_respond));
            dialog.setNeutralButton("close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            // No dialog is shown once the activity is finishing, for example after the back
            // button.
            if (!isFinishing())
                dialog.show();
        }
    }
}
