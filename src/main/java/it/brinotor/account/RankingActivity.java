/*
 * Deprecated activity that shows the top-contributors ranking page in a full-screen WebView
 * dialog. onCreate reads the "token" extra, builds the ranking URL and shows the dialog. The back
 * key inside the dialog stops loading, dismisses it and finishes the activity. A load error
 * dismisses the dialog and shows an alert whose button also finishes the activity.
 */
package it.brinotor.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.brinotor.NavActivity;
import it.brinotor.resources.R;
import it.brinotor.target.TargetCostants;

@Deprecated
public class RankingActivity extends NavActivity {

    private static final String TAG = "RankingActivity";

    private RankingDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras, otherwise getExtras() returns null and the next
        // line throws.
        Bundle bExt = getIntent().getExtras();
        String token = bExt.getString("token");
        // A missing token becomes a single space, which is inserted into the URL without encoding.
        if (token == null)
            token = " ";

        String url = String.format("%s/ugc/top_contributors?token=%s", TargetCostants.BASE_URL, token);
        // The log line leaves out the token.
        Log.i(TAG, "Asking ranking @ " + TargetCostants.BASE_URL + "/ugc/top_contributors");
        mDialog = new RankingDialog(this, R.style.Dialog_Fullscreen, url);

        // Showing a dialog for a finishing activity is skipped.
        if (!isFinishing())
            mDialog.show();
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
        super.onDestroy();
        // Drops the dialog reference once the activity is destroyed.
        mDialog = null;
    }

    private class RankingDialog extends Dialog {

        private WebView mWebView = null;

        public RankingDialog(Context context, int themeResId, String url) {
            super(context, themeResId);
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            mWebView = new WebView(context);
            WebSettings settings = mWebView.getSettings();
            // Same user-agent adjustment as the sign-up dialog: an agent without the
            // "Android...Apple...Mobile...Safari" pattern has its first "Safari" rewritten.
            String defaultAgent = settings.getUserAgentString();
            // Present the page as mobile Safari unless the agent already says so
            if(!defaultAgent.matches(".*Android.*Apple.*Mobile.*Safari.*"))
                settings.setUserAgentString(defaultAgent.replaceFirst("Safari", "Mobile Safari"));
            setContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            // MyWebClient belongs to the activity, not the dialog, so it can reach mDialog on
            // error.
            mWebView.setWebViewClient(new MyWebClient());
            mWebView.loadUrl(url);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // The dialog is the activity's only content, so closing it also finishes the activity.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                mWebView.stopLoading();
                dismiss();
                RankingActivity.this.finish();
            }
            return super.onKeyDown(keyCode, event);
        }
    }

    private class MyWebClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Closes the ranking dialog first, so the alert is the only window left.
            mDialog.dismiss();

            AlertDialog.Builder dialog = new AlertDialog.Builder(RankingActivity.this);
            dialog.setTitle(getString(R.string.error));
            dialog.setMessage(getString(R.string.alert_server_not_respond));
            // The button label is the literal "close", not a string resource.
            dialog.setNeutralButton("close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    RankingActivity.this.finish();
                }
            });

            // The alert is skipped when the activity is already finishing.
            if (!RankingActivity.this.isFinishing())
                dialog.show();
        }
    }
}
