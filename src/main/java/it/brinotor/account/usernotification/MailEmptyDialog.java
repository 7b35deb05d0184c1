/*
 * Shows the empty-email message in the shared dialog layout as soon as it is constructed; the
 * override only delegates.
 */
package it.brinotor.account.usernotification;

import android.content.Context;

import it.brinotor.resources.R;

public class MailEmptyDialog extends MainDialog {

	public MailEmptyDialog(Context context) {
		super(context);
		setMessageTextView(context.getString(R.string.email_empty));
		super.show();
	}

	@Override
	protected void setMessageTextView(String message) {
		super.setMessageTextView(message);
	}
	
}
