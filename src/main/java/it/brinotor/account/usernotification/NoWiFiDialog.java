/*
 * Shows the no-Wi-Fi message in the shared dialog layout as soon as it is constructed; the
 * override only delegates.
 */
package it.brinotor.account.usernotification;

import android.content.Context;

import it.brinotor.resources.R;

public class NoWiFiDialog extends MainDialog {
	
	public NoWiFiDialog(Context context) {
		super(context);
		setMessageTextView(context.getString(R.string.no_wifi));
		super.show();
	}
	
	@Override
	protected void setMessageTextView(String message) {
		super.setMessageTextView(message);
	}
}
