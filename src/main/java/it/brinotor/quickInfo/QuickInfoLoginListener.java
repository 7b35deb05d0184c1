/*
 * Login-result callback for QuickInfoActivity that only writes the result code to the log. The
 * held activity is not used by the callback.
 */
package it.brinotor.quickInfo;

import android.util.Log;

import it.brinotor.account.AccountRequests;

class QuickInfoLoginListener implements AccountRequests.LoginResultListenerInterface {
    final QuickInfoActivity activity;

    QuickInfoLoginListener(final QuickInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void getLoginResult(final int code) {
        Log.i("QuickInfoActivity", "QuickInfoActivity getLoginResult " + code);
    }
}
