/*
 * Done-button handler for QuickInfoActivity: it logs a Flurry analytics event and then finishes
 * the activity it was given.
 */
package it.brinotor.quickInfo;

import android.view.View;

import com.flurry.android.FlurryAgent;

class QuickInfoDoneListener implements View.OnClickListener {
    final QuickInfoActivity activity;

    QuickInfoDoneListener(final QuickInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
    	 FlurryAgent.logEvent("Quick Info - Done button pressed");
        activity.finish();
    }
}
