/*
 * Decides whether the UDS sync may be turned on by checking the stored account state and, when
 * needed, running an account dialog or a login through AccountRequests. Results arrive in a
 * listener whose status codes decide whether to activate or disable the sync. The listener also
 * records a UDS_STATE value in shared preferences and broadcasts an "update_show" intent carrying
 * the checkbox state. setUp runs in the constructor and fills the preferences and AccountRequests
 * fields that every later call relies on.
 */
package it.brinotor.managers;

import android.content.Context;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.hd.TranslucentContentManager;
import it.brinotor.resources.R;
import it.brinotor.uds.UdsManager;

import java.lang.ref.WeakReference;

public class LoginManager {
    private static final String TAG = "LoginManager";

    public static final String CHECKBOX_ENABLED_KEY = "shouldEnableCheckbox";

    /**
     * Weak so this manager does not keep the activity alive.
     */
    private WeakReference<Activity> mainActivity = null;
    private SharedPreferences sharedPreferences = null;
    private AccountRequests accountRequests = null;

    public LoginManager(Activity mainActivity) {
        this.mainActivity = new WeakReference<Activity>(mainActivity);
        setUp();
    }

    /**
     * With enableUDS false, stores UDS_STATE 1 if the user is registered, otherwise 0, then
     * disables the sync and unchecks the box. With true, it unchecks the box first and leaves the
     * final state to whatever instantiateCheck's listener broadcasts.
     */
    public void checkForLogin(boolean enableUDS) {
        boolean isRegistered = AccountRequests.isUserRegistered();

        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (!enableUDS) {
            if (isRegistered)
                editor.putInt("UDS_STATE", 1);
            else
                editor.putInt("UDS_STATE", 0);

            editor.commit();

            UdsManager.getInstance().disable();
            updateCheckbox(false);
        } else {
            updateCheckbox(false);
            instantiateCheck();
        }
    }

    /**
     * Stops the request thread before destroying AccountRequests; also reached from finalize
     * through cleanUp.
     */
    public void stopAllRequests() {
        accountRequests.stopRequestsThread();
        accountRequests.destroy();
        Log.i(TAG, "I am cleaned up");
    }

    private void updateCheckbox(boolean checked) {
        Intent tmpIntent = new Intent("update_show");
        tmpIntent.putExtra(CHECKBOX_ENABLED_KEY, checked);
        broadcastResult(tmpIntent);
    }

    /**
     * A null intent falls back to a bare "update_show" with no checkbox extra.
     */
    private void broadcastResult(Intent infoToBroadcast) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mainActivity.get());

        if (broadcastManager != null) {
            if (infoToBroadcast == null) {
                broadcastManager.sendBroadcast(new Intent("update_show"));
            } else {
                broadcastManager.sendBroadcast(infoToBroadcast);
            }
        }
    }

    private void instantiateCheck() {
        // Status 2 unchecks the box, and -1 unchecks it and stops the request thread. Status 0
        // settles the sync from the account state. Any other code is only logged.
        AccountRequests.LoginResultListenerInterface myListener = new AccountRequests.LoginResultListenerInterface() {
            @Override
            public void getLoginResult(int status) {
                Log.i(TAG, "I have received a result and code: " + status);
                if (status == 2) {
                    updateCheckbox(false);
                } else if (status == -1) {
                    // disable UDS
                    updateCheckbox(false);
                    accountRequests.stopRequestsThread();
                } else if (status == 0) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    Intent tmpIntent = new Intent("update_show");
                    // Sync is activated only when the user is registered and the email is
                    // confirmed, storing UDS_STATE 2; otherwise it stores 0 and disables the sync.
                    if (AccountRequests.isUserRegistered() && AccountConstants.getEmailConfirmed() == true) {
                        // enable
                        editor.putInt("UDS_STATE", 2);
                        UdsManager.getInstance().activate(true);
                        tmpIntent.putExtra(CHECKBOX_ENABLED_KEY, true);
                    } else {
                        editor.putInt("UDS_STATE", 0);
                        UdsManager.getInstance().disable();
                        tmpIntent.putExtra(CHECKBOX_ENABLED_KEY, false);
                    }

                    editor.commit();
                    broadcastResult(tmpIntent);
                    accountRequests.stopRequestsThread ();
                }
            }
        };

        // we should enable the checkbox if account creation went well
        boolean isRegistered = AccountRequests.isUserRegistered();
        String nick = AccountConstants.getNickname();
        boolean hasNick = false;

        if (nick != null && nick.equals("") == false) {
            hasNick = true;
        }

        // Cases are checked in order. An unregistered user gets the account dialog, sized to the
        // translucent area minus window padding. A registered user with an unconfirmed email gets
        // a login retry with the stored credentials. A confirmed account with a non-empty nickname
        // goes to status 0. A confirmed account without a nickname produces no result, so the box
        // stays unchecked.
        if (isRegistered == false) {
            accountRequests.startRequestsThread();
            accountRequests.setResultListener(myListener);
            int w = calculateWidthWithPadding();
            int h = calculateHeightWithPadding();
            accountRequests.showBrinotorAccountDialogWithSize(w, h);
        } else if (AccountConstants.getEmailConfirmed() == false) {
            accountRequests.startRequestsThread();
            accountRequests.setResultListener(myListener);
            accountRequests.doLoginSync(AccountConstants.getUsername(),
                    AccountConstants.getPassword(),
                    true);
        } else if (hasNick == true) {
            // if there are past synched items
            int countOfItems = UdsManager.getInstance().countPastSynchedItems();
            // With past synced items, the delete button calls activate(false) before reporting 0,
            // and the keep button reports 0 directly. Status 0 then calls activate(true) if the
            // account qualifies.
            if (countOfItems > 0) {
                // show confirmation dialog
                AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity.get());

                alert.setTitle(mainActivity.get().getString(R.string.uds_settings));
                alert.setMessage(mainActivity.get().getString(R.string.uds_keep_changes));
                // Not cancelable, so the flow finishes only through one of the two buttons.
                alert.setCancelable(false);

                alert.setNegativeButton(mainActivity.get().getString(R.string.del), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UdsManager.getInstance().activate(false);
                        myListener.getLoginResult(0);
                    }
                });
                alert.setPositiveButton(mainActivity.get().getString(R.string.dontdelete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        myListener.getLoginResult(0);
                    }
                });

                alert.show();
            } else {
                myListener.getLoginResult(0);
            }
        }
    }

    /**
     * While the translucent width is still 0, a TranslucentContentManager is constructed before
     * the width is read. The result subtracts the decor view's side padding: a width of 1000 with
     * 16 left and 16 right gives 968.
     */
    private int calculateWidthWithPadding() {
        if (TranslucentContentManager.getTranslucentWidth() == 0)
            new TranslucentContentManager(mainActivity.get(), true);

        int tmpW = TranslucentContentManager.getTranslucentWidth();

        View dwindow = mainActivity.get().getWindow().getDecorView();
        int paddingLeft = dwindow.getPaddingLeft();
        int paddindRight = dwindow.getPaddingRight();

        return tmpW - (paddindRight + paddingLeft);
    }

    /**
     * Same approach for height, subtracting top and bottom padding.
     */
    private int calculateHeightWithPadding() {
        if (TranslucentContentManager.getTranslucentHeight() == 0)
            new TranslucentContentManager(mainActivity.get(), true);

        int tmpH = TranslucentContentManager.getTranslucentHeight();

        View dwindow = mainActivity.get().getWindow().getDecorView();
        int paddingTop = dwindow.getPaddingTop();
        int paddingBottom = dwindow.getPaddingBottom();

        return tmpH - (paddingTop + paddingBottom);
    }

    private void setUp() {
        // UDS_STATE is written to this preferences file.
        sharedPreferences = mainActivity.get().getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
        this.accountRequests = new AccountRequests(mainActivity.get(), TAG);
    }

    /**
     * stopAllRequests does not touch the activity, so clearing the reference first does not affect
     * it.
     */
    private void cleanUp() {
        this.mainActivity = null;
        stopAllRequests();
    }

    /**
     * Requests are only stopped here when the collector finalizes this object; stopAllRequests
     * stops them at a chosen time.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            cleanUp();
        } finally {
            super.finalize();
        }
    }
}
