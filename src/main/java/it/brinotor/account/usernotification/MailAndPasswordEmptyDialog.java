/*
 * Shows the message asking for a non-empty mail and password at construction, using the shared
 * dialog layout; the override just delegates.
 */
package it.brinotor.account.usernotification;

import android.content.Context;

import it.brinotor.resources.R;

public class MailAndPasswordEmptyDialog extends MainDialog {

	public MailAndPasswordEmptyDialog(Context context) {
		super(context);
		setMessageTextView(context.getString(R.string.insert_non_empty_mail_and_password));
		super.show();
	}

	@Override
	protected void setMessageTextView(String message) {
		super.setMessageTextView(message);
	}

}
