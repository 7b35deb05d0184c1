/*
 * Full-screen dialog that hosts a WebView showing the sign-up page. The page reports success by
 * navigating to a URL of the form brinotor:getResult:close:<user>:<pass>. shouldOverrideUrlLoading
 * parses that URL, stores the credentials in AccountConstants, closes the dialog and calls
 * RegistrationInterface.onRegistrationSucceed. Page loads show a progress dialog, and load errors
 * show an alert whose OK button destroys the WebView. The cancel button, the back key and
 * qualifying touches run removeWebViewOnExitEvents, which reports cancellation and destroys the
 * WebView.
 */
package it.brinotor.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.brinotor.hd.TranslucentDialog;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.widgets.TitleBarHandler;

public class NewAccountWebView extends TranslucentDialog {

    private final String TAG = "NEWACCOUNTWEBVIEW";
    private WebView mWebView = null;
    private String username = null;
    private String password = null;
    /**
     * May be null; each call site checks it.
     */
    private RegistrationInterface callback = null;
    /**
     * Set while a non-HTTPS URL is being handled. It is left true after a successful close, so any
     * later non-HTTPS URL is let through unparsed.
     */
    private boolean registerButtonAlreadyClicked;
    /**
     * Created on the first load error and reused, so repeated errors never build a second alert.
     */
    private AlertDialog builder = null;
    /**
     * Set by the first shown progress dialog and never cleared, so later page loads show none.
     */
    private boolean progressShown;
    private ProgressDialog mProgressDialog;
    private Context mContext;

    @SuppressLint("SetJavaScriptEnabled")
    public NewAccountWebView(Context context, int themeResId, String url, RegistrationInterface callback) {
        super(context, themeResId);
        mWebView = new WebView(context);
        setContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        setCloseAllOnTouchOutside(true);
        // May be null; then the dialog has no cancel button or title.
        TitleBarHandler tbHandler = TitleBarHandler.createHandler(this);
        if (tbHandler != null) {
            tbHandler.setLeftButton(R.string.cancel, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tears down first, so onRegistrationCanceled fires before cancel() closes the
                    // dialog.
                    removeWebViewOnExitEvents();
                    cancel();
                }
            });
            tbHandler.setTitle(R.string.create_new_account);
            tbHandler.closeHandler();
        }
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Stops the WebView from offering to store the password typed into the form.
        settings.setSavePassword(false);
        settings.setUseWideViewPort(true);
        // For an agent such as "...AppleWebKit/537.36 ... Chrome/... Safari/537.36" with no
        // "Mobile", the regex fails and the first "Safari" becomes "Mobile Safari".
        String defaultAgent = settings.getUserAgentString();
        // Present the page as mobile Safari unless the agent already says so
        if(!defaultAgent.matches(".*Android.*Apple.*Mobile.*Safari.*"))
            settings.setUserAgentString(defaultAgent.replaceFirst("Safari", "Mobile Safari"));
        // Logs the agent as read, before any change.
        Log.d(TAG, "User agent: " + defaultAgent);
        mWebView.setWebViewClient(new NewAccountWebViewClient());
        registerButtonAlreadyClicked = false;
        this.callback = callback;
        mContext = context;
    }
    
    private class NewAccountWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shows a progress dialog only while this dialog is visible and none has been shown
            // before.
            addProgressBar();
            Log.i(TAG, "onPageStarted " + url);

        }

        @Override
        public void onFormResubmission(WebView view, final Message dontResend, final Message resend) {

            // The default handling does not resend the form; the call is only logged.
            super.onFormResubmission(view, dontResend, resend);
            Log.e(TAG, "form submission");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            removeProgressBar();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // The OK action stops, detaches and destroys the WebView, then closes this dialog.
            if (builder == null) {
                builder = new AlertDialog.Builder(getContext()).create();
                builder.setMessage(getContext().getString(R.string.alert_server_not_respond));
                builder.setButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The WebView may already be gone through an exit path, so the null check
                        // prevents a second teardown.
                        if (mWebView != null) {
                            mWebView.stopLoading();
                            ((ViewGroup)mWebView.getParent()).removeView(mWebView);
                            mWebView.removeAllViews();
                            mWebView.destroy();
                            mWebView = null;
                            if (isShowing())
                                dismiss();
                        }
                    }
                });
            }
            // Shown only while this dialog is visible and the alert is not already up, so repeated
            // errors do not stack alerts.
            if (isShowing() && builder != null && !builder.isShowing())
                builder.show();
            removeProgressBar();

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            Log.e(TAG, "shouldOverrideKeyEvent + " + event.getAction());
            return super.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            boolean returnValue = false;
            Log.i(TAG, "shouldOverrideUrlLoading: entering");
            // URLs containing the text of the alert_copyrights8 string go to an external browser
            // through ACTION_VIEW. returnValue stays false here, so the checks below still run.
            if (url.contains(mContext.getString(R.string.alert_copyrights8))) {
                Intent openBrowser = new Intent(Intent.ACTION_VIEW);
                openBrowser.setData(Uri.parse(url));
                mContext.startActivity(openBrowser);
                mWebView.stopLoading();
            }

            // Matches "https" anywhere in the URL. Such URLs return false, so the WebView loads
            // them itself.
            if (url.contains("https")) {
                Log.i(TAG, "Redirecting to HTTPS connection...");
            } else {
                // While the flag is set, the URL falls through with false and the WebView loads
                // it.
                if (registerButtonAlreadyClicked) {
                    Log.i(TAG, "Button clicked true...exiting");
                } else {
                    registerButtonAlreadyClicked = true;
                    // Result URL format: brinotor:getResult:close:<username>:<password>
                    String[] parameters = url.split(":", 5);

                    if (parameters[0].equalsIgnoreCase("brinotor") && parameters[1].equalsIgnoreCase("getResult")) {
                        // The credentials are stored as they appear in the URL, with no
                        // URL-decoding.
                        if (parameters[2].equals("close")) {
                            username = parameters[3];
                            password = parameters[4];
                            AccountConstants.setUsername(username);
                            AccountConstants.setPassword(password);
                            registerButtonAlreadyClicked = false;
                            Log.i(TAG, "Button clicked poning to false");
                            // Dismissing comes before the callback, and the flag is set back to
                            // true afterwards, so navigation during teardown is not parsed again.
                            dismiss();
                            if (callback != null)
                                callback.onRegistrationSucceed();
                            registerButtonAlreadyClicked = true;
                            mWebView.stopLoading();
                            mWebView = null;
                            // The default client returns false here.
                            returnValue = super.shouldOverrideUrlLoading(view, url);
                        } else {
                            // Any other brinotor:getResult action is blocked (true), and the flag
                            // is cleared so a later result URL can still be parsed.
                            registerButtonAlreadyClicked = false;
                            Log.i(TAG, "Button clicked poning to false");
                            returnValue = true;
                        }
                    } else {
                        // Plain non-HTTPS URLs with another scheme, e.g. http, are also blocked
                        // from loading.
                        registerButtonAlreadyClicked = false;
                        Log.i(TAG, "Button clicked poning to false");
                        returnValue = true;
                    }

                }
            }

            return returnValue;
        }
    }

    /**
     * The argument is replaced, so the page is always the sign-up URL from AccountConstants.
     */
    public void loadURL(String url) {
        url = AccountConstants.getNewAccountUrl();
        mWebView.loadUrl(url);
    }

    private void addProgressBar() {
        if (this.isShowing() && !progressShown) {
            mProgressDialog = android.app.ProgressDialog.show(getContext(), "", getContext().getResources().getString(R.string.loading));
            // Cancelable, so the back key can close the progress dialog while the page keeps
            // loading.
            mProgressDialog.setCancelable(true);
            progressShown = true;
        }
    }

    /**
     * Clears only the progress dialog; progressShown stays true.
     */
    private void removeProgressBar() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    /**
     * Cancellation is reported only while the WebView still exists, so nothing is reported after a
     * successful close or after the error alert's teardown. A SettingsActivity context is reset in
     * every case.
     */
    public void removeWebViewOnExitEvents() {
        if (mWebView != null) {
            if (callback != null)
                callback.onRegistrationCanceled();
            if (builder != null && builder.isShowing())
                builder.dismiss();
            removeProgressBar();
            mWebView.stopLoading();
            ((ViewGroup)mWebView.getParent()).removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        if(mContext instanceof SettingsActivity)
            ((SettingsActivity)mContext).resetDataSet();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean dismiss = super.onTouchEvent(event);
        // Tears down when the superclass handles the touch and isManagerPresent() returns true.
        if(dismiss && isManagerPresent())
            removeWebViewOnExitEvents();
        return dismiss;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tears down before super.onKeyDown, which then processes the back key as usual.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i(TAG, "onKeyDown()");
            removeWebViewOnExitEvents();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setCallbackListener(RegistrationInterface aCallback) {
        callback = aCallback;
    }

    /**
     * This dialog calls onRegistrationSucceed after a close result and onRegistrationCanceled
     * during exit teardown.
     */
    interface RegistrationInterface {

        void onRegistrationStart();

        void onRegistrationSucceed();

        void onRegistrationError();

        void onRegistrationCanceled();
    }
}
