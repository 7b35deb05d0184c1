/*
 * Runs account sign-in for an Android screen. It shows a chooser dialog (new account, existing
 * account, later), login and forgot-password forms, and a nickname form, then hands the resulting
 * URLs to a RequestsThread that performs the requests. Results come back through the inner
 * AccountRequestsListener, which parses the login JSON into AccountConstants and
 * SaveLoginInformation and reports an int code to the LoginResultListenerInterface. Follow-up
 * dialogs are posted to mShowDialogHandler so they run on the thread that built this object. The
 * context must be an Activity for any dialog to appear, the do* methods do nothing until
 * startRequestsThread has created the thread, and destroy tears both down.
 */
package it.brinotor.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.hd.TranslucentDialog;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountRequests {

    private final String TAG = "ACCOUNTREQUESTS";

    /**
     * Null before startRequestsThread and after stopRequestsThread; every do* method checks it and
     * silently does nothing while it is null.
     */
    private RequestsThread mRequestsThread = null;
    /**
     * Receives the outcome codes used below: 0 success, 2 email not confirmed, 403 rejected
     * credentials, -1 for cancellation, parse failure or network error.
     */
    private LoginResultListenerInterface mResListener = null;
    /**
     * Set when registration succeeds, then read and cleared by parseLoginInformation or by the 403
     * callback, so it marks only the login that follows a registration.
     */
    public boolean fromRegistration = false;
    /**
     * Holds the nickname sent by doUpdateProfile until the update callback reports status 200 and
     * copies it into AccountConstants.
     */
    private String newNickname = null;

    /**
     * Passed to the RequestsThread constructor and written to the log lines that identify this
     * instance.
     */
    private String name;

    private AccountRequestsListener mListener;
    /**
     * Volatile because setContext and destroy may write it while request callbacks read it; after
     * destroy it is null, which disables every dialog path guarded by checkContext.
     */
    private volatile Context mContext;

    /**
     * Progress dialog shared by all requests; addProgressBar reuses it while it exists and
     * removeProgressBar drops it so the next request builds a new one.
     */
    private ProgressDialog lDialog;

    /**
     * The three-button account chooser; kept so updateDialogIfNecessary can resize it later.
     */
    private Dialog loginDialog = null;

    /**
     * The existing-account login form; the login callbacks dismiss it and set it to null once a
     * result arrives.
     */
    private TranslucentDialog dialog = null;
    private TranslucentDialog forgotDialog;

    /**
     * Both handlers are created here without an explicit Looper, so they bind to the constructing
     * thread's Looper; the constructor must therefore run on a thread that has one, normally the
     * UI thread.
     */
    public AccountRequests(Context context, String nm) {
        name = nm;
        mListener = new AccountRequestsListener();
        mContext = context;
        mSoftInputHandler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    ((Dialog) msg.obj).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    super.handleMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mShowDialogHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                // SHOW_UPDATE_DIALOG carries the user id in arg1 for the nickname form; every
                // other what value is treated as a ConfirmDialog code.
                if (msg.what == SHOW_UPDATE_DIALOG) showUpdateDialog(msg.arg1);
                else showConfirmDialog(msg.what);
            }
        };

    }

    /**
     * Called after the chooser's later button has dismissed the dialog and after any skip listener
     * passed to showBrinotorAccountDialog.
     */
    private OnLaterClickedInterface onLaterClickedListener = null;

    public interface OnLaterClickedInterface {
        public void onLaterClicked();
    }

    public void setOnLaterClickedListener(OnLaterClickedInterface listener) {
        onLaterClickedListener = listener;
    }

    public interface LoginResultListenerInterface {
        public void getLoginResult(int result);
    }

    private boolean checkContext() {
        // Returns true only for a non-null context that is not the application context. Dialogs
        // need a window-bearing context, so every dialog path checks this first.
        if (mContext == null || mContext == mContext.getApplicationContext()) return false;
        return true;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setInterfaceListener(AccountRequestsListenerInterface mList) {
        // Replaces where the running thread sends its callbacks. It has no effect when no thread
        // exists, and startRequestsThread sets the internal listener again.
        if (mRequestsThread != null) mRequestsThread.setCallBackListener(mList);
    }

    public void setResultListener(LoginResultListenerInterface mList) {
        mResListener = mList;
    }

    public void startRequestsThread() {
        Log.i(TAG, "startRequestsThread() " + this.toString() + ", name:" + name);
        // A thread object is created only when none exists, so calling this twice reuses the same
        // object.
        if (mRequestsThread == null) mRequestsThread = new RequestsThread(name);
        if (mRequestsThread != null) {
            mRequestsThread.setCallBackListener(mListener);
            Log.d(TAG, " is startRequestsThread alive:" + mRequestsThread.isAlive());
            try {
                // start throws IllegalThreadStateException on an already started thread. That
                // exception is caught, so a repeat call leaves the running thread alone and skips
                // waitReady.
                mRequestsThread.start();
                mRequestsThread.waitReady();
                Log.d(TAG, " is startRequestsThread state:" + mRequestsThread.getState());
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopRequestsThread() {
        Log.i(TAG, "stopRequestsThread");
        // Dropping the reference makes the next startRequestsThread build a fresh thread, because
        // a finished Thread cannot be started again.
        if (mRequestsThread != null) mRequestsThread.quitRequest();
        mRequestsThread = null;
    }

    public void updateDialogIfNecessary() {
        if (loginDialog != null) {
            ScrollView dialogView = (ScrollView) loginDialog.findViewById(R.id.loginSlideScrollView);
            ViewGroup.LayoutParams layoutParams = dialogView.getLayoutParams();
            if (layoutParams != null) {
                int currentWidth = layoutParams.width;
                int currentHeight = layoutParams.height;
                // Swaps width and height. With default fractions this turns one orientation's box
                // into the other's: portrait 1080x1920 gives 864x960, and after rotation the
                // landscape size is 960x864. Calling it twice restores the original.
                layoutParams.width = currentHeight;
                layoutParams.height = currentWidth;
                dialogView.setLayoutParams(layoutParams);
                dialogView.requestLayout();
            }
        }
    }

    public void destroy() {
        Log.w(TAG, "Destroy RequestsThread: " + this.toString() + ", name:" + name);
        // Stops the thread first so no further callbacks arrive, then drops the context. After
        // that, checkContext fails and dialog-showing methods become no-ops.
        stopRequestsThread();
        if (lDialog != null) {
            if (lDialog.isShowing()) lDialog.dismiss();
            lDialog = null;
        }
        mListener = null;
        mContext = null;
        mResListener = null;
        loginDialog = null;
    }

    public void doLogin(String username, String password) {
        String url = AccountConstants.getLoginUrl(username, password);
        if (mRequestsThread != null) {
            // Marks the thread transparent and shows no progress dialog. When
            // parseLoginInformation receives a nonzero transparent value, it skips the nickname
            // and email follow-ups.
            mRequestsThread.setTrasparent();
            mRequestsThread.loginRequest(url);
        }
    }

    public void doLoginSync(String username, String password, boolean displayCheckingMailMessage) {
        // With a null context the connection check is skipped and the request is queued anyway,
        // because checkConnection needs the context. Code 10 is the same code every failed
        // connection check posts.
        if (mContext != null && !checkConnection()) mShowDialogHandler.sendEmptyMessage(10);
        else {
            String url = AccountConstants.getLoginUrl(username, password);
            if (mRequestsThread != null) {
                // The progress dialog stays up until the thread calls onDismissDialogCallBack.
                addProgressBar(displayCheckingMailMessage);
                mRequestsThread.setNotTrasparent();
                mRequestsThread.loginRequest(url);
            }
        }
    }

    public void doForgotPassword(String username) {
        String url = AccountConstants.getForgotPasswordUrl(username);
        if (mRequestsThread != null) {
            addProgressBar(false);
            mRequestsThread.forgotPasswordRequest(url);
        }
    }

    public void doUpdateProfile(int id, String nickname) {
        String url = AccountConstants.getUpdateAccountUrl(id, nickname);
        if (mRequestsThread != null) {
            addProgressBar(false);
            mRequestsThread.updateAccountRequest(url);
        }
    }

    private Handler mSoftInputHandler;

    public void showBrinotorAccountDialog() {
        showBrinotorAccountDialog(null, 0, 0);
    }

    public void showBrinotorAccountDialogWithSize(int sizeX, int sizeY) {
        showBrinotorAccountDialog(null, sizeX, sizeY);
    }

    /**
     * Builds the chooser only when checkContext passes. Each action appears twice in the layout
     * (with and without the a suffix), and both copies share one listener, so they behave the
     * same.
     */
    public void showBrinotorAccountDialog(final View.OnClickListener skipClickedListener, int sizeX, int sizeY) {

        if (checkContext()) {

            loginDialog = new Dialog(mContext);
            loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loginDialog.getWindow().setWindowAnimations(R.style.Animations_TranslucentWindow);
            loginDialog.setCanceledOnTouchOutside(true);
            loginDialog.setContentView(R.layout.three_button_teaser_dialog);

            View.OnClickListener newAccountListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button dismisses the chooser before starting its own flow, so the
                    // chooser never stays under the dialog that follows.
                    loginDialog.dismiss();
                    createNewAccount();
                }
            };

            loginDialog.findViewById(R.id.ThreeButtonRegisterButton1).setOnClickListener(newAccountListener);
            loginDialog.findViewById(R.id.ThreeButtonRegisterButton1a).setOnClickListener(newAccountListener);

            View.OnClickListener existingAccountListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginDialog.dismiss();
                    useExistingAccount();
                }
            };

            loginDialog.findViewById(R.id.ThreeButtonRegisterButton2).setOnClickListener(existingAccountListener);
            loginDialog.findViewById(R.id.ThreeButtonRegisterButton2a).setOnClickListener(existingAccountListener);

            View.OnClickListener skipListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loginDialog.dismiss();
                    if (skipClickedListener != null) {
                        skipClickedListener.onClick(view);
                    }
                    if (onLaterClickedListener != null) onLaterClickedListener.onLaterClicked();
                }
            };

            loginDialog.findViewById(R.id.ThreeButtonRegisterButton3).setOnClickListener(skipListener);
            loginDialog.findViewById(R.id.ThreeButtonRegisterButton3a).setOnClickListener(skipListener);

            double widthPrc;
            double heightPrc;
            double mXSizeProportionalValue = 0.92;
            double mYSizeProportionalValue = 0.92;
            // Both sizes must be positive to be used as pixel dimensions; otherwise the box is a
            // fraction of the screen.
            if (sizeX > 0 && sizeY > 0) {
                Resources res = mContext.getResources();
                widthPrc = sizeX;
                heightPrc = sizeY;
            } else {
                Resources res = mContext.getResources();
                int orientation = res.getConfiguration().orientation;
                // Landscape takes half the width and 80% of the height, and portrait the reverse,
                // so the box has the same pixel size in both orientations. An undefined
                // orientation keeps 0.92 for both.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mXSizeProportionalValue = 0.5;
                    mYSizeProportionalValue = 0.8;
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mXSizeProportionalValue = 0.8;
                    mYSizeProportionalValue = 0.5;
                }
                widthPrc = res.getDisplayMetrics().widthPixels * mXSizeProportionalValue;
                heightPrc = res.getDisplayMetrics().heightPixels * mYSizeProportionalValue;
            }

            TextView nospamtxt = (TextView) loginDialog.findViewById(R.id.textViewNospam2);
            // Makes links inside this text view respond to taps.
            nospamtxt.setMovementMethod(LinkMovementMethod.getInstance());

            ScrollView dialogView = (ScrollView) loginDialog.findViewById(R.id.loginSlideScrollView);
            ViewGroup.LayoutParams layoutParams = dialogView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = (int) widthPrc;
                layoutParams.height = (int) heightPrc;
                dialogView.setLayoutParams(layoutParams);
            }

            // Casts the context to Activity, so a non-Activity context that passes checkContext
            // throws ClassCastException here.
            if (mContext != null && !((Activity) mContext).isFinishing()) loginDialog.show();
        }
    }

    public static boolean isUserRegistered() {
        String userTokenValue = AccountConstants.getUserToken();
        // True whenever a token is stored; parseLoginInformation stores null when the server's
        // token is JSON null.
        return userTokenValue != null;
    }

    private void createNewAccount() {
        if (checkContext()) {
            String url = AccountConstants.getNewAccountUrl();
            NewAccountWebView.RegistrationInterface regInterface = new NewAccountWebView.RegistrationInterface() {
                @Override
                public void onRegistrationSucceed() {
                    fromRegistration = true;
                    doLoginSync(AccountConstants.getUsername(), AccountConstants.getPassword(), false);
                }

                @Override
                public void onRegistrationError() {
                }

                @Override
                public void onRegistrationStart() {
                }
                
                @Override
                public void onRegistrationCanceled() {
                    // Cancelling registration is reported as -1, the same code as a failed login.
                    if (mResListener != null) {
                        mResListener.getLoginResult(-1);
                    }
                }
            };
            NewAccountWebView mDialog = new NewAccountWebView(mContext, R.style.TranslucentDialog, url, regInterface);
            if (mContext != null && !((Activity) mContext).isFinishing()) {
                // The web dialog is built either way but is shown only when connected; otherwise
                // code 10 is posted.
                if (checkConnection()) {
                    mDialog.show();
                    mDialog.loadURL(url);
                } else {
                    mShowDialogHandler.sendEmptyMessage(10);
                }
            }

        }
    }

    public void showWrongPasswordDialog() {
        mShowDialogHandler.sendEmptyMessage(9);
    }

    public void useExistingAccount() {
        Log.d(TAG, " useExistingAccount, is context null?  " + String.valueOf(mContext == null));
        if (mContext != null) {
            dialog = new SoftInputDialog(mContext, R.style.TranslucentDialog);
            dialog.setContentView(R.layout.login_layout);
            // Gives the header focus so that neither input field holds focus when the form opens.
            dialog.findViewById(R.id.headerBackground).requestFocus();
            dialog.setCloseAllOnTouchOutside(true);
            TitleBarHandler handler = TitleBarHandler.createHandler(dialog);
            if (handler != null) {
                handler.setLeftButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                handler.setTitle(R.string.use_existing_account);
                handler.closeHandler();
            }

            final EditText username = (EditText) dialog.findViewById(R.id.LoginEmailEditText);
            final EditText password = (EditText) dialog.findViewById(R.id.LoginPasswordEditText);
            final Button forgotPwd = (Button) dialog.findViewById(R.id.LoginForgotPasswordButton);
            final Button login = (Button) dialog.findViewById(R.id.LoginButton);
            TextView privacyPolicyMail = (TextView) dialog.findViewById(R.id.LoginPolicyEmailTextView);
            privacyPolicyMail.setMovementMethod(LinkMovementMethod.getInstance());
            String policyUrl = mContext.getString(R.string.privacy_policy);
            // The format string receives the opening and closing anchor tags as its two arguments;
            // Html.fromHtml turns them into a link to the policy URL, and LinkMovementMethod makes
            // it tappable.
            String policyTextEmail = String.format(mContext.getString(R.string.text_privacy_policy_email), "<a href='"
                    + policyUrl + "'>", "</a>");
            privacyPolicyMail.setText(Html.fromHtml(policyTextEmail));

            TextView privacyPolicyNickname = (TextView) dialog.findViewById(R.id.LoginPolicyNicknameTextView);
            privacyPolicyNickname.setMovementMethod(LinkMovementMethod.getInstance());
            String policyTextNickname = String.format(mContext.getString(R.string.text_privacy_policy_nickname),
                    "<a href='" + policyUrl + "'>", "</a>");
            privacyPolicyNickname.setText(Html.fromHtml(policyTextNickname));

            forgotPwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlurryAgent.logEvent("Login Forgot Password");
                    // The login form is dismissed and forgotten before the forgot-password form
                    // opens, so the two are never shown together.
                    dialog.dismiss();
                    dialog = null;

                    forgotDialog = new SoftInputDialog(mContext, R.style.TranslucentDialog);
                    forgotDialog.setContentView(R.layout.forgot_password_layout);
                    forgotDialog.findViewById(R.id.headerBackground).requestFocus();
                    forgotDialog.setCloseAllOnTouchOutside(true);

                    TitleBarHandler handler = TitleBarHandler.createHandler(forgotDialog);
                    if (handler != null) {
                        handler.setLeftButton(R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                forgotDialog.cancel();
                            }
                        });
                        handler.setTitle(R.string.forgot_password);
                        handler.closeHandler();
                    }

                    final EditText email = (EditText) forgotDialog.findViewById(R.id.ForgotPasswordEmailEditText);
                    final Button confirm = (Button) forgotDialog.findViewById(R.id.ForgotPasswordConfirmButton);

                    confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String emailString = email.getText().toString();
                            // Checks run in order: empty email posts 13, malformed email posts 8,
                            // and only a valid address with a working connection sends the
                            // request; without a connection it posts 10.
                            if (emailString.equals("")) {
                                if (mContext != null && !((Activity) mContext).isFinishing()) mShowDialogHandler.sendEmptyMessage(13);
                            } else if (!isMail(emailString)) {
                                if (mContext != null && !((Activity) mContext).isFinishing()) mShowDialogHandler.sendEmptyMessage(8);
                            } else if (isMail(emailString) && !emailString.equals("")) {
                                if (mContext != null && checkConnection()) {
                                    doForgotPassword(emailString);
                                } else mShowDialogHandler.sendEmptyMessage(10);
                            }
                        }
                    });
                    forgotDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							// Cancelling the forgot-password form reports -1 to the result
							// listener.
							if (mResListener != null) mResListener.getLoginResult(-1);
						}
					});
                    if (mContext != null && !((Activity) mContext).isFinishing()) forgotDialog.show();

                }
            });

            login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String usernameString = username.getText().toString();
                    String passwordString = password.getText().toString();
                    FlurryAgent.logEvent("Login Log in");
                    // Validation order decides which code appears: both fields empty 14, email
                    // empty 13, password empty 15, malformed email 8. Only input that passes all
                    // four reaches the login.
                    if (usernameString.equals("") && passwordString.equals("")) {
                        if (mContext != null && !((Activity) mContext).isFinishing()) mShowDialogHandler.sendEmptyMessage(14);
                    } else if (usernameString.equals("")) {
                        if (mContext != null && !((Activity) mContext).isFinishing()) mShowDialogHandler.sendEmptyMessage(13);
                    } else if (passwordString.equals("")) {
                        if (mContext != null && !((Activity) mContext).isFinishing()) mShowDialogHandler.sendEmptyMessage(15);
                    } else if (!isMail(usernameString)) {
                        if (mContext != null && !((Activity) mContext).isFinishing()) mShowDialogHandler.sendEmptyMessage(8);
                    } else if (!isMail(usernameString) || usernameString.equals("") || passwordString.equals("")) {
                        if (mResListener != null) mResListener.getLoginResult(403);
                    } else {
                        // Credentials go into AccountConstants and persistent storage before the
                        // request, because parseLoginInformation later saves the username and
                        // password read from AccountConstants.
                        AccountConstants.setUsername(usernameString);
                        AccountConstants.setPassword(passwordString);
                        SaveLoginInformation savedInfo = new SaveLoginInformation();
                        savedInfo.setUsername(usernameString);
                        savedInfo.setPassword(passwordString);
                        savedInfo.saveInfo();
                        doLoginSync(usernameString, passwordString, false);
                    }
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					if (mResListener != null) mResListener.getLoginResult(-1);
				}
            });

            // The form opens only when connected; otherwise code 10 is posted and the form is
            // never shown.
            if (mContext != null && !((Activity) mContext).isFinishing()) {
                if (checkConnection()) {
                    dialog.show();
                } else
                    mShowDialogHandler.sendEmptyMessage(10);
            }

            username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                }
            });
        }
    }

    private boolean isMail(String text) {
        return text.matches("\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
    }

    private boolean isNick(String text) {
        // Accepts one or more letters, digits or underscores only, so john_1 passes and john doe
        // fails.
        return text.matches("\\w+");
    }

    private boolean checkConnection() {
        // Uses mContext, so callers check it for null first where they can.
        return ConnectionBroadcastReceiver.isConnectionEnabled(mContext);
    }

    private void removeProgressBar() {
        if (lDialog != null) lDialog.dismiss();
        lDialog = null;
    }

    private void addProgressBar(boolean isLogin) {
        Log.i(TAG, " onShowDialogCallBack.... is the progress null? " + String.valueOf(lDialog == null));
        if (checkContext() && !((Activity) mContext).isFinishing()) {
            // Does nothing while a progress dialog is already showing, so overlapping requests
            // share one spinner.
            if ((lDialog == null) || (lDialog != null && !lDialog.isShowing())) {
                if (lDialog == null) lDialog = new ProgressDialog(mContext);
                // The checking-mail text is set only for login requests; other requests show a
                // dialog without a message.
                if (isLogin) lDialog.setMessage(mContext.getResources().getString(R.string.checking_mail));
                if (lDialog != null && !lDialog.isShowing()) {
                    // Not cancelable, so it goes away only through removeProgressBar when the
                    // thread reports completion.
                    lDialog.setCancelable(false);
                    lDialog.show();
                }
            }
        }
    }

    /**
     * Return 0 if Login is success and no other step are required Return 1 if Nickname is null Return 2 if Email is not
     * confirmed Return -1 if the response is invalid
     */
    private int parseLoginInformation(String jsonLoginString, int transparent) {
        // A null response, a missing user object, or any of the five fields being absent or of the
        // wrong type each report -1 and return -1 before anything is stored.
        if (jsonLoginString == null) {
            if (mResListener != null) mResListener.getLoginResult(-1);
            return -1;
        }
        Log.i(TAG, "jsonLoginString received, length: " + jsonLoginString.length());

        JSONObject jsonLoginObject = null;
        JSONObject internalObject = null;

        try {
            jsonLoginObject = new JSONObject(jsonLoginString);
            if (jsonLoginObject != null) internalObject = jsonLoginObject.getJSONObject("user");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            if (jsonLoginObject != null) internalObject = jsonLoginObject.getJSONObject("user");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (internalObject == null) {
            if (mResListener != null) mResListener.getLoginResult(-1);
            return -1;
        }
        String userToken, nickname, tokenExpiresAt;
        boolean emailConfirmed;
        int userId;
        try {
            userToken = internalObject.getString("token");
            nickname = internalObject.getString("nickname");
            emailConfirmed = internalObject.getBoolean("email_confirmed");
            tokenExpiresAt = internalObject.getString("token_expires_at");
            userId = internalObject.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
            if (mResListener != null) mResListener.getLoginResult(-1);
            return -1;
        }

        Log.i(TAG, "Login data: nickname: " + nickname + ", expiresAt: " + tokenExpiresAt
                + ", emailConfirmed: " + emailConfirmed + ", id: " + userId);

        SaveLoginInformation savedInfo = new SaveLoginInformation();

        // JSON null values arrive as the "null" string
        if (nickname.equals("null")) nickname = null;
        AccountConstants.setNickname(nickname);
        savedInfo.setNickname(nickname);
        AccountConstants.setId(userId);
        savedInfo.setUserId(userId);
        // Token and expiry go through the same conversion, so JSON null is stored as Java null and
        // isUserRegistered then returns false.
        if (tokenExpiresAt.equals("null")) tokenExpiresAt = null;
        AccountConstants.setTokenExpiresAt(tokenExpiresAt);
        savedInfo.setTokenExpiresAt(tokenExpiresAt);
        if (userToken.equals("null")) userToken = null;
        AccountConstants.setUserToken(userToken);
        savedInfo.setUserToken(userToken);
        AccountConstants.setEmailConfirmed(emailConfirmed);
        savedInfo.setEmailConfirmed(emailConfirmed);
        
        AccountConstants.setUsername(AccountConstants.getUsername());
        AccountConstants.setPassword(AccountConstants.getPassword());
        
        savedInfo.setUsername(AccountConstants.getUsername());
        savedInfo.setPassword(AccountConstants.getPassword());
        savedInfo.saveInfo();

        // A transparent login or one following registration skips the nickname and email checks
        // and always ends with code 0. After registration it also posts confirmation code 1 and
        // clears the flag.
        if (transparent != 0 || fromRegistration) {
            if (fromRegistration && checkContext() && !((Activity) mContext).isFinishing())
                mShowDialogHandler.sendEmptyMessage(1);
            fromRegistration = false;
        } else {

            // Example: nickname null and email_confirmed false with id 7 posts SHOW_UPDATE_DIALOG
            // with arg1 7 and returns 1 without notifying the listener; the email check is not
            // reached. The listener hears the outcome later from the nickname update or its
            // cancellation.
            if (nickname == null || nickname.equals("")) {
                mShowDialogHandler.sendMessage(Message.obtain(mShowDialogHandler, SHOW_UPDATE_DIALOG, userId, -1));
                return 1;
            } else if (!emailConfirmed) {
                // A user with a nickname but an unconfirmed email gets confirmation code 5 and
                // result 2.
                mShowDialogHandler.sendEmptyMessage(5);
                if (mResListener != null) mResListener.getLoginResult(2);
                return 2;
            }
        }
        if (mResListener != null) mResListener.getLoginResult(0);
        return 0;
    }

    /**
     * Does nothing at all, not even a listener callback, when there is no connection. The id is
     * the user id that parseLoginInformation or the 406 callback put in arg1.
     */
    public void showUpdateDialog(final int id) {
        if (checkConnection()) {
            final TranslucentDialog updateDialog = new SoftInputDialog(mContext, R.style.TranslucentDialog);
            updateDialog.setContentView(R.layout.update_nickname_layout);
            updateDialog.setCloseAllOnTouchOutside(true);

            TitleBarHandler handler = TitleBarHandler.createHandler(updateDialog);
            if (handler != null) {
                handler.setLeftButton(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDialog.cancel();
                    }
                });
                handler.setTitle(R.string.insert_nickname);
                handler.closeHandler();
            }

            final EditText nick = (EditText) updateDialog.findViewById(R.id.UpdateNIcknameNicknameEditText);
            final Button update = (Button) updateDialog.findViewById(R.id.UpdateNicknameUpdateButton);

            update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String nickString = nick.getText().toString();
                    // isNick already rejects an empty string and a single space; those are checked
                    // first so they get code 16, while other invalid input gets 17.
                    if (!nickString.equals("") && !nickString.equals(" ") && isNick(nickString)) {
                        newNickname = nickString;
                        doUpdateProfile(id, nickString);
                        // Dismissed only after the request is queued; the result arrives in
                        // doUpdateAccountCallback.
                        updateDialog.dismiss();
                    } else {
                        if (mContext != null && !((Activity) mContext).isFinishing()) {
                            if (nickString.equals("") || nickString.equals(" ")) mShowDialogHandler.sendEmptyMessage(16);
                            else mShowDialogHandler.sendEmptyMessage(17);
                        }
                    }
                }
            });
            
            updateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface d) {
					if (mResListener != null) mResListener.getLoginResult(-1);
				}
            });
            if (mContext != null && !((Activity) mContext).isFinishing()) updateDialog.show();
        }
    }

    /**
     * Receives the RequestsThread callbacks, stores results, posts follow-up dialogs through
     * mShowDialogHandler, and turns each outcome into a result-listener code.
     */
    private class AccountRequestsListener implements AccountRequestsListenerInterface {

        @Override
        public void doLoginCallback(String message, int status) {
            Log.i(TAG, "doLoginCallback status: " + status);

            // Only status 403 is handled here; other statuses in this overload are ignored.
            if (status == 403) {
                if (mResListener != null) mResListener.getLoginResult(403);
                
                // A 403 right after registration closes any open login form and shows the chooser
                // again, so the user can pick another route.
                if (fromRegistration) {
                    if(dialog!= null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    showBrinotorAccountDialog();
                }
                fromRegistration = false;
                mShowDialogHandler.sendEmptyMessage(7);
            }
        }

        @Override
        public void doLoginCallback(String message, String jSonLoginStrig, int trasparent) {
            printMessage(message);
            // The parse result is not used here; the listener already receives the code inside
            // parseLoginInformation.
            parseLoginInformation(jSonLoginStrig, trasparent);
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
        @Override
        public void printMessage(String message) {
            if (message != null) Log.i(TAG, "print message: " + message);
        }

        @Override
        public void doLoginCallback(String message) {
            printMessage(message);
        }

        @Override
        public void doForgotPasswordCallback(String message, int status) {
            printMessage(message);
            // Skipped entirely without an Activity context. Status 200 closes the form and posts
            // 2, 404 posts 3, and any other status posts 4.
            if(checkContext() && !((Activity) mContext).isFinishing()) {
                if (status == 200) {
                    if (forgotDialog != null && forgotDialog.isShowing()) {
                        forgotDialog.dismiss();
                        forgotDialog = null;
                    }
                    mShowDialogHandler.sendEmptyMessage(2);
                } else if (status == 404) mShowDialogHandler.sendEmptyMessage(3);
                else mShowDialogHandler.sendEmptyMessage(4);
            }
        }

        @Override
        public void doUpdateAccountCallback(String message, int status) {
            printMessage(message);
            // 200 confirms the nickname held in newNickname. 406 reopens the nickname form for the
            // stored id and posts 17, the same code used for an invalid nickname. Any other status
            // reports -1.
            if (status == 200) {
                AccountConstants.setNickname(newNickname);
                if (mResListener != null) mResListener.getLoginResult(0);
            } else if (status == 406){ 
                mShowDialogHandler.sendMessage(Message.obtain(mShowDialogHandler, SHOW_UPDATE_DIALOG, AccountConstants.getId(), -1));
                mShowDialogHandler.sendEmptyMessage(17);
            }
            else {
                if (mResListener != null) mResListener.getLoginResult(-1);
            }
        }

        @Override
        public void onClientProtocolException(String message) {
            printMessage(message);
            if (mResListener != null) mResListener.getLoginResult(-1);
        }

        @Override
        public void onIoException(String message) {
            printMessage(message);
            if (mResListener != null) mResListener.getLoginResult(-1);
        }

        @Override
        public void onIllegalArgumentException(String message) {
            printMessage(message);
            // Unlike the other exception callbacks, this one posts code 7 and does not notify the
            // result listener.
            mShowDialogHandler.sendEmptyMessage(7);
        }

        @Override
        public void onDismissDialogCallBack() {
            // Called by the thread when a request finishes, closing the spinner opened by
            // addProgressBar.
            removeProgressBar();
        }

        @Override
        public void doQuitCallback() {
        }
    }

    private class ConfirmDialogCallback implements ConfirmDialog.DismissDialog {
        @Override
        public void dismissedWhat(int what) {
        }
    }

    private class SoftInputDialog extends TranslucentDialog {
        public SoftInputDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public void show() {
            super.show();
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }
    }

    private Handler mShowDialogHandler;
    /**
     * Kept apart from the small codes sent to ConfirmDialog so the handler can distinguish the
     * nickname-form request from confirmation codes.
     */
    private short SHOW_UPDATE_DIALOG = 10923;

    private void showConfirmDialog(int what) {
        // Dropped without an Activity context; the callback ignores which dialog was dismissed.
        if (checkContext()) {
            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, new ConfirmDialogCallback());
            confirmDialog.showDialog(what);
        }
    }
}
